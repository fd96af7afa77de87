/*
 * Wraps a scanner-library BarCodeReader as the app's barcode reader. enable turns the reader on
 * and sets up Interleaved 2 of 5 decoding, and disable turns it off. scan decodes once: the result
 * "NR" shows a not-ready dialog, and any other result plays an info sound and goes to the
 * registered listeners.
 */
package com.vallaria.mobile.midp;

import com.vallaria.mobile.IBarcodeReader;
import com.dorretix.bcscanner.BarCodeReader;
import com.vallaria.mobile.data.ApplicationData;

public class BarcodeReaderDorretix
	extends BarcodeReaderBase implements IBarcodeReader {

	private BarCodeReader barCodeReader;

	public BarcodeReaderDorretix() {
		this.barCodeReader = new BarCodeReader();
	}

	/**
	 * Probes the hardware. If the reader was off, it is enabled and then at once disabled again,
	 * so the call leaves the enabled state as it found it.
	 */
	public boolean isAttached() throws Exception {
		boolean result = isEnabled();
		if (!result) {
			result = enable();
			if (result) {
				disable();
			}
		}
		return result;
	}

	public boolean isEnabled() {
		return this.barCodeReader.isEnabled();
	}

	public boolean enable() throws Exception {
		byte mask = (byte) 0;
		if (!isEnabled()) {
			if (this.barCodeReader.enable()) {
				// This runs only right after a successful enable, and all four mask arguments are
				// zero.
				this.barCodeReader.interleaved2of5(true, mask, mask, mask, mask);
			}
		}
		return isEnabled();
	}

	public boolean disable() throws Exception {
		if (isEnabled()) {
			this.barCodeReader.disable();
		}
		return !isEnabled();
	}

	public String scan() throws Exception {
		String barCode = this.barCodeReader.startDecode();
		// The raw decode result is returned whether or not checkScan accepts it.
		if (checkScan(barCode)) {
			if (barCode.equals("NR")) {
				if (app != null) {
					app.showOkDialog(ApplicationData.DIALOG_BARCODE_ERROR, null, "Barcode scanner not ready");
				}	
			} else {
				if (app != null) {
					app.getDevice().playSound(null, ApplicationData.ALERT_INFO);
				}
				notifyBarcodeListeners(barCode);
			}
		}
		return barCode;
	}
}
