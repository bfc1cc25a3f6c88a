/*
 * Shows the sign-in screen, where the user picks phone or email, types an account and password,
 * and either signs in, opens registration, or enters the app with no account. onClick checks the
 * input against the phone or email pattern, records the account kind in type, then loginTask runs
 * the request off the main thread and acts on the result in onPostExecute. The netError flag is
 * set in the background step and read in onPostExecute, so the error toast can tell a network
 * fault from a rejected login. onActivityResult closes this screen once RegisterActivity reports a
 * finished registration.
 */
package com.velbevel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.CustomTitleActivity;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * <p>Title：LoginActivity　</p>
 * <p>Description：登录</p>
 */
public class LoginActivity extends CustomTitleActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String LOG_TAG = LoginActivity.class.getSimpleName();

	/**
	 * Holds this Activity so the anonymous AsyncTask can use it as a Context.
	 */
	private Activity activity;
	private EditText etAccount;
	private EditText etPwd;
	private CheckBox chbRecordPwd;
	private RadioButton rbtnPhone;
	private RadioButton rbtnEmail;
	/**
	 * Set by onClick just before loginTask starts, then sent to the server and saved by
	 * onPostExecute, so it always matches the radio button that passed validation.
	 */
	private int type;
	/**
	 * Stays true after a network failure until the next toast has shown, then goes back to false.
	 */
	private boolean netError;

	/**
	 * With no sign and with a decimal point allowed, the account field accepts only digits and '.'
	 * while phone mode is active.
	 */
	private DigitsKeyListener numericOnlyListener = new DigitsKeyListener(false, true);
	private TextKeyListener textKeyListener = new TextKeyListener(TextKeyListener.Capitalize.NONE, false);

	/**
	 * Read from the launching Intent; when true, pressing back also opens ActivityMain.
	 */
	private boolean isAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);
		initTitleView();
		activity = this;
		setTitle(getString(R.string.login_title));

		isAccount = getIntent().getBooleanExtra(BundleFlag.IS_ACCOUNT, false);

		initLogin();
		register();

		initTry();
	}

	private void register(){
		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
	}

	private void initLogin(){
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		etAccount = (EditText) findViewById(R.id.etAccount);
		etPwd = (EditText) findViewById(R.id.etPwd);
		chbRecordPwd = (CheckBox) findViewById(R.id.chbRecordPwd);
		rbtnPhone = (RadioButton) findViewById(R.id.rbtnPhone);
		rbtnEmail = (RadioButton) findViewById(R.id.rbtnEmail);

		// The field starts with digit-only input to match phone mode, and onCheckedChanged swaps
		// the listener when the mode changes.
		etAccount.setKeyListener(numericOnlyListener);
		rbtnPhone.setOnCheckedChangeListener(this);
		rbtnEmail.setOnCheckedChangeListener(this);

		btnLogin.setOnClickListener(this);
	}

	private void initTry(){
		Button btnTry = (Button) findViewById(R.id.btnTry);
		btnTry.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLogin:
				// Both fields must be non-empty. If neither radio button is checked, nothing
				// happens and no message is shown.
				if (etAccount.getText().length()>0 && etPwd.getText().length()>0) {
					if (rbtnPhone.isChecked()){
						if (etAccount.getText().toString().matches(SysConstant.phonePattern)){
							type = SysConstant.TYPE_MOBILE;
							loginTask();
						} else {
							// 手机格式有误
							Toast.makeText(activity, R.string.phone_error, Toast.LENGTH_SHORT).show();
						}
					} else if (rbtnEmail.isChecked()){
						if (etAccount.getText().toString().matches(SysConstant.emailPattern)){
							type = SysConstant.TYPE_EMAIL;
							loginTask();
						} else {
							// 邮箱格式有误
							Toast.makeText(activity, R.string.email_error, Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					//显示帐号或者密码不能为空
					Toast.makeText(activity, R.string.acount_pwd_null_msg, Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.btnRegister:
				RegisterActivity.invoke(activity);
				break;

			case R.id.btnTry:
				// Entering without an account clears the saved user info, id, nickname and login
				// user before opening the main screen.
				PreManager.instance().saveUserInfo(activity, "", "", false, 1);
				PreManager.instance().saveUserId(activity, "");
				PreManager.instance().saveUserNickname(activity, "");
				CommonUtil.saveLoginUser(activity, null);
				ActivityMain.invoke(activity);
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button that becomes checked acts, because when one radio button turns off, the
		// other's callback sets the listener.
		switch (buttonView.getId()) {
			case R.id.rbtnPhone:
				if (isChecked){
					etAccount.setKeyListener(numericOnlyListener);
				}
				break;
			case R.id.rbtnEmail:
				if (isChecked){
					etAccount.setKeyListener(textKeyListener);
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code RegisterActivity.invoke uses. RegisterActivity returns 0 after a
		// successful registration and -1 on back, so this screen closes only after a registration.
		if (requestCode == 100 && resultCode == 0){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static void invoke(Activity activity, boolean isAccount){
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(BundleFlag.IS_ACCOUNT, isAccount);
		activity.startActivity(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Checking ACTION_DOWN makes one press act once rather than on both down and up. The key
		// still goes on to the default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (isAccount){
				ActivityMain.invoke(activity);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void loginTask(){
		new AsyncTask<Void, Void, Boolean>(){

			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(activity);
				pd.setMessage(getString(R.string.logining_msg));
				pd.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {

					return JsonHelper.instance().login(activity, etAccount.getText().toString(), etPwd.getText().toString(),
							type, CommonUtil.getIMEI(activity), SysConstant.MODE_INPUT);

				} catch (HttpResponseException e) {
					// HttpResponseException is a ClientProtocolException, and every exception here
					// except JsonParseException is an IOException. The subclasses must be caught
					// before IOException, or the catches would not compile.
					netError = true;
					Log.e(LOG_TAG, "HttpResponseException", e);
				} catch (ClientProtocolException e) {
					netError = true;
					Log.e(LOG_TAG, "ClientProtocolException", e);
				} catch (JsonParseException e) {
					// Parse and encoding failures leave netError false, so the user sees
					// login_failed rather than net_error.
					Log.e(LOG_TAG, "JsonParseException", e);
				} catch (UnknownHostException e) {
					netError = true;
					Log.e(LOG_TAG, "UnknownHostException", e);
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "UnsupportedEncodingException", e);
				} catch (IOException e) {
					netError = true;
					Log.e(LOG_TAG, "IOException", e);
				}
				// Any caught exception ends up here, so a failure always reaches onPostExecute as
				// false.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				pd.dismiss();

				if (result){
					ActivityMain.invoke(activity);
					// Saves the account, the password, the remember-password choice and the
					// account kind, then closes the screen.
					PreManager.instance().saveUserInfo(activity, etAccount.getText().toString(), etPwd.getText().toString(),
							chbRecordPwd.isChecked(), type);
					finish();
				} else {
					if (netError){
						Toast.makeText(activity, R.string.net_error, Toast.LENGTH_SHORT).show();
						// Reset here so the next attempt's failure is judged on its own.
						netError = false;
					} else {
						Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_SHORT).show();
					}
				}

				super.onPostExecute(result);
			}
		}.execute();
	}
}
