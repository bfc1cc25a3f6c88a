/*
 * Sends a request to add attId to the attention list of the stored user, with the stored name,
 * password and user id plus the device IMEI, and records the pair in the local database when the
 * server reports success. It returns nothing, and each caught network, HTTP or JSON failure is
 * only logged, so the local table stays unchanged on failure.
 */
package com.velbevel.common;

import android.app.Activity;
import android.util.Log;

import com.velbevel.db.DBHelper;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class AddAttention implements Runnable{
	private final String LOG_TAG = AddAttention.class.getSimpleName();
	private String attId;
	private Activity activity;
	public AddAttention(Activity activity, String attId) {
		this.attId = attId;
		this.activity = activity;
	}

	@Override
	public void run(){
		try {
			// Credentials are read from PreManager on each run, so whoever is logged in when the
			// request runs is used.
			boolean isSuccess = JsonHelper.instance().addAttention(PreManager.instance().getUserName(activity),
					PreManager.instance().getUserPwd(activity), CommonUtil.getIMEI(activity),
					PreManager.instance().getUserId(activity), attId);
			// The local row is written only after the server accepts the request, so a failed call
			// adds nothing locally.
			if(isSuccess){
				DBHelper.getInstance(activity).insertAttention(PreManager.instance().getUserId(activity), attId);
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
	}

}
