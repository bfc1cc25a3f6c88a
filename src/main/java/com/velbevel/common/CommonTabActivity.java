/*
 * Base for list tabs of message items, with two ways to fill the list. A full page load runs in an
 * AsyncTask that calls initTask and then finishTask. A pull of newer items runs UpdateRunable on a
 * plain thread, which calls the subclass's getUpdateData and posts the batch to handlerUpdate, so
 * it is prepended on the main thread. A title-bar tap picks between them: a full load when the
 * list is empty, otherwise an update. Both paths share the isLoading flag, so a tap while either
 * is running does nothing.
 */
package com.velbevel.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velbevel.R;
import com.velbevel.activity.CommentActivity;
import com.velbevel.activity.ImageActivity;
import com.velbevel.activity.RetweetActivity;
import com.velbevel.data.MessageItem;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public abstract class CommonTabActivity extends CommonActivity {

	public static final String LOG_TAG = CommonTabActivity.class.getSimpleName();

	/**
	 * Set to the topicid of the first item of the latest non-empty update batch, which is then the
	 * top row of the list.
	 */
	protected String maxTopicId;

	protected LinearLayout llSearch;
	protected LinearLayout llSettingArea;
	protected RelativeLayout rlTopic;

	/**
	 * Codes for handlerUpdate. None is zero, so a Message that keeps the default what of zero
	 * after a failed update matches no case and is ignored.
	 */
	private static final int UPDATE_START = 1000;
	private static final int UPDATE_FINISH = 1001;
	private static final int UPDATE_DATA = 1002;

	/**
	 * Built with the no-argument constructor while the activity is created, so it binds to that
	 * thread's looper and handleMessage runs on the main thread, where the views and adapter may
	 * be changed.
	 */
	private Handler handlerUpdate = new Handler() {

		private List<MessageItem> tmp;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_START:
				showTitleRefresh(View.GONE);
				showTitlePb(View.VISIBLE);
				break;
			case UPDATE_FINISH:
				showTitleRefresh(View.VISIBLE);
				showTitlePb(View.GONE);
				break;
			case UPDATE_DATA:
				if (msg.obj != null) {
					tmp = (List<MessageItem>) msg.obj;
					if (tmp != null) {
						int size = tmp.size();
						if (size > 0) {
							// Inserting at index 0 from the back keeps the batch order on top.
							// With tmp [A,B,C] and list [X], the list becomes [C,X], then [B,C,X],
							// then [A,B,C,X].
							for (int i = size - 1; i >= 0; i--) {
								messageList.add(0, tmp.get(i));
							}
							messageAdapter.notifyDataSetChanged();
							if (size > 0) {
								// tmp.get(0) is now the top row, so maxTopicId follows the newest
								// shown item.
								maxTopicId = tmp.get(0).topicid;
							}
							// Empties the worker's list only after its items are copied into
							// messageList; the items stay referenced there.
							tmp.clear();
							tmp = null;

							if (PreManager.instance().isVibration(activity)) {
								CommonUtil.vibration(activity, 500);
							}
						}
					}
					tmp = null;
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);
		// activity and listView are assigned before initListView, which passes activity to the
		// adapter and sets the adapter on listView.
		activity = this;
		listView = getListView();
		listView.setOnScrollListener(this);

		rlTopic = (RelativeLayout) findViewById(R.id.llTopics);
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		llSettingArea = (LinearLayout) findViewById(R.id.llSettingArea);

		initListFooter();
		initListView();
		initTitleView();
		setTitleClick();
		showRefresh = true;
	}

	private void setTitleClick() {
		rlTitleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					// An empty list means nothing has loaded yet, so paging restarts at 0 with a
					// full load instead of an update.
					if (messageList.size() == 0) {
						page = 0;
						listView = getListView();
						listView.setVisibility(View.VISIBLE);
						// onPostExecute removes the footer once hasMore is false, so it is added
						// back here. It goes on before setAdapter, as ListView on older platform
						// releases requires.
						listView.addFooterView(footer, null, false);
						listView.setAdapter(messageAdapter);
						executeTask();
					} else {
						new Thread(new UpdateRunable()).start();
					}
				}
			}
		});
	}

	@Override
	protected void initListView() {
		messageList = new ArrayList<MessageItem>();
		messageAdapter = new MessageItemAdapter(activity, messageList, true);
		listView.setAdapter(messageAdapter);
	}

	@Override
	protected void executeTask() {
		loadTask = new AsyncTask<Void, Void, List<? extends Object>>() {
			// The page before this load: a load that brings no page leaves page here, so that the
			// next load asks for the same page again.
			int lastPage;

			@Override
			protected void onPreExecute() {
				lastPage = page;
				isLoading = true;
				showTitlePb(View.VISIBLE);
				showTitleRefresh(View.GONE);
				pbLoadingMore.setVisibility(View.VISIBLE);
				tvLoadingMore.setText(R.string.loading_msg);
			}

			@Override
			protected List<? extends Object> doInBackground(Void... params) {
				try {
					// Any listed exception is logged, and null is returned, which onPostExecute
					// treats as a failed load.
					return initTask();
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
				return null;
			}

			@Override
			protected void onPostExecute(List<? extends Object> result) {
				isLoading = false;
				// A cancelled task skips finishTask but still clears isLoading and resets the
				// spinners below.
				if (!isCancelled()) {
					finishTask(result);
				}
				if (result == null) {
					page = lastPage;
				}
				showTitlePb(View.GONE);
				showTitleRefresh(View.VISIBLE);
				pbLoadingMore.setVisibility(View.GONE);
				tvLoadingMore.setText(R.string.loading_more);
				// With no more pages the footer is taken off. setTitleClick adds it back when it
				// restarts from an empty list.
				if (!hasMore) {
					listView.removeFooterView(footer);
				}
			}
		}.execute();
	}

	@Override
	protected void menu(final int attachType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_title);
		int resId = 0;
		// Video and image items share one item list and one handler. Any other type gets the plain
		// menu.
		if (attachType == SysConstant.ATTACH_VIDEO) {
			resId = R.array.item_play_menu;
		} else if (attachType == SysConstant.ATTACH_IMAGE) {
			resId = R.array.item_image_menu;
		} else {
			resId = R.array.item_menu;
		}
		builder.setItems(resId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in the array chosen above, so each handler's cases must
				// match that array's item order.
				if (attachType == SysConstant.ATTACH_VIDEO || attachType == SysConstant.ATTACH_IMAGE) {
					menuPlayAction(which);
				} else {
					menuAction(which);
				}
			}
		});
		builder.show();
	}

	@Override
	protected void menuAction(int which) {
		// Plain menu: 0 collapse, 1 retweet, 2 comment, 3 favorite, 4 share. The last four do
		// nothing unless CommonUtil.isLogin allows.
		switch (which) {
		case 0:
			collapsedAction();
			break;
		case 1:
			if (CommonUtil.isLogin(activity)) {
				RetweetActivity.invoke(activity, selectedMessageItem);
			}
			break;
		case 2:
			if (CommonUtil.isLogin(activity)) {
				CommentActivity.invoke(activity, selectedMessageItem, null);
			}
			break;
		case 3:
			if (CommonUtil.isLogin(activity)) {
				addFavorite(selectedMessageItem);
			}
			break;
		case 4:
			if (CommonUtil.isLogin(activity)) {
				getShareInfo(selectedMessageItem);
			}
			break;
		}
	}

	@Override
	protected void menuPlayAction(int which) {
		switch (which) {
		case 0:
			collapsedAction();
			break;
		case 1:
			// Index 1 exists only in the media menu, so the cases after it are shifted by one
			// against menuAction; comment is 2 there and 3 here.
			if (selectedMessageItem.attach_type == SysConstant.ATTACH_IMAGE) {
				ImageActivity.invoke(activity, selectedMessageItem.attach);
			} else {
				CommonUtil.playVideo(activity, selectedMessageItem.attach);
			}
			break;
		case 2:
			if (CommonUtil.isLogin(activity)) {
				RetweetActivity.invoke(activity, selectedMessageItem);
			}
			break;
		case 3:
			if (CommonUtil.isLogin(activity)) {
				CommentActivity.invoke(activity, selectedMessageItem, null);
			}
			break;
		case 4:
			if (CommonUtil.isLogin(activity)) {
				addFavorite(selectedMessageItem);
			}
			break;
		case 5:
			if (CommonUtil.isLogin(activity)) {
				getShareInfo(selectedMessageItem);
			}
			break;
		}
	}

	protected void showTopics(boolean visible) {
		if (visible) {
			rlTopic.setVisibility(View.VISIBLE);
		} else {
			rlTopic.setVisibility(View.GONE);
		}
	}

	protected void showSearchUser(boolean visible) {
		if (visible) {
			llSearch.setVisibility(View.VISIBLE);
		} else {
			llSearch.setVisibility(View.GONE);
		}
	}

	protected void showSettingArea(boolean visible) {
		if (visible) {
			llSettingArea.setVisibility(View.VISIBLE);
		} else {
			llSettingArea.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on UpdateRunable's worker thread, not the main thread. Element 0 of the result ends up
	 * as the top row, and a null or empty result adds nothing.
	 */
	protected abstract List<MessageItem> getUpdateData() throws HttpResponseException, ClientProtocolException,
			SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException;

	public class UpdateRunable implements Runnable {

		@Override
		public void run() {
			if (!isLoading) {
				isLoading = true;
				// what stays 0 unless getUpdateData returns, so after an exception the message is
				// sent but matches no handler case.
				Message msg = new Message();
				handlerUpdate.sendEmptyMessage(UPDATE_START);
				try {
					msg.obj = getUpdateData();
					msg.what = UPDATE_DATA;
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
				// Sent on success and failure alike, so UPDATE_FINISH always follows and the
				// refresh button comes back.
				handlerUpdate.sendMessage(msg);
				handlerUpdate.sendEmptyMessage(UPDATE_FINISH);
				// Cleared on the worker thread right after posting, while the posted data may
				// still be waiting to be added on the main thread.
				isLoading = false;
			}
		}
	}
}
