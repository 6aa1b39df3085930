/*
 * Holds a latitude/longitude pair plus an info string in public, mutable fields.
 */
package bzq.mobile.utils;

public class Coordinate
{
	public double Latitude;
	public double Longitude;
    public String Info;

    public Coordinate(double latitude, double longitude, String info)
	{
		Latitude = latitude;
		Longitude = longitude;
        Info = info;
	}
}
