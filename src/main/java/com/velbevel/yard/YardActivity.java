/*
 * Shows a paged list of topics and a gallery of themes in a tab screen built on CommonTabActivity.
 * initTask, run through executeTask, fetches the next page of topics and, until it succeeds once,
 * up to five themes. finishTask then appends the page and, the first time themes arrive, wires the
 * gallery and its arrow buttons. onCreate also starts a repeating timer that fetches topics newer
 * than maxTopicId, and a one-off thread that refreshes the stored attention list. The inherited
 * fields page, hasMore, maxTopicId and noData carry state between these calls.
 */
package com.velbevel.yard;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velbevel.R;
import com.velbevel.activity.ThemeListActivity;
import com.velbevel.common.CommonTabActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.common.TopicItemAdapter;
import com.velbevel.data.MessageItem;
import com.velbevel.data.Theme;
import com.velbevel.db.DBHelper;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class YardActivity extends CommonTabActivity {
	public static final String LOG_TAG = YardActivity.class.getSimpleName();
	/**
	 * Null until a theme request answers, then non-null even if empty, so the themes are fetched
	 * at most once after a successful request.
	 */
	private ArrayList<Theme> themeList;
	/**
	 * Set once the gallery is wired, so later finishTask calls never rebuild it.
	 */
	private boolean themeLoaded;
	private Timer updateTimer;
	/**
	 * Keeps the photo hint toast to one showing per activity instance.
	 */
	protected boolean showMsg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(CommonUtil.getTitle(activity, getString(R.string.yard_title)));
		listView.setOnItemClickListener(this);
		showTopics(true);
		executeTask();
		autoUpdate();
		new Thread(new UpdateAttention()).start();

	}

	private void autoUpdate() {
		// Clears the stop flag first, so a timer scheduled here is not cancelled on its first tick
		// by a flag left set earlier.
		PreManager.instance().setStopUpdate(activity, false);
		if (PreManager.instance().isAutoUpdate(activity)) {
			// An earlier timer is cancelled before a new one is made, so at most one keeps firing
			// from this activity.
			if (updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
			}
			updateTimer = new Timer();
			// getUpdateTime is taken as seconds: a value of 60 gives a first run after 60000 ms
			// and then one every 60000 ms. Each tick starts a new thread instead of doing the work
			// on the timer thread.
			updateTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// The flag is read on every tick, so setting it elsewhere stops the timer at
					// its next tick.
					if (PreManager.instance().isStopUpdate(activity)) {
						updateTimer.cancel();
					} else {
						new Thread(new UpdateRunable()).start();
					}

				}
			}, PreManager.instance().getUpdateTime(activity) * 1000,
					PreManager.instance().getUpdateTime(activity) * 1000);
		} else if (updateTimer != null) {
			updateTimer.cancel();
		}
	}

	@Override
	protected List<? extends Object> initTask() throws JsonParseException,
			HttpResponseException, ClientProtocolException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		// page is incremented before the request, so the first call asks for page 1 and each later
		// call asks for the next page.
		tmpList = JsonHelper.instance().getListYtTopic(
				PreManager.instance().getUserName(activity),
				PreManager.instance().getUserPwd(activity),
				PreManager.instance().getUserId(activity),
				CommonUtil.getIMEI(activity), ++page, SysConstant.DEFAULT_PAGE_SIZE);
		if (tmpList != null && tmpList.size() >= 0) {
			// A short page means nothing follows. If the page size is 20, a page of 13 sets
			// hasMore false, while exactly 20 leaves it true even if the next page turns out
			// empty.
			if (tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {
				hasMore = false;
			} else {
				hasMore = true;
			}
			// Only a non-empty first page sets maxTopicId, from its first item; getUpdateData
			// later asks for topics after it.
			if (page == 1 && tmpList.size() > 0)
				maxTopicId = tmpList.get(0).topicid;
		}

		if (themeList == null && !themeLoaded) {
			// Asks for page 1 with five themes.
			List<Theme> tmpTList = JsonHelper.instance().getListYtTheme(
					PreManager.instance().getUserName(activity),
					PreManager.instance().getUserPwd(activity),
					CommonUtil.getIMEI(activity), 1, 5);
			// set only once the request has answered, so that a failed one is made again
			themeList = new ArrayList<Theme>();
			if (tmpTList != null) {
				themeList.addAll(tmpTList);
				tmpTList.clear();
			}
		}

		return tmpList;
	}

	@Override
	protected void finishTask(List<? extends Object> result) {
		if (result != null && result.size() > 0) {
			if (noData) {
				listView.setVisibility(View.VISIBLE);
				noData = false;
			}
			messageList.addAll((List<MessageItem>) result);
			messageAdapter.notifyDataSetChanged();
			result.clear();
		} else if (page == 1) {
			listView.setVisibility(View.GONE);
			CommonUtil.showToast(activity, R.string.yard_no_data);
			noData = true;
		}
		// If the theme list came back empty, themeLoaded stays false, but themeList is non-null,
		// so no new request is made and the gallery stays unset.
		if (themeList != null && themeList.size() > 0 && !themeLoaded) {
			final Gallery glyTopics = (Gallery) findViewById(R.id.glyTopics);
			glyTopics.setAdapter(new TopicItemAdapter(this, themeList));
			glyTopics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Opening a theme needs a login; otherwise the tap does nothing.
					if (CommonUtil.isLogin(activity))
						ThemeListActivity.invoke(activity, position, themeList);
				}
			});
			final ImageView ivTopicLeftArrow = (ImageView) findViewById(R.id.ivTopicLeftArrow);
			final ImageView ivTopicRightArrow = (ImageView) findViewById(R.id.ivTopicRightArrow);
			ivTopicLeftArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = glyTopics.getSelectedItemPosition();
					// The arrows move the selection by one and stop at either end.
					if (position > 0) {
						glyTopics.setSelection(glyTopics
								.getSelectedItemPosition() - 1);
					}
				}
			});
			ivTopicRightArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = glyTopics.getSelectedItemPosition();
					if (position < glyTopics.getAdapter().getCount() - 1) {
						glyTopics.setSelection(glyTopics
								.getSelectedItemPosition() + 1);
					}
				}
			});
			glyTopics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Each arrow hides at its own end: with 3 themes, position 0 hides the left
					// arrow, 2 hides the right, and 1 shows both.
					if (position == 0) {
						ivTopicLeftArrow.setVisibility(View.INVISIBLE);
					} else {
						ivTopicLeftArrow.setVisibility(View.VISIBLE);
					}
					if (position == glyTopics.getAdapter().getCount() - 1) {
						ivTopicRightArrow.setVisibility(View.INVISIBLE);
					} else {
						ivTopicRightArrow.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			// With two or more themes the second one starts selected, so both arrows show.
			if(themeList.size()>=2){
				glyTopics.setSelection(1);
			}
			themeLoaded=true;
			if(!showMsg)
			{
				CommonUtil.showToast(activity, R.string.photo_msg);
				showMsg=true;
			}
		}
	}

	@Override
	protected void onResume() {
		// Repeats the no-data toast each time the screen returns while the first page was empty.
		if (noData)
			CommonUtil.showToast(activity, R.string.yard_no_data);
		setTitle(CommonUtil.getTitle(activity, getString(R.string.yard_title)));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer's ticks together with the activity.
		if (updateTimer != null)
			updateTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected List<MessageItem> getUpdateData() throws HttpResponseException,
			ClientProtocolException, SocketException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		// Requests only topics after maxTopicId, which the first page set.
		return JsonHelper.instance().getNewTopicList(
				PreManager.instance().getUserName(activity),
				PreManager.instance().getUserPwd(activity),
				CommonUtil.getIMEI(activity),
				PreManager.instance().getUserId(activity), maxTopicId);
	}

	class UpdateAttention implements Runnable {

		@Override
		public void run() {
			// 获取关注列表
			try {
				// Skipped when no user id is stored.
				if (PreManager.instance().getUserId(activity).length() > 0) {
					List<String> attList = JsonHelper.instance()
							.getAttentionedList(
									PreManager.instance().getUserName(activity),
									PreManager.instance().getUserPwd(activity),
									CommonUtil.getIMEI(activity),
									PreManager.instance().getUserId(activity));
					// The stored list is replaced only when the server returns at least one id; a
					// null or empty answer leaves it untouched.
					if (attList != null && attList.size() > 0) {
						int len = attList.size();
						// 删除原有关注列表
						DBHelper.getInstance(activity).clearAttention(
								PreManager.instance().getUserId(activity));

						for (int i = 0; i < len; i++) {
							String userId = attList.get(i);
							// The table was just cleared, so this check only skips ids that repeat
							// within the server's list.
							if (!DBHelper.getInstance(activity).isAttention(
									PreManager.instance().getUserId(activity),
									userId)) {
								DBHelper.getInstance(activity).insertAttention(
										PreManager.instance().getUserId(
												activity), userId);
							}
						}
					}
				}
			}catch (HttpResponseException e) {
				// Each failure is logged and the thread ends; no retry is made.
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
}
