package app.grib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public class GeoMath{
	public static final String TAG = "m";
	
	public static double degreesToRadians(double degrees){
		// Multiplies by π/180, so 180 degrees gives π radians.
		return degrees * M_PI_180;
	}
	
	/**
	 * Multiplies by 180/π, so π radians gives 180 degrees.
	 */
	public static double radiansToDegrees(double radians){
		return radians * M_180_PI;
	}
	/**
	 * calculates the distance between two points
	 * @param pointA
	 * @param pointB
	 * @return distance between two points (nautical miles)
	 */
	public static double distanceNm(GeoPoint pointA, GeoPoint pointB){
		// Points are read through their latitude and longitude fields in degrees.
		return haversineNm(pointA.getLatitude(), pointA.getLongitude(), pointB.getLatitude(), pointB.getLongitude());
	}

	/**
	 * 
	 * @param pointA GeoPoint
	 * @param pointB GeoPoint
	 * @return double bearing from point A to point B
	 */
	public static double bearingBetween(GeoPoint pointA, GeoPoint pointB){
		// The result is in degrees.
		return initialBearing(pointA.getLatitude(), pointA.getLongitude(), pointB.getLatitude(), pointB.getLongitude());
	}
	
	/**
	 * This is the constant-heading bearing, not the great-circle one, and it is in degrees in [0,
	 * 360).
	 */
	public static double rhumbBearingBetween(GeoPoint pointA, GeoPoint pointB){
		return rhumbBearing(pointA.getLatitude(), pointA.getLongitude(), pointB.getLatitude(), pointB.getLongitude());
	}
	
	/**
	 * returns the initial bearing between two points along a great circle.
	 * @param lat1 - latitude of point 1
	 * @param lon1 - longitude of point 1
	 * @param lat2 - latitude of point 2
	 * @param lon2 - longitude of point 2
	 * @return initial bearing in degrees from position 1 to position 2
	 */
	public static double initialBearing(double lat1, double lon1, double lat2, double lon2){
		lat1 *= M_PI_180;
		lat2 *= M_PI_180;
		lon1 *= M_PI_180;
		lon2 *= M_PI_180;
		
		// The sign of sin(dlon) below decides east versus west, so longitudes do not need
		// normalizing first.
		double dlon = lon2 - lon1;
	    
		double fi1 = Math.sin((lat1 - lat2)/2);
		double fi2 = Math.sin((lat1 - lat2)/2);
		double gama1 = Math.cos(lat1);
		double gama2 = Math.cos(lat2);
		double psi1 = Math.sin(dlon/2);
		
		double d = 2 *Math.asin(Math.sqrt((fi1 * fi2) + (gama1 * gama2 * psi1 * psi1)));
		// The cosine argument is clamped to [-1, 1] because rounding can push it just outside, and
		// acos would then return NaN. When the points coincide, sin(d) is 0 and the result is NaN.
		double azimuth = Math.sin(dlon) > 0 ?
				Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat2) - Math.sin(lat1) * Math.cos(d))/(Math.cos(lat1) * Math.sin(d))))) :
					M_2PI - Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat2) - Math.sin(lat1) * Math.cos(d))/(Math.cos(lat1) * Math.sin(d)))));
		azimuth *= M_180_PI;
		return azimuth;	
	}

	private static final double M_PI_2 = Math.PI/2;
	private static final double M_PI_180 = Math.PI/180; // multiplier to convert degrees to radians 
	public static final double tord = M_PI_180;

	/** The signed difference a - b between two directions, in (-180, 180]. */
	public static double angleDiff(double a, double b) {
		double diff = normalizeDegrees360(a - b);
		return diff > 180 ? diff - 360 : diff;
	}
	private static final double M_180_PI = 180/Math.PI; // multiplier to convert radians to degrees
	
	/**
	 * Worked example: 3600 (one degree, 60 arc minutes) gives 60 × 1852 = 111120 metres.
	 */
	public static double arcSecondsToMeters(double d) {
		double nMiles = d/60;
		
		return (nMiles * 1852);
	}
	
	public static double longitudeDifference(double long1, double long2){
		// The result is a-b in [-180, 180), so 170 and -170 give -20 rather than 340.
		double diff = normalizeLongitude(long1 - long2);
		return diff;
		
	}
	
	/**
	 * normalize a given longitude into the range -180 (inclusive) to 180 (exclusive) degrees
	 * @param longitude to normalize
	 * @return the normalized longitude
	 */
	public static double normalizeLongitude (double longitude)
	{

		
		while(longitude<-180.0) longitude=longitude+360.0;
		while(longitude>=180) longitude=longitude-360.0;
		return longitude;
		
	}
	
	/**
	 * approximate distance in nautical miles on a flat projection around the first point
	 */
	public static double approxDistance(double lat1_, double long1, double lat2_, double long2){
	     // This is the number of nautical miles per radian (10800/π), so one degree of latitude
	     // gives 60 nm.
	     final double radius_earth= 3437.746771;

	        double lat1 = degreesToRadians(lat1_);
	        double distance = radius_earth * (degreesToRadians(lat2_) - lat1);
	        distance *= distance;

	        // East-west separation is scaled by the cosine of the first latitude only, and the
	        // longitude difference is not wrapped. Points either side of ±180 therefore come out
	        // nearly a full circle apart.
	        double longdiff = Math.cos(lat1) * radius_earth * (degreesToRadians(long2) - degreesToRadians(long1));

	      
	        longdiff *= longdiff;

	        return Math.sqrt(longdiff + distance);
	}

	public static GeoPoint destinationPoint(GeoPoint start, double bearing, double distance){
		GeoPoint dest = new GeoPoint(0.0, 0.0);
		// distance in nautical miles converted to radians
		double delta = distance * 0.0002908882086657216;
		double theta = bearing * M_PI_180;
		double phi1 = start.getLatitude() * M_PI_180;
		double lambda1 = start.getLongitude() * M_PI_180;
		
		double sinphi2 = Math.sin(phi1) * Math.cos(delta) +
                Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
		double phi2 = Math.asin(sinphi2);
		double y = Math.sin(theta) * Math.sin(delta) * Math.cos(phi1);
		double x = Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2);
		// Worked example: start 0,0, bearing 90, distance 60 gives 0°N 1°E.
		double lambda2 = lambda1 + Math.atan2(y, x);
		// Longitude is shifted by 3π (π and a full turn, so the sum stays positive) before the
		// modulo and back by π after, to bring it into [-π, π).
		lambda2 = (lambda2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
		
		dest.setLatitude(phi2 * M_180_PI);
		dest.setLongitude(lambda2 * M_180_PI);
		
		return dest;
		
		
	}
	
	/**
	 * calculate the great circle distance between two coordinates using the haversine formula.
	 * a = sin²(Δlat/2) + cos(lat1).cos(lat2).sin²(Δlong/2)
	 * d = R * 2 * asin(√a)
	 * @param lat latitude of the start point
	 * @param longitude longitude of the start point
	 * @param lat2 latitude of the destination point
	 * @param longitude2 longitude of the destination point
	 * @return distance in nautical miles between two points.
	 */
	public static double haversineNm(double lat, double longitude, double lat2, double longitude2){
		// This radius equals 10800/π nautical miles, so the result of 1 degree of arc is exactly
		// 60 nm.
		final double radius_earth = 3437.7467707849396;
		double rad_lat = lat * M_PI_180;
		double rad_lat2 = lat2 * M_PI_180;
		double delta_lat = (rad_lat - rad_lat2) / 2;
		
		double long_lat = longitude * M_PI_180;
		double long_lat2 = longitude2 * M_PI_180;
		double long_delta = (long_lat - long_lat2) / 2;
		
		double a = Math.sin(delta_lat) * Math.sin(delta_lat) + Math.cos(rad_lat) * Math.cos(rad_lat2) * Math.sin(long_delta) * Math.sin(long_delta);
		double c = 2 * Math.asin(Math.sqrt(a));
		double distance = radius_earth * c;
		return distance;
	}
	
	/**
	 * Returns the point at the given fraction (0 = start, 1 = end) along the great circle.
	 * component selects "lat" or "lng", any other value returns 0, and null throws. Identical
	 * endpoints make sin(d) zero and give NaN.
	 */
	public static double greatCircleIntermediate(double lat1, double long1, double lat2, double long2, double fraction, String component){ 
	    
		lat1 *= M_PI_180;
		long1 *= M_PI_180;
		lat2 *= M_PI_180;
		long2 *= M_PI_180;
		
		double d = 2 * Math.asin(Math.sqrt( (Math.pow(Math.sin((lat1 - lat2)/2),2)) +
                       Math.cos(lat1)*Math.cos(lat2)*
                       Math.pow(Math.sin((-(long1-long2))/2),2) ));
	    
	    double A = Math.sin((1-fraction)*d)/Math.sin(d);
	    double B = Math.sin(fraction*d)/Math.sin(d);
	    
	    double x = A * Math.cos(lat1) * Math.cos(long1) +    B * Math.cos(lat2) * Math.cos(long2);
	    double y = A * Math.cos(lat1) * Math.sin(long1) +    B * Math.cos(lat2) * Math.sin(long2);
	    double z = A * Math.sin(lat1) +                B * Math.sin(lat2);
	    
	    double lat3=Math.atan2(z , Math.sqrt(Math.pow(x,2) + Math.pow(y,2) ));
	    double long3=Math.atan2(y,x);
	    
	    if (component.equals("lat")){
	    	return lat3 * M_180_PI;
	    }else{
	    	if (component.equals("lng"))
	    		return long3 * M_180_PI;
	    }
	    
	    return 0;
	}
	
	/**
	 * Averages on the unit circle, so 350 and 10 give 0 rather than 180. The result is in (-180,
	 * 180]. No arguments gives 0/0 and NaN.
	 */
	public static double meanAngle(double ... angles ) {
		double rcosSum=0, rsinSum=0;
		for(double angle:angles){
			double angleRad = Math.toRadians(angle);
			rcosSum+=Math.cos(angleRad );
			rsinSum+=Math.sin(angleRad );
		}
		double meanAngleRad = Math.atan2(rsinSum/ (angles.length ), rcosSum / (angles.length ) );
		return Math.toDegrees(meanAngleRad );
	}
	
	public static double rhumbBearing(double lat1, double lon1, double lat2, double lon2) {
		
	    lat1 = lat1 * M_PI_180;
	    lon1 = lon1 * M_PI_180;
	    lat2 = lat2 * M_PI_180;
	    lon2 = lon2 * M_PI_180;
	    // rhumb line bearing between two locations
	    double dlon_W = (lon1 - lon2 + M_2PI) % M_2PI;
	    double dlon_E = (lon2 - lon1 + M_2PI) % M_2PI;
	    // This is the difference in Mercator-stretched latitude.
	    double dphi = Math.log(Math.tan(lat2 / 2 + M_PI_4) / Math.tan(lat1 / 2 + M_PI_4));
	    double radians = ((dlon_W > dlon_E  ? Math.atan2(dlon_E, dphi) : Math.atan2(-dlon_W, dphi)) + M_2PI) % M_2PI;
	    return radians * M_180_PI      ;
	}
	
	/**
	 * Returns {lat, lon} in degrees, with the distance in nautical miles. If the track would pass
	 * a pole, {0, 0} is returned.
	 */
	public static double[] rhumbDestination(double lat1, double lon1, double angle, double distance){
		double[] dest = {0, 0};

		lat1 = lat1 * M_PI_180;
	    lon1 = lon1 * M_PI_180;
	    angle = angle * M_PI_180;
	    distance = distance * 0.0002908882086657216; // convert from nautical miles to radians
	    
	    double lat2 = lat1 + Math.cos(angle) * distance;
		if (Math.abs(lat2) > M_PI_2){
			return dest;
		}
	    double dphi = lat2 - lat1;
		// On an east-west course dphi is near zero, and the log ratio would be 0/0. Below √1e-15
		// (about 3.2e-8 rad), cos(lat1) is used as the limit instead.
		double dpsi = Math.abs(dphi) < Math.sqrt( 1e-015) ? 
			Math.cos(lat1) : 
				dphi / Math.log(Math.tan(lat2 / 2 + M_PI_4) / Math.tan(lat1 / 2 + M_PI_4));
		double dlon = Math.sin(angle)* distance / dpsi;
		double lon2 = (dlon + lon1 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
	    
		dest[0] = lat2 * M_180_PI;
		dest[1] = lon2 * M_180_PI;

	    return dest;
	}
	
	public static String formatLatitudeDms(double lat){
		String deg, min, sec;
		
		// Degrees are zero-padded to two digits, so 5 becomes "05".
		if (Math.floor(Math.abs(lat)) < 10){
			deg = "0" + (int) Math.floor(Math.abs(lat));
		}else{
			deg = (int) Math.floor(Math.abs(lat)) + "";
		}
		
		Double minDouble  = Math.floor(60 * (Math.abs(lat) - Math.floor(Math.abs(lat))));
		if (minDouble < 10){
			// Concatenating a Double produces text like "7.0"; substring(0, 2) keeps the padded
			// digits "07".
			min = "0" + minDouble; 
		}else{
			min = minDouble + "";
		}
		min = min.substring(0, 2);
		// Adding 0.0051 absorbs floating error, so a value meant to be 30.0 seconds that computes
		// as 29.9999 does not floor to 29.
		Double secDouble = Math.floor((60 * (60 * (Math.abs(lat) - Math.floor(Math.abs(lat))) - minDouble)) + 0.0051);
		if (secDouble < 10){
			sec = "0" + secDouble;
		}else{
			sec = secDouble + "";
		}
		sec = sec.substring(0, 2);
		
		// Rounding can reach 60 seconds, which carries into the minutes. Sixty minutes then
		// carries into the degrees below.
		if (secDouble == 60){
			// we're going over the number of seconds in a minute so add a minute 
			minDouble += 1;
			if (minDouble < 10){
				min = "0" + minDouble; 
			}else{
				min = minDouble + "";
			}
			sec = "00";
			min = min.substring(0, 2);
			
		}
		
		if (minDouble == 60){
			// we're going to be over 60 minutes so add one to the degrees.
			Double degDoubleValue = Math.floor(Math.abs(lat)) + 1;
			
			if (degDoubleValue < 10){
				deg = "0" + degDoubleValue.intValue();
			}else{
				deg = degDoubleValue.intValue() + "";
			}
			
			min = "00";
		}
		
		String dms;
		
		if (lat >= 0){
			dms = deg + "°" + min + "'" + sec + "\"N";
		}else{
			dms = deg + "°" + min + "'" + sec + "\"S";
		}
		
		// check if it matches the dd°mm'ss"[NS] format
		String pat = "([0-8][0-9]|[9][0])°[0-5][0-9]'[0-5][0-9]\"[NS]";
		Pattern r = Pattern.compile(pat);
		Matcher m = r.matcher(dms);
		if (m.matches()){
			return dms;
		}else{
			return "00°00'01\"N"; // return a default when the result is malformed
		}
	}
	
	public static String formatLatitudeDegMin(double lat){
		String deg, min;
		
		if (Math.floor(Math.abs(lat)) < 10){
			deg = "0" + (int) Math.floor(Math.abs(lat));
		}else{
			deg = (int) Math.floor(Math.abs(lat)) + "";
		}
		
		
		if ((60 * (Math.abs(lat) - Math.floor(Math.abs(lat)))) < 10){
			// Appending "000" guarantees at least six characters, so substring(0, 6) gives
			// "mm.mmm". For example, 5.5 minutes becomes "05.5000", then "05.500". Minutes printed
			// in exponent form fail the pattern and fall to the default.
			min = "0" + ((60 * (Math.abs(lat) - Math.floor(Math.abs(lat)))) + "000");
		}else{
			min = (60 * (Math.abs(lat) - Math.floor(Math.abs(lat))) + "000");
		}
		min = min.substring(0, 6);
		
		String dm;
		
		if (lat >= 0){
			dm = deg + "°" + min + "'N";
		}else{
			dm = deg + "°" + min + "'S";
		}
		
		// check if it matches the dd°mm.mmm'[NS] format
		String pat = "([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]";
		Pattern r = Pattern.compile(pat);
		Matcher m = r.matcher(dm);
		if (m.matches()){
			return dm;
		}else{
			return "00°00.001'N"; // return a default when the result is malformed
		}
	}
	
	public static String formatLatitudeDecimal(double lat){
		// "%,.3f" uses the default locale, so the decimal and grouping separators depend on it.
		String dd = String.format("%1$,.3f", Math.abs(lat));
		return lat >= 0 ? dd + "°N" : dd + "°S";
	}
	
	public static String formatLongitudeDegMin(double lng){
		
		// A single ±360 shift only corrects inputs within one turn outside the range.
		if (lng > 180){
			lng -= 360;
		}
		if (lng < -180){
			lng += 360;
		}
		
		String deg, min;
		deg = ("00" + (int) Math.floor(Math.abs(lng)));
		
		// Keeps the last three characters, so 5 becomes "005" and 120 stays "120".
		deg = deg.substring(deg.length() - 3, deg.length());
		
		if ((60 * (Math.abs(lng) - Math.floor(Math.abs(lng)))) < 10){
			min = "0" + (60 * (Math.abs(lng) - Math.floor(Math.abs(lng))) + "000");	
		}else{
			min = (60 * (Math.abs(lng) - Math.floor(Math.abs(lng))) + "000");		
		}
		min = min.substring(0, 6);
		
		String dm;
		
		if (lng >= 0){
			dm = deg + "°" + min + "'E";
		}else{
			dm = deg + "°" + min + "'W";
		}
		
		// check if it matches the ddd°mm.mmm'[EW] format
		String pat = "([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]";

		Pattern r = Pattern.compile(pat);
		Matcher m = r.matcher(dm);
		if (m.matches()){
			return dm;
		}else{
			return "000°00.001'E"; // return a default when the result is malformed
		}

	}
	
	/**
	 * formats a longitude to degrees, and rounded to the nearest whole minute
	 * @param lng
	 * @return longitude degrees and minutes in the format (ddd°mm'E or W)
	 */
	public static String formatLongitudeDegWholeMin(double lng){
		if (lng > 180){
			lng -= 360;
		}
		if (lng < -180){
			lng += 360;
		}
		
		String deg, min;
		String degPreFormat = ("00" + (int) Math.floor(Math.abs(lng)));
		deg = degPreFormat.substring(degPreFormat.length() - 3, degPreFormat.length());
			
		if (Math.round(60 * (Math.abs(lng) - Math.floor(Math.abs(lng)))) < 10){
			min = "0" + ( Math.round((60 * (Math.abs(lng) - Math.floor(Math.abs(lng))))) + "");	
		}else{
			min = (Math.round(60 * (Math.abs(lng) - Math.floor(Math.abs(lng)))) + "");		
		}
		// a minute rounded up to 60 carries into the degrees
		if (min.equals("60")) {
			String nextDeg = "00" + ((int) Math.floor(Math.abs(lng)) + 1);
			deg = nextDeg.substring(nextDeg.length() - 3);
			min = "00";
		}
		min = min.substring(0, 2);
		
		String dm;
		
		if (lng >= 0){
			dm = deg + "°" + min + "'E";
		}else{
			dm = deg + "°" + min + "'W";
		}
		
		// check if it matches the ddd°mm'[EW] format
		String pat = "([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]'[EW]";

		Pattern r = Pattern.compile(pat);
		Matcher m = r.matcher(dm);
		if (m.matches()){
			return dm;
		}else{
			return "000°00'E"; // return a default when the result is malformed
		}

	}
	
	
	
	public static String formatLongitudeDms(double lng){
		double longitude = lng;
		if (longitude > 180){
			longitude -= 360;
		}
		if (longitude < -180){
			longitude += 360;
		}
		
		lng = longitude;
		String deg, min, sec;
		Double degDouble = Math.floor(Math.abs(lng));		
		
		deg = ("00" + (int) Math.floor(Math.abs(lng)));
		
		deg = deg.substring(deg.length() - 3, deg.length());
		
		Double minDouble  = Math.floor(60 * (Math.abs(lng) - degDouble));
		if (60 * (Math.abs(lng) - Math.floor(Math.abs(lng))) < 10){
			min = "0" + minDouble;
		}else{
			min = minDouble + "";
		}
		min = min.substring(0, 2);
		
		// The same 0.0051 nudge as the latitude version is applied here. There is no 60-second
		// carry, so such a value fails the pattern and returns the default.
		Double secDouble = Math.floor((60 * (60 * (Math.abs(lng) - degDouble) - minDouble)) + 0.0051);
		if (secDouble < 10){
			sec = "0" + secDouble;
		}else{
			sec = secDouble + "";
		}
		
		sec = sec.substring(0, 2);
		
		String dms;
		
		if (lng >= 0){
			dms = deg + "°" + min + "'" + sec + "\"E";
		}else{
			dms = deg + "°" + min + "'" + sec + "\"W";
		}
		
		// check if it matches the ddd°mm'ss"[EW] format
		String pat = "([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]'[0-5][0-9]\"[EW]";

		Pattern r = Pattern.compile(pat);
		Matcher m = r.matcher(dms);
		if (m.matches()){
			return dms;
		}else{
			return "000°00'01\"E"; // return a default when the result is malformed
		}

	}
	
	public static String formatLongitudeDecimal(double lng){
		String dd = String.format("%1$,.3f", Math.abs(lng));
		return lng >= 0 ? dd + "°E" : dd + "°W";
	}
	
	/**
	 * returns an angle between 0 (inclusive) and 360 degrees (non-inclusive) by adding or subtracting 360 degrees until
	 * the number is >= 0 and < 360.
	 * @param angle
	 * @return the normalized angle
	 */
	public static double normalizeDegrees360(double angle) {
		double theAngle = angle;
		// Shifting in steps of 360 means huge magnitudes take many iterations. Example: -30
		// becomes 330, and 720 becomes 0.
		while(theAngle < 0){
			theAngle += 360;
		}
		while(theAngle >= 360){
			theAngle -= 360;
		}
		
		return theAngle;
	}
	
	
	
	// 2 * PI and PI / 4, used by the rhumb line calculations
	static final double M_2PI = 2 * Math.PI;
	static final double M_PI_4 = Math.PI / 4;
}
