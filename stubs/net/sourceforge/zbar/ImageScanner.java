/*
 * Stand-in for ZBar's Java binding, which wraps a native library with no build for a desktop JVM.
 * Written from this app's calls only; it hands the decoding on to ZXing's MultiFormatReader.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Scans a "Y800" image for codes of the enabled symbologies.
 */
public class ImageScanner {
	private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<>(BarcodeFormat.class);

	static {
		TYPES.put(BarcodeFormat.QR_CODE, Symbol.QRCODE);
		TYPES.put(BarcodeFormat.CODE_128, Symbol.CODE128);
		TYPES.put(BarcodeFormat.CODE_39, Symbol.CODE39);
		TYPES.put(BarcodeFormat.CODE_93, Symbol.CODE93);
		TYPES.put(BarcodeFormat.CODABAR, Symbol.CODABAR);
		TYPES.put(BarcodeFormat.EAN_13, Symbol.EAN13);
		TYPES.put(BarcodeFormat.EAN_8, Symbol.EAN8);
		TYPES.put(BarcodeFormat.UPC_A, Symbol.UPCA);
		TYPES.put(BarcodeFormat.UPC_E, Symbol.UPCE);
		TYPES.put(BarcodeFormat.ITF, Symbol.I25);
		TYPES.put(BarcodeFormat.RSS_14, Symbol.DATABAR);
		TYPES.put(BarcodeFormat.RSS_EXPANDED, Symbol.DATABAR_EXP);
		TYPES.put(BarcodeFormat.PDF_417, Symbol.PDF417);
	}

	private final EnumSet<BarcodeFormat> enabled = EnumSet.copyOf(TYPES.keySet());
	private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
	private final MultiFormatReader reader = new MultiFormatReader();
	private final List<Symbol> results = new ArrayList<>();

	public ImageScanner() {
		hints.put(DecodeHintType.POSSIBLE_FORMATS, enabled);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	/**
	 * Turns a symbology on or off; symbol 0 sets every symbology.
	 */
	public void setConfig(int symbol, int config, int value) {
		// Any config other than ENABLE is ignored here, while ZBar also applies settings such as
		// the scan density.
		if (config != Config.ENABLE) {
			return;
		}
		for (Map.Entry<BarcodeFormat, Integer> type : TYPES.entrySet()) {
			if (symbol == 0 || symbol == type.getValue()) {
				if (value != 0) {
					enabled.add(type.getKey());
				} else {
					enabled.remove(type.getKey());
				}
			}
		}
		// The reader picks its decoders from the hints, so it is told of every change.
		reader.setHints(hints);
	}

	/**
	 * Scans the image's crop, along both of its axes.
	 *
	 * @return The number of symbols found.
	 */
	public int scanImage(Image image) {
		results.clear();
		if (enabled.isEmpty()) {
			return 0;
		}
		final LuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
		Result result = decode(source);
		if (result == null) {
			result = decode(turn(source));
		}
		// This stub keeps one symbol at most per scan, while ZBar reports every code it finds in
		// the image.
		if (result != null) {
			results.add(new Symbol(TYPES.get(result.getBarcodeFormat()), result.getText()));
		}
		return results.size();
	}

	public List<Symbol> getResults() {
		return results;
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/**
	 * The source turned by 90 degrees, so that bars that run across the image are read too.
	 */
	private static LuminanceSource turn(LuminanceSource source) {
		final int width = source.getWidth();
		final int height = source.getHeight();
		final byte[] pixels = source.getMatrix();
		final byte[] turned = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				turned[x * height + (height - 1 - y)] = pixels[y * width + x];
			}
		}
		return new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false);
	}
}
