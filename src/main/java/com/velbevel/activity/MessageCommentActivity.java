/*
 * Lists the signed-in user's comments one page at a time. initListView binds commentList to the
 * adapter. executeTask runs an AsyncTask whose background step calls initTask to fetch the next
 * page with the stored credentials; its onPostExecute passes the page to finishTask, which appends
 * the rows or shows the empty state. The fields page, hasMore, isLoading and noData from
 * CommonListActivity carry state between loads. Tapping a row copies that comment into a
 * MessageItem and opens CommentActivity.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.velbevel.R;
import com.velbevel.common.CommonListActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.MessageCommentAdapter;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.MessageComment;
import com.velbevel.data.MessageItem;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class MessageCommentActivity extends CommonListActivity {

	private static final String LOG_TAG = MessageCommentActivity.class
			.getSimpleName();
	private ArrayList<MessageComment> commentList;
	private MessageCommentAdapter messageCommentAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content view is set, so this runs ahead of
		// the base onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTitle(CommonUtil.getTitle(activity,
				getString(R.string.comment_list_itle)));
		listView.setOnItemClickListener(this);
		// The first page loads as soon as the screen is created.
		executeTask();

	}

	@Override
	protected void menu(int attachType) {

	}

	@Override
	protected void menuAction(int which) {

	}

	@Override
	protected void menuPlayAction(int which) {

	}

	@Override
	protected void initListView() {

		// The adapter keeps this same list instance. finishTask appends into it, so
		// notifyDataSetChanged is enough; assigning a new list would leave the adapter showing the
		// old one.
		commentList = new ArrayList<MessageComment>();
		messageCommentAdapter = new MessageCommentAdapter(activity, commentList);
		listView.setAdapter(messageCommentAdapter);
	}

	public static void invoke(Activity activity) {

		Intent intent = new Intent(activity, MessageCommentActivity.class);
		activity.startActivity(intent);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// CommentActivity takes a MessageItem, so the comment's fields are copied across. Only
		// content is renamed, taken from content_text.
		MessageItem messageItem = new MessageItem();
		MessageComment messageComment = commentList.get(position);
		messageItem.topicid = messageComment.topicid;
		messageItem.nick_name = messageComment.nick_name;
		messageItem.content = messageComment.content_text;
		messageItem.attach = messageComment.attach;
		messageItem.attach_small = messageComment.attach_small;
		messageItem.attach_src = messageComment.attach_src;
		messageItem.attach_type = messageComment.attach_type;
		messageItem.date_created = messageComment.date_created;
		messageItem.image = messageComment.image;
		messageItem.orignal_id = messageComment.orignal_id;
		messageItem.mid_image = messageComment.mid_image;
		messageItem.site = messageComment.site;
		messageItem.is_attention = -1;
		CommentActivity.invoke(activity, messageItem, messageComment);

	}

	@Override
	protected void executeTask() {
		new AsyncTask<Void, Void, List<MessageComment>>() {
			// The page before this load: a load that brings no page leaves page here, so that the
			// next load asks for the same page again.
			int lastPage;

			@Override
			protected void onPreExecute() {
				lastPage = page;
				// Stays true until onPostExecute, which covers the whole request.
				isLoading = true;
				showTitlePb(View.VISIBLE);
				showTitleRefresh(View.GONE);
				pbLoadingMore.setVisibility(View.VISIBLE);
				tvLoadingMore.setText(R.string.loading_msg);
			}

			@Override
			protected List<MessageComment> doInBackground(Void... params) {
				try {
					// The cast holds because initTask returns the list from getUserComment.
					return (List<MessageComment>) initTask();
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
				// Any logged failure yields null, which onPostExecute handles like a missing page.
				return null;
			}

			@Override
			protected void onPostExecute(List<MessageComment> result) {
				isLoading = false;
				// Only a task that was not cancelled changes the list.
				if (!isCancelled()) {
					finishTask(result);
				}
				// Example: page was 2, initTask raised it to 3, and the request failed, so page
				// returns to 2 and the next load asks for page 3 again. An empty but non-null list
				// keeps the advanced page.
				if (result == null) {
					page = lastPage;
				}
				showTitlePb(View.GONE);
				showTitleRefresh(View.VISIBLE);
				pbLoadingMore.setVisibility(View.GONE);
				tvLoadingMore.setText(R.string.loading_more);
				// After a short page the footer is removed, so the list offers no further
				// load-more row.
				if (!hasMore) {
					listView.removeFooterView(footer);
				}

			}
		}.execute();
	}

	@Override
	protected void finishTask(List<? extends Object> result) {
		if (result != null && result.size() > 0) {
			// The list was hidden by an earlier empty first load, so it is shown again now that
			// rows exist.
			if (noData) {
				listView.setVisibility(View.VISIBLE);
				noData = false;
			}
			commentList.addAll((List<MessageComment>) result);
			messageCommentAdapter.notifyDataSetChanged();
			// result is the page just fetched, now copied into commentList, so clearing it
			// leaves the adapter's rows intact.
			result.clear();
		} else {
			// A failed or empty first load still sees page 1 here, because onPostExecute reverts
			// page only after finishTask returns.
			if (page == 1) {
				listView.setVisibility(View.GONE);
				CommonUtil.showToast(activity, R.string.comment_no_data);
				noData = true;
			}
		}
	}

	@Override
	protected List<? extends Object> initTask() throws HttpResponseException,
			ClientProtocolException, SocketException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		// The pre-increment moves to the next page before the request. Username, password and user
		// id come from PreManager, along with the device IMEI.
		List<MessageComment> tmpList = JsonHelper.instance().getUserComment(
				PreManager.instance().getUserName(activity),
				PreManager.instance().getUserPwd(activity),
				CommonUtil.getIMEI(activity),
				PreManager.instance().getUserId(activity), ++page, SysConstant.DEFAULT_PAGE_SIZE);
		if (tmpList != null && tmpList.size() > 0) {
			// A page of exactly DEFAULT_PAGE_SIZE rows keeps hasMore true, and one row fewer sets
			// it false. A null or empty result leaves hasMore unchanged.
			if (tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {
				hasMore = false;
			} else {
				hasMore = true;
			}
		}
		return tmpList;
	}
}
