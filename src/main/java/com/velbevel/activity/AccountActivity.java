/*
 * Shows the logged-in user's account: nickname, login name, mobile or email, and head image. From
 * here the user can rename, bind a mobile number, open the photo picker or log out. The cached
 * userInfo is loaded in onCreate and replaced after a successful nickname reply or a result for
 * request 1000. The Modify and Bind buttons keep their edit or confirm state in their own label
 * text, so each click compares the label with a resource string to decide what to do. Network
 * calls run in AsyncTasks through JsonHelper, using the stored user name, password and IMEI, and
 * their outcome is reported by toasts.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.camera.PhotoActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.CustomTitleActivity;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.UserInfo;
import com.velbevel.net.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class AccountActivity extends CustomTitleActivity implements View.OnClickListener {
	private final static String LOG_TAG=AccountActivity.class.getSimpleName();
	private TextView tvNickName;
	private TextView tvName;
	private EditText etNickName;
	private Button btnModify;
	private EditText etMobile;
	private Button btnBind;
	private ImageView ivHead;
	private Activity activity;
	private TextView tvMobile;
	/**
	 * The user shown on screen. It must be set before initUserInfo and onStart run, because both
	 * read its fields directly.
	 */
	private UserInfo userInfo;
	private TextView tvMobileValue;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		//configure the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_layout);
		//initialize the title view
		initTitleView();
		// Kept so the anonymous listeners and tasks below can use this activity as their Context.
		activity=this;
		setTitle(CommonUtil.getTitle(activity, getString(R.string.account_title)));
		// Loaded before initUserInfo, which reads its fields without a null check.
		userInfo=CommonUtil.getLoginUser(activity);
		initView();
		initUserInfo();
	}
	
	/**
	 * initialize views
	 */
	private void initView(){
		Button btnLoginOut=(Button)findViewById(R.id.btnLoginOut);
		btnLoginOut.setOnClickListener(this);
		
		etNickName=(EditText)findViewById(R.id.etNickName);
		tvNickName=(TextView)findViewById(R.id.tvNickName);
		btnModify=(Button)findViewById(R.id.btnModify);
		btnModify.setOnClickListener(this);
		
		tvName=(TextView)findViewById(R.id.tvNameValue);
		
		tvMobile=(TextView)findViewById(R.id.tvMobile);
		tvMobileValue=(TextView)findViewById(R.id.tvMobileValue);
		
		etMobile=(EditText)findViewById(R.id.etMobile);
		btnBind=(Button)findViewById(R.id.btnBind);
		btnBind.setOnClickListener(this);
		
		ivHead=(ImageView)findViewById(R.id.ivHead);
		ivHead.setOnClickListener(this);
	}
	
	/**
	 * init user info
	 */
	private void initUserInfo(){
		// The layout depends on how the user logged in. An email login shows the email as the name
		// and the mobile in the second row. Any other login shows the mobile as the name, relabels
		// the second row to the bound email when one exists, and hides the bind button.
		tvNickName.setText(userInfo.nick_name);
		
		// login type 1: logged in with email
		if(PreManager.instance().getLoginType(activity)==SysConstant.TYPE_EMAIL){
			tvName.setText(userInfo.email);
			tvMobile.setText(R.string.mobile);
			tvMobileValue.setText(userInfo.mobile);
			tvMobileValue.setVisibility(View.VISIBLE);
		}else{
			tvName.setText(userInfo.mobile);
			if(userInfo.email!=null){
				tvMobile.setText(R.string.bing_email);
				tvMobileValue.setText(userInfo.email);
			}
			// Binding a mobile is offered only to users who logged in by email.
			btnBind.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Started for a result. On logout the caller receives RESULT_OK.
	 */
	public static void invoke(Activity activity,int requestCode){
		Intent intent=new Intent(activity,AccountActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A RESULT_OK for request code 1000 reloads the saved user, redraws the fields, and hides
		// and clears the mobile input.
		if(requestCode==1000){
			if(resultCode==Activity.RESULT_OK){
				userInfo=CommonUtil.getLoginUser(activity);
				initUserInfo();
				etMobile.setVisibility(View.GONE);
				etMobile.setText("");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart() {
		// The cached head image is named head_<userId> in the cache directory. It is deleted
		// before loading, so no earlier copy stays under that name on each start.
		String fileName="head_"+PreManager.instance().getUserId(activity);
		File file=new File(getCacheDir(),fileName);
		if(file.exists()){
			file.delete();
		}
		CommonUtil.loadImage(activity, ivHead, userInfo.mid_image, -1, fileName);
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ivHead:
			PhotoActivity.invoke(activity, PhotoActivity.FROM_HEAD);
			break;
		// If the label equals btn_modify, the click enters edit mode and switches the label to
		// confirm. Otherwise the nickname is validated and saved.
		case R.id.btnModify:
			if (btnModify.getText().toString().equals(
					getString(R.string.btn_modify))) {
				etNickName.setVisibility(View.VISIBLE);
				etNickName.setText(userInfo.nick_name);
				tvNickName.setText("");
				btnModify.setText(R.string.btn_confirm);
			} else {
				// An empty nickname is rejected first. The nickname must then match
				// SysConstant.namePattern in full, since String.matches checks the whole string.
				if(etNickName.getText().length()==0){
					CommonUtil.showToast(activity, R.string.nick_name_null);
					return;
				}
				if (!etNickName.getText().toString()
						.matches(SysConstant.namePattern)) {
					CommonUtil.showToast(activity, R.string.nick_name_error);
					return;
				}
				// An unchanged nickname sends no request. The field closes and the success toast
				// shows as if it had been saved.
				if(etNickName.getText().toString().equals(userInfo.nick_name)){
					CommonUtil.showToast(activity, R.string.modify_nickname_success);
					tvNickName.setText(etNickName.getText().toString());
					etNickName.setVisibility(View.GONE);
					btnModify.setText(R.string.btn_modify);
				}else{
					modifyNickName();
				}
				
			}
			break;
		case R.id.btnBind:
			// The same label toggle is used here: the first click reveals the mobile field, and
			// the second submits it.
			if(btnBind.getText().toString().equals(getString(R.string.btn_bind))){
				etMobile.setVisibility(View.VISIBLE);
				btnBind.setText(R.string.btn_confirm);
			}else{
				
				
				// Empty input, or input equal to the user's email, shows the email_null toast and
				// leaves the field in confirm mode.
				if(etMobile.getText().length()==0||etMobile.getText().toString().equals(userInfo.email)){
					CommonUtil.showToast(activity, R.string.email_null);
					return;
				}
				bindMobile();

			}
			break;
		case R.id.btnLoginOut:
			// On confirm, the caller gets RESULT_OK, the stored credentials, user id and nickname
			// are blanked, the saved login user is cleared, and the screen finishes. Cancel is
			// passed as null.
			DialogInterface.OnClickListener positive=new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(Activity.RESULT_OK);
					//设置用户没有登录信息
					PreManager.instance().saveUserInfo(activity, "", "", false,
							-1);
					PreManager.instance().saveUserId(activity,"");
					PreManager.instance().saveUserNickname(activity, "");
					CommonUtil.saveLoginUser(activity, null);
					finish();
				}
			};
			CommonUtil.messageDialog(activity, R.string.login_out_msg, positive, null);
			break;
		}
	}
	
	/**
	 * modify Nickname
	 */
	private void modifyNickName(){
		// onPreExecute shows a progress dialog on the UI thread. doInBackground sends the
		// credentials, IMEI, user id and new nickname. Each listed exception is logged and turns
		// into a null result, which onPostExecute reports as a failure.
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){
			ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				pd=new ProgressDialog(activity);
				pd.setMessage(getString(R.string.modify_nickname_msg));
				pd.show();
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					return JsonHelper.instance().modifyNickName(
					PreManager.instance().getUserName(activity),
					PreManager.instance().getUserPwd(activity),
					CommonUtil.getIMEI(activity), 
					userInfo.id,
					etNickName.getText().toString());
				} catch (HttpResponseException e) {
					Log.e(LOG_TAG,"HttpResponseException",e);
				} catch (ClientProtocolException e) {
					Log.e(LOG_TAG,"ClientProtocolException",e);
				} catch (SocketException e) {
					Log.e(LOG_TAG,"SocketException",e);
				} catch (JsonParseException e) {
					Log.e(LOG_TAG,"JsonParseException",e);
				} catch (UnknownHostException e) {
					Log.e(LOG_TAG,"UnknownHostException",e);
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG,"UnsupportedEncodingException",e);
				} catch (IOException e) {
					// IOException is caught last because the earlier exception types, apart from
					// Gson's runtime JsonParseException, are its subclasses and would otherwise be
					// unreachable.
					Log.e(LOG_TAG,"IOException",e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				pd.dismiss();
				if(result!=null){
					// A JSON object reply is parsed as the updated user. "exist" means
					// the nickname is taken. Any other non-null reply shows no message and leaves
					// the edit field open.
					if(result.startsWith("{")){
						CommonUtil.showToast(activity, R.string.modify_nickname_success);
						JsonObject obj=(JsonObject)new JsonParser().parse(result);
						Gson gson=new Gson();
						// The reply replaces the cached user. It is written to storage and
						// preferences only when parsing yields an object.
						userInfo=gson.fromJson(obj, UserInfo.class);
						if(userInfo!=null){
							CommonUtil.saveLoginUser(activity,userInfo);
							PreManager.instance().saveUserId(activity,userInfo.id);
							PreManager.instance().saveUserNickname(activity, userInfo.nick_name);
						}
						tvNickName.setText(etNickName.getText().toString());
						etNickName.setVisibility(View.GONE);
						btnModify.setText(R.string.btn_modify);
						// After a successful rename, the title and all fields are rebuilt from the
						// updated user.
						setTitle(CommonUtil.getTitle(activity, getString(R.string.account_title)));
						initUserInfo();
					}else if(result.equals(JsonHelper.EXIST)){
						CommonUtil.showToast(activity, R.string.modify_nickname_exist);
					}
				}else{
					CommonUtil.showToast(activity, R.string.modify_nickname_fail);
				}
				super.onPostExecute(result);
			}
			
		};
		task.execute();
	}
	
	/**
	 * bind mobile
	 */
	private void bindMobile(){
		// Sends the credentials, IMEI, user id, email, entered mobile and an empty final argument.
		// The reply "succ" opens ValidateActivity with the entered number. EXIST shows the
		// already-bound toast. Any other reply, or a null from a caught exception, shows the
		// failure toast.
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){
			ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				pd=new ProgressDialog(activity);
				pd.setMessage(getString(R.string.bind_mobile_msg));
				pd.show();
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					return JsonHelper.instance().bindMobile(
					PreManager.instance().getUserName(activity),
					PreManager.instance().getUserPwd(activity),
					CommonUtil.getIMEI(activity), 
					userInfo.id,
					userInfo.email,
					etMobile.getText().toString(),
					"");
				} catch (HttpResponseException e) {
					Log.e(LOG_TAG,"HttpResponseException",e);
				} catch (ClientProtocolException e) {
					Log.e(LOG_TAG,"ClientProtocolException",e);
				} catch (SocketException e) {
					Log.e(LOG_TAG,"SocketException",e);
				} catch (JsonParseException e) {
					Log.e(LOG_TAG,"JsonParseException",e);
				} catch (UnknownHostException e) {
					Log.e(LOG_TAG,"UnknownHostException",e);
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG,"UnsupportedEncodingException",e);
				} catch (IOException e) {
					// Placed last for the same reason as in modifyNickName: the specific
					// IOException subclasses must be caught first.
					Log.e(LOG_TAG,"IOException",e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				pd.dismiss();
				if(result!=null){
					if(result.equals("succ")){
						ValidateActivity.invoke(activity,etMobile.getText().toString());
					}else if(result.equals(JsonHelper.EXIST)){
						CommonUtil.showToast(activity, R.string.bind_mobile_exist);
					}else{
						CommonUtil.showToast(activity, R.string.bind_mobile_fail);
					}
				}else{
					CommonUtil.showToast(activity, R.string.bind_mobile_fail);
				}
				super.onPostExecute(result);
			}
			
		};
		task.execute();
	}

}
