package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;

/**
 * Base class for form-based states that listen for
 * barcode scans while active.
 */
abstract public class FormStateBarcode extends FormState
	implements IBarcodeListener {

	/**
	 * Register for the barcode listener
	 * @param stateInput
	 */
	public void enterState(Object stateInput) {
		super.enterState(stateInput);
		IDevice device = app.getDevice();
		if (device.hasBarcodeReader()) {
			IBarcodeReader bcReader = device.getBarcodeReader();
			if (bcReader != null) {
				bcReader.addBarcodeListener(this);
			}
		}
	}

	/**
	 * Unregister from barcode listener
	 */
	public Object exitState() {
		IDevice device = app.getDevice();
		if (device.hasBarcodeReader()) {
			IBarcodeReader bcReader = device.getBarcodeReader();
			if (bcReader != null) {
				bcReader.removeBarcodeListener(this);
			}
		}

		return super.exitState();
	}

	/**
	 * Appends a scan field (PTT scans) when the device's barcode reader is enabled.
	 * @return the field, or null when there is no enabled reader
	 */
	protected ScanBarcodeField appendScanField() {
		IDevice device = app.getDevice();
		if (device.hasBarcodeReader() && device.getBarcodeReader().isEnabled()) {
			ScanBarcodeField scanField = new ScanBarcodeField(null, app);
			append(scanField);
			return scanField;
		}
		return null;
	}

	/**
	 * Hook for derived class to implement the 'onReadBarcode'
	 * {@link IBarcodeListener}
	 * @param barcodeData
	 */
	public void onReadBarcode(String barcodeData) {
	}

}
