package javax.microedition.location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the phone's GPS (JSR-179), which this machine lacks. Only the members that the app calls are here.
 * The fixes come from the system property gps.fixes, naming a file of "latitude,longitude" lines that are handed
 * out in turn, again from the top after the last. The listener gets the first fix after a second, then one each interval.
 * Without the property, or with an empty file, the provider is temporarily unavailable and its fixes are invalid.
 */
public class LocationProvider
{
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private volatile Thread thread;
	private int nextLine;
	private Location previous;

	private LocationProvider()
	{
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException
	{
		return new LocationProvider();
	}

	private List<String> fixes()
	{
		String file = System.getProperty("gps.fixes");
		try
		{
			return file == null ? null : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public int getState()
	{
		List<String> lines = fixes();
		return lines == null || lines.isEmpty() ? TEMPORARILY_UNAVAILABLE : AVAILABLE;
	}

	/** Reads the next fix from the file; the speed and course follow from the previous fix. */
	synchronized Location nextLocation()
	{
		List<String> lines = fixes();
		long now = System.currentTimeMillis();
		if (lines == null || lines.isEmpty())
			return new Location(null, Float.NaN, Float.NaN, now);
		String[] latLon = lines.get(nextLine++ % lines.size()).split(",");
		QualifiedCoordinates coordinates = new QualifiedCoordinates(Double.parseDouble(latLon[0].trim()),
			Double.parseDouble(latLon[1].trim()), Float.NaN, 10);
		float speed = Float.NaN;
		float course = Float.NaN;
		if (previous != null && now > previous.getTimestamp())
		{
			QualifiedCoordinates from = previous.getQualifiedCoordinates();
			double north = (coordinates.getLatitude() - from.getLatitude()) * 111320;
			double east = (coordinates.getLongitude() - from.getLongitude()) * 111320 * Math.cos(Math.toRadians(from.getLatitude()));
			speed = (float)(Math.sqrt(north * north + east * east) * 1000 / (now - previous.getTimestamp()));
			course = (float)((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
		}
		previous = new Location(coordinates, speed, course, now);
		return previous;
	}

	/**
	 * Hands a fix to the listener after a second and then every interval seconds (-1: 60 s), on a thread of its own.
	 * A null listener stops it.
	 */
	public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge)
	{
		if (thread != null)
			thread.interrupt();
		thread = null;
		if (listener == null)
			return;
		final long period = (interval > 0 ? interval : 60) * 1000L;
		thread = new Thread("LocationProvider stand-in")
		{
			public void run()
			{
				try
				{
					Thread.sleep(1000);
					while (thread == this)
					{
						listener.locationUpdated(LocationProvider.this, nextLocation());
						Thread.sleep(period);
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
