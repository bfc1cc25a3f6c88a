/*
 * Fetches a post's retweet and comment counts on a background thread and writes them into two
 * TextViews. run() asks JsonHelper for the TopicStat using the stored login and the value from
 * CommonUtil.getIMEI, caches it on the MessageItem, and always sends exactly one message. When a
 * caught network or parse error occurs, that message's obj is null and the views are left
 * unchanged.
 */
package com.velbevel.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.data.MessageItem;
import com.velbevel.data.TopicStat;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class UpdateStat extends Thread {
	private static final String LOG_TAG = UpdateStat.class.getSimpleName();

	private Handler statHandler;
	
	private MessageItem messageItem;
	
	private Activity activity;
	
	public UpdateStat(final Activity activity, MessageItem item, final TextView tvRetweet, final TextView tvComment){
		messageItem = item;
		this.activity = activity;
		// A Handler built without a Looper argument is tied to the constructing thread's Looper.
		// When the adapter creates this from getView, handleMessage therefore runs on the main
		// thread, where the TextViews may be changed.
		statHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.obj != null){
					TopicStat stat = (TopicStat)msg.obj;
		            tvRetweet.setText(activity.getString(R.string.retweet_count).replace("0", stat.count_zt));
		            tvComment.setText(activity.getString(R.string.comment_count).replace("0", stat.count_pl));
				}
			}
		};		
	}
	
	@Override
	public void run(){
		Message m = new Message();
		try {
			// Stored on the item before the message is sent, so the next bind of this item uses
			// the cached value instead of starting another fetch.
			messageItem.topicStat = JsonHelper.instance().getTopicStat(PreManager.instance().getUserName(activity), PreManager.instance().getUserPwd(activity), PreManager.instance().getUserId(activity), CommonUtil.getIMEI(activity), messageItem.topicid);
			m.obj = messageItem.topicStat;
		} catch (HttpResponseException e) {
			Log.e(LOG_TAG, "HttpResponseException", e);
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "ClientProtocolException", e);
		} catch (JsonParseException e) {
			Log.e(LOG_TAG, "JsonParseException", e);
		} catch (UnknownHostException e) {
			Log.e(LOG_TAG, "UnknownHostException", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException", e);
		}
		// Sent whether or not the fetch succeeded; the null check in handleMessage keeps the count
		// templates when it failed.
		statHandler.sendMessage(m);
	}
}
