/*
 * Tests the static Toaster: the gravity and offsets for each ToastPosition, showing a string
 * resource with a fallback to its number, and reusing a custom view for the text. Toaster keeps
 * its context, position and custom view in static state, so setUp initialises it and clears the
 * custom view before every test. Each test reads the latest toast back from ShadowToast.
 */
package org.ralmeza.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToasterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Toaster.init(context);
		Toaster.setCustomView(null);
	}

	@Test
	public void eachPositionGivesItsGravityAndOffsets() {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Offsets are a twelfth of the screen in each direction, using integer division; on a
		// screen 320 pixels wide, x is 26.
		final int x = metrics.widthPixels / 12;
		final int y = metrics.heightPixels / 12;
		// An axis that is centred takes no offset, and an axis pinned to an edge takes its
		// twelfth: for example, CENTER_LEFT gets x but 0 for y.
		final Object[][] expected = {
			{Toaster.ToastPosition.CENTER, Gravity.CENTER, 0, 0},
			{Toaster.ToastPosition.CENTER_BOTTOM, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, y},
			{Toaster.ToastPosition.CENTER_TOP, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y},
			{Toaster.ToastPosition.CENTER_LEFT, Gravity.LEFT | Gravity.CENTER_VERTICAL, x, 0},
			{Toaster.ToastPosition.CENTER_RIGHT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, x, 0},
			{Toaster.ToastPosition.LEFT_TOP, Gravity.TOP | Gravity.LEFT, x, y},
			{Toaster.ToastPosition.RIGHT_TOP, Gravity.TOP | Gravity.RIGHT, x, y},
			{Toaster.ToastPosition.LEFT_BOTTOM, Gravity.BOTTOM | Gravity.LEFT, x, y},
			{Toaster.ToastPosition.RIGHT_BOTTOM, Gravity.BOTTOM | Gravity.RIGHT, x, y},
		};
		for (final Object[] row : expected) {
			// Setting the position before each toast means every row is checked with its own
			// gravity rather than one left over from the previous row.
			Toaster.setPosition((Toaster.ToastPosition) row[0]);
			Toaster.showText("at " + row[0], Toast.LENGTH_SHORT);
			final Toast toast = ShadowToast.getLatestToast();
			assertEquals(row[0].toString(), row[1], toast.getGravity());
			assertEquals(row[0].toString(), row[2], toast.getXOffset());
			assertEquals(row[0].toString(), row[3], toast.getYOffset());
		}
	}

	@Test
	public void resourceShowsItsTextAndAnUnknownOneItsNumber() {
		Toaster.showResource(org.ralmeza.barcodescanner.R.string.app_name);
		assertEquals(context.getString(org.ralmeza.barcodescanner.R.string.app_name), ShadowToast.getTextOfLatestToast());
		// An id with no string behind it shows its decimal number instead of throwing.
		Toaster.showResource(0x7f0fffff);
		assertEquals(String.valueOf(0x7f0fffff), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void customViewCarriesTheText() {
		final ToastView view = new ToastView(context);
		Toaster.setCustomView(view);
		// Two texts shown one after another on the same view: the view is reused and ends up
		// holding the later text.
		Toaster.showText("first", Toast.LENGTH_LONG);
		Toaster.showText("second", Toast.LENGTH_LONG);
		final Toast toast = ShadowToast.getLatestToast();
		assertSame(view, toast.getView());
		assertEquals("second", ((TextView) view.findViewById(android.R.id.message)).getText().toString());
	}
}
