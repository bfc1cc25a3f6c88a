package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.velbevel.activity.AccountActivity;
import com.velbevel.activity.ValidateActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppHarness {

	private ActivityMain main;

	private AccountActivity account(String name) throws Exception {
		main = login(name);
		shadowOf(main).clickMenuItem(R.id.ic_account);
		return next(AccountActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void changesNicknameBindsAMobileWithACodeAndLogsOut() throws Exception {
		AccountActivity account = account("xiaoli@example.com");
		assertEquals("小李", text(account, R.id.tvNickName));
		assertEquals("xiaoli@example.com", text(account, R.id.tvNameValue));
		click(account, R.id.btnModify);
		type(account, R.id.etNickName, "李四");
		click(account, R.id.btnModify);
		waitForToast(R.string.modify_nickname_success);
		assertEquals("李四", server.user(3).nick);
		assertEquals("李四", PreManager.instance().getUserNickname(app));
		assertEquals("李四-帐号", text(account, R.id.tvTitle));

		click(account, R.id.btnBind);
		type(account, R.id.etMobile, "13900000003");
		click(account, R.id.btnBind);
		ValidateActivity validate = next(ValidateActivity.class);
		type(validate, R.id.etValidateCode, server.codes.get("13900000003"));
		click(validate, R.id.btnValidate);
		waitFor(validate::isFinishing);
		assertEquals("13900000003", server.user(3).mobile);
		shadowOf(account).receiveResult(validate.getIntent(), Activity.RESULT_OK, null);
		assertEquals("13900000003", text(account, R.id.tvMobileValue));

		click(account, R.id.btnLoginOut);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(account::isFinishing);
		assertEquals("", PreManager.instance().getUserId(app));
		assertNull(CommonUtil.getLoginUser(account));
		shadowOf(main).receiveResult(account.getIntent(), Activity.RESULT_OK, null);
		next(LoginActivity.class);
	}

	@Test
	public void checksTheNickname() throws Exception {
		AccountActivity account = account("13800000001");
		click(account, R.id.btnModify);
		type(account, R.id.etNickName, "");
		click(account, R.id.btnModify);
		waitForToast(R.string.nick_name_null);
		type(account, R.id.etNickName, "a b");
		click(account, R.id.btnModify);
		waitForToast(R.string.nick_name_error);
		type(account, R.id.etNickName, "小红");
		click(account, R.id.btnModify);
		waitForToast(R.string.modify_nickname_exist);
		assertEquals("小明", server.user(1).nick);
	}
}
