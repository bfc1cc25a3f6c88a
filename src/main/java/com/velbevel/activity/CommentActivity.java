/*
 * Shows one message at the top of a list and pages its comments below it, with a reply box in the
 * list header. onCreate reads the MessageItem from the intent, fills the reply prefix and
 * character counter, binds the header, then starts the first load. executeTask runs initTask off
 * the main thread and hands each page to finishTask, which appends it to commentList behind
 * commentAdapter. When the intent carries a MessageComment, that comment is pinned first on page
 * 1, and its copy is dropped from the first loaded page that contains it. Sending a reply posts
 * the box text and closes the screen on success.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.common.AddAttention;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CancelAttention;
import com.velbevel.common.CommentItemAdapter;
import com.velbevel.common.CommonListActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.common.UpdateStat;
import com.velbevel.data.CommentItem;
import com.velbevel.data.MessageComment;
import com.velbevel.data.MessageItem;
import com.velbevel.db.DBHelper;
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

public class CommentActivity extends CommonListActivity implements View.OnClickListener {
	
	/**
	 * Stored under BundleFlag.COMMENT_TYPE by invoke when a comment is passed. initMessage
	 * compares against it, and an intent without the extra reads as 0, so no comment is pinned.
	 */
	private static final int COMMENT_TYPE = 1;
	
	private static final String LOG_TAG = CommentActivity.class.getSimpleName();
	
	private RelativeLayout rlHeader;
	
	/**
	 * Backing list of commentAdapter; finishTask only appends to it, so rows accumulate across
	 * pages.
	 */
	private ArrayList<CommentItem> commentList;

	private CommentItemAdapter commentAdapter;
	
	private MessageItem messageItem;
	
	/**
	 * The comment passed in through the intent, built in initMessage; it stays null when none was
	 * passed.
	 */
	private CommentItem commentItem;
	
	private EditText etReply;
	
	/**
	 * Reply prefix placed in the box by setReply; a box holding only this text counts as empty
	 * when sending or leaving.
	 */
	private String preReplay;
	
	/**
	 * Set once the pinned comment's duplicate has been found in a loaded page; after that,
	 * initTask stops searching.
	 */
	private boolean isRemove;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(CommonUtil.getTitle(activity, getString(R.string.comment_title)));		
		messageItem = (MessageItem) getIntent().getSerializableExtra(BundleFlag.MESSAGE_ITEM);
		// setReply must run before updateInputMsg, because the counter listener reads preReplay.
		// Both, like initMessage, look up views in rlHeader, so initListHeader must already have
		// inflated it.
		setReply();
		updateInputMsg();
		initMessage();
		executeTask();
	}

	private void initListHeader() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rlHeader = (RelativeLayout) inflater.inflate(R.layout.comment_head, null);
		// Passing false makes the header non-selectable, so tapping it is not treated as a row
		// tap; its own views get click listeners instead.
		listView.addHeaderView(rlHeader, null, false);
		rlHeader.findViewById(R.id.messageInfo).setOnClickListener(this);
		rlHeader.findViewById(R.id.btnComment).setOnClickListener(this);
	}
	
	@Override
	protected void initListView() {
		commentList = new ArrayList<CommentItem>();		
		// The header is added before setAdapter, and later setup steps look up its views.
		initListHeader();
		commentAdapter = new CommentItemAdapter(activity, commentList);
		listView.setAdapter(commentAdapter);
	}

	private void initMessage() {
		WebView wvHead = (WebView) rlHeader.findViewById(R.id.wvHead);
		ImageView ivImage = (ImageView) rlHeader.findViewById(R.id.ivImage);
		ImageView ivAttench = (ImageView) rlHeader.findViewById(R.id.ivAttachment);
		TextView tvName = (TextView) rlHeader.findViewById(R.id.tvNickName);
		TextView tvTime = (TextView) rlHeader.findViewById(R.id.tvTime);
		TextView tvLocation = (TextView) rlHeader.findViewById(R.id.tvLocation);
		TextView tvText = (TextView) rlHeader.findViewById(R.id.tvText);
		TextView tvRetweetCount = (TextView) rlHeader.findViewById(R.id.tvRetweetCount);
		TextView tvCommentCount = (TextView) rlHeader.findViewById(R.id.tvCommentCount);
		Button btnAttention = (Button) rlHeader.findViewById(R.id.btnAttention);
		
		wvHead.setHorizontalScrollBarEnabled(false);
		wvHead.setVerticalScrollBarEnabled(false);
		wvHead.setFocusable(false);
		wvHead.clearHistory();		
		ivImage.setVisibility(View.GONE);
		// The placeholder named by SysConstant.IMAGE_URL in this page is swapped for the message's
		// mid_image, so the WebView shows just that image with zero margins.
		String img = "<html><body bottommargin=0 leftmargin=0 marginheight=0 marginwidth=0 rightmargin=0 topmargin=0>" +
		"<img src=image_url /></body></html>";
		img = img.replace(SysConstant.IMAGE_URL, messageItem.mid_image);
		wvHead.loadData(img, "text/html", "utf-8");
		
		tvName.setText(messageItem.nick_name);
		tvTime.setText(CommonUtil.getTime(activity, messageItem.date_created));
		tvLocation.setText(messageItem.site);
		tvText.setText(messageItem.content.replaceAll(SysConstant.linkPattern, ""));
		tvRetweetCount.setVisibility(View.VISIBLE);		
		tvCommentCount.setVisibility(View.VISIBLE);
		// Without cached stats, UpdateStat is started to fill the two counters. Otherwise every
		// "0" in each count string resource is replaced by the count, so a resource reading
		// "Comments(0)" with count_pl "7" becomes "Comments(7)".
		if(messageItem.topicStat == null){
			new UpdateStat(activity, messageItem, tvRetweetCount, tvCommentCount).start();
		}else {
			tvRetweetCount.setText(getString(R.string.retweet_count).replace("0", messageItem.topicStat.count_zt));
			tvCommentCount.setText(getString(R.string.comment_count).replace("0", messageItem.topicStat.count_pl));
		}
				
		if(messageItem.attach_type == SysConstant.ATTACH_IMAGE) {			
			ivAttench.setImageResource(R.drawable.attachment_photo);
			ivAttench.setVisibility(View.VISIBLE);					
		}else if(messageItem.attach_type == SysConstant.ATTACH_VIDEO) {
			ivAttench.setImageResource(R.drawable.attachment_video);
			ivAttench.setVisibility(View.VISIBLE);		}
		else {
			ivAttench.setVisibility(View.GONE);
		}
		
		// When isHasImage holds, the quoted original text is shown in rlReply. The thumbnail loads
		// from image for videos, or from attach_small for images.
		if(CommonUtil.isHasImage(messageItem)){
			View reply = findViewById(R.id.rlReply);
			reply.setVisibility(View.VISIBLE);
			TextView tvReply = (TextView) reply.findViewById(R.id.tvReply);
			tvReply.setText(CommonUtil.getRetweetText(messageItem.nick_name_ref, messageItem.content_ref));
			
			if(messageItem.attach_type == SysConstant.ATTACH_VIDEO) {
				ivImage.setVisibility(View.VISIBLE);
				CommonUtil.loadImage(activity, ivImage, messageItem.image, messageItem.attach_type, messageItem.topicid);
			}else if(messageItem.attach_type == SysConstant.ATTACH_IMAGE){
				ivImage.setVisibility(View.VISIBLE);
				CommonUtil.loadImage(activity, ivImage, messageItem.attach_small, messageItem.attach_type, messageItem.topicid);
			}
		}
		
		tvText.setMaxLines(15);
		((TextView)findViewById(R.id.tvHide)).setVisibility(View.VISIBLE);
		
		btnAttention.setVisibility(View.VISIBLE);
		// An is_attention of -1 hides the follow button. Otherwise, a stored user id found
		// following in the local database forces the state to 1; if it is not found, the incoming
		// value is kept and the button shows the add style.
		if (messageItem.is_attention != -1) {

			if (PreManager.instance().getUserId(activity).length() > 0
					&& DBHelper.getInstance(activity).isAttention(
							PreManager.instance().getUserId(activity),
							messageItem.userid)) {
				btnAttention
						.setBackgroundResource(R.drawable.btn_attention_added);
				btnAttention.setText(null);
				messageItem.is_attention = 1;
			} else {
				btnAttention.setBackgroundResource(R.drawable.btn_attention_normal);
				btnAttention.setText(R.string.attention_add);
			}
			
			// Toggles right away: the button and is_attention change while AddAttention or
			// CancelAttention runs on its own thread, and no result from that thread is read here.
			// Nothing happens unless isLogin passes, or when is_attention is neither 0 nor 1.
			btnAttention.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(CommonUtil.isLogin(activity)){
						if (messageItem.is_attention == 0) {
							CommonUtil.showToast(activity,
									R.string.attentioned);
							v.setBackgroundResource(R.drawable.btn_attention_added);
							((Button) v).setText(null);
							messageItem.is_attention = 1;
							new Thread(new AddAttention(activity, messageItem.userid ))
									.start();
						} else if (messageItem.is_attention == 1) {

							CommonUtil.showToast(activity,
									R.string.attention_cancel);
							new Thread(new CancelAttention(activity,
									messageItem.userid)).start();
							v.setBackgroundResource(R.drawable.btn_attention_normal);
							((Button) v).setText(R.string.attention_add);
							messageItem.is_attention = 0;
						}
					}

				}
			});

		} else {
			btnAttention.setVisibility(View.GONE);
		}
		
		// Copies the passed MessageComment into a CommentItem so initTask can pin it. This relies
		// on the MESSAGE_COMMENT extra being present whenever COMMENT_TYPE is 1, as invoke
		// arranges.
		if(getIntent().getIntExtra(BundleFlag.COMMENT_TYPE, 0) == COMMENT_TYPE) {
			MessageComment messageComment = (MessageComment)getIntent().getSerializableExtra(BundleFlag.MESSAGE_COMMENT);
			commentItem = new CommentItem();
			commentItem.id = messageComment.id;
			commentItem.content = messageComment.content;
			commentItem.nick_name = messageComment.nick_name;
			commentItem.time = messageComment.date_created;
			commentItem.comment_id = messageComment.comment_id;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.messageInfo:			
			// Opens the action menu chosen by the message's attachment type.
			menu(messageItem.attach_type);
			break;
		case R.id.btnComment:
			// A box still reading just the prefix shows the empty-comment toast instead of
			// sending.
			if(etReply.getText().length() != 0 && !etReply.getText().toString().equals(preReplay)) {
				sendComment();
			}else {
				CommonUtil.showToast(activity, R.string.comment_null);
			}
			break;
		default:
			break;
		}
	}
	
	private void setReply() {
		etReply = (EditText) rlHeader.findViewById(R.id.etReply);
		if(messageItem != null) {
			// The prefix is the reply string, the author's nick name and a colon; preReplay stays
			// null when no MessageItem arrived.
			preReplay = getString(R.string.reply)+messageItem.nick_name + ":";
			etReply.setText(preReplay);
		}
	}
	
	private void updateInputMsg() {
		final TextView tvInputMsg = (TextView)rlHeader.findViewById(R.id.tvInputMsg);
		// Starts at the full 140 even though the box already holds the prefix, which matches what
		// the afterTextChanged formula gives for a box holding only the prefix.
		tvInputMsg.setText(getString(R.string.input_msg) + 140);
		etReply.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// With a 12-character prefix and 40 characters in the box, the counter shows 140 - 40
			// + 12 = 112. It goes below zero once the typed text passes the limit, and nothing
			// here blocks further typing.
			@Override
			public void afterTextChanged(Editable s) {
				// the reply prefix does not count against the 140 character limit
				tvInputMsg.setText(getString(R.string.input_msg) + (140 - s.length() + preReplay.length()));
				
			}
		});
	}
	
	@Override
	protected void executeTask() {
		new AsyncTask<Void, Void, List<CommentItem>>() {
			// The page before this load: a load that brings no page leaves page here, so that the
			// next load asks for the same page again.
			int lastPage;

			@Override
			protected void onPreExecute() {
				// Saved so onPostExecute can undo the increment initTask makes when the load
				// fails.
				lastPage = page;
				// isLoading stays true until onPostExecute, so it covers the whole request.
				isLoading = true;
				showTitlePb(View.VISIBLE);
				showTitleRefresh(View.GONE);
				pbLoadingMore.setVisibility(View.VISIBLE);
				tvLoadingMore.setText(R.string.loading_msg);
			}

			@Override
			protected List<CommentItem> doInBackground(Void... params) {
				// Each listed exception is logged and becomes a null result, which onPostExecute
				// treats as a failed load.
				try {
					return (List<CommentItem>) initTask();
					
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
			protected void onPostExecute(List<CommentItem> result) {
				isLoading = false;
				// A cancelled task skips finishTask but still restores page and resets the loading
				// indicators below.
				if (!isCancelled()) {
					finishTask(result);
				}
				// Only null restores page; an empty but non-null list keeps the incremented page.
				if (result == null) {
					page = lastPage;
				}
				showTitlePb(View.GONE);
				showTitleRefresh(View.VISIBLE);
				pbLoadingMore.setVisibility(View.GONE);
				tvLoadingMore.setText(R.string.loading_more);
				// Once initTask has reported a short page, the load-more footer is removed.
				if (!hasMore) {
					listView.removeFooterView(footer);
				}
			}

		}.execute();
	}
	
	private void sendComment() {
		new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(activity);
				pd.setMessage(getString(R.string.comment_msg));
				pd.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The whole box text, prefix included, is sent as the comment on
					// messageItem.topicid.
					return JsonHelper.instance().sendComment(
							PreManager.instance().getUserName(activity),
							PreManager.instance().getUserPwd(activity),
							CommonUtil.getIMEI(activity),
							PreManager.instance().getUserId(activity),
							messageItem.topicid,
							etReply.getText().toString());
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
				// Any caught exception reports failure, so onPostExecute shows the failure toast
				// and the screen stays open with the text intact.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The progress dialog is dismissed on both outcomes; only success closes the
				// activity.
				pd.dismiss();
				if (result) {
					CommonUtil.showToast(activity, R.string.comment_success);
					finish();
				} else {
					CommonUtil.showToast(activity, R.string.comment_failed);
				}
			}

		}.execute();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 100 is the discard-reply confirmation raised from dispatchKeyEvent. Yes finishes the
		// activity, No only closes the dialog, and setCancelable(false) keeps the back key from
		// dismissing it.
		case 100:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.dailog_title);
			b.setMessage(R.string.lose_data_msg);
			b.setCancelable(false);
			b.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			b.setNegativeButton(R.string.btn_no, null);
			dialog = b.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Back presses on ACTION_DOWN are intercepted only while the box holds text other than the
		// bare prefix. Returning true consumes the event, so the activity stays open until the
		// dialog is answered.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((etReply.getText().length() > 0) && !etReply.getText().toString().equals(preReplay)) {
				showDialog(100);
				result = true;
			} else {
				result = super.dispatchKeyEvent(event);
			}
		} else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	/**
	 * Passing null for messageComment opens the screen without a pinned comment, since
	 * COMMENT_TYPE is then absent.
	 */
	public static void invoke(Activity activity, MessageItem messageItem, MessageComment messageComment) {
		Intent intent = new Intent(activity, CommentActivity.class);
		intent.putExtra(BundleFlag.MESSAGE_ITEM, messageItem);
		if(messageComment != null) {
			intent.putExtra(BundleFlag.MESSAGE_COMMENT, messageComment);			
			intent.putExtra(BundleFlag.COMMENT_TYPE, COMMENT_TYPE);
		}
		activity.startActivity(intent);
	}
	
	@Override
	protected void finishTask(List<? extends Object> result) {
		// Non-empty pages are appended and shown. An empty or null first page shows a toast and
		// sets noData, while an empty later page changes nothing.
		if (result != null && result.size() > 0) {
			if(noData) {
				listView.setVisibility(View.VISIBLE);
				noData = false;
			}
			commentList.addAll((List<CommentItem>) result);
			commentAdapter.notifyDataSetChanged();
			// result is the page list whose items were just copied into commentList, so
			// clearing it leaves the adapter's data intact.
			result.clear();
		}else if(page == 1){
			CommonUtil.showToast(activity, R.string.comment_no_data);
			noData = true;
		}
	}

	@Override
	protected List<? extends Object> initTask() throws HttpResponseException,
			ClientProtocolException, SocketException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		// page is incremented before the request, so the first call asks for page 1. A request
		// that throws leaves it to executeTask to put page back.
		List<CommentItem> tmpList = JsonHelper.instance().getYtTopicComment(PreManager.instance().getUserName(activity),
				PreManager.instance().getUserPwd(activity),
				CommonUtil.getIMEI(activity),
				PreManager.instance().getUserId(activity),
				messageItem.topicid, ++page, SysConstant.DEFAULT_PAGE_SIZE);
		if(tmpList != null && tmpList.size() > 0) {
			// A page shorter than DEFAULT_PAGE_SIZE ends paging. The size is counted before the
			// pinned comment is added, so a full first page plus the pin still counts as full. An
			// empty or null page leaves hasMore as it was.
			if(tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {
				hasMore = false;
			}else{
				hasMore = true;
			}
			int size;
			// the passed-in comment is shown first; drop its duplicate from the loaded pages
			if(!isRemove && commentItem != null) {
				// On page 1 the pinned comment goes to index 0 whether or not a duplicate was
				// found; later pages only remove the duplicate. Removal stops at the first
				// matching comment_id. If page 1 held no match, isRemove stays false and later
				// pages keep searching.
				if(page == 1) {
					size = tmpList.size();
					for(int i = 0; i < size; i++) {
						if(tmpList.get(i).comment_id == commentItem.comment_id) {
							tmpList.remove(i);
							isRemove = true;
							break;
						}
					}
					tmpList.add(0, commentItem);
				}else{
					size = tmpList.size();
					for(int i = 0; i < size; i++) {
						if(tmpList.get(i).comment_id == commentItem.comment_id) {
							tmpList.remove(i);
							isRemove = true;
							break;
						}
					}
				}
			}
		}
		return tmpList;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	@Override
	protected void menu(final int attachType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_title);
		int resId;
		// Video and image menus route to menuPlayAction, and all others route to menuAction.
		if (attachType == SysConstant.ATTACH_VIDEO) {
			resId = R.array.comment_play_menu;
		} else if (attachType == SysConstant.ATTACH_IMAGE) {
			resId = R.array.comment_image_menu;
		} else {
			resId = R.array.comment_menu;
		}
		builder.setItems(resId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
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
		switch (which) {
		case 0:
			if(CommonUtil.isLogin(activity)) {
				addFavorite(messageItem);
			}
			break;

		case 1:
			if(CommonUtil.isLogin(activity)) {
				getShareInfo(messageItem);
			}
			break;
		}
	}
	
	@Override
	protected void menuPlayAction(int which) {
	   // Positions follow comment_play_menu or comment_image_menu. Position 0 opens the image
	   // viewer for image attachments and plays the video otherwise; favorite and share then sit
	   // one place later than in menuAction.
	   switch (which) {
		case 0:
			if (messageItem.attach_type == SysConstant.ATTACH_IMAGE) {
				ImageActivity.invoke(activity, messageItem.attach);
				break;
			} 
			CommonUtil.playVideo(activity, messageItem.attach);
			break;
		case 1:
			if(CommonUtil.isLogin(activity)) {
				addFavorite(messageItem);
			}
			break;
		case 2:
			if(CommonUtil.isLogin(activity)) {
				getShareInfo(messageItem);
			}
			break;
			
		}
   }
	
}
