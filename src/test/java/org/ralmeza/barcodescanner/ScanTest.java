/*
 * Tests decoding in MainActivity: preview frames that carry generated codes, the SCAN_MODE and
 * SCAN_PREFIX intent extras, returning a result to a calling app, crop scanning, and decoding a
 * picked image file. Frames are built by AppTestCase helpers. Results are checked in the result
 * dialog's text and in the JSON array stored under code_record.
 */
package org.ralmeza.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ScanTest extends AppTestCase {
	/**
	 * The last digit, 7, is the checksum of the first twelve (weighted sum 83, and 10 − 3 = 7), so
	 * ZXing's EAN-13 encoder accepts this number.
	 */
	private static final String EAN = "5901234123457";

	/**
	 * All codes built here share one placement in the frame, so only the format and the text vary
	 * between tests.
	 */
	private byte[] code(final BarcodeFormat format, final String text) {
		return frameWith(format, text, 160, 20, 20);
	}

	private JSONArray records() throws Exception {
		// A missing key reads as an empty array, so a test that stored nothing counts zero
		// records.
		return new JSONArray(activity.getSharedPreferences("code_record", Context.MODE_PRIVATE).getString("record", "[]"));
	}

	@Test
	public void liveScanShowsTheCodeAndStoresIt() throws Exception {
		launch();
		// A frame built without text must leave no result dialog; only the EAN frame after it
		// opens one.
		frame(code(BarcodeFormat.QR_CODE, null));
		assertFalse(hasResult());

		frame(code(BarcodeFormat.EAN_13, EAN));
		assertTrue(resultText().contains("EAN-13"));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(hasResult());

		scan("hello");
		assertTrue(resultText().contains("QR Code"));
		assertTrue(resultText().contains("hello"));
		// Two records are stored, the EAN scan and this one, in scan order, so index 1 holds the
		// latest.
		assertEquals(2, records().length());
		assertEquals("hello", records().getJSONObject(1).getString("data"));
		assertEquals("QR Code", records().getJSONObject(1).getString("type"));
	}

	@Test
	public void scanModesReadOnlyTheirCodes() {
		addCamera(0, 0, 90);
		// ONE_D_MODE reads linear codes only, so the QR frame is ignored and the EAN frame is
		// accepted.
		launch(launcherIntent().putExtra("SCAN_MODE", "ONE_D_MODE"));
		frame(code(BarcodeFormat.QR_CODE, "qr"));
		assertFalse(hasResult());
		frame(code(BarcodeFormat.EAN_13, EAN));
		assertTrue(resultText().contains(EAN));

		// The first activity is torn down before the second launch, so only one activity receives
		// frames.
		controller.pause().stop().destroy();
		// QR_CODE_MODE works the other way round: the EAN frame gives nothing and the QR scan is
		// read.
		launch(launcherIntent().putExtra("SCAN_MODE", "QR_CODE_MODE"));
		frame(code(BarcodeFormat.EAN_13, EAN));
		assertFalse(hasResult());
		scan("qr");
		assertTrue(resultText().contains("qr"));
	}

	@Test
	public void codeWithoutThePrefixIsRefused() throws Exception {
		addCamera(0, 0, 90);
		// With SCAN_PREFIX set, a code that does not start with ABC gets a toast and is neither
		// shown nor stored.
		launch(launcherIntent().putExtra("SCAN_PREFIX", "ABC"));
		scan("XYZ1");
		assertEquals(activity.getString(R.string.toast_cannot_use), toast());
		assertFalse(hasResult());
		assertEquals(0, records().length());
		scan("ABC1");
		assertTrue(resultText().contains("ABC1"));
	}

	@Test
	public void scanForAnotherAppReturnsTheResultAndUpFinishes() {
		addCamera(0, 0, 90);
		// Launched with the ZXing SCAN action, the activity returns its result and finishes at
		// once instead of showing a dialog.
		launch(new Intent("com.google.zxing.client.android.SCAN"));
		scan("for you");
		assertTrue(activity.isFinishing());
		final ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		final Intent result = shadow.getResultIntent();
		// The same text is put under several extra names, so callers using either scan action find
		// it.
		assertEquals("for you", result.getStringExtra("SCAN_RESULT"));
		assertEquals("for you", result.getStringExtra("la.droid.qr.result"));
		assertEquals("for you", result.getStringExtra("code_data"));
		assertEquals("QR Code", result.getStringExtra("code_type"));

		// Launched with the la.droid.qr.scan action, the Up button alone also finishes the
		// activity.
		launch(new Intent("la.droid.qr.scan"));
		menu(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cropScanReadsOnlyInsideTheFrame() {
		launch();
		// This frame places the code outside the crop frame; while cropping is off it still
		// decodes.
		final byte[] outside = frameWith(BarcodeFormat.QR_CODE, "outside", 72, 0, 84);
		frame(outside);
		assertTrue(resultText().contains("outside"));
		click(DialogInterface.BUTTON_NEGATIVE);

		// Turning crop scan on limits decoding to the framed region, so the same frame now gives
		// nothing.
		menu(R.id.itemCropScan);
		frame(outside);
		assertFalse(hasResult());
		frame(frameWith(BarcodeFormat.QR_CODE, "inside", 100, 110, 70));
		assertTrue(resultText().contains("inside"));
	}

	@Test
	public void scanFromImageFile() throws Exception {
		launch();
		menu(R.id.itemFromImage);
		// With no app able to pick an image, the menu item only shows a toast.
		assertEquals(activity.getString(R.string.toast_cannot_select_file), toast());

		addHandler(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		pick(png(encode(BarcodeFormat.QR_CODE, "from file", 200)));
		assertTrue(resultText().contains("from file"));
		click(DialogInterface.BUTTON_NEGATIVE);

		pick(png(encode(BarcodeFormat.DATA_MATRIX, "matrix", 120)));
		assertTrue(resultText().contains("Data Matrix"));
		assertTrue(resultText().contains("matrix"));
		click(DialogInterface.BUTTON_NEGATIVE);

		// An empty 50-by-50 matrix gives an all-white image, which decodes to nothing and shows
		// the failure toast.
		pick(png(new BitMatrix(50)));
		assertEquals(activity.getString(R.string.toast_cannot_decode_file), toast());
	}

	private void pick(final File file) {
		menu(R.id.itemFromImage);
		final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The busy field must already be set when the result arrives, and waitFor then holds until
		// the progress dialog closes, which marks the end of the file decode.
		assertTrue("no preview frame is decoded while the file is", (Boolean) field(activity, "busy"));
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	/** A PNG of the code with a white margin. */
	private File png(final BitMatrix code) throws IOException {
		final int margin = 20;
		// For a 200-pixel matrix the image is 240 by 240, with the code from 20 to 219 on each
		// axis.
		final BufferedImage image = new BufferedImage(code.getWidth() + 2 * margin, code.getHeight() + 2 * margin, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// The bounds checks come before code.get, so the matrix is never read outside its
				// size.
				final boolean dark = x >= margin && y >= margin && x < code.getWidth() + margin && y < code.getHeight() + margin && code.get(x - margin, y - margin);
				image.setRGB(x, y, dark ? 0 : 0xffffff);
			}
		}
		// The file is placed in the activity's cache directory, and the picked result points at it
		// through Uri.fromFile.
		final File file = File.createTempFile("code", ".png", activity.getCacheDir());
		ImageIO.write(image, "png", file);
		return file;
	}
}
