/*
 * Adapts the vendor BarCodeReader to IBarcodeReader. It tracks the enabled state itself, so enable
 * and disable call the hardware only when the state actually changes. Scan results pass through
 * the base class check before listeners are notified.
 */
package com.vallaria.mobile.midp;

import com.zenrirex.j2me.ac25.AC25Code;
import com.zenrirex.j2me.ac25.BarCodeReader;
import com.vallaria.mobile.IBarcodeReader;

public class BarcodeReaderZenrirex
	extends BarcodeReaderBase implements IBarcodeReader {

	protected BarCodeReader barCodeReader;

	private boolean bEnabled = false;

	public BarcodeReaderZenrirex() {
		this.barCodeReader = new BarCodeReader();
	}

	/**
	 * Detection errors are printed and reported as not attached.
	 */
	public boolean isAttached() {
		boolean bFound = false;
		try {
			bFound = this.barCodeReader.detectScanner();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return bFound;
	}

	public boolean isEnabled() {
		return bEnabled;
	}

	public boolean enable() throws Exception {
		if (!isEnabled()) {
			this.barCodeReader.enable();
			bEnabled = true;
		}
		return bEnabled;
	}

	public boolean disable() throws Exception {
		if (isEnabled()) {
			this.barCodeReader.disable();
			bEnabled = false;
		}
		return !bEnabled;
	}

	/**
	 * A null AC25Code counts as a failed read: the reset alert runs, no listener is told, and null
	 * is returned.
	 */
	public String scan() throws Exception {
		AC25Code ac25Code = this.barCodeReader.scan();
		String barCode = ac25Code != null ? ac25Code.number : null;
		if (checkScan(barCode)) {
			notifyBarcodeListeners(barCode);
		}
		return barCode;
	}
}
