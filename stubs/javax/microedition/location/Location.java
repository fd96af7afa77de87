/*
 * One GPS fix; getLocationMethod returns a fixed 0, unlike JSR-179, which reports the method as
 * flags.
 */
package javax.microedition.location;

/** Part of the JSR-179 stand-in (see LocationProvider): one fix. */
public class Location
{
	public static final int MTA_ASSISTED = 0x00040000;

	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final float course;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp)
	{
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public boolean isValid()
	{
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates()
	{
		return coordinates;
	}

	public float getSpeed()
	{
		return speed;
	}

	public float getCourse()
	{
		return course;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getLocationMethod()
	{
		return 0;
	}
}
