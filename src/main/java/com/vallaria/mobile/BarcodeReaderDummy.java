/*
 * No-op barcode reader: it reports a device as attached but never enabled, enable fails, disable
 * succeeds, scan yields an empty string, and the listener methods do nothing.
 */
package com.vallaria.mobile;

public class BarcodeReaderDummy implements IBarcodeReader {

	@Override
	public boolean isAttached() throws Exception {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean enable() throws Exception {
		return false;
	}

	@Override
	public boolean disable() throws Exception {
		return true;
	}

	@Override
	public String scan() throws Exception {
		return "";
	}

	/**
	 * Listeners are not stored, so notifyBarcodeListeners reaches no one.
	 */
	@Override
	public void addBarcodeListener(IBarcodeListener listener) {
	}

	@Override
	public void removeBarcodeListener(IBarcodeListener listener) {
	}
	
	@Override
	public void notifyBarcodeListeners(String barcode) {
	}
	
}
