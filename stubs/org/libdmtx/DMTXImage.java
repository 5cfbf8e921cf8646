/*
 * Stand-in for libdmtx's Java binding, which wraps a native library with no build for a desktop
 * JVM. Written from this app's calls only; it hands the decoding on to ZXing's DataMatrixReader.
 */
package org.libdmtx;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

/**
 * An image of packed ARGB pixels to search for Data Matrix codes.
 */
public class DMTXImage {
	private final int width;
	private final int height;
	private final int[] pixels;

	public DMTXImage(Bitmap bitmap) {
		this(bitmap.getWidth(), bitmap.getHeight(), pixelsOf(bitmap));
	}

	public DMTXImage(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	private static int[] pixelsOf(Bitmap bitmap) {
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/**
	 * Finds the Data Matrix code in the image; ZXing reads one code at most, in no set time.
	 *
	 * @return The codes found, empty when there is none.
	 */
	public DMTXTag[] getTags(int maxTags, int timeoutMs) {
		final BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try {
			final String text = new DataMatrixReader().decode(image).getText();
			return new DMTXTag[] {new DMTXTag(text)};
		} catch (ReaderException e) {
			return new DMTXTag[0];
		}
	}
}
