/*
 * Checks MainActivity's start-up under Robolectric. It covers the action bar with its six menu
 * items and a running camera preview, a permission request that outlives a recreation, and the
 * dialog that follows refused permissions. Each test builds the activity through AppTestCase
 * helpers. It then answers the permission request by hand with request code 100, because
 * Robolectric only records the request and never answers it.
 */
package org.ralmeza.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Menu;

import org.junit.Test;
import org.ralmeza.barcodescanner.activities.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTestCase {

	/** The README's start: the app as the launcher opens it, with the user's yes to its permissions. */
	@Test
	public void startsWithActionBarMenuAndCameraPreview() {
		launch();

		assertTrue(activity.getActionBar().isShowing());
		// A RoboMenu collects the items that onCreateOptionsMenu inflates, so the menu is checked
		// without a real action bar behind it.
		final Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(6, menu.size());
		for (final int id : new int[] {R.id.itemChangeCamera, R.id.itemCropScan, R.id.itemFromImage, R.id.itemShare, R.id.itemRecord, R.id.itemWebSite}) {
			assertNotNull(menu.findItem(id));
		}
		assertNotNull(fragment());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void rotatingWhileAskingThenGrantingStartsPreview() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
		// The permissions asked by the first instance are kept, so the grant below answers the
		// request that was open when the activity was recreated.
		final String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
		controller.recreate();
		activity = controller.get();

		// Granting in the shadow application as well makes checkSelfPermission agree with the
		// result array handed to the callback.
		shadowOf(activity.getApplication()).grantPermissions(asked);
		activity.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		idle();
		assertTrue(shadowOf(camera()).isPreviewing());
		scan("frame");
		assertTrue(dialog().isShowing());
	}

	@Test
	public void refusedPermissionsWarnThenAskAgainOrFinish() {
		controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
		activity = controller.get();
		final int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		// The first request object is held so that, after the positive click, the test can show
		// that a new request was made.
		final Object request = shadowOf(activity).getLastRequestedPermission();
		final String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(3, asked.length);
		activity.onRequestPermissionsResult(100, asked, denied);

		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_permissions_deny), shadowOf(warning).getMessage().toString());
		// The positive button asks again, which replaces the request kept above.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

		activity.onRequestPermissionsResult(100, asked, denied);
		// A second refusal, answered with the negative button, ends the activity instead of asking
		// a third time.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
