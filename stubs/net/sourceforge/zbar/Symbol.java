/*
 * Stand-in for ZBar's Java binding, which wraps a native library with no build for a desktop JVM.
 * Written from this app's calls only; ImageScanner hands the decoding on to ZXing.
 */
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

/**
 * One decoded code: its symbology and its data.
 */
public class Symbol {
	public static final int NONE = 0;
	public static final int PARTIAL = 1;
	/**
	 * These numbers differ from ZBar's own symbol types, where, for example, QRCODE is 64 and
	 * EAN13 is 13.
	 */
	public static final int EAN8 = 2;
	public static final int UPCE = 3;
	public static final int ISBN10 = 4;
	public static final int UPCA = 5;
	public static final int EAN13 = 6;
	public static final int ISBN13 = 7;
	public static final int I25 = 8;
	public static final int DATABAR = 9;
	public static final int DATABAR_EXP = 10;
	public static final int CODABAR = 11;
	public static final int CODE39 = 12;
	public static final int PDF417 = 13;
	public static final int QRCODE = 14;
	public static final int CODE93 = 15;
	public static final int CODE128 = 16;

	private final int type;
	private final String data;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public byte[] getDataBytes() {
		return data.getBytes(StandardCharsets.UTF_8);
	}
}
