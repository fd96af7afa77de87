package javax.microedition.location;

/** Part of the JSR-179 stand-in (see LocationProvider): thrown when no provider can be had. */
public class LocationException extends Exception
{
	public LocationException(String message)
	{
		super(message);
	}
}
