/*
 * Picks a coastline shapefile and a display label for weather routing, either from an explicit
 * region mode or automatically from the bounding box of two lat/lon points. The constructor does
 * all the work and leaves its result in static fields, so callers construct an instance and then
 * read those fields. Each construction overwrites what the previous one set. The chosen filename
 * is also saved to the default SharedPreferences under "shoreline_filename", so it outlasts this
 * object.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.renrerix.R;
import com.renrerix.SailGribApp;

/**
 * Holds the outcome of the most recent selection in static fields; the instance itself carries no
 * state.
 */
public class ShorelineSelector {
	/**
	 * Shapefile path chosen by the last construction; it stays empty when the mode matches no
	 * case.
	 */
	static public String shapefileName;
	/**
	 * Label for the chosen shoreline; automatic picks wrap the region string as "Auto(...)",
	 * manual picks use the bare string.
	 */
	static public String shorelineLabel;
	/**
	 * Set only by automatic selection, to the manual mode number that loads the same file (for
	 * example 13 for the French Med file). Manual modes leave it at whatever an earlier call set.
	 */
	static public int shorelineIndex;
	/**
	 * Becomes 1 only when the Great Lakes file is chosen, whether automatically or through mode
	 * 15; every construction first resets it to 0.
	 */
	static public int autoMode = 0;
	
	/**
	 * Mode 0 uses the two points as opposite corners of a box, and modes 1 to 18 force a fixed
	 * region. The coordinates are read only in mode 0.
	 */
	public ShorelineSelector (int mode, double latitude1, double longitude1, double latitude2, double longitude2){	
		// Resets the shared outputs so values from an earlier call cannot leak into this result,
		// except shorelineIndex.
		autoMode = 0;
		shorelineLabel = "";
		shapefileName = "";
		
		double distance = 0;
		
		// Uses the application-wide context held by SailGribApp for both resources and
		// preferences.
		Context context = SailGribApp.context;
		
		//store in shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		//store in shared preferences
		SharedPreferences.Editor editor = prefs.edit();
		
		
		// Any mode outside 0 to 18 matches no case, so the empty filename and label set above are
		// stored in preferences.
		switch(mode){
			case 0: // Auto selection from the route's bounding box
				// Starts from the world file so that every automatic path that finds no region
				// falls back to it.
				shorelineIndex = 1;
				shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_world)+")";
				shapefileName = "sailgrib/shapefile/GSHHS_l_L1_clipped.shp";
	            // Only counts as unset when both points are exactly 0,0; a single point at 0,0
	            // still goes through region matching.
	            boolean isBlankCenter = 
	            		(latitude1==0 & longitude1 == 0) & 
	            		(latitude2 == 0 & longitude2 == 0);
				 // not selected yet, return
				if (isBlankCenter) { 
					break;
				}
		        //great lakes
		        boolean isGreatLakes;
		        // Each region test uses strict bounds, so a point lying exactly on a box edge
		        // falls outside that box. The non-short-circuit & still gives the same result as
		        // &&.
		        isGreatLakes = 
		        		Math.min(latitude1, latitude2) > 40 &
		        		Math.max(latitude1, latitude2) < 49 &
		        		Math.max(longitude1, longitude2) < -75 &
		        		Math.min(longitude1, longitude2) > -93;
		        		
				 // Great Lakes routes skip the distance check entirely and are handled after this
				 // block.
				 if (!isGreatLakes){
					 // Only routes whose distance is below 350 get a regional file. Longer routes
					 // take the else branch further down and keep the world file.
					 distance = GeoMath.haversineNm(latitude1,longitude1, latitude2, longitude2);
			        //two points or intercontinental routings 
				 if (distance<350 ) { 
			        //French Atlantic
			        boolean isFrenchAtlantic;
			        // French Atlantic is tested before the larger northern Europe box that
			        // contains it. Otherwise that box would claim these routes for the Europe
			        // Atlantic file.
			        isFrenchAtlantic = 
			        		Math.min(latitude1, latitude2) > 42.5 &
			        		Math.max(latitude1, latitude2) < 50 &
			        		Math.max(longitude1, longitude2) < 4 &
			        		Math.min(longitude1, longitude2) > -10;
		    	    if (isFrenchAtlantic){						
		    	    	shapefileName = "sailgrib/shapefile/GSHHS_h_L1_FranceAtlHR_clipped.shp";
		    	    	shorelineIndex = 14;
		    	    	shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_atl_hr)+")";
		    			break;
		    	    }	
		    	    //French Med		
		        	boolean isFrenchMed;
		            // The French Med box (41 to 44.5 N, 2 to 10 E) sits inside the first
		            // Mediterranean box (29 to 46 N, 0 to 36 E), so it must come first. Example:
		            // points (43.3, 5.3) and (43.0, 6.0) fail the French Atlantic test because the
		            // maximum longitude 6 is not below 4. They pass this test and get index 13.
		            isFrenchMed = 
		            		Math.min(latitude1, latitude2) > 41 &
		            		Math.max(latitude1, latitude2) < 44.5 &
		            		Math.max(longitude1, longitude2) < 10 &
		            		Math.min(longitude1, longitude2) > 2;
		            if (isFrenchMed){						
		            	shapefileName = "sailgrib/shapefile/GSHHS_h_L1_FranceMedHR_clipped.shp";
		    	    	shorelineIndex = 13;
		    	    	shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_med_hr)+")";
		            	break;
		            }	
		    	    //mediteranean
		        	boolean isMed;
		            // Two boxes are combined with |. The first covers longitudes east of 0. The
		            // second adds a small strip from 4.5 W to 0 for routes lying entirely in that
		            // band.
		            isMed = 
		            		(Math.min(latitude1, latitude2) > 29 &
		            		Math.max(latitude1, latitude2) < 46 &
		            		Math.max(longitude1, longitude2) < 36 &
		            		Math.min(longitude1, longitude2) > 0) |
		            		(Math.min(latitude1, latitude2) > 34 &
		    	    	    Math.max(latitude1, latitude2) < 43 &
		    	    	    Math.max(longitude1, longitude2) < 0 &
		    	    	    Math.min(longitude1, longitude2) > -4.5)
		    	    	    ;
		    	    if (isMed){			
						shapefileName = "sailgrib/shapefile/GSHHS_h_L1_MediterraneanSeaHR_clipped.shp";
		    	    	shorelineIndex = 11;
		            	shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_med_sea_hr)+")";
		    			break;
		    	    }	
		    	    //northern europe
		        	boolean isNorthernEurope;
		            // When both points fall in this wide Atlantic Europe box, the else branch
		            // picks the Europe Atlantic file (index 12). The remaining regions are tested
		            // only for routes outside it.
		            isNorthernEurope = 
		            		Math.min(latitude1, latitude2) > 28 &
		            		Math.max(latitude1, latitude2) < 67 &
		            		Math.max(longitude1, longitude2) < 6 &
		            		Math.min(longitude1, longitude2) > -31;
		            if (!isNorthernEurope){						
		            	// West coast begin
		                boolean isUSWestCoast;
		                // The US West Coast box lies inside the North America box tested later, so
		                // it has to be checked first to win.
		                isUSWestCoast = 
		                		Math.min(latitude1, latitude2) > 31.2 &
		                		Math.max(latitude1, latitude2) < 48.5 &
		                		Math.max(longitude1, longitude2) < -116 &
		                		Math.min(longitude1, longitude2) > -126;
		                if (isUSWestCoast){						
		                	shapefileName = "sailgrib/shapefile/GSHHS_h_L1_US_West_Coast_clipped.shp";
		        	    	shorelineIndex = 18;
		        	    	shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_west_coast_hr)+")";
		                	break;
		                }
		                // West  coast end
		                //Europe
		                boolean isEurope;
		                // Only routes outside the northern Europe box reach here, for example
		                // routes reaching east of 6 E or north of the Mediterranean boxes.
		                isEurope = 
		                		Math.min(latitude1, latitude2) > 24 &
		                		Math.max(latitude1, latitude2) < 60 &
		                		Math.max(longitude1, longitude2) < 35 &
		                		Math.min(longitude1, longitude2) > -30;
		    	    	if (isEurope){						
		    				shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Europe_clipped.shp";
		    				shorelineIndex = 2;
		    		    	shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe)+")";
		    				break;
		    	    	}	
		    	        //caribbean
		    	    	boolean isCaribbean;
		    	        // The tests from here run in order, and the first match breaks out of the
		    	        // switch. If no box matches, control falls through to the Great Lakes
		    	        // check, which is false here, and the world defaults set at the start
		    	        // remain.
		    	        isCaribbean = 
		    	        		Math.min(latitude1, latitude2) > 10 &
		    	        		Math.max(latitude1, latitude2) < 24 &
		    	        		Math.max(longitude1, longitude2) < -58 &
		    	        		Math.min(longitude1, longitude2) > -82;
		    	        if (isCaribbean){						
		    				shapefileName = "sailgrib/shapefile/GSHHS_h_L1_Caribbean_clipped.shp";
		    				shorelineIndex = 3;
		    				shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_caribbean)+")";
		    				break;
		    	        }		
		    	        //north America
		    	    	boolean isNorthAmerica;
		    	        // The North America box (24 to 60 N, 130 to 60 W) also covers the Great
		    	        // Lakes box, but Great Lakes routes never reach this branch.
		    	        isNorthAmerica = 
		    	        		Math.min(latitude1, latitude2) > 24 &
		    	        		Math.max(latitude1, latitude2) < 60 &
		    	        		Math.max(longitude1, longitude2) < -60 &
		    	        		Math.min(longitude1, longitude2) > -130;
		    	        if (isNorthAmerica){						
		    				shapefileName = "sailgrib/shapefile/GSHHS_i_L1_NorthAmerica_clipped.shp";
		    				shorelineIndex = 4;
		    				shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_north_america)+")";
		    				break;
		    	        }		
		    	        //south America
		    	        boolean isSouthAmerica;
		    	        isSouthAmerica = 
		    	        		Math.min(latitude1, latitude2) > -50 &
		    	        		Math.max(latitude1, latitude2) < 10 &
		    	        		Math.max(longitude1, longitude2) < -35 &
		    	        		Math.min(longitude1, longitude2) > -90;
		    	        if (isSouthAmerica){						
		    				shapefileName = "sailgrib/shapefile/GSHHS_i_L1_SouthAmerica_clipped.shp";
		    				shorelineIndex = 5;
		    				shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_south_america)+")";
		    				break;
		    	        }		
		    	        //Oceania
		    	        boolean isOceania;
		    	        // A route crossing the 180th meridian has one longitude near -180, so its
		    	        // minimum fails the > 96 test. A longitude of exactly 180 also fails the
		    	        // strict < 180 test.
		    	        isOceania = 
		    	        		Math.min(latitude1, latitude2) > -46 &
		    	        		Math.max(latitude1, latitude2) < -6 &
		    	        		Math.max(longitude1, longitude2) < 180 &
		    	        		Math.min(longitude1, longitude2) > 96;
		    	        if (isOceania){						
		    				shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Oceania_clipped.shp";
		    				shorelineIndex = 8;
		    				shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_oceania)+")";
		    				break;
		    	        }
		    	        //Asia
		    	        boolean isAsia;
		    	        isAsia = 
		    	        		Math.min(latitude1, latitude2) > 10 &
		    	        		Math.max(latitude1, latitude2) < 50 &
		    	        		Math.max(longitude1, longitude2) < 145 &
		    	        		Math.min(longitude1, longitude2) > 65;
		    	        if (isAsia){						
		    				shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Asia_clipped.shp";
		    				shorelineIndex = 9;
		    				shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_asia)+")";
		    				break;
		    	        }
		    	        //Africa
		    	        boolean isAfrica;
		    	        isAfrica = 
		    	        		Math.min(latitude1, latitude2) > -34 &
		    	        		Math.max(latitude1, latitude2) < 37 &
		    	        		Math.max(longitude1, longitude2) < 55 &
		    	        		Math.min(longitude1, longitude2) > -25;
		    	        if (isAfrica){						
		    				shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Africa_clipped.shp";
		    				shorelineIndex = 10;
		    				shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_africa)+")";
		    				break;
		    	        }
		    	        
		            }else{
		            	// Reached only for short routes inside the northern Europe box that did
		            	// not match France or the Mediterranean.
		            	shapefileName = "sailgrib/shapefile/GSHHS_h_L1_EuropeAtlanticHR_clipped.shp";
			    	    shorelineIndex = 12;
			            shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe_atl_hr)+")";
		            	break;
		            }
			     }else{ // done after long distance selection
		            	// This else pairs with the distance < 350 test, so it handles long routes
		            	// that are outside the Great Lakes box. It restates the world defaults.
		            	shapefileName = "sailgrib/shapefile/GSHHS_l_L1_clipped.shp";
		                shorelineIndex = 1;
	  		            shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_world)+")";
		            }
				 }
		            
		            // Runs after the distance branch has fallen through. It can only be true when
		            // that branch was skipped, so the Great Lakes choice is never overwritten.
		            if (isGreatLakes){						
		            	shapefileName = "sailgrib/shapefile/GSHHS_h_L2_USGreatLakes_clipped.shp";
		            	shorelineIndex = 15;
		            	shorelineLabel = "Auto(" + context.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_great_lakes)+")";
		            	autoMode = 1;
		            }
		            break;

			// Manual modes set only the file and an unwrapped label. Modes 6, 7, 16 and 17 are
			// reachable only this way, since automatic selection never picks those files.
			case 1: shapefileName = "sailgrib/shapefile/GSHHS_l_L1_clipped.shp";
				    shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_world);
				    break;
	
			case 2: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Europe_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe);
					break;
			

			case 3: shapefileName = "sailgrib/shapefile/GSHHS_h_L1_Caribbean_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_caribbean);
					break;

			case 4: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_NorthAmerica_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_north_america);
					break;

			case 5: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_SouthAmerica_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_south_america);
					break;

			case 6: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_EastPacific_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_east_pacific);
					break;

			case 7: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_WestPacific_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_west_pacific);
					break;

			case 8: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Oceania_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_oceania);
					break;

			case 9: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Asia_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_asia);
					break;

			case 10: shapefileName = "sailgrib/shapefile/GSHHS_i_L1_Africa_clipped.shp";
					shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_africa);
					break;
			case 11: shapefileName = "sailgrib/shapefile/GSHHS_h_L1_MediterraneanSeaHR_clipped.shp";
	            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_med_sea_hr);
	            	break;
			case 12: shapefileName = "sailgrib/shapefile/GSHHS_h_L1_EuropeAtlanticHR_clipped.shp";
	            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe_atl_hr);
	            	break;
			case 13: shapefileName = "sailgrib/shapefile/GSHHS_h_L1_FranceMedHR_clipped.shp";
	            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_med_hr);
	            	break;
			case 14: shapefileName = "sailgrib/shapefile/GSHHS_h_L1_FranceAtlHR_clipped.shp";
	            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_atl_hr);
	            	break;

			// Mode 15 is the only manual mode that sets autoMode, which keeps it consistent with
			// the automatic Great Lakes pick.
			case 15: shapefileName = "sailgrib/shapefile/GSHHS_h_L2_USGreatLakes_clipped.shp";
	            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_great_lakes);
	            	autoMode = 1;
	            	break;
			case 16:
		    	    	shapefileName = "sailgrib/shapefile/GSHHS_h_L1_Baltic_West_clipped.shp";
		            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_baltic_hr);
		            	break;
			case 17:
			    	    	shapefileName = "sailgrib/shapefile/GSHHS_h_L1_US_East_Coast_clipped.shp";
			            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_east_coast_hr);
			            	break;
			case 18:
		    	    	shapefileName = "sailgrib/shapefile/GSHHS_h_L1_US_West_Coast_clipped.shp";
		            	shorelineLabel = context.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_west_coast_hr);
		            	break;

		}
		// Whatever value ended up in shapefileName is persisted, including an empty string for an
		// unknown mode.
		editor.putString("shoreline_filename", shapefileName);
		// commit writes synchronously before the constructor returns, so code reading the
		// preference right after construction sees the new value.
		editor.commit();
		
	}
	
 

}
