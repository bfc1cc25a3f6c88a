package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;

import com.velbevel.activity.ThemeListActivity;
import com.velbevel.attention.AttentionActivity;
import com.velbevel.common.PreManager;
import com.velbevel.data.Theme;
import com.velbevel.things.ThingsActivity;
import com.velbevel.yard.YardActivity;

import java.util.Map;

import org.junit.Test;

/** The theme, things and attention lists. */
public class ListsTest extends AppHarness {

	private static void waitForPosts(ListView list, int count) {
		waitFor(() -> items(list) == count);
	}

	@Test
	public void themePostsAndSwitchingThemes() throws Exception {
		ActivityMain main = login("13800000001");
		YardActivity yard = (YardActivity) tab(main, 0);
		Gallery themes = yard.findViewById(R.id.glyTopics);
		waitFor(() -> themes.getAdapter() != null);
		themes.performItemClick(null, 1, 1);
		ThemeListActivity theme = next(ThemeListActivity.class);
		ListView list = theme.getListView();
		waitForPosts(list, 5);
		for (int i = 0; i < 5; i++) {
			assertTrue(item(list, i).content.contains("#" + ((Theme) themes.getItemAtPosition(1)).name + "#"));
		}
		Gallery gallery = theme.findViewById(R.id.glyTopics);
		gallery.performItemClick(null, 0, 0);
		String other = "#" + ((Theme) gallery.getItemAtPosition(0)).name + "#";
		waitFor(() -> items(list) > 0 && item(list, 0).content.contains(other));
		waitForPosts(list, 5);
	}

	@Test
	public void thingsAroundTheDeviceAndInsideAnArea() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ActivityMain main = login("13800000001");
		assertEquals("31.23", PreManager.instance().getLatitude(app));
		ThingsActivity things = (ThingsActivity) tab(main, 4);
		ListView list = things.getListView();
		waitForPosts(list, 8);
		assertEquals("人民广场", item(list, 0).site);
		Map<String, String> request = server.lastRequest.get("listAroundYtTopic");
		assertEquals("31.23", request.get("latitude"));
		assertEquals("121.47", request.get("longitude"));
		assertEquals("1", request.get("userId"));

		Spinner areas = things.findViewById(R.id.spnArea);
		waitFor(() -> areas.getAdapter().getCount() == 4);
		// setSelection(int) would tell the listener twice under Robolectric
		areas.setSelection(2, false);
		waitFor(() -> items(list) > 0 && "西湖".equals(item(list, 0).site));
		waitForPosts(list, 9);
	}

	@Test
	public void postsOfFollowedUsersWithASearchWord() throws Exception {
		AttentionActivity attention = (AttentionActivity) tab(login("13800000001"), 3);
		ListView list = attention.getListView();
		waitForPosts(list, 9);
		assertEquals("小红", item(list, 0).nick_name);
		type(attention, R.id.etSearchUser, "第1");
		click(attention, R.id.ibtnSearch);
		waitForPosts(list, 5);
		click(attention, R.id.btnAll);
		waitForPosts(list, 9);
	}
}
