package javax.microedition.location;

/** Part of the JSR-179 stand-in (see LocationProvider): its one provider meets any criteria, so none are kept. */
public class Criteria
{
	public void setSpeedAndCourseRequired(boolean required)
	{
	}

	public void setHorizontalAccuracy(int accuracy)
	{
	}

	public void setPreferredResponseTime(int time)
	{
	}

	public void setCostAllowed(boolean allowed)
	{
	}
}
