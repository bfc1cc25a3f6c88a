/*
 * Opens the camera screen picked by the launching intent: each time it resumes, it reads the
 * activity type extra, checks external storage, and starts PhotoActivity or VideoActivity with
 * REQUEST_CODE.
 */
package com.velbevel.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velbevel.R;
import com.velbevel.camera.PhotoActivity;
import com.velbevel.camera.VideoActivity;

public class HideTabActivity extends Activity {
	private static final String LOG_TAG = HideTabActivity.class
			.getSimpleName();

	/**
	 * The request code passed to both capture screens.
	 */
	public static final int REQUEST_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_tab_layout);
	}

	@Override
	protected void onStart() {
		Log.v(LOG_TAG, "on start");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "the resume");
		// 1: 拍照, 2: 录像
		int type = getIntent().getIntExtra(BundleFlag.ACTIVITY_TYPE, SysConstant.ACTIVITY_PHOTO);
		// Because this runs in onResume, the capture screen launches again whenever this activity
		// comes back to the foreground. A type that is neither photo nor video launches nothing.
		if (type == SysConstant.ACTIVITY_PHOTO) {
			if (CommonUtil.checkSD(this)) {
				PhotoActivity.invoke(this, REQUEST_CODE, PhotoActivity.FROM_TAB);
			} else {
				Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (type == SysConstant.ACTIVITY_VIDEO) {
			if (CommonUtil.checkSD(this)) {
				VideoActivity.invoke(this, REQUEST_CODE, false);
			} else {
				Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT)
						.show();
			}
		}
		super.onResume();
	}
}
