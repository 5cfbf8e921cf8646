/*
 * Tests FileChooser. It starts a GET_CONTENT picker for a result only when some app handles the
 * type, with request code 9973 and one request at a time. It turns a picked result into files,
 * either from a single data Uri or from ClipData items. Its resolveFile maps external-storage and
 * downloads document Uris to paths and gives null for anything else. The picker and the document
 * providers are registered in the shadow package manager, and a fake media provider answers the
 * downloads lookup.
 */
package org.ralmeza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	/**
	 * JUnit builds a new instance for every test method, so each test starts with a fresh activity
	 * and a chooser with no request open.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FileChooser chooser = new FileChooser(activity);

	@Test
	public void opensOnlyWithAPickerAndOneAtATime() {
		assertFalse(chooser.openChooser("image/*"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		final ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "org.example.picker";
		picker.activityInfo.name = "Picker";
		// The picker is registered for the same action and type that openChooser looks up, so the
		// lookup now finds an app.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), picker);
		assertTrue(chooser.openChooser("image/*"));
		assertEquals(9973, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// While the first request is still open, a second call returns false.
		assertFalse(chooser.openChooser("image/*"));
	}

	@Test
	public void resultGivesThePickedFiles() {
		// A plain data Uri yields one file with the Uri's path.
		assertTrue(chooser.onActivityResult(9973, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png"))));
		assertArrayEquals(new File[] {new File("/sdcard/a.png")}, chooser.getSelectedFiles());

		final Intent several = new Intent();
		// When ClipData is set, its items become the files, in their order.
		final ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/b.png"));
		clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/c.png")));
		several.setClipData(clip);
		assertTrue(chooser.onActivityResult(9973, Activity.RESULT_OK, several));
		assertArrayEquals(new File[] {new File("/sdcard/b.png"), new File("/sdcard/c.png")}, chooser.getSelectedFiles());

		// A cancelled result, or one with another request code, is not handled, and the call
		// returns false.
		assertFalse(chooser.onActivityResult(9973, Activity.RESULT_CANCELED, several));
		assertFalse(chooser.onActivityResult(1, Activity.RESULT_OK, several));
	}

	/**
	 * Registers an app for DocumentsContract.PROVIDER_INTERFACE with the given authority, so that
	 * documents provider is found when the authority is looked up.
	 */
	private void addDocumentsProvider(final String authority) {
		final ResolveInfo provider = new ResolveInfo();
		provider.providerInfo = new ProviderInfo();
		provider.providerInfo.authority = authority;
		provider.providerInfo.packageName = authority;
		provider.providerInfo.name = "Provider";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
	}

	@Test
	public void resolvesOnlyKnownUris() {
		final Context context = activity;
		final String storage = "com.android.externalstorage.documents";
		addDocumentsProvider(storage);

		// A null Uri, a web Uri, and a storage document on a volume other than primary all give
		// null.
		assertNull(FileChooser.resolveFile(context, null, false));
		assertNull(FileChooser.resolveFile(context, Uri.parse("http://example.org/a.png"), false));
		assertNull(FileChooser.resolveFile(context, DocumentsContract.buildDocumentUri(storage, "1234-5678:DCIM/a.png"), false));
		// A document id of primary:DCIM/a.png is taken relative to the external storage root.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/a.png").getAbsoluteFile(), FileChooser.resolveFile(context, DocumentsContract.buildDocumentUri(storage, "primary:DCIM/a.png"), false));

		// Downloads on recent versions are "msf:" and a MediaStore file row.
		final String downloads = "com.android.providers.downloads.documents";
		addDocumentsProvider(downloads);
		// The fake provider builds its single value from the Uri path, so the expected file shows
		// which Uri was queried: a path of /external/file/42 becomes _external_file_42.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
				// The row carries one value, which assumes a projection of exactly one column.
				final MatrixCursor cursor = new MatrixCursor(projection);
				cursor.addRow(new Object[] {"/sdcard/Download/" + uri.getPath().replace('/', '_')});
				return cursor;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(final Uri uri) {
				return null;
			}

			@Override
			public Uri insert(final Uri uri, final ContentValues values) {
				return null;
			}

			@Override
			public int delete(final Uri uri, final String selection, final String[] args) {
				return 0;
			}

			@Override
			public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
				return 0;
			}
		});
		assertEquals(new File("/sdcard/Download/_external_file_42"), FileChooser.resolveFile(context, DocumentsContract.buildDocumentUri(downloads, "msf:42"), false));
		// Downloads ids without the msf prefix are not resolved.
		assertNull(FileChooser.resolveFile(context, DocumentsContract.buildDocumentUri(downloads, "other:42"), false));
	}
}
