package com.velbevel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.velbevel.data.MessageItem;
import com.velbevel.data.Theme;
import com.velbevel.stubs.Device;

import java.util.ArrayList;

import org.junit.Test;

/** Every activity of the manifest opens and shows its layout. */
public class EveryScreenTest extends AppHarness {

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		login("13800000001");
		MessageItem item = new MessageItem();
		item.topicid = "3";
		item.userid = "1";
		item.content = "第3条晒客";
		item.nick_name = "小明";
		item.mid_image = "";
		Theme theme = new Theme();
		theme.name = "美食";
		ArrayList<Theme> themes = new ArrayList<>();
		themes.add(theme);
		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		assertTrue(activities.length >= 24);
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setComponent(new ComponentName(app, info.name))
					.putExtra("message_item", item).putExtra("theme_list", themes);
			Activity activity = Device.start(intent);
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertTrue(info.name, content.getChildCount() > 0);
		}
	}
}
