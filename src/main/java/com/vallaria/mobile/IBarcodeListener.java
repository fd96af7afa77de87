/*
 * Callback through which a barcode reader hands over scanned barcode text.
 */
package com.vallaria.mobile;

public interface IBarcodeListener {
	public void onReadBarcode(String barcodeData);
}
