/*
 * Checks the camera side of the scanner through the fragment and its MagicCameraView. It covers
 * which camera opens and at what orientation, switching cameras, the crop frame, tap focus and
 * pinch zoom, state kept across recreation, and the choice of preview size and frame rate. Cameras
 * are registered before launch. Zoom and area limits are written into the open camera's parameters
 * before gestures are tried.
 */
package org.ralmeza.barcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.ralmeza.camera.MagicCameraView;
import org.robolectric.shadows.ShadowCamera;

public class CameraTest extends AppTestCase {
	private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

	@Test
	public void previewRunsOnBackCameraAndHandsFramesToActivity() {
		launch();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The display orientation follows the back camera's sensor orientation of 90.
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		assertTrue(shadowOf(camera()).isPreviewing());

		scan("frame");
		assertTrue(dialog().isShowing());
	}

	@Test
	public void noCameraToastsCannotFindCamera() {
		// Calling launch with an intent skips registering camera 0, so the device has no camera.
		launch(launcherIntent());
		assertEquals(activity.getString(R.string.toast_cannot_find_camera), toast());
	}

	@Test
	public void changeCameraCyclesThroughCameras() {
		addCamera(1, FRONT, 270);
		launch();
		final Camera first = camera();

		// Each change moves to the next id and wraps around, from 0 to 1 and back to 0, releasing
		// the old camera.
		menu(R.id.itemChangeCamera);
		assertEquals(1, fragment().getCameraId());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(first).isReleased());
		assertTrue(shadowOf(camera()).isPreviewing());

		menu(R.id.itemChangeCamera);
		assertEquals(0, fragment().getCameraId());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// A new Camera object is opened rather than the first one being reused.
		assertNotSame(first, camera());
	}

	@Test
	public void cropScanTogglesFrameAndUseCropStartsWithIt() {
		launch();
		final View frame = ((ViewGroup) fragment().getView()).getChildAt(1);
		menu(R.id.itemCropScan);
		assertTrue(fragment().isCropping());
		assertEquals(View.VISIBLE, frame.getVisibility());
		menu(R.id.itemCropScan);
		assertFalse(fragment().isCropping());
		assertEquals(View.GONE, frame.getVisibility());

		controller.pause().stop().destroy();
		// The USE_CROP extra starts the fragment with the crop frame already shown.
		launch(launcherIntent().putExtra("USE_CROP", true));
		assertTrue(fragment().isCropping());
	}

	@Test
	public void tapFocusesThereClicksAndPinchZooms() {
		addCamera(1, FRONT, 270);
		launch();
		allowZoomAndTwoAreas(camera());
		final MagicCameraView view = cameraView();
		final int width = view.getWidth();
		final int height = view.getHeight();
		assertTrue(width > 0 && height > 0);
		final boolean[] clicked = {false};
		view.setOnClickListener((MagicCameraView.ClickListener) v -> clicked[0] = true);

		// In the -1000..1000 view coordinates, this tap lands at (-500, 0).
		tap(view, width / 4f, height / 2f);
		assertTrue(clicked[0]);
		final List<Camera.Area> areas = camera().getParameters().getFocusAreas();
		// There are two areas: a 100-wide box around the tap with weight 600, then the whole
		// sensor. Metering gets the same list.
		assertEquals(2, areas.size());
		// The back camera's picture is turned by 90 degrees: the view's left is the sensor's bottom.
		assertEquals(new Rect(-50, 450, 50, 550), areas.get(0).rect);
		assertEquals(600, areas.get(0).weight);
		assertEquals(new Rect(-1000, -1000, 1000, 1000), areas.get(1).rect);
		assertEquals(areas, camera().getParameters().getMeteringAreas());

		pinch(view, 12);
		assertEquals(12, camera().getParameters().getZoom());

		// The front camera's picture is mirrored as well.
		menu(R.id.itemChangeCamera);
		allowZoomAndTwoAreas(camera());
		// This tap is at view (-500, -1000). The box centre comes out on the sensor's 1000 edge,
		// so the box is clipped to 950..1000 instead of reaching 50 past its centre.
		tap(view, width / 4f, 0);
		assertEquals(new Rect(950, 450, 1000, 550), camera().getParameters().getFocusAreas().get(0).rect);
	}

	@Test
	public void recreationKeepsCameraIdZoomCropAndCallbackAndEndsFocusThread() throws InterruptedException {
		addCamera(1, BACK, 90);
		launch();
		menu(R.id.itemChangeCamera);
		menu(R.id.itemCropScan);
		allowZoomAndTwoAreas(camera());
		// 40 steps exceed the maximum zoom of 30, so the zoom settles at 30, as checked below.
		pinch(cameraView(), 40);

		// Two rounds check that the restored state survives being saved again by the recreated
		// fragment.
		for (int i = 0; i < 2; i++) {
			final Thread focus = (Thread) field(cameraView(), "focusThread");
			controller.recreate();
			activity = controller.get();
			idle();
			assertEquals(1, fragment().getCameraId());
			assertEquals(1, ShadowCamera.getLastOpenedCameraId());
			assertEquals(30, camera().getParameters().getZoom());
			assertTrue(fragment().isCropping());
			assertEquals(View.VISIBLE, ((ViewGroup) fragment().getView()).getChildAt(1).getVisibility());
			// The new activity is the callback once more after recreation.
			assertSame(activity, field(fragment(), "callback"));
			// The old view's focus thread must end within a second of recreation.
			focus.join(1000);
			assertFalse(focus.isAlive());
		}
	}

	@Test
	public void cropRectIsInViewOrientation() {
		addCamera(0, BACK, 0);
		addCamera(1, BACK, 90);
		// The intent form keeps launch from registering camera 0 again with orientation 90, so
		// camera 0 here is not turned.
		launch(launcherIntent());
		final MagicCameraView.PreviewSize size = fragment().getPreviewSize();
		final float w = size.getWidth();
		final float h = size.getHeight();
		assertArrayEquals(new float[] {w * 0.1f, h * 0.25f, w * 0.9f, h * 0.75f}, fragment().getCropRect(), 0.01f);

		fragment().setCameraId(1);
		// Camera 1 is turned by 90, so width and height swap. A 320 by 240 preview would give {24,
		// 80, 216, 240}.
		assertArrayEquals(new float[] {h * 0.1f, w * 0.25f, h * 0.9f, w * 0.75f}, fragment().getCropRect(), 0.01f);
	}

	@Test
	public void preferredSizeAndFpsAreTheFirstSupportedElseCamerasFirst() {
		launch();
		final MagicCameraView view = cameraView();
		// With no preferences set, the camera's first supported size and fps range are used.
		assertEquals(new MagicCameraView.PreviewSize(320, 240), view.getCurrentCameraSize());
		assertEquals(new MagicCameraView.FpsRange(15000, 15000), view.getCurrentCameraFPSRange());

		// Preferences are tried in order and unsupported ones such as 1 by 1 are skipped, so 640
		// by 480 wins and is set on the camera.
		view.setPreferCameraSize(new MagicCameraView.PreviewSize(1, 1), new MagicCameraView.PreviewSize(640, 480), new MagicCameraView.PreviewSize(320, 240));
		view.setPreferCameraFPSRange(new MagicCameraView.FpsRange(1, 1), new MagicCameraView.FpsRange(10000, 30000));
		assertEquals(new MagicCameraView.PreviewSize(640, 480), view.getCurrentCameraSize());
		assertEquals(640, camera().getParameters().getPreviewSize().width);
		final int[] fps = new int[2];
		camera().getParameters().getPreviewFpsRange(fps);
		assertArrayEquals(new int[] {10000, 30000}, fps);

		// When no preference is supported, the camera's first supported values come back.
		view.setPreferCameraSize(new MagicCameraView.PreviewSize(1, 1));
		view.setPreferCameraFPSRange(new MagicCameraView.FpsRange(1, 1));
		assertEquals(new MagicCameraView.PreviewSize(320, 240), view.getCurrentCameraSize());
		assertEquals(new MagicCameraView.FpsRange(15000, 15000), view.getCurrentCameraFPSRange());
	}

	private static void allowZoomAndTwoAreas(final Camera camera) {
		final Camera.Parameters params = camera.getParameters();
		// These string parameters make the camera report zoom up to 30 and accept two focus areas
		// and two metering areas.
		params.set("zoom-supported", "true");
		params.set("max-zoom", "30");
		params.set("max-num-focus-areas", "2");
		params.set("max-num-metering-areas", "2");
		camera.setParameters(params);
	}

	private static void tap(final MagicCameraView view, final float x, final float y) {
		// A down and an up at the same point form a tap, which counts both as a click and as a
		// focus request.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		idle();
	}

	/** Two fingers moving apart by the given number of zoom steps. */
	private static void pinch(final MagicCameraView view, final int steps) {
		// Each zoom step is a thirtieth of the shorter view side. A 480-pixel side gives 16 px per
		// step, so 12 steps spread the fingers by another 192 px.
		final float unit = Math.min(view.getWidth(), view.getHeight()) / 30f;
		final float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, 10));
		// The second finger starts 10 px below the first and then moves away by steps times unit.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 10, x, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 10, x, 20 + steps * unit));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, 10));
	}

	private static MotionEvent touch(final int action, final float... xy) {
		final int count = xy.length / 2;
		final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// There is one pointer per (x, y) pair, with ids counting from 0. The down and event times
		// are 0, and the x and y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
