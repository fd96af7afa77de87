/*
 * Contract for a position source that is started, queried for coordinates, and stopped.
 */
package com.vallaria.mobile;

public interface IGPS {

	public boolean start();
	public void stop();
	public double getLatitude();
	public double getLongitude();
	public void sendMapData();
	
}
