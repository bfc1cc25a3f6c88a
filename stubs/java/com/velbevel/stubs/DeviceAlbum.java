package com.velbevel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the device stand-in: the phone's album, the MediaStore content provider (authority
 * "media") that Device.setUp registers. It keeps a row for each photo and video: insert adds one
 * (a new photo gets an empty file in DCIM/Camera for the camera to write; as on a phone, a row whose
 * MIME type is of the other kind is refused), query gives a row, and openFile opens a row's file for
 * reading or writing.
 */
public class DeviceAlbum extends ContentProvider {

	private final Map<Long, ContentValues> rows = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		if (mime != null && !mime.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri) ? "image/" : "video/")) {
			throw new IllegalArgumentException("MIME type " + mime + " cannot be inserted into " + uri);
		}
		long id = rows.size() + 1;
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
			File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
			File file = new File(camera, row.getAsString(MediaStore.MediaColumns.TITLE) + ".jpg");
			try {
				camera.mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				return null;
			}
			row.put(MediaStore.MediaColumns.DATA, file.getPath());
		}
		rows.put(id, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Selection, arguments and order are ignored and a row is found only by the id that ends
		// the URI, where MediaStore filters and sorts a whole collection.
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row != null) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Removes nothing and answers 0, where MediaStore deletes the matching rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Changes nothing and answers 0, unlike MediaStore.
		return 0;
	}
}
