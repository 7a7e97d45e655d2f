/*
 * Maps a local file path into a content URI and back: constructUri puts the path under this
 * provider's authority, and openFile turns the URI's path back into a File and returns a read-only
 * descriptor for it. Queries and type lookups return null, and inserts, deletes and updates throw.
 */
package com.ixravia.oneohsix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's cached files read-only under content:// URIs, so that a WebView page can show
 * them. The URI path is the file's local path.
 */
public class LocalFileContentProvider extends ContentProvider {

	/**
	 * Must equal the authority the provider is registered under, or URIs from constructUri resolve
	 * to no provider.
	 */
	private static final String AUTHORITY = "com.ixravia.oneohsix.LocalFileContentProvider";

	/**
	 * content://AUTHORITY/<localPath>
	 */
	public static Uri constructUri(String localPath) {
		// Uri.Builder.path keeps '/' and encodes other characters as needed, and getPath decodes
		// them, so openFile gets back the same local path, e.g. /cache/a.jpg.
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(localPath).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(uri.getPath());
		// Throws FileNotFoundException when the file is missing or can't be opened.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
