/*
 * Shows the app's about screen. Its message comes from the about_content string, with the words
 * "version" and "time" swapped for the installed package's version name and version code. The
 * static invoke method is the way other screens open it.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.common.CustomTitleActivity;

public class AboutActivity extends CustomTitleActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		//configure the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		// The window feature above is requested before super.onCreate and setContentView, because
		// a window feature can no longer be requested once content has been set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		//initialize the title view
		initTitleView();
		setTitle(getString(R.string.about));
		setVersion();
	}
	
	private void setVersion(){
		TextView tvMsg=(TextView)findViewById(R.id.tvMsg);
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			if (info != null) {
				String version=getString(R.string.about_content);
				// String.replace swaps every occurrence, and "version" is replaced before "time".
				// For versionName "2.1" and versionCode 7, "version version, time time" becomes
				// "2.1 2.1, 7 7".
				version=version.replace("version",info.versionName).replace("time",info.versionCode+"");
				tvMsg.setText(version);
			} else {
				String version=getString(R.string.about_content);
				// When no PackageInfo is returned, fixed literal values fill the same two
				// placeholders.
				version=version.replace("version","1.0").replace("time","20100815");
				tvMsg.setText(version);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

	}
	
	/**
	 * the entry to enter AboutActivity
	 * @param activity
	 */
	public static void invoke(Activity activity){
		// A plain start with no request code, so nothing is returned to the caller.
		Intent intent=new Intent(activity,AboutActivity.class);
		activity.startActivity(intent);
	}

}
