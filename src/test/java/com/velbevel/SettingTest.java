/*
 * Checks that choices on SettingActivity reach PreManager, starting from auto loading on and an
 * update time of 120: row 3 turns auto loading off, row 0 turns off wifi upload, and row 2 opens a
 * list dialog whose entry 2 sets the time to 300. Row 5 opens AboutActivity, whose text shows
 * version and release.
 */
package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevel.activity.AboutActivity;
import com.velbevel.activity.SettingActivity;
import com.velbevel.common.PreManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingTest extends AppHarness {

	@Test
	public void changedSettingsReachPreManagerAndAboutShowsTheVersion() throws Exception {
		ActivityMain main = open(ActivityMain.class);
		shadowOf(main).clickMenuItem(R.id.ic_setting);
		SettingActivity settings = next(SettingActivity.class);
		ListView list = settings.getListView();
		// Defaults are checked first so each later assert shows a change made by the tap.
		assertTrue(PreManager.instance().isAutoLoading(app));
		assertEquals(120, PreManager.instance().getUpdateTime(app));
		list.performItemClick(row(list, 3), 3, 3);
		assertFalse(PreManager.instance().isAutoLoading(app));
		list.performItemClick(row(list, 0), 0, 0);
		assertFalse(PreManager.instance().isWifiUpload(app));
		list.performItemClick(row(list, 2), 2, 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks entry 2 straight through the dialog's own list.
		dialog.getListView().performItemClick(null, 2, 2);
		// the dismiss that the choice posts to the dialog's window, which Robolectric does not run
		dialog.dismiss();
		// The new time is polled rather than read once, after the dialog has been closed.
		waitFor(() -> PreManager.instance().getUpdateTime(app) == 300);

		list.performItemClick(row(list, 5), 5, 5);
		AboutActivity about = next(AboutActivity.class);
		assertEquals("版本：1.0\n发布：20110815", ((TextView) about.findViewById(R.id.tvMsg)).getText().toString());
	}
}
