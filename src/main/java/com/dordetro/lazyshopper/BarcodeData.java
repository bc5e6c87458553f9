package com.dordetro.lazyshopper;

/**
 * Barcode
 */
final class BarcodeData {

	/* Barcode type */
	String formatName;

	/* Barcode contents */
	String contents;

	/**
	 * Creates barcode data
	 * 
	 * @param contents
	 *            Contents
	 * @param formatName
	 *            Barcode format name
	 */
	BarcodeData(String contents, String formatName) {
		// Argument order is contents first, then format name.
		this.contents = contents;
		this.formatName = formatName;
	}
}
