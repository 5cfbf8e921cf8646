/*
 * Tests the scan history, which is kept as a JSON array under "record" in the code_record shared
 * preferences. The tests cover the list dialog opened from the record item, reopening a stored
 * result, clearing after a confirmation, and the rule that history waits for an open result dialog
 * to close. Scans are followed by the negative button so that the next scan or menu action is not
 * blocked by the result dialog.
 */
package org.ralmeza.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RecordTest extends AppTestCase {

	/**
	 * The negative button closes the result dialog; the last test shows that history will not open
	 * while that dialog is still showing.
	 */
	private void scanAndGoOn(final String text) {
		scan(text);
		click(DialogInterface.BUTTON_NEGATIVE);
	}

	private static ListView history() {
		// The history dialog's view is the list; the cast fails if the latest dialog is a
		// different one.
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void historyListsScansAndReopensOne() throws Exception {
		launch();
		scanAndGoOn("first");
		scanAndGoOn("second");
		menu(R.id.itemRecord);

		final ListView list = history();
		assertEquals(2, list.getAdapter().getCount());
		// The time is read from the stored JSON rather than the clock, so the formatted date in
		// the row matches exactly; index 1 is "second", because records are stored in scan order.
		final long time = new JSONArray(activity.getSharedPreferences("code_record", Context.MODE_PRIVATE).getString("record", null)).getJSONObject(1).getLong("time");
		final String row = ((TextView) list.getAdapter().getView(1, null, list)).getText().toString();
		assertTrue(row.contains("QR Code"));
		assertTrue(row.contains("second"));
		assertTrue(row.contains(DateFormat.getDateTimeInstance().format(new Date(time))));

		// Position 0 is the first scan, and clicking it reopens that result with a Close button
		// and the record title.
		list.performItemClick(null, 0, 0);
		idle();
		assertTrue(resultText().contains("first"));
		final AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_close), result.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals(activity.getString(R.string.dialog_title_result_record), shadowOf(result).getTitle());
	}

	@Test
	public void clearAsksFirst() {
		launch();
		scanAndGoOn("kept");
		menu(R.id.itemRecord);
		// The history's positive button asks before clearing, and refusing keeps the single
		// record.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.dialog_record_clear), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, history().getAdapter().getCount());

		// The first positive click opens the confirmation and the second confirms it; the empty
		// history then hides its clear button.
		click(DialogInterface.BUTTON_POSITIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, history().getAdapter().getCount());
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void historyOpensOnlyWithoutPendingResultAndSurvivesRecreation() {
		launch();
		scan("pending");
		final AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		menu(R.id.itemRecord);
		// While a result is showing, the record item opens no new dialog.
		assertSame(result, ShadowAlertDialog.getLatestAlertDialog());

		click(DialogInterface.BUTTON_NEGATIVE);
		menu(R.id.itemRecord);
		final AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(result, open);

		// After recreation the history comes back as a new dialog that still holds the stored
		// record, and no result dialog is restored.
		controller.recreate();
		activity = controller.get();
		idle();
		assertNotSame(open, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, history().getAdapter().getCount());
		assertFalse(hasResult());
	}
}
