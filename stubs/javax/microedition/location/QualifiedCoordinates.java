package javax.microedition.location;

/** Part of the JSR-179 stand-in (see LocationProvider): a position with its accuracy in metres. */
public class QualifiedCoordinates extends Coordinates
{
	private final float horizontalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy)
	{
		super(latitude, longitude, altitude);
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public float getHorizontalAccuracy()
	{
		return horizontalAccuracy;
	}
}
