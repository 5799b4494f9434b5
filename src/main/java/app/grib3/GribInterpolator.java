/*
 * Computes wind speed and direction, gust and sea-level pressure at one position and moment from a
 * loaded GRIB file, and stores them in public fields. The constructor drives the whole
 * computation. It asks GribRecordStore for the record ids at or before and at or after the moment
 * for each parameter, and blends each pair in time through interpolateValues. It then gets grid
 * coordinates from getPars or getCurrentGridCoords, finds the grid cell around the position and
 * interpolates between the cell's four corners. The helpers all read gribfile and path, which the
 * constructor sets from the loader before it calls any of them.
 */
package app.grib3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import app.grib.GeoMath;
import app.grib.GribLoader;
import app.grib.GribRecordStore;
import app.grib.WindUnits;

import com.renrerix.SailGribApp;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;

import org.joda.time.DateTime;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Results are public doubles that default to 0, so every early return in the constructor leaves
 * windSpeed, windDirection, gustSpeed and pressure at 0.
 */
public class GribInterpolator {

    public static final String TAG = "a";
    public SharedPreferences prefs;
    public double pressure;
    public double gustSpeed;
    public double windSpeed;
    public double windDirection;
    public GribRecordStore recordStore;
    public Context context;
    public String path = null;
    public GribFile gribfile;


    /**
     * Runs the whole lookup and interpolation in one pass. lonT may be shifted by 360 or
     * normalized to 0..360 inside, while latT is compared with the grid latitudes as given. A null
     * timeToCompute returns before any field is set.
     */
    public GribInterpolator(GribLoader gribLoader, DateTime timeToCompute,
             double latT, double lonT, boolean fastInterpolation) {

		if (timeToCompute == null)
			return;
		
		if(!fastInterpolation) {		// Fast mode works without the record store
			// The store is created here and queried for record ids below. If its database did not
			// open, the constructor stops before reading prefs or the file.
			recordStore = new GribRecordStore(false);
			if(!GribRecordStore.database.isOpen()) {
				return;
			}
		}
        context = SailGribApp.context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int t1_id_u, t2_id_u, t1_id_v, t2_id_v, t1_id_var180, t2_id_var180;
        int t1_id_0, t2_id_0, t1_id_apcp, t2_id_apcp, t1_id_cdc, t2_id_cdc, t1_id_tmp, t2_id_tmp, t1_id_cape, t2_id_cape, t1_id_hgt, t2_id_hgt, t1_id_dswrf, t2_id_dswrf;
        int hsig1_id, hsig2_id, wpdir1_id, wpdir2_id, wppower1_id, wppower2_id, wpd1_id, wpd2_id;
        int uogrdId_1, uogrdId_2, vogrdId_1, vogrdId_2;
        double wt1a, wt2a;
        float[] uarr, varr;

        // gribfile and path must be set before any helper runs, since getPars, fillGaps and the
        // coordinate helpers read them.
        gribfile = gribLoader.gribFile;
        path = gribLoader.gribFileName;
		long timeM = timeToCompute.getMillis();

        		
		// Fast mode sets every id to 0. The pair check further down then finds no complete pair
		// and returns, so nothing is interpolated in this mode.
		if(fastInterpolation) {
			t1_id_u = 0;
			t2_id_u = 0;
			t1_id_v = 0;
			t2_id_v = 0;
			t1_id_var180 = 0;
			t2_id_var180 = 0;
			t1_id_0 = 0;
			t2_id_0 = 0;
			t1_id_apcp = 0;
			t2_id_apcp = 0;
			wt1a = 1D;
			wt2a = 1D;
	        t1_id_cdc = 		0;
	        t2_id_cdc = 		0;
			t1_id_tmp = 		0;
			t2_id_tmp =			0;
	        hsig1_id=	0;
			hsig2_id = 	0;
	        wpdir1_id=	0;
			wpdir2_id = 	0;
	        wppower1_id=	0;
			wppower2_id = 	0;
	        wpd1_id=	0;
			wpd2_id = 	0;
			t1_id_cape=			0;
			t2_id_cape = 		0;
			t1_id_hgt = 		0;
			t2_id_hgt = 		0;
			t1_id_dswrf = 		0;
			t2_id_dswrf = 		0;
			uogrdId_1 = 0;
			uogrdId_2 = 0;
			vogrdId_1 = 0;
			vogrdId_2 = 0;
			
		} else {
			
	        // Find ids of the records at or before and at or after the requested time
			t1_id_u = 				recordStore.findIdAtOrBefore(timeM, "ugrd");		// u
			t2_id_u = 				recordStore.findIdAtOrAfter(timeM, "ugrd");
			t1_id_v = 				recordStore.findIdAtOrBefore(timeM, "vgrd");		// v
			t2_id_v = 				recordStore.findIdAtOrAfter(timeM, "vgrd");
			t1_id_var180 = 			recordStore.findIdAtOrBefore(timeM, "var180");
			t2_id_var180 = 			recordStore.findIdAtOrAfter(timeM, "var180");
			
			t1_id_0 = 				recordStore.findIdAtOrBefore(timeM, "prmsl");			// pressure
			t2_id_0 = 				recordStore.findIdAtOrAfter(timeM, "prmsl");
			
			t1_id_apcp = 			recordStore.findIdAtOrBefore(timeM, "apcp");	// precipitation
			t2_id_apcp = 			recordStore.findIdAtOrAfter(timeM, "apcp");
			// Each precipitation record is weighted by the reciprocal of its divisor from the
			// store; for example, a divisor of 6 gives a weight of 1/6, about 0.1667, applied to
			// that record's values.
			wt1a = 1D / recordStore.getDivisor(t1_id_apcp);
			wt2a = 1D / recordStore.getDivisor(t2_id_apcp);


			t1_id_cdc=recordStore.findIdAtOrBefore(timeM, "tcdc");			// clouds
			t2_id_cdc=recordStore.findIdAtOrAfter(timeM, "tcdc");
			t1_id_tmp=recordStore.findIdAtOrBefore(timeM, "tmp");				// temperature
			t2_id_tmp=recordStore.findIdAtOrAfter(timeM, "tmp");

			
			// Ocean forecast
			hsig1_id=recordStore.findIdAtOrBefore(timeM, "htsgw");				
			hsig2_id=recordStore.findIdAtOrAfter(timeM, "htsgw");
			wpdir1_id=recordStore.findIdAtOrBefore(timeM, "wvdir");			
			wpdir2_id=recordStore.findIdAtOrAfter(timeM, "wvdir");
			wppower1_id=recordStore.findIdAtOrBefore(timeM, "wvper");			
			wppower2_id=recordStore.findIdAtOrAfter(timeM, "wvper");
			wpd1_id=recordStore.findIdAtOrBefore(timeM, "swdir");			
			wpd2_id=recordStore.findIdAtOrAfter(timeM, "swdir");
			
			t1_id_cape=recordStore.findIdAtOrBefore(timeM, "cape");			
			t2_id_cape=recordStore.findIdAtOrAfter(timeM, "cape");
			t1_id_hgt=recordStore.findIdAtOrBefore(timeM, "hgt");
			t2_id_hgt=recordStore.findIdAtOrAfter(timeM, "hgt");
			t1_id_dswrf=recordStore.findIdAtOrBefore(timeM, "dswrf");
			t2_id_dswrf=recordStore.findIdAtOrAfter(timeM, "dswrf");

			// Ocean currents
			uogrdId_1=recordStore.findIdAtOrBefore(timeM, "uogrd");
			uogrdId_2=recordStore.findIdAtOrAfter(timeM, "uogrd");
			vogrdId_1=recordStore.findIdAtOrBefore(timeM, "vogrd");
			vogrdId_2=recordStore.findIdAtOrAfter(timeM, "vogrd");
		}
		
		// A u record with no matching v record cannot form a wind vector, so the file is treated
		// as damaged and nothing is computed.
		if (t1_id_u > 0) {
			if ((t1_id_v) == 0 ) {
				Log.w(TAG, "Grib File must be corrupt");
				return;
			}
		}
		
		// Check if data is before and after requested date
		if ( !( ( (t1_id_u!=0) && (t1_id_v!=0) &&  (t2_id_u!=0) && (t2_id_v!=0) )
			|| ( (hsig1_id!=0) && (hsig2_id!=0) )
			|| (uogrdId_1!=0) && (uogrdId_2!=0) // uogrd
			|| ( (hsig1_id!=0) && (wpd2_id!=0) )
			|| ( (wpd1_id!=0) && (wpd2_id!=0) )
			|| ( (wpdir1_id!=0) && (wpdir2_id!=0) ) ))
			return;
				
		int imax=0; int jmax=0;
		double[] pars = null;
		// pars holds interleaved lon/lat pairs, with point k at pars[2k] and pars[2k+1]. imax is
		// the column count NX and jmax the row count NY.
		if (t1_id_u > 0 && t2_id_u > 0) {
			pars = getPars(timeM, t1_id_u, t2_id_u);

			jmax = getJmax(timeM, t1_id_u, t2_id_u);
			imax = getImax(timeM, t1_id_u, t2_id_u);
		}

		int nvect;
		nvect = 0;
		if (t1_id_u > 0 && t2_id_u > 0) {
			// Uses the same time test as the unequal-length branch of interpolateValues, so nvect
			// matches the length of uarr and varr. When the two lengths agree, either record gives
			// the same count.
			nvect = getNVect(timeM, t1_id_u, t2_id_u);
		}

		double[] wgrdrad= null;
		double[] wpow= null;
		try {
			// Allocating the two per-point arrays can fail on large grids. The error is logged and
			// the constructor returns with all results at 0.
			wgrdrad = new double[nvect];
			wpow = new double[nvect];
		} catch (OutOfMemoryError e) {
			Log.e("Grib", "OutOfMemoryError creating wgrd wpow ");
			return;
		}
		                                                   
        if (t1_id_u > 0 && t2_id_u > 0) {
			
        	// u values above 10000 are replaced by 0 before use, so such entries count as calm
        	// rather than as huge speeds.
        	uarr = interpolateSimple(timeM, t1_id_u, t2_id_u, true, 10000f, 0f);

        	varr = interpolateSimple(timeM, t1_id_v, t2_id_v, true, 10000f, 0f);
			
			// Calculate wind direction and norm at each vertice
			for (int i = 0; i < nvect; i++) {
				double fi = uarr[i];
				double fj = varr[i];
				// atan2(u, v) + π gives the direction the wind blows from, in radians within (0,
				// 2π]. For example, u = 0 and v = -5 (air moving south) gives π + π = 2π, which is
				// 360°, a northerly.
				wgrdrad[i] = Math.atan2(fi, fj) + Math.PI;

				// Speed is the vector length; for example, u = 3 and v = 4 gives 5 in the record's
				// units.
				wpow[i] = Math.sqrt((fj * fj + fi * fi));
			}
		}

		float[] var180arr=null;
		float[] mslp=null;
		if (t1_id_var180 > 0 && t2_id_var180 > 0)
			var180arr = interpolateSimple(timeM, t1_id_var180, t2_id_var180, false, 0f, 0f);
		if (t1_id_0 > 0 && t2_id_0 > 0)
			mslp = interpolateSimple(timeM, t1_id_0, t2_id_0, false, 0f, 0f);
		if (t1_id_apcp > 0 && t2_id_apcp > 0)
			interpolateValues(timeM,  t1_id_apcp, t2_id_apcp, (float) wt1a, (float) wt2a, true, 1000f, 0f, false );
					        
        
		if (t1_id_cdc > 0 && t2_id_cdc > 0)
			interpolateSimple(timeM,  t1_id_cdc, t2_id_cdc, true, 1000f, 0f);
		if (t1_id_tmp > 0 && t2_id_tmp > 0) 
			interpolateSimple(timeM,  t1_id_tmp, t2_id_tmp, true, 1000f, 0f);
		if (t1_id_cape > 0 && t2_id_cape > 0) 
			interpolateSimple(timeM,  t1_id_cape, t2_id_cape, true, 1000f, 0f);
		if (t1_id_hgt > 0 && t2_id_hgt > 0) 
			interpolateSimple(timeM,  t1_id_hgt, t2_id_hgt, false, 0f, 0f);
		if (t1_id_dswrf > 0 && t2_id_dswrf > 0) 
			interpolateSimple(timeM,  t1_id_dswrf, t2_id_dswrf, false, 0f, 0f);
        
		double[] parsWave = null;
		int nvecto=0; int imaxWave=0; int jmaxWave=0;
		if (hsig1_id > 0 && hsig2_id > 0) {
			// When no wind grid exists, the wave-height grid supplies the bounds. Its point count
			// and coordinates come from the same pair of records.
			nvecto = interpolateWithFlag(timeM,  hsig1_id, hsig2_id, true, 100f, 0f, true).length;
			parsWave = getPars(timeM, hsig1_id, hsig2_id);
			jmaxWave = getJmax(timeM, hsig1_id, hsig2_id);
			imaxWave = getImax(timeM, hsig1_id, hsig2_id);
		}
		
		if (wpdir1_id > 0 && wpdir2_id > 0)
			interpolateWithFlag(timeM,  wpdir1_id, wpdir2_id, true, 1000f, 0f, true);
			
        if (wppower1_id > 0 && wppower2_id > 0) 
        	interpolateWithFlag(timeM,  wppower1_id, wppower2_id, true, 1000f, 0f, true);		
		
		if (wpd1_id > 0 && wpd2_id > 0)
			interpolateWithFlag(timeM,  wpd1_id, wpd2_id, true, 1000f, 0f, true);
		        
		float[] uogrd = null;
		float[] vogrd = null;
		int nvecto2=0; int imax2=0; int jmax2=0;
		double[] pars2 = null;
		if (uogrdId_1 > 0) {
			// Current values above 1000 are set to exactly 1000. Afterwards no value exceeds 1000,
			// and 1000 serves as the gap marker that fillGaps looks for.
			uogrd = interpolateSimple(timeM, uogrdId_1, uogrdId_2, true, 1000f, 1000f);
			vogrd = interpolateSimple(timeM, vogrdId_1, vogrdId_2, true, 1000f, 1000f);
			if ( uogrd !=null){
				nvecto2 = uogrd.length;
				// Coordinates are built from the first record only, for nvecto2 points.
				pars2 = getCurrentGridCoords(uogrdId_1, nvecto2);
				jmax2 = getJmax(timeM, uogrdId_1, uogrdId_2);
				imax2 = getImax(timeM, uogrdId_1, uogrdId_2);
				// fillGaps changes the arrays in place, and the array it returns is the same one
				// passed in.
				this.fillGaps(uogrdId_1, uogrd, nvecto2);
				this.fillGaps(vogrdId_1, vogrd, nvecto2);
			}
		}
		
		double latmin=0; double lonmin=0; double latmax=0;
		double lat1=0; double lat2=0; double lon1=0; double lon2=0;
		boolean ascending = true;
		int i1=0; int i2=0; int i3=0; int i4=0;
		// Whether the grib file was loaded from S3
		boolean fromS3 = prefs.getString("grib_from_s3", "false").equalsIgnoreCase("true");
		double dx = 0; 
		double dy = 0;
		if(!fromS3) {
			// The bounds come from the wind grid, otherwise the wave grid, otherwise the current
			// grid. For n = imax*jmax points, the last point's lon and lat sit at indices 2n-2 and
			// 2n-1; for example, imax = 3 and jmax = 2 give 10 and 11.
			if (imax*jmax > 0) {
				lat1 = pars[1];
				lat2 = pars[imax * 2 * jmax - 1];

				lon1 = pars[0];
				lon2 = pars[imax * 2 * jmax - 2];

				latmin = Math.min(lat1, lat2);
				latmax = Math.max(lat1, lat2);

				if (lat1 > lat2)
					ascending = false;
				else
					ascending = true;

				// Transform longitudes from 0<x<360 to -180<x<180
				if (lon1 >= 0 && lon2 >= 180 && lonT < 0) {
					// Applies only when the grid itself lies in 0..360 and reaches past 180. For
					// example, lonT = -10 becomes 350, so it can be compared with the grid
					// longitudes.
					lonT = lonT + 360.0;

				}

			} else if (imaxWave * jmaxWave > 0) {

				lat1 = parsWave[1];
				lat2 = parsWave[imaxWave * 2 * jmaxWave - 1];
				lon1 = parsWave[0];
				lon2 = parsWave[imaxWave * 2 * jmaxWave - 2];

				latmin = Math.min(lat1, lat2);
				latmax = Math.max(lat1, lat2);

				if (lat1 > lat2)
					ascending = false;
				else
					ascending = true;

				// Transform longitudes from 0<x<360 to -180<x<180
				if (lon1 >= 0 && lon2 >= 180 && lonT < 0) {
					lonT = lonT + 360.0;
				}

			} else if ((imax2 * jmax2 > 0)) {
				lat1 = pars2[1];
				lat2 = pars2[imax2 * 2 * jmax2 - 1];

				lon1 = pars2[0];
				lon2 = pars2[imax2 * 2 * jmax2 - 2];

				latmin = Math.min(lat1, lat2);
				latmax = Math.max(lat1, lat2);

				if (lat1 > lat2)
					ascending = false;
				else
					ascending = true;

				// Transform longitudes from 0<x<360 to -180<x<180
				if (lon1 >= 0 && lon2 >= 180 && lonT < 0) {
					lonT = lonT + 360.0;
				}
			}

			// Find position of boat in the lon/lat grid
			if (latT > latmin && latT < latmax && lonT > lon1
					&& lonT < lon2 && imax * jmax > 0) {

				int i;

				if (ascending) {
					// Find value of first longitude and first latitude
					lonmin = pars[0];
					lat1 = pars[1];

					i = -2;
					// Scans points in storage order and stops at the first one whose longitude is
					// at or past lonT and whose latitude is at or past latT; that point is the
					// upper corner of the cell. If no point qualifies, the break leaves i at the
					// last point's longitude index.
					while ((lonmin < lonT || lat1 < latT)) {
						i = i + 2;
						if (i >= imax * 2 * jmax - 2) {
							break;
						}
						lonmin = pars[i];
						lat1 = pars[i + 1];

					}

				} else {
					lonmin = pars[0];
					lat1 = pars[1];

					i = -2;
					// Same scan for grids whose latitude falls with the row, this time stopping at
					// the first point at or below latT.
					while ((lonmin < lonT || lat1 > latT)) {
						i = i + 2;
						if (i >= imax * 2 * jmax - 2) {
							break;
						}
						lonmin = pars[i];
						lat1 = pars[i + 1];
					}
				}


				// maxIndex is the last valid pars index, which holds the final latitude.
				int maxIndex = imax * jmax * 2 - 1;

				// Sets the four corners as pars indices of longitudes. i4 is the found point, i3
				// the point before it in the same row, i2 the same column one row back, and i1 one
				// row and one column back. For example, imax = 4 and i = 20 give i1 = 10, i2 = 12,
				// i3 = 18 and i4 = 20. Clamping keeps them in range near the first row.
				i1 = Math.min(maxIndex, Math.max(0, i - 2 * (imax + 1)));
				i2 = Math.min(maxIndex, Math.max(0, i - 2 * imax));
				i3 = Math.min(maxIndex, Math.max(0, i - 2));
				i4 = Math.min(maxIndex, Math.max(0, i));

				// Longitude fractions of the position in both grid rows
				lon1 = pars[i1];
				double lon3 = pars[i3];
				lon2 = pars[i2];

				// dx and dy are the fractions of lonT across the cell, dx in the found row and dy
				// in the row before. For example, corners at 10 and 10.5 with lonT = 10.2 give
				// 0.4.
				dx = (lonT - lon3) / (pars[i4] - lon3);
				dy = (lonT - lon1) / (lon2 - lon1);

			}
		} else {
				// Is from S3

				lonT = GeoMath.normalizeDegrees360(lonT);

				if (imax*jmax > 0) {
					lat1 = pars[1];
					lat2 = pars[imax * 2 * jmax - 1];


					latmin = Math.min(lat1, lat2);
					latmax = Math.max(lat1, lat2);

					if (latT > latmin && latT < latmax) {

						int i;
						int maxIndex = imax * jmax * 2 - 1;

						// A position up to 359° lies between two stored columns, so one scan and
						// the same corner layout as the branch above apply.
						if (lonT <= 359) {

							// Find value of first longitude and first latitude
							lon1 = GeoMath.normalizeDegrees360(pars[0]);
							lat1 = pars[1];

							i = -2;
							while ((lon1 < lonT || lat1 < latT)) {
								i = i + 2;
								if (i >= imax * 2 * jmax - 2) {
									break;
								}
								lon1 = GeoMath.normalizeDegrees360(pars[i]);
								lat1 = pars[i + 1];
							}

							i1 = Math.min(maxIndex, Math.max(0, i - 2 * (imax + 1)));
							i2 = Math.min(maxIndex, Math.max(0, i - 2 * imax));
							i3 = Math.min(maxIndex, Math.max(0, i - 2));
							i4 = Math.min(maxIndex, Math.max(0, i));

						} else {
							// Near 360 the cell wraps around to the first longitudes of the grid
							i = -2;
							lon1 = GeoMath.normalizeDegrees360(pars[0]);
							lat1 = pars[1];
							// This scan stops at the first point with longitude at or past lonT-1
							// and latitude at or past latT, which is the grid's column near 360.
							// That column supplies the left corners: i1 one row back and i3 in the
							// found row.
							while ((lon1 < lonT-1 || lat1 < latT)) {

								i = i + 2;
								if (i >= imax * 2 * jmax - 2) {
									break;
								}
								lon1 = GeoMath.normalizeDegrees360(pars[i]);
								lat1 = pars[i + 1];

							}

							i1 = Math.min(maxIndex, Math.max(0, i - 2 * imax));
							i3 = Math.min(maxIndex, Math.max(0, i));

							lon2 = GeoMath.normalizeDegrees360(pars[0]);
							lat2 = pars[1];

							i = -2;
							
							// The second scan looks for a longitude at or past lonT-359, near the
							// grid's start; for example, lonT = 359.6 seeks 0.6. The column before
							// the found point supplies the right corners i2 and i4, so the cell
							// spans the 360/0 seam.
							while ((lon2 < lonT-359 || lat2 < latT)) {
						
								i = i + 2;
								if (i >= imax * 2 * jmax - 2) {
									break;
								}
								lon2 = GeoMath.normalizeDegrees360(pars[i]);
								lat2 = pars[i + 1];
								
							}

							i2 = Math.min(maxIndex, Math.max(0, i - 2 * (imax + 1)));
							i4 = Math.min(maxIndex, Math.max(0, i - 2));
						}
					}
				}
		}

		// Wind speed (knots) and direction (degrees) interpolation:
		if (nvect !=0) {

			try {
				// Each corner's speed is converted from metres per second to knots by ×3600/1852,
				// so 10 m/s becomes about 19.44 kn. Directions are converted from radians to
				// degrees. The value arrays hold one entry per point, which is why each pars index
				// is halved.
				double[] wplot = WindUnits.interpolateWind(
						(float) latT, (float) lonT,
						wpow[i3/2] * 3600d / 1852d, wpow[i4/2] * 3600d / 1852d,
						wpow[i1/2] * 3600d / 1852d, wpow[i2/2] * 3600d / 1852d,
						wgrdrad[i3/2] * 180d / Math.PI, wgrdrad[i4/2] * 180d / Math.PI,
						wgrdrad[i1/2] * 180d / Math.PI, wgrdrad[i2/2] * 180d / Math.PI);
				this.windSpeed = wplot[0];
				this.windDirection = wplot[1];
				Log.d(TAG, "dateTime: " + timeToCompute.toString() + "wpowc: " + this.windSpeed + " | wgrdc: " + this.windDirection);
			} catch (ArrayIndexOutOfBoundsException e) {
				this.windSpeed = 0;
				this.windDirection = 0;
			} catch(Exception e) {
				Log.e(TAG, "" + e.getMessage());
				return;
			}

		}

		if (var180arr != null) {
			try {
				// Gust corner values are converted to knots the same way. x4 is kept raw and
				// converted inside the next formula.
				double x1 = var180arr[i1/2] * 3600d / 1852d;
				double x2 = var180arr[i2/2] * 3600d / 1852d;
				double x3 = var180arr[i3/2] * 3600d / 1852d;
				float x4 = var180arr[i4/2];
				// Interpolate along longitude in both rows, then along latitude
				double row1 = (x2 - x1) * dy + x1;
				double diff = (x4 * 3600d / 1852d - x3) * dx + x3 - row1;
				// The last step interpolates in latitude between row1 and the found row, using the
				// latitudes of i1 and i3. For example, row1 = 20 and the other row at 24, with
				// latT halfway between them, give 22, which is then rounded to a whole number.
				this.gustSpeed = Math.round((latT - pars[i1 + 1]) * diff / (pars[i3 + 1] - pars[i1 + 1]) + row1);
			} catch (ArrayIndexOutOfBoundsException e) {
				this.gustSpeed = 0;
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
				return;
			}
		}
		
		// pressure interpolation:
		if (mslp != null && pars != null) {
			// Pressure needs pars because the latitude step reads corner latitudes from it, so it
			// is skipped when only wave or current grids exist.
			double w3;
			double w4;
			double wpow_latT1;
			try {
				// Values are scaled by 1/100, so 101325 becomes 1013.25, and the result is rounded
				// at the end.
				double w1 = mslp[i1/2] / 100f;
				double w2 = mslp[i2/2] / 100f;
				w3 = mslp[i3/2] / 100f;
				w4 = mslp[i4/2] / 100f;

				// Interpolate the Grid-values to the longitude
				wpow_latT1 = (w2 - w1) * dy + w1;
			} catch (ArrayIndexOutOfBoundsException e) {
				// Unlike wind, an out-of-range index here zeroes pressure and also returns.
				this.pressure = 0;
				return;
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
				return;
			}

			// Same two-step scheme as gust: the rows are blended by dy and dx, then a latitude
			// fraction between them is applied.
			double wpcp = (latT - pars[i1 + 1]) * ((w4 - w3) * dx + w3 - wpow_latT1);
			try {
				this.pressure = Math.round(wpcp / (pars[i3 + 1] - pars[i1 + 1]) + wpow_latT1);
			} catch (ArrayIndexOutOfBoundsException e) {
				this.pressure = 0;
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
		}
	}
	
	// Gap filling of BSH current grids
	public final float[] fillGaps(int t_id, float[] inarr, int nvect) {
		
		GribRecord grecHeader = null;
		try {
			grecHeader = gribfile.getRecord(t_id);
		} catch (NoSuchElementException e1) {
			Log.e(TAG, "NoSuchElementException: "+e1.getMessage(), e1);
		} catch (IOException e1) {
			Log.e(TAG, "IOException: "+e1.getMessage(), e1);
		} catch (NoValidGribException e) {
			Log.e(TAG, "NoValidGribException: "+e.getMessage(), e);
		} catch (NotSupportedException e) {
			Log.e(TAG, "NotSupportedException: "+e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError: "+e.getMessage(), e);
		}
		
		File file = Environment.getExternalStorageDirectory();
		// Strips the storage root from path and finds the last '/', so index+1 is where the file
		// name starts. The name test then compares 12 characters at that position, ignoring case.
		String filepath = path.replaceFirst(file.getAbsolutePath(), "");
		int index = filepath.lastIndexOf("/");
		
		// Fill gaps with the average of the surrounding points
		if (grecHeader.getPDS().getCenterId() == 255 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 3 && filepath.regionMatches(true, index+1, "bsh_current_", 0, 12)) {
			// Single-point gaps are filled first: a 1000 between two values below 1000 becomes
			// their mean, so 0.2, 1000, 0.4 gives 0.3. The array ends are skipped because they
			// lack a neighbour on one side.
			for (int i = 1; i < nvect-1; i++) {
				if (inarr[i] == 1000) 
					if (inarr[i-1] < 1000 && inarr[i+1] < 1000)
						inarr[i] =  ((inarr[i-1] + inarr[i+1]) / 2);
			}


			// Fill rows that are missing completely
			int imax = grecHeader.getGDS().getGridNY();
			int jmax = grecHeader.getGDS().getGridNX();
			
			for (int i = 1; i < imax-1; i++) {
				
				double isum1 = 0;
				for (int j = 0; j < jmax; j++) {
				
				isum1 = isum1 + inarr[i*jmax+j];
				
				}
				
				// Values were capped at 1000 before this call, so a row's sum equals NX*1000 only
				// when every value in it is the marker. Such a row takes the mean of the rows
				// above and below; the edge rows are excepted.
				if (isum1 == jmax * 1000) 
					for (int j = 0; j < jmax; j++) {
						
						inarr[i*jmax+j] = ((inarr[(i-1)*jmax+j] + inarr[(i+1)*jmax+j]) / 2);
						
					}
				
			}
			
			// Same along the other axis
			
			
			for (int i = 1; i < jmax-1; i++) {
				
				double isum2 = 0;
				for (int j = 0; j < imax; j++) {
				
				isum2 = isum2 + inarr[j*jmax+i];
				
				}
				
				// Same test for columns: a column made only of markers takes the mean of its left
				// and right neighbours.
				if (isum2 == imax * 1000) {
					for (int j = 0; j < imax; j++) {
						
						inarr[j*jmax+i] = ((inarr[j*jmax+i-1] + inarr[j*jmax+i+1]) / 2);
						
					}
				}
				
				
			}

			// Filter outliers:

			
			for (int i = 0; i <nvect; i++) {
				
				
				// Anything with magnitude above 100 goes back to the marker. This includes
				// averages that mixed a marker with a real value, for example (1000 + 0.4)/2 =
				// 500.2.
				if (Math.abs(inarr[i]) > 100)
					inarr[i] = 1000;
			}


	}
		
		return inarr;
	}

	// Calculate latitude/longitude values for current grids with known resolutions
	public final double[] getCurrentGridCoords(int t_id, int nvect) {
		
		GribRecord grecHeader = null;
		try {
			grecHeader = gribfile.getRecord(t_id);
		} catch (NoSuchElementException e1) {
			Log.e(TAG, "NoSuchElementException: "+e1.getMessage(), e1);
		} catch (IOException e1) {
			Log.e(TAG, "IOException: "+e1.getMessage(), e1);
		} catch (NoValidGribException e) {
			Log.e(TAG, "NoValidGribException: "+e.getMessage(), e);
		} catch (NotSupportedException e) {
			Log.e(TAG, "NotSupportedException: "+e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError: "+e.getMessage(), e);
		}
		File file = Environment.getExternalStorageDirectory();
		String filepath = path.replaceFirst(file.getAbsolutePath(), "");
		int index = filepath.lastIndexOf("/");
		
		// Spacings start at 1. The header tests below override them, and a later match replaces an
		// earlier one.
		double diff_lon;
		double diff_lat = 1;
		boolean isNCOM_180;
		
		// The length check keeps substring from throwing on short names. The BSH test further down
		// needs none: regionMatches is false past the name's end.
		if (filepath.length() >= index+12 && filepath.substring(index+1, index+12).equalsIgnoreCase("myocean_ibi")
				&& grecHeader.getPDS().getCenterId() == 255 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 2) {
			isNCOM_180 = true;
			// Sets a spacing of 1/36 degree in both directions.
			diff_lon = 1d/36d;
			diff_lat = diff_lon;
		} else {
			isNCOM_180 = false;
			diff_lon = 1;
		}

		int latSign;
		// Headers whose centre, subcenter and table are all 0 are told apart by their DX and DY.
		// Each such match sets latSign to -1, so latitude grows with the row.
		if (grecHeader.getPDS().getCenterId() == 0 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 0 && (Math.abs(grecHeader.getGDS().getGridDX() - 0.027) < 0.005) && (Math.abs(grecHeader.getGDS().getGridDY() - 0.027) < 0.005)) {
			latSign = -1;
			diff_lon = 1d/36d;
			isNCOM_180 = true;
			diff_lat = diff_lon;
		} else {
			latSign = 1;
		}

		boolean isGrid12;
		if (grecHeader.getPDS().getCenterId() == 0 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 0 && (Math.abs(grecHeader.getGDS().getGridDX() - 0.083) < 0.01) && (Math.abs(grecHeader.getGDS().getGridDY() - 0.083) < 0.01)) {
			latSign = -1;
			isGrid12 = true;
			diff_lon = 1d/12d;
			diff_lat = diff_lon;
		} else {
			isGrid12 = false;
		}

		boolean isGrid4;
		if (grecHeader.getPDS().getCenterId() == 0 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 0 && (Math.abs(grecHeader.getGDS().getGridDX() - 0.25) < 0.01) && (Math.abs(grecHeader.getGDS().getGridDY() - 0.25) < 0.01)) {
			latSign = -1;
			isGrid4 = true;
			diff_lon = 1d/4d;
			diff_lat = diff_lon;
		} else {
			isGrid4 = false;
		}

		boolean isGrid16;
		if (grecHeader.getPDS().getCenterId() == 0 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 0 && (Math.abs(grecHeader.getGDS().getGridDX() - 0.063) < 0.01) && (Math.abs(grecHeader.getGDS().getGridDY() - 0.063) < 0.01)) {
			latSign = -1;
			isGrid16 = true;
			diff_lon = 1d/16d;
			diff_lat = diff_lon;
		} else {
			isGrid16 = false;
		}
		
		boolean isGridMixed;
		if (grecHeader.getPDS().getCenterId() == 0 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 0 && (Math.abs(grecHeader.getGDS().getGridDX() - 0.028) < 0.002) && (Math.abs(grecHeader.getGDS().getGridDY() - 0.017) < 0.002)) {
			diff_lat = 0.016666672;
			diff_lon = 0.02777778;
			latSign = -1;
			isGridMixed = true;
		} else {
			isGridMixed = false;
		}
		
		boolean isBshCurrent;
		if (grecHeader.getPDS().getCenterId() == 255 && grecHeader.getPDS().getSubcenterId() == 0 && grecHeader.getPDS().getTableVersion() == 3 && filepath.regionMatches(true, index+1, "bsh_current_", 0, 12)) {
			double lat_first = grecHeader.getGDS().getGridLat1();
			double lat_last = grecHeader.getGDS().getGridLat2();
			double lon_first = grecHeader.getGDS().getGridLon1();
			double lon_last = grecHeader.getGDS().getGridLon2();
			int y_max = grecHeader.getGDS().getGridNY();
			int x_max = grecHeader.getGDS().getGridNX();
			// For this grid the spacing comes from the header's corner values. The minus sign
			// combines with latSign = 1 so latitude runs from first to last; for example, first
			// 54, last 56 and NY = 5 give diff_lat = -0.5 and row 2 at 55. Math.max keeps a
			// single-row grid from dividing by zero.
			diff_lat = -(lat_last - lat_first) / Math.max(1, y_max - 1);
			diff_lon = (lon_last - lon_first) / Math.max(1, x_max - 1);
			isBshCurrent = true;
		} else {
			isBshCurrent = false;
		}
		
		double[] pars = null;
		try {
			pars = grecHeader.getGridCoords();
			int x_max = grecHeader.getGDS().getGridNX();
			// When no grid test matched, or path has no '/', the coordinates from the header are
			// returned unchanged.
			if (nvect > 0 && index != -1) {
				for (int i = 0; i < nvect; i++) {
					if (isNCOM_180 || isGrid12 || isGrid4 || isGrid16 || isGridMixed || isBshCurrent) {
						// Each point is rebuilt from the origin using column i % NX and row i /
						// NX; for example, NX = 4 and i = 6 give column 2, row 1. Point 0 writes
						// its own values back, so pars[0] and pars[1] keep the origin for the
						// later points.
						pars[i*2] = (i % x_max) * diff_lon + pars[0];
						pars[i*2+1] = pars[1] - latSign * diff_lat * (i / x_max);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "NotSupportedException: "+e.getMessage(), e);
		}
		
		return pars;
		
	}

	// Calculate latitude/longitude values for arrays
	public final double[] getPars(long timeM, int t1_id, int t2_id) {
		
		double[] pars = null;
		GribRecord grecHeader1 = null;
		GribRecord grecHeader2;
		try {
			// If the first read fails, both headers are null; if only the second read fails,
			// grecHeader2 is null. Either way the method returns null.
			grecHeader1 = gribfile.getRecord(t1_id);
			grecHeader2 = gribfile.getRecord(t2_id);
		} catch (NoSuchElementException e1) {
			Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: "+e1.getMessage(), e1);
			grecHeader2 = null;
		} catch (IOException e1) {
			Log.e("com.sailgrib.paid.Grib", "IOException: "+e1.getMessage(), e1);
			grecHeader2 = null;
		} catch (NoValidGribException e) {
			Log.e("com.sailgrib.paid.Grib", "NoValidGribException: "+e.getMessage(), e);
			grecHeader2 = null;
		} catch (NotSupportedException e) {
			Log.e("com.sailgrib.paid.Grib", "NotSupportedException: "+e.getMessage(), e);
			grecHeader2 = null;
		} catch (OutOfMemoryError e) {
			Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: "+e.getMessage(), e);
			grecHeader2 = null;
		} catch (Exception e) {
			Log.e("com.sailgrib.paid.Grib", "Exception: "+e.getMessage(), e);
			grecHeader2 = null;
		}
		
		if (grecHeader1 != null && grecHeader2 != null) {
			int y_max;
			int x_max;
			try {
				y_max = grecHeader1.getGDS().getGridNY();
				x_max = grecHeader1.getGDS().getGridNX();
				int y_max2 = grecHeader2.getGDS().getGridNY();
				int x_max2 = grecHeader2.getGDS().getGridNX();
				// Grids differ: take the coordinates of the record closer in time
				if (y_max != y_max2 || x_max != x_max2) {
					// When the two grids differ in size, the second record's coordinates are used
					// only if timeM lies beyond that record's forecast time; otherwise the first
					// record's are used. y_max and x_max follow the chosen grid for the seam check
					// below.
					long t0 = grecHeader1.getPDS().getForecastTime().getTimeInMillis();
					if (timeM - t0 > grecHeader2.getPDS().getForecastTime().getTimeInMillis() - t0) {
						pars = grecHeader2.getGridCoords();
						y_max = y_max2;
						x_max = x_max2;
					} else {
						pars = grecHeader1.getGridCoords();
					}
				} else {
					pars = grecHeader1.getGridCoords();
				}
			} catch (NoSuchElementException e) {
				Log.e("Grib", "NoSuchElementException: " + e.getMessage());
				y_max = 0;
				x_max = 0;
			} catch (OutOfMemoryError e) {
				Log.e("Grib", "OutOfMemoryError getting coords ");
				return null;
			}
			double firstLon = pars[0];
			int last = x_max * 2 * y_max - 2;
			double lastLon = pars[last];
			// Move non-positive longitudes to 0..360 when the grid starts east and ends west
			if (firstLon >= 0.0 && lastLon < 0.0) {
				for (int k = 0; k <= last; k += 2) {
					if (pars[k] <= 0.0) {
						pars[k] += 360.0;
					}
				}
			}
		}
		
		return pars;
		
	}
	
	// Find maximum index on latitude
	public final int getJmax(long timeM, int t1_id, int t2_id) {
		
		try {			 
			GribRecord grecHeader1 = gribfile.getRecord(t1_id);
			GribRecord grecHeader2 = gribfile.getRecord(t2_id);
		
			long t0 = grecHeader1.getPDS().getForecastTime().getTimeInMillis();
			long r1 = timeM - t0;
			long t1 = grecHeader2.getPDS().getForecastTime().getTimeInMillis();
			long r2 = t1 - t0;
			
			GribRecord grecHeader = null;
			
			// Every branch picks grecHeader1, so the result is that record's row count NY.
			if (r1 < r2)
				grecHeader = grecHeader1;
			else if (r1 == r2)
				grecHeader = grecHeader1;
			else
				grecHeader = grecHeader1;
			
			int y_max = grecHeader.getGDS().getGridNY();
			return y_max;
		} catch (NoSuchElementException e1) {
			Log.e(TAG, "NoSuchElementException: "+e1.getMessage(), e1);
			// Any failure returns 0, which the constructor's imax*jmax tests treat as no grid.
			return 0;
		} catch (IOException e1) {
			Log.e(TAG, "IOException: "+e1.getMessage(), e1);
			return 0;
		} catch (NoValidGribException e) {
			Log.e(TAG, "NoValidGribException: "+e.getMessage(), e);
			return 0;
		} catch (NotSupportedException e) {
			Log.e(TAG, "NotSupportedException: "+e.getMessage(), e);
			return 0;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError: "+e.getMessage(), e);
			return 0;
		} catch (RuntimeException e) {
			Log.e(TAG, "RuntimeException: "+e.getMessage(), e);
			return 0;
		} catch (Exception e) {
			Log.e(TAG, "Exception: "+e.getMessage(), e);
			return 0;
		}
		
	}
	
	// Find maximum index on longitude
	public final int getImax(long timeM, int t1_id, int t2_id) {

		try {			 
			GribRecord grecHeader1 = gribfile.getRecord(t1_id);
			GribRecord grecHeader2 = gribfile.getRecord(t2_id);
		
			long t0 = grecHeader1.getPDS().getForecastTime().getTimeInMillis();
			long r1 = timeM - t0;
			long t1 = grecHeader2.getPDS().getForecastTime().getTimeInMillis();
			long r2 = t1 - t0;
			
			GribRecord grecHeader = null;
			
			if (r1 < r2)
				grecHeader = grecHeader1;
			else if (r1 == r2)
				grecHeader = grecHeader1;
			else
				grecHeader = grecHeader1;
			
			// Every branch picks grecHeader1, so the result is its column count NX. A read failure
			// returns 0.
			int imax = grecHeader.getGDS().getGridNX();
			
			return imax;
		} catch (NoSuchElementException e1) {
			Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: "+e1.getMessage(), e1);
			return 0;
		} catch (IOException e1) {
			Log.e("com.sailgrib.paid.Grib", "IOException: "+e1.getMessage(), e1);
			return 0;
		} catch (NoValidGribException e) {
			Log.e("com.sailgrib.paid.Grib", "NoValidGribException: "+e.getMessage(), e);
			return 0;
		} catch (NotSupportedException e) {
			Log.e("com.sailgrib.paid.Grib", "NotSupportedException: "+e.getMessage(), e);
			return 0;
		} catch (OutOfMemoryError e) {
			Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: "+e.getMessage(), e);
			return 0;
		}
		
	}
	
	// Number of values of the record closer in time
	public final int getNVect(long timeM, int t1_id, int t2_id) {
		
		try {			 
			GribRecord grecHeader1 = gribfile.getRecord(t1_id);
			GribRecord grecHeader2 = gribfile.getRecord(t2_id);
			long t0 = grecHeader1.getPDS().getForecastTime().getTimeInMillis();
			// Returns the first record's length unless timeM lies past the second record's
			// forecast time, the same choice getPars makes when the grid sizes differ.
			return timeM - t0 <= grecHeader2.getPDS().getForecastTime().getTimeInMillis() - t0
					? grecHeader1.getValues().length : grecHeader2.getValues().length;
		} catch (NoSuchElementException e1) {
			Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: "+e1.getMessage(), e1);
			return 0;
		} catch (IOException e1) {
			Log.e("com.sailgrib.paid.Grib", "IOException: "+e1.getMessage(), e1);
			return 0;
		} catch (NoValidGribException e) {
			Log.e("com.sailgrib.paid.Grib", "NoValidGribException: "+e.getMessage(), e);
			return 0;
		} catch (NotSupportedException e) {
			Log.e("com.sailgrib.paid.Grib", "NotSupportedException: "+e.getMessage(), e);
			return 0;
		} catch (OutOfMemoryError e) {
			Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: "+e.getMessage(), e);
			return 0;
		}
	}


	// Interpolate values
	public final float[] interpolateValues(long timeM, int t1_id_u, int t2_id_u, float wt1, float wt2, boolean test, float testval, float assignval, boolean fastInterpolation) {
		
		float[] uarr = null;
		float ufloat;
		
		GribRecord grecHeader2 = null;
		
		GribRecord grecHeader1 = null;
		long t0 = 0;
		long t1 = 0;
			

			// The second record is read only after the first succeeds. A failure on either leaves
			// its header null, and the method then returns null.
			try {			 
				grecHeader1 = gribfile.getRecord(t1_id_u);

				try {			 
					grecHeader2 = gribfile.getRecord(t2_id_u);
				} catch (NoSuchElementException e1) {
					Log.e(TAG, "NoSuchElementException: "+e1.getMessage(), e1);
				} catch (IOException e1) {
					Log.e(TAG, "IOException: "+e1.getMessage(), e1);
				} catch (NoValidGribException e) {
					Log.e(TAG, "NoValidGribException: "+e.getMessage(), e);
				} catch (NotSupportedException e) {
					Log.e(TAG, "NotSupportedException: "+e.getMessage(), e);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError: "+e.getMessage(), e);
				}
				
			} catch (NoSuchElementException e1) {
				Log.e(TAG, "NoSuchElementException: "+e1.getMessage(), e1);
			} catch (IOException e1) {
				Log.e(TAG, "IOException: "+e1.getMessage(), e1);
			} catch (NoValidGribException e) {
				Log.e(TAG, "NoValidGribException: "+e.getMessage(), e);
			} catch (NotSupportedException e) {
				Log.e(TAG, "NotSupportedException: "+e.getMessage(), e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError: "+e.getMessage(), e);
			}
			
		
		
		if (grecHeader1 == null || grecHeader2 == null) {
			Log.e(TAG, "prevRec or nextRec null ");
			return null;
		}

		// In fast mode, or without a store, t0 and t1 stay 0, so the default weights below apply.
		if (!fastInterpolation && recordStore != null) {
			t0 = recordStore.getTimeById(t1_id_u);
			t1 = recordStore.getTimeById(t2_id_u);
		}

		int length1 = grecHeader1.getValues().length;
		int length2 = grecHeader2.getValues().length;
		
		// Records of equal length are combined point by point as one grid.
		if (length2 == length1) {
			uarr = new float[length1];
			float[] uarr1 = grecHeader1.getValues();
			float[] uarr2 = grecHeader2.getValues();

			// The default weights take only the first record, scaled by wt1. They apply whenever
			// t1 - t0 is not positive, for example when both ids carry the same time.
			float w1 = wt1 * 1f;
			float w2 = wt2 * 0f;

			if ((t1 - t0) > 0) {

				// Linear weights in time: t0 = 0 h, t1 = 3 h and timeM = 1 h give w1 = 2/3 and w2
				// = 1/3, each further scaled by wt1 or wt2.
				w1 = wt1 * (t1 - timeM) / (float) (t1 - t0);
				w2 = wt2 * (timeM - t0) / (float) (t1 - t0);

			}

			for (int i = 0; i < length1; i++) { // u
				float f1 = uarr1[i] * w1;
				float f2 = uarr2[i] * w2;
				uarr[i] = f1 + f2;
			}
		} else if ((timeM - t0) <= (t1 - t0)) {
			uarr = new float[length1];
			float[] uarr1 = grecHeader1.getValues();
			
			for (int i = 0; i < length1; i++) { // u
				ufloat = uarr1[i] * wt1;
				uarr[i] = ufloat;
			}
			
		} else {
			// Sized from the second record and filled from its values.
			uarr = new float[length2];
			float[] uarr1 = grecHeader2.getValues();
			
			for (int i = 0; i < length2; i++) { // u
				ufloat = uarr1[i] * wt2;
				uarr[i] = ufloat;
			}

		}
		
		// The cap runs after blending, so values above testval in the interpolated result become
		// assignval.
		if(test) {
			for (int i = 0; i <= uarr.length -1; i++) { // u
				if (uarr[i] > testval)
					uarr[i] = assignval;
			}
		}
		
		return uarr;

	}
	
	/**
	 * Blends with unit weights and the store's record times; the constructor uses it for most
	 * parameters.
	 */
	public final float[] interpolateSimple(long timeM, int t1_id_u, int t2_id_u, boolean test, float testval, float assignval) {
		
		return 	interpolateValues(timeM, t1_id_u, t2_id_u, 1f, 1f, test, testval, assignval, false);	
	}
	
	/**
	 * Passes fastInterpolation through. When it is true the store's record times are skipped, so
	 * only the first record's values are used when the two grids match in length.
	 */
	public final float[] interpolateWithFlag(long timeM, int t1_id_u, int t2_id_u, boolean test, float testval, float assignval, boolean fastInterpolation) {
		return 	interpolateValues(timeM, t1_id_u, t2_id_u, 1f, 1f, test, testval, assignval, fastInterpolation);	
	}



}
