/*
 * Checks where LoadingActivity, the start screen, leads: to ActivityMain with the user logged in
 * when a login was saved with its password, otherwise to LoginActivity, and first to an update
 * dialog when VersionInfo.xml names a newer version.
 */
package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velbevel.common.PreManager;
import com.velbevel.stubs.Device;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppHarness {

	@Test
	public void savedUserLandsLoggedInOnTheMainScreen() throws Exception {
		PreManager.instance().saveUserInfo(app, "13800000001", "123456", true, 0);
		open(LoadingActivity.class);
		next(ActivityMain.class);
		assertEquals("1", PreManager.instance().getUserId(app));
		assertEquals("小明", PreManager.instance().getUserNickname(app));
		assertTrue(PreManager.instance().getSoftStat(app));
		// The pv statistic counts installs by its second field, the device id, so one start counts
		// 1.
		assertEquals(Integer.valueOf(1), server.installs.get(Device.DEVICE_ID));
	}

	@Test
	public void newUserOrUnsavedPasswordLandsOnTheLoginScreen() throws Exception {
		open(LoadingActivity.class);
		next(LoginActivity.class);
		PreManager.instance().saveUserInfo(app, "13800000001", "123456", false, 0);
		open(LoadingActivity.class);
		next(LoginActivity.class);
		PreManager.instance().saveUserInfo(app, "13800000001", "wrong", true, 0);
		open(LoadingActivity.class);
		next(LoginActivity.class);
	}

	@Test
	public void aNewerVersionIsOffered() throws Exception {
		Files.writeString(new File(server.files, "VersionInfo.xml").toPath(), "<update><curVersion>1.1</curVersion>"
				+ "<address>http://update.example/velbevel.apk</address><lastUpdateTime>20110901</lastUpdateTime></update>");
		open(LoadingActivity.class);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		next(LoginActivity.class);
	}
}
