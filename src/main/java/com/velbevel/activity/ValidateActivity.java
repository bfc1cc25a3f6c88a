/*
 * Checks a four-character verification code with the server, either to finish registering a new
 * account or to bind a mobile number to the user already logged in. The two static invoke methods
 * start the screen and put the mode in the VALIDATE_TYPE extra, with mobile (and, for
 * registration, password). A tap on the button starts an AsyncTask that calls JsonHelper in the
 * background. A reply beginning with "{" counts as success: the user is parsed and saved, then the
 * main screen opens (register) or RESULT_OK goes back to the caller (bind). Anything else,
 * including a failed request, shows a failure toast and leaves the screen open.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.velbevel.ActivityMain;
import com.velbevel.R;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.UserInfo;
import com.velbevel.net.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class ValidateActivity extends Activity {

    /**
     * Values of the VALIDATE_TYPE extra. onCreate falls back to VALIDATE_REGISTER when the extra
     * is missing, and the task treats any other value as a bind.
     */
    public final static int VALIDATE_REGISTER = 1;
    public final static int VALIDATE_BIND = 2;

    private static final String LOG_TAG = ValidateActivity.class
            .getSimpleName();

    private Activity activity;
    private String mobile;
    private String password;
    private String checkNum;
    private int validateType;
    /**
     * Kept so onDestroy can cancel it. Each tap replaces it, so only the latest request is
     * cancelled.
     */
    private AsyncTask<Void, Void, String> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validate_activity);

        activity = this;

        Intent intent = getIntent();
        validateType = intent.getIntExtra(BundleFlag.VALIDATE_TYPE, VALIDATE_REGISTER);

        // A bind reads only the mobile number, so password stays null; the bind request takes its
        // credentials from PreManager instead.
        if (validateType == VALIDATE_BIND) {
            mobile = intent.getStringExtra(BundleFlag.MOBILE);
        } else {
            mobile = intent.getStringExtra(BundleFlag.MOBILE);
            password = intent.getStringExtra(BundleFlag.PASSWORD);
        }

        final EditText etCheckNum = (EditText) findViewById(R.id.etValidateCode);

        Button btnValidate = (Button) findViewById(R.id.btnValidate);
        btnValidate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a code of exactly four characters is sent. For example, "123" or "12345"
                // shows validate_code_error and makes no request.
                if (etCheckNum.getText().length() > 0
                        && etCheckNum.getText().length() == 4) {
                    checkNum = etCheckNum.getText().toString();
                    doTask();
                } else {
                    CommonUtil.showToast(activity, R.string.validate_code_error);
                }
            }
        });

    }

    /**
     * Runs one validation request. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground runs off it, so the dialog and toasts are handled only in the first and last
     * steps.
     */
    private void doTask() {
        task = new AsyncTask<Void, Void, String>() {
            ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(activity);
                pd.setMessage(getString(R.string.validatinge_msg));
                pd.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (validateType == VALIDATE_REGISTER) {

                        // Registration sends the mobile number and password from the intent, the
                        // device IMEI, SysConstant.REGISTER_INPUT and the typed code.
                        return JsonHelper.instance().register(
                                mobile, password,
                                CommonUtil.getIMEI(activity), SysConstant.REGISTER_INPUT, checkNum);
                    } else {
                        // A bind signs in with the stored user name and password and reads id and
                        // email from the saved login user, so it expects getLoginUser to return a
                        // user.
                        UserInfo userInfo = CommonUtil.getLoginUser(activity);

                        return JsonHelper.instance().bindMobile(
                                PreManager.instance().getUserName(activity),
                                PreManager.instance().getUserPwd(activity),
                                CommonUtil.getIMEI(activity), userInfo.id,
                                userInfo.email, mobile, checkNum);
                    }
                } catch (HttpResponseException e) {
                    Log.e(LOG_TAG, "HttpResponseException", e);
                } catch (ClientProtocolException e) {
                    Log.e(LOG_TAG, "ClientProtocolException", e);
                } catch (SocketException e) {
                    Log.e(LOG_TAG, "SocketException", e);
                } catch (JsonParseException e) {
                    Log.e(LOG_TAG, "JsonParseException", e);
                } catch (UnknownHostException e) {
                    Log.e(LOG_TAG, "UnknownHostException", e);
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "UnsupportedEncodingException", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException", e);
                }

                // Each catch above only logs and falls through to here. The null result reaches
                // onPostExecute and shows validate_fail.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed before the branch, so it closes on success and on
                // failure alike.
                pd.dismiss();

                // Success is a JSON object, the user; the other answers are plain words. Only then
                // is it parsed into UserInfo.
                if (result != null && result.startsWith("{")) {
                    JsonParser parser = new JsonParser();
                    JsonObject obj = (JsonObject) parser.parse(result);
                    Gson gson = new Gson();

                    UserInfo userInfo = gson
                            .fromJson(obj, UserInfo.class);

                    if (userInfo != null) {
                        // The id and nickname go to preferences and the whole user goes to
                        // saveLoginUser, so later screens see the account that was just validated.
                        PreManager.instance().saveUserId(
                                activity, userInfo.id);
                        PreManager.instance().saveUserNickname(
                                activity, userInfo.nick_name);
                        
                        CommonUtil.saveLoginUser(activity, userInfo);
                    }

                    // For a bind, RESULT_OK reaches the caller that used the second invoke, with
                    // request code 1000. On failure the screen stays open and no result is set.
                    if (validateType == VALIDATE_REGISTER) {
                        
                        ActivityMain.invoke(activity);
                    } else {
                        setResult(RESULT_OK);                            
                    }
                    finish();
                } else {
                    CommonUtil
                            .showToast(activity, R.string.validate_fail);
                }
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

    /**
     * Registration entry point. tabIndex is stored under BundleFlag.TYPE, which onCreate here does
     * not read.
     */
    public static void invoke(Activity activity, String mobile, String password, int tabIndex) {
        Intent intent = new Intent(activity, ValidateActivity.class);
        intent.putExtra(BundleFlag.VALIDATE_TYPE, VALIDATE_REGISTER);
        intent.putExtra(BundleFlag.MOBILE, mobile);
        intent.putExtra(BundleFlag.PASSWORD, password);
        intent.putExtra(BundleFlag.TYPE, tabIndex);
        activity.startActivity(intent);
    }

    /**
     * Bind entry point. The caller gets request code 1000 in onActivityResult, with RESULT_OK only
     * after a successful bind.
     */
    public static void invoke(Activity activity, String mobile) {
        Intent intent = new Intent(activity, ValidateActivity.class);
        intent.putExtra(BundleFlag.VALIDATE_TYPE, VALIDATE_BIND);
        intent.putExtra(BundleFlag.MOBILE, mobile);

        activity.startActivityForResult(intent, 1000);
    }
}
