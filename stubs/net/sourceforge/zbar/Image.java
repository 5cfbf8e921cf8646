/*
 * Stand-in for ZBar's Java binding, which wraps a native library with no build for a desktop JVM.
 * Written from this app's calls only; ImageScanner hands the decoding on to ZXing.
 */
package net.sourceforge.zbar;

import com.google.zxing.RGBLuminanceSource;

/**
 * An image to scan: "Y800" holds one luminance byte a pixel, "RGB4" one packed int a pixel.
 */
public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;
	int[] pixels;
	int cropX;
	int cropY;
	int cropWidth;
	int cropHeight;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
		setCrop(0, 0, width, height);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setData(int[] pixels) {
		this.pixels = pixels;
	}

	/**
	 * Only this region is scanned.
	 */
	public void setCrop(int x, int y, int width, int height) {
		cropX = x;
		cropY = y;
		cropWidth = width;
		cropHeight = height;
	}

	/**
	 * Converts an "RGB4" image to "Y800", keeping its crop.
	 */
	public Image convert(String format) {
		// Only RGB4 to Y800 is converted here and any other pair throws, while ZBar's own convert
		// handles many formats.
		if (!"Y800".equals(format) || !"RGB4".equals(this.format)) {
			throw new UnsupportedOperationException(this.format + " to " + format);
		}
		final Image image = new Image(width, height, format);
		image.setData(new RGBLuminanceSource(width, height, pixels).getMatrix());
		image.setCrop(cropX, cropY, cropWidth, cropHeight);
		return image;
	}
}
