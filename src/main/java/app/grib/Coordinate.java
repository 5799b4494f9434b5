/*
 * Holds one latitude and longitude pair, both starting at zero.
 */
package app.grib;

public class Coordinate 
{

public double lat;
public double lon; 

public Coordinate()
	{
	lat = 0 ;
	lon = 0 ; 
	}




}
