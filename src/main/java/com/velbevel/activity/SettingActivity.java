package com.velbevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.velbevel.R;

/**
 * 设置：各项的key即PreManager读取的*_pre_key
 */
public class SettingActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		findPreference(getString(R.string.about_pre_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AboutActivity.invoke(SettingActivity.this);
				return true;
			}
		});
	}

	public static void invoke(Activity activity) {
		activity.startActivity(new Intent(activity, SettingActivity.class));
	}
}
