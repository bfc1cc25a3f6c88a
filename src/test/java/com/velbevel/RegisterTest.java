/*
 * Walks registration from the login screen: fill() opens LoginActivity, taps register and types
 * the phone and both passwords, and each test then drives RegisterActivity and ValidateActivity.
 * Success ends on ActivityMain with the new account on the server and its id and nickname saved in
 * PreManager. The second test tries each form error in turn, then wrong codes, and leaves the
 * server's user count unchanged.
 */
package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.Html;
import android.widget.TextView;

import com.velbevel.activity.ServiceActivity;
import com.velbevel.activity.ValidateActivity;
import com.velbevel.common.PreManager;
import com.velbevel.stubs.StubServer;

import org.junit.Test;

public class RegisterTest extends AppHarness {

	private RegisterActivity fill(String phone, String pwd, String confirm) throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.btnRegister);
		RegisterActivity register = next(RegisterActivity.class);
		type(register, R.id.etPhone, phone);
		type(register, R.id.etPwd, pwd);
		type(register, R.id.etPwdConfirm, confirm);
		return register;
	}

	@Test
	public void registersWithTheCodeTheServerSent() throws Exception {
		RegisterActivity register = fill("13900000009", "abcdef", "abcdef");
		// The agreement text opens ServiceActivity showing the service string as rendered HTML.
		click(register, R.id.tvAgree);
		ServiceActivity service = next(ServiceActivity.class);
		assertEquals(Html.fromHtml(app.getString(R.string.service)).toString(),
				((TextView) service.findViewById(R.id.tvService)).getText().toString());
		// chbAgree must be checked before registering goes on; without it the agree_no toast
		// shows.
		click(register, R.id.chbAgree);
		click(register, R.id.btnRegister);
		ValidateActivity validate = next(ValidateActivity.class);
		// The right code is read from the server's codes map, keyed by phone.
		type(validate, R.id.etValidateCode, server.codes.get("13900000009"));
		click(validate, R.id.btnValidate);
		next(ActivityMain.class);
		StubServer.User user = server.user(PreManager.instance().getUserId(app));
		assertNotNull(user);
		assertEquals("13900000009", user.mobile);
		assertEquals("abcdef", user.password);
		assertEquals(user.nick, PreManager.instance().getUserNickname(app));
	}

	@Test
	public void checksTheFormTheTakenPhoneAndTheCode() throws Exception {
		RegisterActivity register = fill("13900000009", "abcdef", "abcdef");
		click(register, R.id.btnRegister);
		waitForToast(R.string.agree_no);
		click(register, R.id.chbAgree);
		// Each error is set up alone: an empty confirm field gives register_null, then a confirm
		// that differs gives pwd_confirm_error.
		type(register, R.id.etPwdConfirm, "");
		click(register, R.id.btnRegister);
		waitForToast(R.string.register_null);
		type(register, R.id.etPwdConfirm, "abcdeg");
		click(register, R.id.btnRegister);
		waitForToast(R.string.pwd_confirm_error);
		// Ten digits fail the phone check even with matching passwords, and a phone already
		// registered gives phone_exist.
		type(register, R.id.etPhone, "1390000000");
		type(register, R.id.etPwdConfirm, "abcdef");
		click(register, R.id.btnRegister);
		waitForToast(R.string.phone_error);
		type(register, R.id.etPhone, "13800000001");
		click(register, R.id.btnRegister);
		waitForToast(R.string.phone_exist);

		type(register, R.id.etPhone, "13900000009");
		click(register, R.id.btnRegister);
		ValidateActivity validate = next(ValidateActivity.class);
		type(validate, R.id.etValidateCode, "123");
		click(validate, R.id.btnValidate);
		waitForToast(R.string.validate_code_error);
		// Picks a four-digit code that surely differs from the real one; the three-digit code
		// above gave validate_code_error, this one validate_fail.
		String wrong = server.codes.get("13900000009").equals("0000") ? "1111" : "0000";
		type(validate, R.id.etValidateCode, wrong);
		click(validate, R.id.btnValidate);
		waitForToast(R.string.validate_fail);
		// No account was added by the failed tries, so the server still holds three users.
		assertEquals(3, server.users.size());
	}
}
