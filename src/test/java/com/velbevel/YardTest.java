package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevel.activity.ThemeListActivity;
import com.velbevel.db.DBHelper;
import com.velbevel.net.JsonHelper;
import com.velbevel.stubs.Device;
import com.velbevel.yard.YardActivity;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class YardTest extends AppHarness {

	private YardActivity yard() throws Exception {
		return (YardActivity) tab(login("13800000001"), 0);
	}

	private void post(String text) throws Exception {
		// Posts as seeded user 2, logged in by number and password; the post gets the next id, 26,
		// and the current time, so it sorts first.
		assertTrue(JsonHelper.instance().sendMessage("13800000002", "123456", "2", Device.DEVICE_ID, "", "", text, 0, null,
				"", "0.0", "0.0"));
	}

	@Test
	public void pagesThroughPostsShowsThemesAndFetchesNewerPostsFromTheTitle() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_loading", false).commit();
		YardActivity yard = yard();
		ListView list = yard.getListView();
		waitFor(() -> items(list) == 20);
		// Seeded posts come newest first: post 25 is an hour old and 25 % 5 = 0 picks theme 美食;
		// the first page holds 20.
		assertEquals("第25条晒客 #美食#", item(list, 0).content);
		assertEquals("小明-晒场", ((TextView) yard.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(1, list.getFooterViewsCount());
		((View) yard.findViewById(R.id.tvLoadingMore).getParent()).performClick();
		waitFor(() -> items(list) == 25);
		// Post 1, with theme 1 % 5 = 1, 旅行, ends the list once all 25 are loaded, and the footer
		// is gone.
		assertEquals("第1条晒客 #旅行#", item(list, 24).content);
		assertEquals(0, list.getFooterViewsCount());

		Gallery themes = yard.findViewById(R.id.glyTopics);
		assertEquals(5, themes.getAdapter().getCount());
		themes.performItemClick(themes.getChildAt(0), 0, 0);
		assertEquals(ThemeListActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		post("更新的一条");
		yard.findViewById(R.id.titleBar).performClick();
		// The server answers a request for newer posts with those whose id exceeds maxTopicId;
		// with 25 shown, that is only the new post, making 26.
		waitFor(() -> items(list) == 26);
		assertEquals("更新的一条", item(list, 0).content);
		assertTrue(DBHelper.getInstance(app).isAttention("1", "2"));
	}

	@Test
	public void updatesItselfOnTime() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_update_time", "1").commit();
		login("13800000001");
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<YardActivity> yard = Robolectric.buildActivity(YardActivity.class).setup();
		// The Timer thread started by this yard's setup, found as the one that was absent before
		// it.
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer") && !before.contains(t)).findFirst().get();
		ListView list = yard.get().getListView();
		waitFor(() -> items(list) == 20);
		post("定时更新");
		waitFor(() -> "定时更新".equals(item(list, 0).content));
		// turning the screen destroys this yard without finishing it
		yard.recreate();
		waitFor(() -> !timer.isAlive());
		yard.pause().stop().destroy();
	}
}
