package javax.microedition.location;

/** Part of the JSR-179 stand-in (see LocationProvider): receives fixes and state changes. */
public interface LocationListener
{
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
