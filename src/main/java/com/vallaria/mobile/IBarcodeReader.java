/*
 * Contract for a barcode device: callers check whether it is attached and enabled, toggle it,
 * request a scan, and register listeners that notifyBarcodeListeners passes barcodes to.
 */
package com.vallaria.mobile;

public interface IBarcodeReader {

	public boolean isAttached() throws Exception;  // underlying device exists and works
	public boolean isEnabled();                    // currently in enabled state
	public boolean enable() throws Exception;
	public boolean disable() throws Exception;
	public String scan() throws Exception;

	public void addBarcodeListener(IBarcodeListener listener);
	public void removeBarcodeListener(IBarcodeListener listener);
	public void notifyBarcodeListeners(String barcode);
	
}
