package com.velbevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.net.JsonHelper;
import com.velbevel.net.UpdateHandler;

/**
 * <p>Title：LoadingActivity　</p>
 * <p>Description：启动页：安装统计、版本检查，再自动登录或进入登录页</p>
 */
public class LoadingActivity extends Activity {

	private static final String LOG_TAG = LoadingActivity.class.getSimpleName();

	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);
		activity = this;

		new AsyncTask<Void, Void, UpdateHandler>() {

			@Override
			protected UpdateHandler doInBackground(Void... params) {
				try {
					if (!PreManager.instance().getSoftStat(activity)) {
						JsonHelper.instance().sendSoftStat(activity);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "sendSoftStat", e);
				}
				try {
					return UpdateHandler.parseUpdateXML();
				} catch (Exception e) {
					Log.e(LOG_TAG, "parseUpdateXML", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(final UpdateHandler update) {
				if (update != null && UpdateHandler.compareVersion(CommonUtil.getVersion(activity),
						CommonUtil.getSoftwareTime(activity), update.curVersion, update.lastUpdateTime)) {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.dailog_title)
							.setMessage(R.string.update_msg)
							.setCancelable(false)
							.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.address)));
									finish();
								}
							})
							.setNegativeButton(R.string.update_next, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									autoLogin();
								}
							})
							.show();
				} else {
					autoLogin();
				}
			}
		}.execute();
	}

	/**
	 * 记住密码的用户自动登录后进入主界面，否则进入登录页
	 */
	private void autoLogin() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				String userName = PreManager.instance().getUserName(activity);
				if (PreManager.instance().isUserSave(activity) && userName != null && userName.length() > 0) {
					try {
						return JsonHelper.instance().login(activity, userName, PreManager.instance().getUserPwd(activity),
								PreManager.instance().getLoginType(activity), CommonUtil.getIMEI(activity), SysConstant.MODE_AUTO);
					} catch (Exception e) {
						Log.e(LOG_TAG, "login", e);
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					ActivityMain.invoke(activity);
				} else {
					LoginActivity.invoke(activity, false);
				}
				finish();
			}
		}.execute();
	}
}
