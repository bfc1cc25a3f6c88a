/*
 * Lets the user forward a message with added text. onCreate reads the MessageItem from the intent,
 * shows its content, wires the send button, and installs a live character counter. Pressing the
 * button runs sendRetweet. It shows a progress dialog and posts through JsonHelper.sendMessage
 * with the stored credentials, location, the item's topicid and orignal_id, and the typed text. On
 * success it opens HomeActivity and finishes; otherwise it shows a failure toast. invoke packs the
 * item into the intent for this screen.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.CustomTitleActivity;
import com.velbevel.common.PreManager;
import com.velbevel.data.MessageItem;
import com.velbevel.home.HomeActivity;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class RetweetActivity extends CustomTitleActivity implements
		View.OnClickListener {

	private static final String LOG_TAG = RetweetActivity.class
			.getSimpleName();
	private Activity activity;
	private MessageItem messageItem;
	private EditText etRetweet;
	private Button btnRetweet;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retweet_layout);
		initTitleView();
		activity = this;
		setTitle(CommonUtil.getTitle(activity,
				getString(R.string.retweet_title)));
		// Null when the extra is absent; setMessage then leaves the preview text unchanged.
		messageItem = (MessageItem) getIntent().getSerializableExtra(
				BundleFlag.MESSAGE_ITEM);
		etRetweet = (EditText) findViewById(R.id.etRetweet);
		btnRetweet = (Button) findViewById(R.id.btnRetweet);
		btnRetweet.setOnClickListener(this);
		setMessage();
		updateInputMsg();

	}

	@Override
	public void onClick(View v) {
		// Only btnRetweet registers this listener, so the default branch does nothing.
		switch (v.getId()) {
		case R.id.btnRetweet:
			sendRetweet();
			break;
		default:
			break;
		}

	}

	private void setMessage() {
		TextView tvText = (TextView) findViewById(R.id.tvText);
		if (messageItem != null) {
			tvText.setText(messageItem.content);
		}
	}

	private void updateInputMsg() {
		final TextView tvInputMsg = (TextView) findViewById(R.id.tvInputMsg);
		// remaining characters out of a 140-character limit
		tvInputMsg.setText(getString(R.string.input_msg) + 140);
		etRetweet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed after each edit. With 25 characters typed it shows 115, and past 140
				// the value goes negative, so 150 characters show -10.
				String text = getString(R.string.input_msg)
						+ (140 - s.length());
				tvInputMsg.setText(text);
			}
		});
	}

	private void sendRetweet() {
		new AsyncTask<Void, Void, Boolean>() {

			// Kept in the task so onPostExecute can dismiss the dialog that onPreExecute created.
			ProgressDialog pd;

			protected void onPreExecute() {
				pd = new ProgressDialog(activity);
				pd.setMessage(getString(R.string.retweeting_msg));
				pd.show();
			}

			protected Boolean doInBackground(Void... params) {
				
				try {
					return JsonHelper
							.instance()
							.sendMessage(
									PreManager.instance().getUserName(activity),
									PreManager.instance().getUserPwd(activity),
									PreManager.instance().getUserId(activity),
									CommonUtil.getIMEI(activity),
									messageItem.topicid,
									"",
									etRetweet.getText().toString(),
									0,
									"",
									messageItem.orignal_id,
									PreManager.instance().getLatitude(activity),
									PreManager.instance().getLongitude(
											activity));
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
				// Every caught failure reports false, which shows the failure toast.
				return false;
			}

			protected void onPostExecute(Boolean result) {
				pd.dismiss();
				if (result) {
					CommonUtil.showToast(activity, R.string.retweet_success);
					// Opening home and then finishing removes this screen from the back stack
					// after a successful send.
					HomeActivity.invoke(activity);
					finish();
				} else {
					CommonUtil.showToast(activity, R.string.retweet_fail);
				}
			}
		}.execute();
	}

	/**
	 * The MessageItem travels as a Serializable extra and is read back with getSerializableExtra
	 * in onCreate.
	 */
	public static void invoke(Activity activity, MessageItem messageItem) {
		Intent intent = new Intent(activity, RetweetActivity.class);
		intent.putExtra(BundleFlag.MESSAGE_ITEM, messageItem);
		activity.startActivity(intent);
	}
}
