/*
 * A one-line custom form item that holds barcode text read from the device's scanner. The
 * platform's traverse and traverseOut calls set a focus flag, which paint uses to pick highlighted
 * or normal theme colours and to show a prompt. keyPressed scans on key code -50 or on FIRE,
 * clears the text on star, and repaints. The result is kept in the public barcodeData field, which
 * getString returns. The application object must also be a MIDlet, because paint and requestFocus
 * cast it to get the Display.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.ui.IFocusable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Represents a Scan Barcode field, len=1 line
 */
public class ScanBarcodeField extends CustomItem implements IFocusable {
	/**
	 * Set to "" before every scan attempt, so a scanner that is missing or disabled leaves it
	 * empty.
	 */
	public String barcodeData = "";
	
	private IApplication app;
	private boolean bFocus = false;
	private Font font = Font.getFont(Font.FONT_INPUT_TEXT);

    private final static int BLACK = 0x000000;
    private final static int LIGHT_GRAY = 0xAAAAAA;
    private final static int DARK_GRAY = 0x555555;

	public ScanBarcodeField(String label, IApplication app) {
		super(label);
		this.app = app;
	}

	protected int getMinContentHeight() {
		// Font height plus 3 px of padding on each side plus 2 for the border: a 16 px font gives
		// 24.
		return font.getHeight() + 3 * 2 + 2;
	}
	protected int getMinContentWidth() {
		// One "M" plus 5 px of padding on each side.
		return font.stringWidth("M") + 5 * 2;
	}
	protected int getPrefContentHeight(int w) {
		return getMinContentHeight();
	}
	protected int getPrefContentWidth(int h) {
		// Room for fifty "M" characters plus padding; the form may still give less.
		return font.stringWidth("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM") + 5 * 2;
	}

	/**
	 * Called by system to indicate focus has been set on this item (within a form?)
	 */
	protected boolean traverse(int dir, int viewWidth, int viewHeight, int[] visRect_inout) {
		bFocus = true;
		// Returning false tells the form this item has no internal traversal, so the next
		// navigation key moves focus on; the flag is set whatever the direction.
		return false;
	}
	protected void traverseOut() {
		bFocus = false;
	}

	/**
	 * Returns user barcode data entered
	 */
	public String getString() {
		return barcodeData;
	}
	
	/**
	 * Renders custom barcode entry UI
	 */
	protected void paint(Graphics g, int w, int h) {
		try {
			Display display = Display.getDisplay((MIDlet) app);

			// Background
			int bgColor = display.getColor(bFocus ? Display.COLOR_HIGHLIGHTED_BACKGROUND : Display.COLOR_BACKGROUND);
			int fgColor = display.getColor(bFocus ? Display.COLOR_HIGHLIGHTED_BORDER : Display.COLOR_BORDER);
			g.setColor(bgColor); g.fillRect(0, 0, w, h);

			// Border
			g.setColor(fgColor);
			// The height is reduced by one because drawRect covers height plus one pixel, which
			// keeps the bottom edge inside the item.
			g.drawRect(0, 0, w, h - 1);

			// Show prompt if focused
			if (bFocus) {
				Font myfont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
				g.setFont(myfont);
				g.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
				// The prompt starts 5 px from the left and sits near the middle, 3 px lower: h =
				// 24 with a 16 px font gives ty = 3 + 12 - 8 = 7.
				int tx = 5, ty = 3 + h / 2 - myfont.getHeight() / 2;
				g.drawString("Press PTT to scan", tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public void keyPressed(int keyCode) {
		try {
			// FIRE is given the scan key's code so both take the same branch.
			if (getGameAction(keyCode) == Canvas.FIRE) keyCode = -50;	// Treat FIRE as the PTT scan key when focused
			switch (keyCode) {
				case -50:
					// Check if scanner is present and enabled
					barcodeData = "";
					IDevice device = app.getDevice();
					// The scan runs only when a reader exists and is enabled, and its result goes
					// straight into barcodeData; otherwise an OK dialog is shown and the data
					// stays empty.
					if (device.hasBarcodeReader() && device.getBarcodeReader().isEnabled())
						barcodeData = device.getBarcodeReader().scan();
					else app.showOkDialog(ApplicationData.DIALOG_BARCODE_ERROR, null, "Barcode scanner disabled or not present");
					repaint();
					break;
				case Canvas.KEY_STAR:
					barcodeData = "";
					repaint();
					break;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Forces focus to field
	 */
	public void requestFocus(IApplication app) {
		// The application object must be a MIDlet for this cast to succeed.
		Display.getDisplay((MIDlet) app).setCurrentItem(this);
	}

}
