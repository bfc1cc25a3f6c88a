/*
 * Shows the sign-up screen, where the user enters a phone number and the password twice, then
 * accepts the terms. If the device reports its own number, that number is filled in, the field is
 * locked, and registration runs in auto mode. Otherwise registration runs in input mode. After
 * local checks, registerTask sends the request in the background, and onPostExecute tells a taken
 * phone number, a success and a failure apart. On success it returns result 0 to LoginActivity so
 * that screen closes too.
 */
package com.velbevel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velbevel.activity.ServiceActivity;
import com.velbevel.activity.ValidateActivity;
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
 * <p>Title：RegisterActivity　</p>
 * <p>Description：注册</p>
 */
public class RegisterActivity extends CustomTitleActivity {

	private static final String LOG_TAG = RegisterActivity.class.getSimpleName();

	private Activity activity;
	private EditText etPhone;
	private EditText etPwd;
	private EditText etPwdConfirm;
	private CheckBox chbAgree;
	/**
	 * Fixed once in register(): REGISTER_AUTO when the device gave a phone number, REGISTER_INPUT
	 * otherwise. It decides where onPostExecute sends the user.
	 */
	private int registerType;
	private boolean netError;
	/**
	 * Kept in a field so onDestroy can cancel a request still in flight.
	 */
	private AsyncTask<Void, Void, String> task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_activity);
		initTitleView();
		activity = this;
		setTitle(getString(R.string.register_title));

		initAgree();
		register();
	}

	private void initAgree(){
		TextView tvAgree = (TextView) findViewById(R.id.tvAgree);
		// The terms text is wrapped in <u> so it shows underlined like a link. Tapping it opens
		// ServiceActivity.
		tvAgree.setText(Html.fromHtml("<u>"+getString(R.string.agree)+"</u>"));
		tvAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceActivity.invoke(activity);
			}
		});
	}

	private void register(){
		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etPwd = (EditText) findViewById(R.id.etPwd);
		etPwdConfirm = (EditText) findViewById(R.id.etPwdConfirm);
		chbAgree = (CheckBox) findViewById(R.id.chbAgree);

		// A null or empty number falls through to input mode, and the field stays editable.
		String phone = CommonUtil.getPhoneNumber(activity);
		if (phone!=null && phone.length()>0){
			etPhone.setText(phone);
			etPhone.setEnabled(false);
			registerType = SysConstant.REGISTER_AUTO;
		} else {
			registerType = SysConstant.REGISTER_INPUT;
		}

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Agreement is checked first, so with the box unchecked no other message appears.
				// Next come empty fields, then the phone pattern, then the password match.
				if (!chbAgree.isChecked()){
					Toast.makeText(activity, R.string.agree_no, Toast.LENGTH_SHORT).show();
					return;
				}

				if (etPhone.getText().length()>0 && etPwd.getText().length()>0 && etPwdConfirm.getText().length()>0){
					if (!etPhone.getText().toString().matches(SysConstant.phonePattern)) {
						Toast.makeText(activity, R.string.phone_error, Toast.LENGTH_SHORT).show();
						return;
					}

					// An exact string comparison, so any difference in case or spacing fails the
					// match.
					if (etPwd.getText().toString().equals(etPwdConfirm.getText().toString())){
						registerTask();
					} else {
						Toast.makeText(activity, R.string.pwd_confirm_error, Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(activity, R.string.register_null, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void registerTask(){
		task = new AsyncTask<Void, Void, String>(){

			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(activity);
				pd.setMessage(getString(R.string.registering_msg));
				pd.show();
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {

					// The returned string goes to onPostExecute, which compares it with
					// JsonHelper.EXIST.
					return JsonHelper.instance().
							register(etPhone.getText().toString(), etPwd.getText().toString(), CommonUtil.getIMEI(activity), registerType, "");

				} catch (HttpResponseException e) {
					netError = true;
					Log.e(LOG_TAG, "HttpResponseException", e);
				} catch (ClientProtocolException e) {
					netError = true;
					Log.e(LOG_TAG, "ClientProtocolException", e);
				} catch (JsonParseException e) {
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

				// null means failure, and netError then picks which toast shows.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				pd.dismiss();

				if (result != null){
					// A returned value equal to EXIST means the phone number is already
					// registered, and the screen stays open.
					if (result.equals(JsonHelper.EXIST)){
						//手机已被注册
						Toast.makeText(activity, R.string.phone_exist, Toast.LENGTH_SHORT).show();
					} else {
						// In auto mode the account is saved as a mobile login with the password
						// remembered, and the main screen opens.
						if (registerType == SysConstant.REGISTER_AUTO){
							startActivity(new Intent(activity, ActivityMain.class));
							PreManager.instance().saveUserInfo(activity, etPhone.getText().toString(), etPwd.getText().toString(), true, SysConstant.TYPE_MOBILE);
							setResult(0);
							finish();
						} else {
							// In input mode the phone number and password go on to
							// ValidateActivity instead.
							ValidateActivity.invoke(activity, etPhone.getText().toString(), etPwd.getText().toString(), 0);
							// Result 0 makes LoginActivity.onActivityResult close the sign-in
							// screen as well.
							setResult(0);
							finish();
						}
					}
				} else {
					if (netError){
						Toast.makeText(activity, R.string.net_error, Toast.LENGTH_SHORT).show();
						netError = false;
					} else {
						//注册失败
						Toast.makeText(activity, R.string.register_failed, Toast.LENGTH_SHORT).show();
					}
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		// A request still running when the screen goes would answer a screen whose dialog window is gone.
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Result -1 on back leaves LoginActivity open, since it closes only on 0.
			setResult(-1);
		}
		return super.dispatchKeyEvent(event);
	}

	public static void invoke(Activity activity){
		// Request code 100 must match the check in LoginActivity.onActivityResult.
		activity.startActivityForResult(new Intent(activity, RegisterActivity.class), 100);
	}
}
