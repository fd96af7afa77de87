/*
 * Abstracts device hardware and transport: data paths, HTTP, GPS, barcode reader, sounds and
 * device identifiers.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.HttpResult;

public interface IDevice {

	public String getDataDir();
	public String getFilePath(String baseName);

	/**
	 * Declared to throw Exception. GPS.sendMapData catches it and checks httpOK(true) on the
	 * returned result.
	 */
	public HttpResult sendHttp(String url, String data) throws Exception;
	public HttpResult sendHttp(String url, String userName, String password) throws Exception;

	public boolean hasGPS();
	public IGPS getGPS();

	public void createBarcodeReader();
	public boolean hasBarcodeReader();
	public IBarcodeReader getBarcodeReader();

	public void playSound(String file, int alertType);
	
	public String getManufacturer();
	public String getModel();
	public String getRevision();
	public String getIMEI();
	public String getIMSI();
}
