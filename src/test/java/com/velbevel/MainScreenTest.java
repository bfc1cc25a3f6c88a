package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.velbevel.activity.AccountActivity;
import com.velbevel.activity.FavoriteActivity;
import com.velbevel.activity.SendMessageActivity;
import com.velbevel.activity.SettingActivity;
import com.velbevel.attention.AttentionActivity;
import com.velbevel.common.HideTabActivity;
import com.velbevel.home.HomeActivity;
import com.velbevel.things.ThingsActivity;
import com.velbevel.upload.UploadActivity;
import com.velbevel.yard.YardActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppHarness {

	@Test
	public void tabsOpenTheirScreensAndTheCaptureTabsGiveWayWhenTheCaptureCloses() throws Exception {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		TabHost tabHost = controller.get().getTabHost();
		Class<?>[] screens = { YardActivity.class, HideTabActivity.class, HideTabActivity.class, AttentionActivity.class,
				ThingsActivity.class, HideTabActivity.class };
		int[] titles = { R.string.tab_yard, R.string.tab_photo, R.string.tab_video, R.string.tab_attention,
				R.string.tab_things, R.string.tab_menu };
		String[] tags = { "yard", "photo", "video", "attention", "things", "menu" };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tags[i]);
			Intent content = shadowOf(spec).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
			assertEquals(app.getString(titles[i]),
					((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.title)).getText().toString());
			if (i == 1 || i == 2 || i == 5) {
				assertEquals(i == 5 ? 3 : i, content.getIntExtra("activity_type", 0));
			}
		}
		tabHost.setCurrentTab(3);
		tabHost.setCurrentTab(1);
		controller.pause().resume();
		assertEquals(3, tabHost.getCurrentTab());
		tabHost.setCurrentTab(5);
		assertEquals(3, tabHost.getCurrentTab());
	}

	@Test
	public void mainMenuOpensEachScreen() throws Exception {
		ActivityMain guest = open(ActivityMain.class);
		shadowOf(guest).clickMenuItem(R.id.ic_account);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("is_account", false));
		assertTrue(guest.isFinishing());

		ActivityMain main = login("13800000001");
		int[] items = { R.id.ic_send_message, R.id.ic_account, R.id.ic_setting, R.id.ic_my_home, R.id.ic_my_favorite,
				R.id.ic_upload };
		Class<?>[] screens = { SendMessageActivity.class, AccountActivity.class, SettingActivity.class,
				HomeActivity.class, FavoriteActivity.class, UploadActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
