/*
 * Opens the system content chooser from an Activity and turns the URIs it returns into File
 * objects. openChooser launches a chooser with request code 9973 and sets a pending flag. The
 * Activity must pass its results to onActivityResult, which clears the flag and, on success,
 * resolves the returned URIs into selectedFiles. The static helpers map document, content and file
 * URIs to file paths by decoding document IDs or querying the DATA column. They return null, or
 * drop the entry, when a URI cannot be mapped.
 */
package org.ralmeza.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user pick files through the system chooser and resolves the picked URIs to files.
 */
@SuppressLint("NewApi")
public class FileChooser {
	/**
	 * Null until a result with RESULT_OK arrives; holds the latest successful selection.
	 */
	private File[] selectedFiles;
	/**
	 * Taken from openChooser and applied when the result comes back.
	 */
	private boolean requireReadable;
	private Activity activity;
	/**
	 * True from launch until a result with code 9973 arrives; while set, openChooser refuses to
	 * launch again.
	 */
	private boolean pending= false;
	
	public FileChooser(Activity activity) {
		
		this.activity= activity;
	}
	
	@SuppressLint("NewApi")
	public static File resolveFile(Context context, Uri uri, boolean requireReadable) {
		
		if(uri== null) {
			
			return null;
			
		}
		
		String externalAuthority= "com.android.externalstorage.documents";
		String downloadAuthority= "com.android.providers.downloads.documents";
		String mediaAuthority= "com.android.providers.media.documents";
		
		String path= null;
		
		// Document URIs exist from KitKat on; older versions, or plain URIs, take the scheme
		// branch.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			
			String authority= uri.getAuthority();
			
			if(externalAuthority.equals(authority)) {
				
				// An ID like "primary:Download/a.pdf" splits into "primary" and "Download/a.pdf"
				// and maps to the external storage directory plus "/Download/a.pdf".
				String[] divide= DocumentsContract.getDocumentId(uri).split(":");
				
				if("primary".equals(divide[0])) {
					
					path= Environment.getExternalStorageDirectory()+ "/"+ divide[1];
					
				}else{
					
					return null;
				}
				
			}else if(downloadAuthority.equals(authority)) {
				
				String id= DocumentsContract.getDocumentId(uri);
				
				// A "raw:" ID already carries a file path and an "msf:" ID a MediaStore file row;
				// any other ID must be numeric, else the URI is unsupported.
				if(id.startsWith("raw:")) {
					
					path= id.replaceFirst("raw:", "");
				}else if(id.startsWith("msf:")) {
					
					path= getDataPath(context, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), Long.parseLong(id.substring(4))));
				}else if(!TextUtils.isDigitsOnly(id)) {
					
					return null;
				}else{
					
					Uri contentUri= ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
					
					path= getDataPath(context, contentUri);
				}
				
			}else if(mediaAuthority.equals(authority)) {
				
				// An ID like "image:57" picks the images table and row 57.
				String[] divide= DocumentsContract.getDocumentId(uri).split(":");
				
				String type= divide[0];
				
				Uri contentUri= null;
				
				if("image".equals(type)) {
					
					contentUri= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}else if("video".equals(type)) {
					
					contentUri= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}else if("audio".equals(type)) {
					
					contentUri= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}else{
					
					return null;
				}
				
				path= getDataPath(context, ContentUris.withAppendedId(contentUri, Long.parseLong(divide[1])));
			}else{
				
				return null;
			}
			
			// path can still be null when the query finds no row; toFile then returns null.
			return toFile(path, requireReadable);
		}else{
			
			String scheme= uri.getScheme();
			
			// Content URIs are queried for their DATA column; file URIs already carry the path.
			if("content".equals(scheme)) {
				
				path= getDataPath(context, uri);
			}else if("file".equals(scheme)) {
				
				path= uri.getPath();
			}else{
				
				return null;
			}
			
			return toFile(path, requireReadable);
		}
		
	}
	
	/**
	 * Returns the absolute File, or null for a null path, an exception, or a file that stays
	 * unreadable when requireReadable is set. It first tries setReadable(true) and only then
	 * checks canRead.
	 */
	public static File toFile(String path, boolean requireReadable) {
		
		if(path== null) {
			
			return null;
		}
		
		File f;
		
		try {
			
			f= new File(path);
			
			if(requireReadable) {
				
				f.setReadable(true);
				
				if(!f.canRead()) {
					
					return null;
				}
				
			}
			
			return f.getAbsoluteFile();
			
		}catch(Exception e) {
			
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads the DATA column of the first row; it returns null when there is no row or the query
	 * throws. The finally block closes the cursor on every path.
	 */
	public static String getDataPath(Context context, Uri uri) {
		
		String[] column= new String[]{MediaStore.Files.FileColumns.DATA};
		
		Cursor cursor= null;
		
		try {
			
			cursor= context.getContentResolver().query(uri, column, null, null, null);
			
			if(cursor!= null && cursor.moveToFirst()) {
				
				return cursor.getString(cursor.getColumnIndexOrThrow(column[0]));
			}
			
		}catch(Exception e) {
			
			e.printStackTrace();
		}finally {
			
			if(cursor!= null) {
				
				cursor.close();
			}
			
		}
		
		return null;
	}
	
	/**
	 * URIs that cannot be resolved are dropped, so the result can be shorter than uris or empty;
	 * uris itself must not be null.
	 */
	public static File[] resolveFiles(Context context, Uri[] uris, boolean requireReadable) {
		
		ArrayList<File> al= new ArrayList<File>();
		
		for(Uri uri: uris) {
			
			File f=resolveFile(context, uri, requireReadable);
			
			if(f!= null) {
				
				al.add(f);
			}
			
		}
		
		File[] files= new File[al.size()];
		al.toArray(files);
		
		return files;
	}
	
	/**
	 * Returns true only for request code 9973 with RESULT_OK and at least one URI, even if none of
	 * them resolves. Any other code returns false, so the Activity can pass every result through
	 * here. A cancelled chooser still clears pending.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9973) {
			pending = false;
			if (resultCode == Activity.RESULT_OK) {
				File[] selectedFiles;
				// A single pick comes back as getData; several picks arrive as ClipData items
				// instead.
				Uri uri = data.getData();
				if (uri != null) {
					selectedFiles = resolveFiles(activity, new Uri[] { uri }, requireReadable);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ClipData cd = data.getClipData();
						if (cd != null) {
							int count = cd.getItemCount();
							if (count > 0) {
								Uri[] uris = new Uri[count];
								for (int i = 0; i < uris.length; i++) {
									ClipData.Item item = cd.getItemAt(i);
									uris[i] = item.getUri();
								}
								selectedFiles = resolveFiles(activity, uris, requireReadable);
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				}

				// Replaced only on success; a cancel or an empty result keeps the earlier
				// selection.
				this.selectedFiles = selectedFiles;

				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Defaults: no title, single selection, no readability check.
	 */
	public boolean openChooser(String mimeType) {
		return openChooser(mimeType, null);
	}
	
	public boolean openChooser(String mimeType, String title) {
		return openChooser(mimeType, title, false);
	}
	
	public boolean openChooser(String mimeType, String title, boolean allowMultiple) {
		return openChooser(mimeType, title, allowMultiple, false);
	}
	
	public boolean openChooser(String mimeType, String title, boolean allowMultiple, boolean requireReadable) {
		// A null MIME type launches nothing and returns false.
		if (mimeType != null) {
			if(this.pending) {
				return false;
			}
			this.pending=true;
			
			PackageManager pm=activity.getPackageManager();
			
			Intent isExist=new Intent(Intent.ACTION_GET_CONTENT);
			isExist.setType(mimeType);
			// Launches only when some activity handles ACTION_GET_CONTENT for this type.
			if(pm.queryIntentActivities(isExist, PackageManager.GET_ACTIVITIES).size()>0) {
				
				this.requireReadable=requireReadable;
				Intent chooser=new Intent(Intent.ACTION_GET_CONTENT);
				chooser.setType(mimeType);
				chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
				// Asks for content already on the device, so the URIs can map to local files.
				chooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				Intent pickIntent = Intent.createChooser(chooser, title);
				// 9973 must match the code that onActivityResult checks.
				activity.startActivityForResult(pickIntent, 9973);
				
				return true;
			}
			
			// nothing was launched, so no result will reset the flag
			this.pending=false;
		}
		
		return false;
	}
	
	/**
	 * Returns the stored array itself, or null before any successful selection.
	 */
	public File[] getSelectedFiles() {
		return selectedFiles;
	}
	
}
