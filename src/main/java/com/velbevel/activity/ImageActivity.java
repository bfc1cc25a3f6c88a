/*
 * Shows one image downloaded from a URL passed in the launching intent. onCreate reads the URL and
 * starts an AsyncTask that fetches and decodes the bitmap off the UI thread. Its onPostExecute
 * hides the progress bar, then shows the bitmap or a toast. finish cancels the task, and invoke is
 * how other activities open this screen with a URL.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velbevel.R;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageActivity extends Activity {

	private static final String LOG_TAG = ImageActivity.class.getSimpleName();
	/**
	 * Holds this so the anonymous task can pass the Activity to CommonUtil.showToast.
	 */
	private Activity activity;
	private ImageView ivImage;
	private ProgressBar pbImage;
	private AsyncTask<Void, Void, Bitmap> loadTask;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_layout);
		activity = this;
		setTitle(getString(R.string.image_title));
		ivImage = (ImageView) findViewById(R.id.ivImage);
		pbImage = (ProgressBar) findViewById(R.id.pbImage);
		// Null when the extra is absent. doInBackground then skips the download and returns null,
		// which ends in the failure toast.
		url = getIntent().getStringExtra(BundleFlag.IMAGE_URL);
		loadTask = new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				try {
					if (url != null && url.length() > 0) {
						URL myFileUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) myFileUrl
								.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						// decodeStream returns null for data it cannot decode, so a non-image
						// response also leads to the toast.
						bitmap = BitmapFactory.decodeStream(is);
						is.close(); 
					}
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, "MalformedURLException", e);
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException", e);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Hidden whatever the outcome, so the spinner never stays up after the task ends.
				pbImage.setVisibility(View.GONE);
				if (result != null) {
					ivImage.setImageBitmap(result);
				} else {
					CommonUtil.showToast(activity, R.string.load_image_null);
				}
			}
		};
		loadTask.execute();
	}
	
	@Override
	public void finish() {
		if (loadTask != null) {
			// cancel(true) also interrupts the download thread, and AsyncTask then skips
			// onPostExecute, so no view is touched after finishing.
			loadTask.cancel(true);
		}
		super.finish();
	}

	public static void invoke(Activity activity, String imageUrl) {
		Intent intent = new Intent(activity, ImageActivity.class);
		intent.putExtra(BundleFlag.IMAGE_URL, imageUrl);
		activity.startActivity(intent);
	}
}
