/*
 * Shared base for barcode readers: it holds the application reference and a list of listeners, and
 * handles failed reads (a null code) by showing an error alert that disables and re-enables the
 * device's reader. The alert captures whichever screen was showing before it and returns to that
 * screen when OK is pressed after the reset has finished. setApp must be called before any scan
 * check, because the alert casts the application to a MIDlet to reach its Display.
 */
package com.vallaria.mobile.midp;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class BarcodeReaderBase {

	protected IApplication app;

	protected Vector barcodeListeners = new Vector();

	protected BarcodeReaderBase() {}

	void setApp(IApplication app) {
		this.app = app;
	}

	/**
	 * Returns true for any non-null code. On null, the alert is shown first and the reset then
	 * runs synchronously on the calling thread, so the alert text follows each step.
	 */
	protected boolean checkScan(String barCode) {
		boolean barCodeOk = barCode != null;
		if (!barCodeOk) { // scanner read error, restart scanner
			ResetScannerAlert nrAlert = new ResetScannerAlert(this);
			Display.getDisplay((MIDlet) app).setCurrent(nrAlert);
			nrAlert.resetScanner();
		}
		return barCodeOk;
	}

	public void addBarcodeListener(IBarcodeListener barcodeListener) {
		barcodeListeners.addElement(barcodeListener);
	}
	
	/**
	 * removeElement drops only the first matching entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeBarcodeListener(IBarcodeListener barcodeListener) {
		barcodeListeners.removeElement(barcodeListener);
	}

	/**
	 * Listeners are called in registration order on the caller's thread, once per time each was
	 * added.
	 */
	public void notifyBarcodeListeners(String barCode) {
		for (int i = 0; i < barcodeListeners.size(); ++i) {
			((IBarcodeListener) barcodeListeners.elementAt(i))
				.onReadBarcode(barCode);
		}
	}

	private static class ResetScannerAlert
		extends Alert implements CommandListener, Runnable {
		public Command cmdDone;

		private final BarcodeReaderBase owner;
		private boolean bDone;
		private Displayable nextDisplayable;

		public ResetScannerAlert(BarcodeReaderBase owner) {
			super("Unable to Read", "Resetting Scanner", null, AlertType.ERROR);
			this.owner = owner;
			this.bDone = false;
			if (this.nextDisplayable == null) {
				// This runs before checkScan sets the alert as current, so it records the screen
				// to restore.
				this.nextDisplayable = Display.getDisplay(
					(MIDlet) owner.app).getCurrent();
			}
			// FOREVER keeps the alert up until the user presses OK.
			setTimeout(FOREVER);
			this.cmdDone = new Command("OK", Command.OK, 1);
			addCommand(this.cmdDone);
			setCommandListener(this);
		}

		public void run() {
			resetScanner();
		}

		public void resetScanner() {
			IDevice device = owner.app.getDevice();
			if (device.hasBarcodeReader()) {
				try {
					IBarcodeReader barCodeReader =
						device.getBarcodeReader();
					if (barCodeReader.isEnabled()) {
						setString("Disabling barcode reader");
						barCodeReader.disable();
					}
					setString("Enabling barcode reader");
					barCodeReader.enable();
					setString("Barcode reader reset. "
						+ "Please re-scan last item.");
				} catch (Exception x) {
					setString("Problem with barcode: " + x.getMessage());
					x.printStackTrace();
				}
			}

			// Set even when there is no reader or the reset threw, so OK can always dismiss the
			// alert once this method returns.
			bDone = true;
		}

		/**
		 * OK presses that arrive before the reset completes are ignored.
		 */
		public void commandAction(Command cmd, Displayable d) {
			if (bDone) {
				Display.getDisplay((MIDlet) owner.app).setCurrent(nextDisplayable);
			}
		}
	}
}
