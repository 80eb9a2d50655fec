/*
 * Fills mediaFiles once in onCreate, and the grid adapter and click listener both read it by
 * position. mediaType is the single rule for what is listed and for the MIME type each file is
 * opened with: only .jpg and .mp4 names get a type, and any other file is skipped.
 */
package com.norvedex.manageclickphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The app's own album: the photos and videos of the folder given in MainActivity.dirAlbum,
 * newest first, each as a thumbnail; a tap opens one for viewing.
 */
public class PhotoCollectionsActivity extends Activity {
	List<File> mediaFiles=new ArrayList<File>();
	int thumbSize;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_collections);
		// 120 dp converted to pixels, for example 240 px at density 2.
		thumbSize=(int) (120*getResources().getDisplayMetrics().density);
		String dir=getIntent().getStringExtra(MainActivity.dirAlbum);
		// listFiles returns null for a missing path or a non-directory, and a missing extra gives
		// null too. Either way the grid is left empty.
		File[] files=(dir==null)? null:new File(dir).listFiles();
		if (files!=null)
			for (File f:files)
				if (mediaType(f)!=null) mediaFiles.add(f);
		Collections.sort(mediaFiles,new Comparator<File>(){
			@Override
			public int compare(File f1, File f2) {
				// The arguments are swapped for descending order. A file modified at 3,000,000 ms
				// sorts before one at 1,000,000.
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		GridView gv=(GridView) findViewById(R.id.gvPhotos);
		gv.setAdapter(new BaseAdapter(){
			@Override
			public int getCount() {
				return mediaFiles.size();
			}
			@Override
			public Object getItem(int position) {
				return mediaFiles.get(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is not reused, so each call builds a new cell and decodes its file
				// again.
				ImageView iv=new ImageView(PhotoCollectionsActivity.this);
				iv.setLayoutParams(new AbsListView.LayoutParams(thumbSize,thumbSize));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				File f=mediaFiles.get(position);
				Bitmap bmp;
				// mediaType cannot return null here, because only files with a type were added to
				// mediaFiles.
				if (mediaType(f).startsWith("image")){
					BitmapFactory.Options options=new BitmapFactory.Options();
					// With inJustDecodeBounds set, the first decode only fills outWidth and
					// outHeight and allocates no pixels.
					options.inJustDecodeBounds=true;
					BitmapFactory.decodeFile(f.toString(), options);
					// The sample size is the shorter side divided by thumbSize, at least 1. For
					// example, 1600x1200 with thumbSize 240 gives 5, which the decoder may round
					// down to a power of two. A failed bounds read leaves the sides at -1, so the
					// size becomes 1.
					options.inSampleSize=Math.max(1, Math.min(options.outWidth, options.outHeight)/thumbSize);
					options.inJustDecodeBounds=false;
					bmp=BitmapFactory.decodeFile(f.toString(), options);
				} else
					bmp=ThumbnailUtils.createVideoThumbnail(f.toString(), MediaStore.Video.Thumbnails.MINI_KIND);
				// A failed decode of either kind falls back to the video icon.
				if (bmp!=null) iv.setImageBitmap(bmp);
				else iv.setImageResource(R.drawable.ic_action_video);
				return iv;
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f=mediaFiles.get(position);
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), mediaType(f));
				startActivity(intent);
			}
		});
	}
	/**
	 * Matching uses the extension only and ignores case, so "A.JPG" gives image/jpeg. Any other
	 * name gives null, meaning the file is not media.
	 */
	static String mediaType(File f){
		String fname=f.getName().toLowerCase(Locale.getDefault());
		if (fname.endsWith(".jpg")) return "image/jpeg";
		if (fname.endsWith(".mp4")) return "video/mp4";
		return null;
	}
}
