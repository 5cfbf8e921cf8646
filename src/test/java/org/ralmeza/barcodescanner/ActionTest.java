/*
 * Drives the result dialog's actions for each kind of scanned content by scanning a QR code
 * through the camera and choosing an entry from the dialog's list. Each test first registers
 * handler apps for the intents the action should start, because with no handler the activity
 * toasts instead of starting anything. Started intents are read back out of the chooser, and a
 * result is fed back so the dialog reappears before the next action is picked.
 */
package org.ralmeza.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActionTest extends AppTestCase {
	/**
	 * Registered as a handler for the share action, and matched against the inner intent of the
	 * share chooser.
	 */
	private static final Intent SEND = new Intent(Intent.ACTION_SEND).setType("text/plain");

	/** Picks the action from the result dialog's "handle it" list. */
	private static void act(final int which) {
		// The positive button opens the list. Item indexes follow the order each content kind
		// offers, such as open, copy and share for a URL.
		click(DialogInterface.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/** The intent that the started chooser offers; returning from it reopens the result dialog. */
	private Intent started() {
		// Every action starts a chooser for a result with request code 12345. Returning RESULT_OK
		// must bring the result dialog back, which is what lets a test pick another action
		// afterwards.
		final ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(12345, chooser.requestCode);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String copied() {
		// The copy toast must come first, and then the first item of the clipboard's primary clip
		// holds the copied text.
		assertEquals(activity.getString(R.string.toast_copy), toast());
		final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	private Intent handled(final String action, final String data) {
		// The same intent is returned so a test can compare its data with what the action started.
		final Intent intent = new Intent(action, Uri.parse(data));
		addHandler(intent);
		return intent;
	}

	@Test
	public void urlOpensCopiesAndShares() {
		launch();
		final Intent view = handled(Intent.ACTION_VIEW, "https://example.org/a");
		addHandler(SEND);
		scan("https://example.org/a");
		act(0);
		assertEquals(view.getData(), started().getData());
		act(1);
		assertEquals("https://example.org/a", copied());
		act(2);
		assertEquals("https://example.org/a", started().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void telCallsAndCopiesTheNumber() {
		launch();
		handled(Intent.ACTION_CALL, "tel:0912345678");
		// Copying strips the tel: scheme and leaves only the number.
		scan("tel:0912345678");
		act(0);
		assertEquals(Intent.ACTION_CALL, started().getAction());
		act(1);
		assertEquals("0912345678", copied());
	}

	@Test
	public void smsSendsAndCopiesNumberAndMessage() {
		launch();
		handled(Intent.ACTION_SENDTO, "smsto:0912345678:Hello");
		scan("smsto:0912345678:Hello");
		act(0);
		assertEquals("smsto:0912345678:Hello", started().getDataString());
		act(1);
		assertEquals("0912345678", copied());
		act(2);
		assertEquals("Hello", copied());
		click(DialogInterface.BUTTON_NEGATIVE);

		// The message is everything after the number's colon, so a colon inside it, as in "At
		// 10:30", stays part of the message.
		scan("smsto:0912345678:At 10:30");
		act(2);
		assertEquals("At 10:30", copied());
		click(DialogInterface.BUTTON_NEGATIVE);

		// With no message part, the copy action still shows its toast and leaves an empty clip.
		scan("smsto:0912345678");
		act(2);
		assertEquals("", copied());
	}

	@Test
	public void mailtoAndMatmsgSendAndCopyTheAddress() {
		launch();
		handled(Intent.ACTION_SENDTO, "mailto:ann@example.org");
		scan("mailto:ann@example.org");
		act(0);
		assertEquals("mailto:ann@example.org", started().getDataString());
		act(1);
		assertEquals("ann@example.org", copied());
		click(DialogInterface.BUTTON_NEGATIVE);

		// The MATMSG fields become a mailto data address plus the subject and text extras.
		scan("MATMSG:TO:ann@example.org;SUB:Hi;BODY:See you;;");
		act(0);
		final Intent mail = started();
		assertEquals("mailto:ann@example.org", mail.getDataString());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
		act(1);
		assertEquals("ann@example.org", copied());
	}

	@Test
	public void mecardAddsTheContact() {
		launch();
		addHandler(new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI));
		// Each MECARD field lands in the matching contacts insert extra, and the name keeps its
		// comma as written.
		scan("MECARD:N:Doe,Ann;ORG:Acme;TEL:0912;EMAIL:ann@example.org;ADR:Main St 1;NOTE:Friend;;");
		act(0);
		final Intent insert = started();
		assertEquals("Doe,Ann", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Acme", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("0912", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("ann@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("Main St 1", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
		assertEquals("Friend", insert.getStringExtra(ContactsContract.Intents.Insert.NOTES));
	}

	@Test
	public void geoAndMarketOpen() {
		launch();
		handled(Intent.ACTION_VIEW, "geo:25.03,121.56?z=10");
		handled(Intent.ACTION_VIEW, "market://details?id=org.example");
		scan("geo:25.03,121.56?z=10");
		act(0);
		assertEquals("geo:25.03,121.56?z=10", started().getDataString());
		act(1);
		// Copying a geo code gives the coordinates without the query part.
		assertEquals("25.03,121.56", copied());
		click(DialogInterface.BUTTON_NEGATIVE);

		scan("market://details?id=org.example");
		act(0);
		assertEquals("market://details?id=org.example", started().getDataString());
	}

	@Test
	public void vcardOpensInAViewerThatReadsIt() throws Exception {
		launch();
		final Uri file = Uri.parse("content://org.ralmeza.barcodescanner/files/easybarcodescanner.vcf");
		addHandler(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/x-vcard"));
		// The card is served through the app's content provider, so the viewer receives a content
		// URI and a read grant.
		scan("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Doe\r\nTEL:0912\r\nEND:VCARD\r\n");
		act(0);
		final Intent view = started();
		assertEquals(file, view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
			final String card = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The served card is version 2.1 and keeps the name field.
			assertTrue(card.contains("VERSION:2.1"));
			assertTrue(card.contains("FN:Ann Doe"));
		}
	}

	@Test
	public void otherTextIsSharedAtOnce() {
		launch();
		addHandler(SEND);
		scan("plain words");
		// Plain text has no action list, so the positive button shares it at once.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("plain words", started().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutHandlerToastsAndComesBack() {
		launch();
		// No handler is registered here, so both opening and sharing fail.
		scan("https://example.org/none");
		act(0);
		assertEquals(activity.getString(R.string.toast_cannot_open_url), toast());
		// After a failed action the result dialog stays open, so the next item can be picked
		// without scanning again.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		act(2);
		assertEquals(activity.getString(R.string.toast_cannot_share), toast());
		// Nothing was started for either action.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void webSiteOpensInABrowserElseThroughAChooser() {
		launch();
		final Intent page = handled(Intent.ACTION_VIEW, "https://app-site.example/easy-barcode-scanner/");
		// With only the generic handler registered, the page goes through a chooser.
		menu(R.id.itemWebSite);
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(page.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		// Once a handler limited to one browser package exists, the page is sent straight to that
		// package instead.
		addHandler(new Intent(page).setPackage("org.mozilla.firefox"));
		menu(R.id.itemWebSite);
		final Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.mozilla.firefox", browser.getPackage());
		assertEquals(page.getData(), browser.getData());
	}

	@Test
	public void backTwiceWithinThreeSecondsFinishes() throws InterruptedException {
		launch();
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press is consumed and only shows the toast.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(activity.getString(R.string.toast_back), toast());
		// Waiting the full three seconds lets the window lapse, so the next press counts as a
		// first press again and the one after it finishes.
		Thread.sleep(3000);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}
}
