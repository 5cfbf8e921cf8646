/*
 * Encodes the app's web page address as a QR code at error-correction level M, copies its modules
 * into a boolean grid with a blank border, and hands that grid to the QRView in the layout. The
 * layout has to be set before the view is looked up. If encoding fails, the stack trace is printed
 * and the view gets no data.
 */
package org.ralmeza.barcodescanner.activities;

import android.app.Activity;
import android.os.Bundle;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.ralmeza.barcodescanner.R;
import org.ralmeza.barcodescanner.views.QRView;

/**
 * Shows the QR Code of the app's web page, so that another phone can scan it to get the app.
 */
public class QRShareActivity extends Activity {

	/** The app's web page, which the menu's "web site" opens too. */
	static final String WEBSITE = "https://app-site.example/easy-barcode-scanner/";

	/**
	 * Blank modules on each side, so that a scanner finds the code's edge.
	 */
	private static final int QUIET_ZONE = 4;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_share);

		try {
			// getMatrix holds one byte per module, with 1 for dark, and it is square, so a
			// 25-module code becomes a 33 by 33 grid once four modules are added on each side.
			final ByteMatrix matrix = Encoder.encode(WEBSITE, ErrorCorrectionLevel.M).getMatrix();
			// QRView reads modules[x] as column x.
			final boolean[][] modules = new boolean[matrix.getWidth() + 2 * QUIET_ZONE][matrix.getHeight() + 2 * QUIET_ZONE];
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					// Cells outside the copied range keep the false they got when the array was
					// created, which makes the border light.
					modules[x + QUIET_ZONE][y + QUIET_ZONE] = matrix.get(x, y) == 1;
				}
			}
			((QRView) findViewById(R.id.qr)).setQRCodeData(modules);
		}
		catch (final WriterException ex) {
			ex.printStackTrace();
		}
	}
}
