/*
 * Runs a camera barcode scanner: preview frames from a camera fragment are decoded on worker
 * threads by zbar, with libdmtx as a second pass for Data Matrix, and an image picked from storage
 * goes through the same two decoders. Each decoded code is appended to a JSON history in shared
 * preferences. The code is then either returned to the launching activity as result extras, or
 * shown in a result dialog that leads to an action dialog chosen by the text's scheme. The flags
 * busy, hasResult and recordOpen are shared between the UI thread and the decoder threads, and
 * together they decide whether a new frame is decoded at all. onCreate reads the launch intent and
 * configures the scanner before the camera starts, and two request codes make a launched app's
 * return reopen the right result dialog.
 */
package org.ralmeza.barcodescanner.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.libdmtx.DMTXImage;
import org.libdmtx.DMTXTag;
import org.ralmeza.json.JsonArray;
import org.ralmeza.json.JsonObject;
import org.ralmeza.barcodescanner.R;
import org.ralmeza.barcodescanner.adapter.RecordListAdapter;
import org.ralmeza.barcodescanner.providers.FileInternalProvider;
import org.ralmeza.camera.CameraFragment;
import org.ralmeza.camera.CameraOpener;
import org.ralmeza.camera.MagicCameraView;
import org.ralmeza.toast.ToastView;
import org.ralmeza.toast.Toaster;
import org.ralmeza.util.FileChooser;
import org.ralmeza.util.Logger;
import org.ralmeza.util.UnitConverter;

/**
 * Receives camera readiness and raw preview frames through CameraFragment.Callback, which is
 * attached in startCamera or, after a restore, in onCreate.
 */
public class MainActivity extends Activity implements CameraFragment.Callback {

	/**
	 * Decode options shared by the camera JPEG path and the picked-file path. inSampleSize 1 keeps
	 * full resolution, and RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so a
	 * 4000x3000 photo takes about 24 MB rather than 48 MB.
	 */
	private static final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

	static {
		bitmapOptions.inSampleSize = 1;
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
	}

	/**
	 * Applied by Bitmap.createBitmap in the Data Matrix pass to halve both sides of the region
	 * handed to libdmtx, so a 640x480 frame becomes 320x240.
	 */
	private final static Matrix scaleMatrix = new Matrix();

	static {
		scaleMatrix.setScale(0.5f, 0.5f);
	}

	/**
	 * True while a frame or a picked image is being decoded. onPreviewFrame skips every frame
	 * until the worker clears it, so only one decode runs at a time.
	 */
	private boolean busy = false;
	/**
	 * True from the moment a code is found until the result dialog is dismissed or cancelled.
	 * While it is set, no new frames are decoded.
	 */
	private boolean hasResult = false;
	/**
	 * True while the history dialog is open. It blocks frame decoding and keeps a second history
	 * dialog from opening.
	 */
	private boolean recordOpen = false;
	/**
	 * The last decoded text and its symbology name, shared by the result dialog, the action
	 * dialog, share() and the saved instance state.
	 */
	private String resultData;
	private String resultType;

	/**
	 * Time of the previous back press in milliseconds, used for the double-press exit in
	 * onKeyDown. It starts at 0, so the first press always only shows the toast.
	 */
	private long lastBackPress = 0;
	/**
	 * Set from the SCAN_PREFIX extra. When non-null, any code whose data does not start with it is
	 * rejected in onCodeScanned.
	 */
	private String scanPrefix = null;
	/**
	 * True when every zbar symbology and Data Matrix are scanned, either because no SCAN_MODE was
	 * given or because the mode was not recognised.
	 */
	private boolean defaultScan = false;
	/**
	 * Set from the USE_CROP extra and applied once in onCameraReady, because cropping can only be
	 * switched on after the camera fragment exists.
	 */
	private boolean cropPending = false;
	/**
	 * True when the activity was launched with any action other than MAIN. A scan then ends the
	 * activity with a result instead of showing dialogs.
	 */
	private boolean returnsResult;

	/**
	 * Per-symbology switches filled from SCAN_MODE in onCreate. They are read by applyScanConfig
	 * only when defaultScan is false. dataMatrixEnabled is separate from zbar and gates the
	 * libdmtx pass.
	 */
	private boolean qrEnabled = false;
	private boolean codabarEnabled = false;
	private boolean code128Enabled = false;
	private boolean code39Enabled = false;
	private boolean code93Enabled = false;
	private boolean databarEnabled = false;
	private boolean databarExpEnabled = false;
	private boolean ean13Enabled = false;
	private boolean ean8Enabled = false;
	private boolean i25Enabled = false;
	private boolean isbn10Enabled = false;
	private boolean isbn13Enabled = false;
	private boolean pdf417Enabled = false;
	private boolean upcaEnabled = false;
	private boolean upceEnabled = false;
	private boolean dataMatrixEnabled = false;

	private CameraFragment cameraFragment;
	private ImageScanner scanner;
	private ActionBar actionBar;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Folder for the exported vCard file. externalStorage records which root was chosen, and toUri
	 * uses it to decide how the file is exposed to other apps.
	 */
	private File storageDir;
	private boolean externalStorage;
	private FileChooser filePicker;

	/**
	 * Gives a plain file URI for app-specific external storage. For internal storage it gives a
	 * URI from FileInternalProvider with the package name as authority, because other apps cannot
	 * open the private files directory by path.
	 */
	private Uri toUri(final File file) {
		if (externalStorage) {
			return Uri.fromFile(file);
		}
		else {
			return FileInternalProvider.getUriForFile(this, getPackageName(), file);
		}
	}

	/**
	 * Called on the UI thread with the zbar symbol type, or -16 for libdmtx, and the decoded text.
	 * A rejected prefix ends here without saving: for example, prefix "ABC" rejects "XYZ1", clears
	 * hasResult and lets scanning go on.
	 */
	private void onCodeScanned(final int code, final String data) {
		if (scanPrefix != null && !data.startsWith(scanPrefix)) {
			Toaster.showResource(R.string.toast_cannot_use);
			hasResult = false;
			return;
		}

		// Collects the type name and the data. Later the bundle becomes the result extras when the
		// activity returns a result.
		final Bundle b = new Bundle();
		String codeName;

		switch (code) {
			case Symbol.CODE128:
				codeName = "Code 128";
				break;
			case Symbol.CODE39:
				codeName = "Code 39";
				break;
			case Symbol.CODE93:
				codeName = "Code 93";
				break;
			case Symbol.CODABAR:
				codeName = "Codabar";
				break;
			case Symbol.DATABAR:
				codeName = "Databar";
				break;
			case Symbol.DATABAR_EXP:
				codeName = "DatabarExp";
				break;
			case Symbol.EAN13:
				codeName = "EAN-13";
				break;
			case Symbol.ISBN10:
				codeName = "ISBN-10";
				break;
			case Symbol.ISBN13:
				codeName = "ISBN-13";
				break;
			case Symbol.EAN8:
				codeName = "EAN-8";
				break;
			case Symbol.I25:
				codeName = "I25";
				break;
			case Symbol.NONE:
				codeName = "None";
				break;
			case Symbol.PARTIAL:
				codeName = "Partial";
				break;
			case Symbol.PDF417:
				codeName = "PDF417";
				break;
			case Symbol.QRCODE:
				codeName = "QR Code";
				break;
			case Symbol.UPCA:
				codeName = "UPC-A";
				break;
			case Symbol.UPCE:
				codeName = "UPC-E";
				break;
			// -16 marks a result decoded by libdmtx
			case -16:
				codeName = "Data Matrix";
				break;
			// An unknown type still produces a record, labelled "None" like Symbol.NONE.
			default:
				codeName = "None";
				break;
		}

		b.putString("code_type", codeName);
		b.putString("code_data", data);

		// The history is read, appended to and written back whole as a JSON array string under
		// "record", each entry holding type, data and the time in milliseconds. commit writes
		// synchronously. A failure here is only printed, and the scan still goes on to the result
		// handling below.
		try {
			final JsonObject obj = new JsonObject();

			obj.put("type", b.getString("code_type"));
			obj.put("data", data);
			obj.put("time", System.currentTimeMillis());

			final JsonArray arr = loadRecords();

			arr.add(obj);

			prefsEditor.putString("record", arr.toString());
			prefsEditor.commit();
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}

		// Both extra keys carry the same text, next to code_type and code_data from the bundle.
		// finish() ends the scan session, so hasResult is never cleared on this path.
		if (returnsResult) {
			b.putString("la.droid.qr.result", data);
			b.putString("SCAN_RESULT", data);
			final Intent intent = new Intent();
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			resultType = b.getString("code_type");
			resultData = b.getString("code_data");
			showResultDialog(true);
		}
	}

	/**
	 * Only switches a symbology on, never off. It relies on applyScanConfig first disabling all
	 * symbologies, so a false flag leaves that symbology disabled.
	 */
	private void enableSymbol(final int symbol, final boolean enable) {
		if (enable) {
			scanner.setConfig(symbol, Config.ENABLE, 1);
		}
	}

	/**
	 * Puts plain text with the given label on the system clipboard and confirms with a long toast.
	 */
	private void copyToClipboard(final String label, final String data) {
		final ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		final ClipData myClip = ClipData.newPlainText(label, data);
		myClipboard.setPrimaryClip(myClip);
		Toaster.showResourceWithDuration(R.string.toast_copy, Toast.LENGTH_LONG);
	}

	/**
	 * Sends resultData as plain text through a chooser. The request code records whether the
	 * result came from a scan (12345) or from the history (12346), so onActivityResult can reopen
	 * the matching dialog. With no app to share to, the result dialog is shown again right away.
	 */
	private void share(final boolean fromScan) {
		final PackageManager pm = getPackageManager();

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, resultData);

		if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.intent_share)), fromScan ? 12345 : 12346);
		}
		else {
			Toaster.showResource(R.string.toast_cannot_share);
			showResultDialog(fromScan);
		}
	}

	/**
	 * Offers actions for the current result, chosen by its scheme. what is a trimmed, lower-cased
	 * copy used only to detect the scheme, while uri and the copied values come from the original
	 * text. The list indices in each onClick must match the order of the matching string array.
	 * Every branch checks queryIntentActivities before launching and otherwise shows a toast and
	 * returns to the result dialog. Cancelling also returns there.
	 */
	private void showActionDialog(final boolean fromScan) {
		final PackageManager pm = getPackageManager();
		AlertDialog.Builder b;
		final String what = resultData.trim().toLowerCase(Locale.ENGLISH);
		try {
			String dialogTitle;

			// Parsed before the scheme checks and captured by the click listeners, which all act
			// on this one URI.
			final Uri uri = Uri.parse(resultData);

			if (what.startsWith("http://") || what.startsWith("https://") || what.startsWith("ftp://")) {
				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_url), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(uri);
								if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(intent, getString(R.string.intent_view));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_open_url);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								copyToClipboard("Link", resultData.trim());
								showResultDialog(fromScan);
								break;
							case 2:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("tel:")) {
				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_phone), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								final Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(uri);
								if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(intent, getString(R.string.intent_call));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_call);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								// The prefix is matched case-insensitively through what and then
								// cut off by length, so "TEL: 555 0100" copies "555 0100".
								copyToClipboard("Tel", resultData.trim().substring("tel:".length()).trim());
								showResultDialog(fromScan);
								break;
							case 2:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("smsto:")) {
				// "smsto:0912345678:Hello" splits into {"0912345678", "Hello"}. A body keeps its own
				// colons, and a code with no body gives {"0912345678"}: its message is empty.
				final String[] seg = uri.getSchemeSpecificPart().split(":", 2);
				final String message = seg.length > 1 ? seg[1] : "";

				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_sms), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								final Intent intent;

								// From KitKat on, the smsto URI is sent as is with ACTION_SENDTO.
								// Older releases get ACTION_VIEW with the SMS MIME type and the
								// address and body as extras.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									intent = new Intent(Intent.ACTION_SENDTO);
									intent.setData(uri);
								}
								else {
									intent = new Intent(Intent.ACTION_VIEW);
									intent.setType("vnd.android-dir/mms-sms");

									intent.putExtra("address", seg[0]);
									intent.putExtra("sms_body", message);
								}

								if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(intent, getString(R.string.intent_sendto));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_sms);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								copyToClipboard("SMS Address", seg[0]);
								showResultDialog(fromScan);
								break;
							case 2:
								copyToClipboard("SMS Message", message);
								showResultDialog(fromScan);
								break;
							case 3:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("mailto:")) {
				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_mail), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								final Intent intent = new Intent(Intent.ACTION_SENDTO);
								intent.setData(uri);
								if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(intent, getString(R.string.intent_sendto));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_email);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								// Copies the part after the scheme, that is, the text after
								// "mailto:".
								copyToClipboard("E-mail", uri.getSchemeSpecificPart());
								showResultDialog(fromScan);
								break;
							case 2:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("matmsg:")) {
				// A MATMSG text such as "MATMSG:TO:x;SUB:Hi;BODY:See you;;" splits at semicolons
				// into TO, SUB and BODY segments. Each segment is parsed as its own URI, so its
				// key becomes the scheme and the value keeps any later colons. Keys match in any
				// case, blank and unknown segments are skipped, and missing fields stay empty.
				final String[] seg = uri.getSchemeSpecificPart().split(";");

				String scheme, address = "", subject = "", body = "";

				for (int i = 0; i < seg.length; i++) {
					if (seg[i].trim().length() > 0) {
						final Uri segUri = Uri.parse(seg[i]);

						scheme = segUri.getScheme();

						if ("TO".equalsIgnoreCase(scheme)) {
							address = segUri.getSchemeSpecificPart();
						}
						else if ("sub".equalsIgnoreCase(scheme)) {
							subject = segUri.getSchemeSpecificPart();
						}
						else if ("body".equalsIgnoreCase(scheme)) {
							body = segUri.getSchemeSpecificPart();
						}
					}
				}

				// Final copies are needed because the anonymous listener below can only capture
				// effectively final locals.
				final String finalAddress = address;
				final String finalSubject = subject;
				final String finalBody = body;

				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_mail), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								final Intent intent = new Intent(Intent.ACTION_SENDTO);
								// The address becomes a mailto URI so ACTION_SENDTO is answered by
								// mail apps, and subject and body go in as extras.
								intent.setData(Uri.parse("mailto:" + finalAddress));
								intent.putExtra(Intent.EXTRA_SUBJECT, finalSubject);
								intent.putExtra(Intent.EXTRA_TEXT, finalBody);

								if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(intent, getString(R.string.intent_sendto));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_email);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								copyToClipboard("E-mail", finalAddress);
								showResultDialog(fromScan);
								break;
							case 2:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("mecard:")) {
				// MECARD fields are split and keyed the same way as MATMSG. A later duplicate key
				// overwrites an earlier one, so with two TEL fields only the last one is kept.
				final String[] seg = uri.getSchemeSpecificPart().split(";");

				String scheme, name = "", org = "", tel = "", email = "", adr = "", url = "", note = "";

				for (int i = 0; i < seg.length; i++) {
					if (seg[i].trim().length() > 0) {
						final Uri segUri = Uri.parse(seg[i]);

						scheme = segUri.getScheme();

						if ("n".equalsIgnoreCase(scheme)) {
							name = segUri.getSchemeSpecificPart();
						}
						else if ("org".equalsIgnoreCase(scheme)) {
							org = segUri.getSchemeSpecificPart();
						}
						else if ("tel".equalsIgnoreCase(scheme)) {
							tel = segUri.getSchemeSpecificPart();
						}
						else if ("email".equalsIgnoreCase(scheme)) {
							email = segUri.getSchemeSpecificPart();
						}
						else if ("adr".equalsIgnoreCase(scheme)) {
							adr = segUri.getSchemeSpecificPart();
						}
						else if ("url".equalsIgnoreCase(scheme)) {
							url = segUri.getSchemeSpecificPart();
						}
						else if ("note".equalsIgnoreCase(scheme)) {
							note = segUri.getSchemeSpecificPart();
						}
					}
				}

				final String finalName = name;
				final String finalOrg = org;
				final String finalTel = tel;
				final String finalEmail = email;
				final String finalAdr = adr;
				final String finalNote = note;

				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_mecard), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								// Opens the contact insert screen with the parsed fields filled
								// in. Empty fields are passed as empty strings.
								final Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
								intent.putExtra(ContactsContract.Intents.Insert.NAME, finalName);
								intent.putExtra(ContactsContract.Intents.Insert.COMPANY, finalOrg);
								intent.putExtra(ContactsContract.Intents.Insert.EMAIL, finalEmail);
								intent.putExtra(ContactsContract.Intents.Insert.PHONE, finalTel);
								intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, "");
								intent.putExtra(ContactsContract.Intents.Insert.POSTAL, finalAdr);
								intent.putExtra(ContactsContract.Intents.Insert.NOTES, finalNote);

								intent.putExtra("finishActivityOnSaveCompleted", true);

								if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(intent, getString(R.string.intent_contact));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_contact);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("geo:")) {
				// Keeps the text before any query and splits it at commas: "geo:12.5,45.25?z=10"
				// gives latitude "12.5" and longitude "45.25". Text with no comma makes geo[1]
				// throw, and the outer catch then calls share.
				final String[] geo = uri.getSchemeSpecificPart().split("\\?")[0].split(",");
				final String latitude = geo[0];
				final String longitude = geo[1];

				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_geo), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								final Intent map = new Intent(Intent.ACTION_VIEW);
								map.setData(uri);
								if (pm.queryIntentActivities(map, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(map, getString(R.string.intent_view));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_location);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								copyToClipboard("Location", String.format("%s,%s", latitude, longitude));
								showResultDialog(fromScan);
								break;
							case 2:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("market:")) {
				b = new AlertDialog.Builder(MainActivity.this).setItems(getResources().getStringArray(R.array.item_market), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								final Intent market = new Intent(Intent.ACTION_VIEW);
								market.setData(uri);
								if (pm.queryIntentActivities(market, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
									final Intent chooser = Intent.createChooser(market, getString(R.string.intent_view));
									startActivityForResult(chooser, fromScan ? 12345 : 12346);
								}
								else {
									Toaster.showResource(R.string.toast_cannot_market);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else if (what.startsWith("begin:vcard")) {
				// All cards in the text are parsed. An empty list is thrown as an exception, so
				// the outer catch falls back to share. More than one card selects the multi-card
				// item labels.
				final List<VCard> vcards = Ezvcard.parse(resultData).all();

				final int count = vcards.size();

				if (count == 0) {
					throw new RuntimeException();
				}

				final boolean multiVcard = count > 1;

				final String[] items = multiVcard ? getResources().getStringArray(R.array.item_vcard_multi) : getResources().getStringArray(R.array.item_vcard_single);

				b = new AlertDialog.Builder(MainActivity.this).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:
								try {
									// Each export overwrites the same file in storageDir and
									// writes every parsed card as vCard 2.1. The read-grant flag
									// lets the viewing app open the provider URI used for internal
									// storage.
									final File newFile = new File(storageDir, "easybarcodescanner.vcf");

									Ezvcard.write(vcards).version(VCardVersion.V2_1).go(newFile);

									final Uri contactUri = toUri(newFile);

									final Intent contact = new Intent(Intent.ACTION_VIEW);
									contact.setDataAndType(contactUri, "text/x-vcard");
									contact.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									if (pm.queryIntentActivities(contact, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
										final Intent chooser = Intent.createChooser(contact, getString(R.string.intent_contact));
										startActivityForResult(chooser, fromScan ? 12345 : 12346);
									}
									else {
										// No viewer found is treated like a write failure: the
										// catch shows the vCard toast and reopens the result
										// dialog.
										throw new Exception();
									}
								}
								catch (final Exception ex) {
									Toaster.showResource(R.string.toast_cannot_vcard);
									showResultDialog(fromScan);
								}
								break;
							case 1:
								share(fromScan);
								break;
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showResultDialog(fromScan);
					}
				});
				dialogTitle = getString(R.string.dialog_do);
			}
			else {
				// Text with none of the known schemes has no special actions, so the catch below
				// offers plain sharing instead.
				throw new RuntimeException();
			}

			b.setTitle(dialogTitle).show();
		}
		catch (final Exception ex) {
			share(fromScan);
		}
	}

	/**
	 * Must run after the SCAN_MODE flags are set. Passing 0 as the symbology addresses all
	 * symbologies in zbar. The default mode enables them all plus Data Matrix. A custom mode first
	 * disables everything and then re-enables only the flagged ones.
	 */
	private void applyScanConfig() {
		if (defaultScan) {
			scanner.setConfig(0, Config.ENABLE, 1);
			dataMatrixEnabled = true;
		}
		else {
			scanner.setConfig(0, Config.ENABLE, 0);

			enableSymbol(Symbol.CODABAR, codabarEnabled);
			enableSymbol(Symbol.CODE128, code128Enabled);
			enableSymbol(Symbol.CODE39, code39Enabled);
			enableSymbol(Symbol.CODE93, code93Enabled);
			enableSymbol(Symbol.DATABAR, databarEnabled);
			enableSymbol(Symbol.DATABAR_EXP, databarExpEnabled);
			enableSymbol(Symbol.EAN13, ean13Enabled);
			enableSymbol(Symbol.EAN8, ean8Enabled);
			enableSymbol(Symbol.I25, i25Enabled);
			enableSymbol(Symbol.ISBN10, isbn10Enabled);
			enableSymbol(Symbol.ISBN13, isbn13Enabled);
			enableSymbol(Symbol.PDF417, pdf417Enabled);
			enableSymbol(Symbol.QRCODE, qrEnabled);
			enableSymbol(Symbol.UPCA, upcaEnabled);
			enableSymbol(Symbol.UPCE, upceEnabled);
		}
	}

	/**
	 * Shows the type and text in a scrollable dialog with web and e-mail links made clickable. The
	 * negative button and cancel clear hasResult, which lets preview frames be decoded again. The
	 * positive button keeps it set and opens the action dialog, and every path out of that dialog
	 * returns here. fromScan only changes the title and the negative button label.
	 */
	private void showResultDialog(final boolean fromScan) {
		final ScrollView scrollView = new ScrollView(this);

		final FrameLayout layout = new FrameLayout(this);

		final TextView text = new TextView(this);
		text.setText(getString(R.string.dialog_result_text, resultType, resultData));

		text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.result_text_size));

		layout.addView(text);

		final int padding = (int) getResources().getDimension(R.dimen.result_padding);

		layout.setPadding(padding, padding, padding, padding);

		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		scrollView.addView(layout);

		new AlertDialog.Builder(MainActivity.this).setTitle(fromScan ? R.string.dialog_title_result : R.string.dialog_title_result_record).setView(scrollView)
				.setNegativeButton(fromScan ? R.string.dialog_scan_next : R.string.dialog_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						hasResult = false;
					}
				}).setPositiveButton(R.string.dialog_handle_it, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						showActionDialog(fromScan);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						hasResult = false;
					}
				}).show();
	}

	/**
	 * Returns the stored history, or an empty array when nothing has been saved yet.
	 */
	private JsonArray loadRecords() {
		return new JsonArray(prefs.getString("record", "[]"));
	}

	/**
	 * busy is set before the chooser opens so preview frames are not decoded meanwhile. It is
	 * cleared here only if the chooser cannot open; otherwise onActivityResult or the decode of
	 * the picked file clears it.
	 */
	private void pickImage() {
		busy = true;

		filePicker = new FileChooser(this);
		if (!filePicker.openChooser("image/*")) {
			Toaster.showResource(R.string.toast_cannot_select_file);
			busy = false;
		}
	}

	/**
	 * Lists the stored history. Tapping an entry loads its type and data into resultType and
	 * resultData and shows them as a history result. The clear button is added only when at least
	 * one record exists. Each choice in the confirmation reopens this dialog, because pressing
	 * clear has already dismissed it. recordOpen stays true throughout and is cleared only by
	 * close or cancel.
	 */
	private void showRecordDialog() {
		final JsonArray records = loadRecords();
		final RecordListAdapter adapter = new RecordListAdapter(this, records);

		final ListView list = new ListView(this);

		final int padding = (int) getResources().getDimension(R.dimen.record_list_padding);

		list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		list.setPadding(padding, padding, padding, padding);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final JsonObject obj = (JsonObject) adapter.getItem(position);
				resultType = obj.getString("type");
				resultData = obj.getString("data");
				showResultDialog(false);
			}
		});

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_record).setView(list)
				.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						recordOpen = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						recordOpen = false;
					}
				});

		if (records.length() > 0) {
			dialogBuilder.setPositiveButton(R.string.dialog_clear, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					new AlertDialog.Builder(MainActivity.this).setMessage(R.string.dialog_record_clear).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Clears every key in the code_record preferences file, and "record"
							// is the key that holds the history. The reopened dialog then lists
							// nothing and has no clear button.
							prefsEditor.clear();
							prefsEditor.commit();
							showRecordDialog();
						}
					}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showRecordDialog();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showRecordDialog();
						}
					}).show();
				}
			});
		}

		dialogBuilder.show();
	}

	/**
	 * Tries the two listed browser packages in order and opens the site in the first one that
	 * resolves. Otherwise it falls back to a chooser over any handler, and does nothing if none
	 * exists.
	 */
	private void openWebsite() {
		final PackageManager pm = getPackageManager();

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final String[] browsers = {"com.android.chrome", "org.mozilla.firefox"};
		intent.setData(Uri.parse(QRShareActivity.WEBSITE));

		for (final String browser : browsers) {
			intent.setPackage(browser);
			if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				startActivity(intent);
				return;
			}
		}

		intent.setPackage(null);
		if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			startActivity(Intent.createChooser(intent, getString(R.string.intent_view)));
		}
	}

	/**
	 * Takes the first symbol with non-empty data, then stops, so a frame yields at most one
	 * result. hasResult is set on the decoding thread before the UI callback is posted, so frames
	 * arriving in the meantime are already skipped.
	 */
	private void handleScanResults() {
		for (final Symbol sym : scanner.getResults()) {
			final byte[] symBytes = sym.getDataBytes();
			if (symBytes != null && symBytes.length > 0) {
				hasResult = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onCodeScanned(sym.getType(), sym.getData());
					}
				});
				break;
			}
		}
	}

	/**
	 * On Android M and later, the camera starts only when storage, camera and contacts permissions
	 * are all granted. If any one is missing, all three are requested under code 100 and
	 * onRequestPermissionsResult continues from there. Earlier releases grant permissions at
	 * install time, so the camera starts directly.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean ok = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			ok = ok && (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
			ok = ok && (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
			if (!ok) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS}, 100);
			}
			else {
				startCamera();
			}
		}
		else {
			startCamera();
		}
	}

	/**
	 * The fragment is placed in the R.id.camera container. The callback is attached right after
	 * commit, which only schedules the transaction, so it is in place before the fragment delivers
	 * callbacks.
	 */
	private void startCamera() {
		cameraFragment = new CameraFragment();

		getFragmentManager().beginTransaction().add(R.id.camera, cameraFragment).commit();

		cameraFragment.setCallback(this);
	}

	@Override
	public void onCameraReady(final int index, final boolean success, final boolean rotate) {
		if (!success) {
			Toaster.showResourceWithDuration(CameraOpener.getCameraCount() > 0 ? R.string.toast_cannot_use_camera : R.string.toast_cannot_find_camera, Toast.LENGTH_LONG);
		}
		if (cropPending) {
			cropPending = false;
			cameraFragment.setCropping(true);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera.Parameters parameters, final int rotation) {
		if (!busy) {
			if (!hasResult && !recordOpen) {
				busy = true;
				new Thread() {
					@Override
					public void run() {
						final MagicCameraView.PreviewSize size = cameraFragment.getPreviewSize();

						// Y800 is 8-bit grayscale. An NV21 frame starts with its full-size
						// luminance plane, so zbar reads exactly that first width*height bytes.
						final net.sourceforge.zbar.Image barcode = new net.sourceforge.zbar.Image(size.getWidth(), size.getHeight(), "Y800");
						barcode.setData(data);

						// The crop rectangle is read as left, top, right, bottom. For {100, 50,
						// 400, 250}, left is 100, top 50, width 300 and height 200. At 90 and 270
						// degrees the frame axes are swapped relative to the rectangle, so zbar
						// gets setCrop(50, 100, 200, 300).
						if (cameraFragment.isCropping()) {
							final float[] rect = cameraFragment.getCropRect();
							final int top = (int) rect[1];
							final int left = (int) rect[0];
							final int width = (int) (rect[2] - rect[0]);
							final int height = (int) (rect[3] - rect[1]);
							switch (rotation) {
								case 0:
									barcode.setCrop(left, top, width, height);
									break;
								case 90:
									barcode.setCrop(top, left, height, width);
									break;
								case 180:
									barcode.setCrop(left, top, width, height);
									break;
								case 270:
									barcode.setCrop(top, left, height, width);
									break;
							}
						}

						if (scanner.scanImage(barcode) != 0) {
							handleScanResults();
						}
						else {
							// libdmtx is tried only when zbar finds nothing, Data Matrix is
							// enabled and the frame is NV21. NV21 is the layout YuvImage can
							// compress to JPEG, and that JPEG is then decoded to a Bitmap.
							if (dataMatrixEnabled && parameters.getPreviewFormat() == ImageFormat.NV21) {
								final ByteArrayOutputStream outStr = new ByteArrayOutputStream();
								final YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, size.getWidth(), size.getHeight(), null);
								final Rect rectangle = new Rect(0, 0, yuvimage.getWidth(), yuvimage.getHeight());
								try {
									final int realWidth = yuvimage.getWidth();
									final int realHeight = yuvimage.getHeight();
									yuvimage.compressToJpeg(rectangle, 100, outStr);
									final byte[] imageFormatReadable = outStr.toByteArray();
									outStr.close();

									final Bitmap dataBitmap = BitmapFactory.decodeByteArray(imageFormatReadable, 0, imageFormatReadable.length, bitmapOptions);
									final Bitmap scaledBitmap;

									// The same crop values and axis swap as for zbar are used,
									// then scaleMatrix halves the region: a 300x200 crop becomes
									// 150x100. Without cropping the whole frame is halved.
									if (cameraFragment.isCropping()) {
										final float[] rect = cameraFragment.getCropRect();
										final int top = (int) rect[1];
										final int left = (int) rect[0];
										final int width = (int) (rect[2] - rect[0]);
										final int height = (int) (rect[3] - rect[1]);
										switch (rotation) {
											case 0:
												scaledBitmap = Bitmap.createBitmap(dataBitmap, left, top, width, height, scaleMatrix, false);
												break;
											case 90:
												scaledBitmap = Bitmap.createBitmap(dataBitmap, top, left, height, width, scaleMatrix, false);
												break;
											case 180:
												scaledBitmap = Bitmap.createBitmap(dataBitmap, left, top, width, height, scaleMatrix, false);
												break;
											case 270:
												scaledBitmap = Bitmap.createBitmap(dataBitmap, top, left, height, width, scaleMatrix, false);
												break;
											default:
												scaledBitmap = null;
										}
									}
									else {
										scaledBitmap = Bitmap.createBitmap(dataBitmap, 0, 0, realWidth, realHeight, scaleMatrix, false);
									}

									// The full-size bitmap is freed as soon as the scaled copy
									// exists, so both are held only briefly.
									dataBitmap.recycle();

									final DMTXImage dmtxImage = new DMTXImage(scaledBitmap);

									final DMTXTag[] tags = dmtxImage.getTags(1, 1000);

									if (tags != null && tags.length > 0) {
										hasResult = true;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Only the first tag found is reported, under the
												// -16 type that onCodeScanned names Data Matrix. Any
												// exception in this pass drops the frame, and busy
												// is still cleared below.
												onCodeScanned(-16, tags[0].id);
											}
										});
									}
									scaledBitmap.recycle();
								}
								catch (final Exception ex) {

								}
							}
						}
						busy = false;
					}
				}.start();
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logger.info("Main: -onActivityResult-");
		super.onActivityResult(requestCode, resultCode, data);

		if (filePicker != null) {
			// busy, set when the chooser opened, is cleared here unless a picked file is decoded:
			// then it stays set until the decode is done, so no preview frame shares the scanner.
			busy = false;
			if (filePicker.onActivityResult(requestCode, resultCode, data)) {
				final File[] files = filePicker.getSelectedFiles();
				if (files.length > 0) {
					busy = true;
					final File file = files[0];

					final ProgressDialog progress = new ProgressDialog(MainActivity.this);
					progress.setCancelable(false);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setMessage(getString(R.string.dialog_loading));
					progress.show();

					new Thread() {
						@Override
						public void run() {
							try {
								// The whole image is decoded at full size and copied into an int
								// array of w*h pixels: a 4000x3000 photo needs 12 million ints, or
								// 48 MB. That is why the bitmap is recycled right after the copy.
								final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

								final int w = bitmap.getWidth();
								final int h = bitmap.getHeight();

								final int[] pixels = new int[w * h];
								bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

								bitmap.recycle();

								// The pixels are wrapped as RGB4 and converted to grayscale Y800,
								// the format zbar scans.
								final net.sourceforge.zbar.Image barcode = new net.sourceforge.zbar.Image(w, h, "RGB4");
								barcode.setData(pixels);
								if (scanner.scanImage(barcode.convert("Y800")) != 0) {
									handleScanResults();
								}
								else {
									if (dataMatrixEnabled) {
										final DMTXImage dmtxImage = new DMTXImage(w, h, pixels);

										// With no zbar match and Data Matrix enabled, the same
										// pixel array is handed to libdmtx. Finding no tag, like
										// Data Matrix being disabled, is thrown so the catch shows
										// the cannot-decode toast.
										final DMTXTag[] tags = dmtxImage.getTags(16, 3000);

										if (tags != null && tags.length > 0) {
											hasResult = true;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													onCodeScanned(-16, tags[0].id);
												}
											});
										}
										else {
											throw new Exception();
										}
									}
									else {
										throw new Exception();
									}
								}
							}
							catch (final Exception ex) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toaster.showResource(R.string.toast_cannot_decode_file);
									}
								});
							}

							// Runs after both success and failure, so the progress dialog always
							// closes and frame decoding can resume.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress.dismiss();
									busy = false;
								}
							});
						}
					}.start();
				}
			}

			// Clearing the chooser means a later onActivityResult, for example from the share
			// chooser, is not taken for a file pick.
			filePicker = null;
		}

		switch (requestCode) {
			case 12345:
				showResultDialog(true);
				break;

			case 12346:
				showResultDialog(false);
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Logger.info("Main: -onCreate-");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		Toaster.init(this);
		Toaster.setPosition(Toaster.ToastPosition.RIGHT_BOTTOM);

		final ToastView toastView = new ToastView(this);
		toastView.setRadius(getResources().getDimension(R.dimen.toast_radius));
		toastView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.toast_text_size));
		toastView.setBackgroundColor(Color.argb(0xcc, 0x0c, 0x6e, 0xbe));
		toastView.setTextColor(Color.argb(0xee, 255, 255, 255));
		Toaster.setCustomView(toastView);

		actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#88000000")));

		// Pads the action bar title and gives it a shadow through the platform's internal view id.
		// If the id or view is missing, or the lookup throws, the title is left as it is.
		try {
			final int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			if (id > 0) {
				final TextView title = findViewById(id);
				if (title != null) {
					final int padding = (int) UnitConverter.dpToPx(this, 5);
					title.setPadding(padding, padding, padding, padding);
					title.setShadowLayer(8, 1, 1, Color.BLACK);
				}
			}
		}
		catch (final Exception ignored) {
		}

		scanner = new ImageScanner();

		// The history lives in the private code_record preferences file. The editor is created
		// once and reused for every write.
		prefs = this.getSharedPreferences("code_record", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		final Intent i = getIntent();

		// Any launch action other than MAIN, such as a scan request from another app, makes the
		// activity return its first result. It also shows the Up button in the action bar.
		returnsResult = !Intent.ACTION_MAIN.equals(i.getAction());

		cropPending = i.getBooleanExtra("USE_CROP", false);
		if (i.hasExtra("SCAN_PREFIX")) {
			scanPrefix = i.getStringExtra("SCAN_PREFIX");
		}

		if (i.hasExtra("SCAN_MODE")) {
			// Mode names are upper-cased, so "one_d_mode" also matches. A mode that is not listed
			// falls through to default scanning, exactly like a missing extra.
			switch (i.getStringExtra("SCAN_MODE").toUpperCase(Locale.getDefault())) {
				case "ONE_D_MODE":
					codabarEnabled = true;
					code128Enabled = true;
					code39Enabled = true;
					code93Enabled = true;
					databarEnabled = true;
					databarExpEnabled = true;
					ean13Enabled = true;
					ean8Enabled = true;
					i25Enabled = true;
					isbn10Enabled = true;
					isbn13Enabled = true;
					upcaEnabled = true;
					upceEnabled = true;
					break;
				case "TWO_D_MODE":
					qrEnabled = true;
					dataMatrixEnabled = true;
					pdf417Enabled = true;
					break;
				case "QR_CODE_MODE":
					qrEnabled = true;
					break;
				case "DATA_MATRIX_MODE":
					dataMatrixEnabled = true;
					break;
				case "PRODUCT_MODE":
					ean13Enabled = true;
					ean8Enabled = true;
					isbn10Enabled = true;
					isbn13Enabled = true;
					upcaEnabled = true;
					upceEnabled = true;
					break;
				case "SCAN_MODE":
				default:
					defaultScan = true;
					break;
			}
		}
		else {
			defaultScan = true;
		}

		applyScanConfig();

		actionBar.setDisplayHomeAsUpEnabled(returnsResult);

		if (savedInstanceState == null) {
			checkPermissions();
		}
		else {
			// The FragmentManager restores the camera fragment, so none is added again, but the
			// callback has to be reattached. There is none yet while the permission request is
			// showing: the answer starts the camera. The dialogs are rebuilt from the saved flags.
			cameraFragment = (CameraFragment) getFragmentManager().findFragmentById(R.id.camera);
			if (cameraFragment != null) {
				cameraFragment.setCallback(this);
			}

			// The two flags restore the open dialogs. A restored result is always shown as a scan
			// result, and since hasResult is set again, scanning stays paused until that dialog is
			// dismissed.
			hasResult = savedInstanceState.getBoolean("code_result");
			recordOpen = savedInstanceState.getBoolean("code_record");
			if (recordOpen) {
				showRecordDialog();
			}
			if (hasResult) {
				resultType = savedInstanceState.getString("code_result_type");
				resultData = savedInstanceState.getString("code_result_data");
				showResultDialog(true);
			}
		}

		// App-specific external storage is used only when media is mounted, otherwise the private
		// files directory. The choice is recorded for toUri.
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			storageDir = getExternalFilesDir(null).getAbsoluteFile();
			externalStorage = true;
		}
		else {
			storageDir = getFilesDir().getAbsoluteFile();
			externalStorage = false;
		}
		storageDir.mkdirs();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.info("Main: -onCreateOptionsMenu-");

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		Logger.info("Main: -onKeyDown-");

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				final long currentTime = System.currentTimeMillis();
				if (currentTime - lastBackPress < 3000L) {
					finish();
				}
				else {
					Toaster.showResourceWithDuration(R.string.toast_back, Toast.LENGTH_LONG);
					lastBackPress = currentTime;
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Logger.info("Main: -onOptionsItemSelected-");

		int cameraId;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// Moves to the next camera index and wraps to 0: with 2 cameras, index 1 goes to 0.
			case R.id.itemChangeCamera:
				final int camCount = CameraOpener.getCameraCount();
				cameraId = cameraFragment.getCameraId() + 1;
				if (cameraId >= camCount) {
					cameraId = 0;
				}
				cameraFragment.setCameraId(cameraId);
				break;
			case R.id.itemCropScan:
				cameraFragment.setCropping(!cameraFragment.isCropping());
				break;
			case R.id.itemFromImage:
				pickImage();
				break;
			case R.id.itemShare:
				startActivity(new Intent(this, QRShareActivity.class));
				break;
			// The history opens only when neither a result nor the history is already shown, which
			// also keeps frame decoding paused while it is open.
			case R.id.itemRecord:
				if (!hasResult && !recordOpen) {
					recordOpen = true;
					showRecordDialog();
				}
				break;
			case R.id.itemWebSite:
				openWebsite();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Logger.info("Main: -onRequestPermissionsResult-");

		switch (requestCode) {
			case 100:
				if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
					startCamera();
				}
				else {
					new AlertDialog.Builder(this).setTitle(R.string.dialog_warning).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							checkPermissions();
						}
					}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							finish();
						}
					}).setMessage(R.string.dialog_permissions_deny).setCancelable(false).show();
				}
				break;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		Logger.info("Main: -onSaveInstanceState-");
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("code_result", hasResult);
		savedInstanceState.putBoolean("code_record", recordOpen);
		savedInstanceState.putString("code_result_type", resultType);
		savedInstanceState.putString("code_result_data", resultData);
	}
}
