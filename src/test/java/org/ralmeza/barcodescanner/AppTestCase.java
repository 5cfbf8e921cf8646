/*
 * Serves as the base for the app's Robolectric tests. It registers cameras, grants permissions and
 * builds MainActivity through its whole start-up, and its helpers feed camera frames, wait for
 * decoding, and read dialogs, toasts and menus. Private fields of the activity and camera view are
 * read by reflection, so a renamed field makes these helpers fail. The camera helpers reach the
 * camera through the fragment's view, so they need a launched activity.
 */
package org.ralmeza.barcodescanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.ralmeza.barcodescanner.activities.MainActivity;
import org.ralmeza.camera.CameraFragment;
import org.ralmeza.camera.MagicCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity as the launcher does, on the stand-in camera, and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * Registers the camera with ShadowCamera, and it must run before launch for the activity to
	 * find the camera at start-up.
	 */
	protected static void addCamera(final int id, final int facing, final int orientation) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Adds one back camera and starts the activity as the launcher does. */
	protected MainActivity launch() {
		// Camera 0 is registered again each time, facing back with a sensor orientation of 90.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		return launch(launcherIntent());
	}

	/** Grants the permissions and starts the activity. */
	protected MainActivity launch(final Intent intent) {
		// Permissions are granted before setup, which runs create, start, resume and visible in
		// one go.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		// Runs main-looper tasks that fall due within the next 100 ms of looper time, including
		// delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	protected CameraFragment fragment() {
		return (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.camera);
	}

	protected MagicCameraView cameraView() {
		// Child 0 of the fragment's FrameLayout is the preview and child 1 is the crop frame.
		return (MagicCameraView) ((ViewGroup) fragment().getView()).getChildAt(0);
	}

	protected Camera camera() {
		return (Camera) field(cameraView(), "camera");
	}

	protected static Object field(final Object owner, final String name) {
		try {
			// getDeclaredField searches only the object's own class and not its superclasses, and
			// a missing field fails the test through an AssertionError.
			final Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (final ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Hands a frame to the camera's preview callback and waits until it is decoded. */
	protected void frame(final byte[] data) {
		shadowOf(camera()).invokePreviewCallback(data);
		waitUntilIdle();
	}

	protected void waitUntilIdle() {
		// Polls the activity's private busy flag until it reads false.
		waitFor(() -> !(Boolean) field(activity, "busy"));
	}

	/** Runs the main looper until a worker thread is done. */
	protected static void waitFor(final BooleanSupplier done) {
		// Sets a deadline of ten seconds, written in nanoseconds.
		final long end = System.nanoTime() + 10_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("the worker took too long", System.nanoTime() < end);
			// Idling on each pass lets work posted from the worker run on the main looper, and
			// yield gives the worker time to run.
			idle();
			Thread.yield();
		}
		// A last idle runs whatever the worker posted as it finished.
		idle();
	}

	protected boolean hasResult() {
		return (Boolean) field(activity, "hasResult");
	}

	/** The text of the latest result dialog. */
	protected static String resultText() {
		// The dialog's custom view wraps a layout whose first child is the TextView holding the
		// result.
		final ViewGroup layout = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		return ((TextView) layout.getChildAt(0)).getText().toString();
	}

	protected static void click(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** A grey frame of the preview's size holding the code, of the given height at x, y. */
	protected byte[] frameWith(final BarcodeFormat format, final String text, final int codeSize, final int x, final int y) {
		final MagicCameraView.PreviewSize size = fragment().getPreviewSize();
		// The buffer is sized as a YUV 4:2:0 frame, a full luminance plane plus half as much
		// chroma, so 320 by 240 gives 115200 bytes. Filling it all with 200 makes a uniform grey.
		final byte[] data = new byte[size.getWidth() * size.getHeight() * 3 / 2];
		java.util.Arrays.fill(data, (byte) 200);
		if (text != null) {
			final BitMatrix code = encode(format, text, codeSize);
			for (int cy = 0; cy < code.getHeight(); cy++) {
				for (int cx = 0; cx < code.getWidth(); cx++) {
					// Only the luminance plane is drawn, with dark modules at 0 and light ones at
					// 255. Nothing clips, so x plus the code width and y plus its height must stay
					// inside the preview.
					data[(y + cy) * size.getWidth() + x + cx] = (byte) (code.get(cx, cy) ? 0 : 255);
				}
			}
		}
		return data;
	}

	protected static BitMatrix encode(final BarcodeFormat format, final String text, final int size) {
		try {
			// QR codes are square, while other formats get a width half again their height, so a
			// size of 160 gives 240 by 160.
			return new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? size : size * 3 / 2, size);
		}
		catch (final Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/** Scans a QR code holding the text, through the camera. */
	protected void scan(final String text) {
		// A 160-pixel code at (20, 20) fits inside the 320 by 240 preview that launch produces by
		// default.
		frame(frameWith(BarcodeFormat.QR_CODE, text, 160, 20, 20));
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
	}

	protected void menu(final int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Makes an app that handles the intent appear on the phone. */
	protected static void addHandler(final Intent intent) {
		// The package and class names are fixed, so every registered handler appears as the same
		// app.
		final ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.handler";
		info.activityInfo.name = "org.example.handler.HandlerActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
