package org.jalbevo.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the app's cache directory, read-only, as CONTENT_URI followed by the file
 * name, so that other apps can open a downloaded file.
 */
public class CacheFileProvider extends ContentProvider {
	public static final String AUTHORITY = "org.jalbevo.android.cachefileprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// The extension is the text after the file name's last dot; a name with none has no type.
		String name = uri.getLastPathSegment();
		int lastPoint = name.lastIndexOf(".");
		return lastPoint == -1 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(lastPoint + 1));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
