package javax.microedition.location;

/** Part of the JSR-179 stand-in (see LocationProvider): a position in degrees. */
public class Coordinates
{
	public static final int DD_MM_SS = 1;

	private final double latitude;
	private final double longitude;
	private final float altitude;

	public Coordinates(double latitude, double longitude, float altitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public float getAltitude()
	{
		return altitude;
	}

	/** Writes degrees as "DD:MM:SS.ss"; DD_MM_SS is the only output type that the app asks for. */
	public static String convert(double coordinate, int outputType)
	{
		String sign = coordinate < 0 ? "-" : "";
		double value = Math.abs(coordinate);
		int degrees = (int)value;
		double minutes = (value - degrees) * 60;
		int wholeMinutes = (int)minutes;
		return sign + degrees + ":" + wholeMinutes + ":" + String.format("%.2f", (minutes - wholeMinutes) * 60);
	}
}
