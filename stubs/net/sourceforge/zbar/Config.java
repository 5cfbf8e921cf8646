/*
 * Stand-in for ZBar's Java binding, which wraps a native library with no build for a desktop JVM.
 * Written from this app's calls only; ImageScanner hands the decoding on to ZXing.
 */
package net.sourceforge.zbar;

public class Config {
	/** Turns a symbology on (1) or off (0) in ImageScanner.setConfig. */
	public static final int ENABLE = 0;
}
