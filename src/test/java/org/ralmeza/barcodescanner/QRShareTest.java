/*
 * Follows the share menu item to QRShareActivity, then reads the drawn QR code back with ZXing to
 * check that it holds the app's web-site address. Native graphics mode is needed so that drawing
 * the view onto a Canvas gives real pixels to decode.
 */
package org.ralmeza.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.ralmeza.barcodescanner.activities.QRShareActivity;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRShareTest extends AppTestCase {

	@Test
	public void shareShowsTheWebSiteAsQRCode() throws Exception {
		launch();
		menu(R.id.itemShare);
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(QRShareActivity.class.getName(), share.getComponent().getClassName());

		final QRShareActivity shown = Robolectric.buildActivity(QRShareActivity.class, share).setup().get();
		final View qr = shown.findViewById(R.id.qr);
		// The bitmap takes the size the view got from layout during setup(); a view of zero width
		// or height would make createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(qr.getWidth(), qr.getHeight(), Bitmap.Config.ARGB_8888);
		qr.draw(new Canvas(bitmap));
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// ZXing turns the ARGB pixels into luminance and binarizes them before QRCodeReader
		// searches for the code.
		final BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		assertEquals("https://app-site.example/easy-barcode-scanner/", new QRCodeReader().decode(image).getText());
	}
}
