package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velbevel.common.PreManager;

import org.junit.Test;

public class LoginTest extends AppHarness {

	@Test
	public void logsInByPhoneAndByEmail() throws Exception {
		login("13800000001");
		assertEquals("1", PreManager.instance().getUserId(app));
		assertEquals(0, PreManager.instance().getLoginType(app));
		assertFalse(PreManager.instance().isUserSave(app));

		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.rbtnEmail);
		type(login, R.id.etAccount, "xiaoli@example.com");
		type(login, R.id.etPwd, "123456");
		click(login, R.id.chbRecordPwd);
		click(login, R.id.btnLogin);
		next(ActivityMain.class);
		assertEquals("3", PreManager.instance().getUserId(app));
		assertEquals("小李", PreManager.instance().getUserNickname(app));
		assertEquals(1, PreManager.instance().getLoginType(app));
		assertTrue(PreManager.instance().isUserSave(app));
		assertTrue(login.isFinishing());
	}

	@Test
	public void triesWithoutAnAccountAfterAnEarlierLogin() throws Exception {
		login("13800000001");
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.btnTry);
		shadowOf(next(ActivityMain.class)).clickMenuItem(R.id.ic_account);
		next(LoginActivity.class);
		assertEquals("", PreManager.instance().getUserId(app));
		assertEquals("", PreManager.instance().getUserName(app));
	}

	@Test
	public void checksWhatIsTypedAndWhatTheServerSays() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.btnLogin);
		waitForToast(R.string.acount_pwd_null_msg);
		type(login, R.id.etAccount, "2380000000");
		type(login, R.id.etPwd, "123456");
		click(login, R.id.btnLogin);
		waitForToast(R.string.phone_error);
		click(login, R.id.rbtnEmail);
		type(login, R.id.etAccount, "xiaoli.example.com");
		click(login, R.id.btnLogin);
		waitForToast(R.string.email_error);
		type(login, R.id.etAccount, "xiaoli@example.com");
		type(login, R.id.etPwd, "654321");
		click(login, R.id.btnLogin);
		waitForToast(R.string.login_failed);
		server.down = true;
		try {
			type(login, R.id.etPwd, "123456");
			click(login, R.id.btnLogin);
			waitForToast(R.string.net_error);
		} finally {
			server.down = false;
		}
		assertEquals("", PreManager.instance().getUserId(app));
	}
}
