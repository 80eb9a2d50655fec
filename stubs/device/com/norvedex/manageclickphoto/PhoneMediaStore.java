// Stand-in for the phone's media store (Robolectric has none, and its query returns null): the
// Images query answered from the image files on the phone's storage, newest first, with the
// columns asked.
package com.norvedex.manageclickphoto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneMediaStore extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}
	/**
	 * Ignores uri, selection and sortOrder, and always sorts newest first. Each asked column other
	 * than DATA and the date_ ones, _id included, gets the file name, where the real media store
	 * gives each column its own value.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<File> images=new ArrayList<File>();
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile(), images);
		Collections.sort(images, new Comparator<File>(){
			public int compare(File f1, File f2) {
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		MatrixCursor cursor=new MatrixCursor(projection);
		for (File f:images){
			Object[] row=new Object[projection.length];
			for (int i=0;i<projection.length;i++)
				row[i]=projection[i].equals(MediaStore.Images.Media.DATA)? f.getPath():
					projection[i].startsWith("date_")? (Object)(f.lastModified()/1000):f.getName();
			cursor.addRow(row);
		}
		return cursor;
	}
	static void collect(File folder, List<File> images){
		File[] files=folder.listFiles();
		if (files==null) return;
		for (File f:files){
			String name=f.getName().toLowerCase();
			if (f.isDirectory()) collect(f, images);
			else if (name.endsWith(".jpg")||name.endsWith(".jpeg")||name.endsWith(".png")) images.add(f);
		}
	}
	@Override
	public String getType(Uri uri) {
		return null;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
