/*
 * Lists the user's favorited messages page by page, using the paging state, list and message
 * adapter held by CommonListActivity. onCreate starts the first load; initTask fetches one page
 * and sets hasMore, and finishTask appends that page or, on an empty first page, hides the list.
 * Each message's menu depends on its attachment type, and its choices include retweeting,
 * commenting and opening the attachment.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velbevel.R;
import com.velbevel.common.CommonListActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.MessageItem;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class FavoriteActivity extends CommonListActivity {

	public static final String LOG_TAG = FavoriteActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(CommonUtil.getTitle(activity,
				getString(R.string.favroite_title)));
		// The activity itself handles row taps.
		listView.setOnItemClickListener(this);
		executeTask();
	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	@Override
	protected List<? extends Object> initTask() throws HttpResponseException,
			ClientProtocolException, SocketException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		// tmpList and messageList are shared with the base list activity; each page is appended to
		// messageList in finishTask.
		tmpList = JsonHelper.instance().getFavorite(
				PreManager.instance().getUserName(activity),
				PreManager.instance().getUserPwd(activity),
				CommonUtil.getIMEI(activity),
				PreManager.instance().getUserId(activity), ++page, SysConstant.DEFAULT_PAGE_SIZE);
		if(tmpList != null && tmpList.size() >= 0) {
			// A page shorter than DEFAULT_PAGE_SIZE ends paging; a null result leaves hasMore
			// unchanged.
			if (tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {
				hasMore = false;
			} else {
				hasMore = true;
			}
		}
		return tmpList;
	}

	@Override
	protected void finishTask(List<? extends Object> result) {
		// Non-empty pages are appended to messageList. An empty first page hides the list and sets
		// noData, and the next non-empty page reverses that by showing the list again.
		if (result != null && result.size() > 0) {
			if(noData) {
				listView.setVisibility(View.VISIBLE);
				noData = false;
			}
			messageList.addAll((List<MessageItem>) result);
			messageAdapter.notifyDataSetChanged();
			// The items were just copied into messageList, so clearing the returned list leaves
			// the adapter's rows intact.
			result.clear();
		}else if(page == 1){
			listView.setVisibility(View.GONE);
			CommonUtil.showToast(activity, R.string.favorite_no_data);
			noData = true;
		}
	}
	
	@Override
	protected void menu(final int attachType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_title);
		int resId;
		// Type 2 uses the play menu, photos the image menu and all other types the plain menu.
		if(attachType == SysConstant.ATTACH_VIDEO) {
			resId = R.array.favorite_play_menu;
		}else if(attachType == SysConstant.ATTACH_IMAGE){
			resId = R.array.favorite_image_menu;
		}else {
			resId = R.array.favorite_menu;
		}
			// Video and image menus carry an extra play entry and go to menuPlayAction; others go
			// to menuAction.
			builder.setItems(resId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(attachType == SysConstant.ATTACH_VIDEO || attachType == SysConstant.ATTACH_IMAGE) {
						menuPlayAction(which);
					}else {
						menuAction(which);
					}
				}
			});
			builder.show();
	}
	
	@Override
	protected void menuAction(int which) {
		// Positions follow favorite_menu. Position 0 runs collapsedAction, 1 retweets and 2
		// comments, the last two only after isLogin passes; the comment screen opens with no
		// pinned comment.
		switch (which) {
		case 0:
			collapsedAction();
			break;

		case 1:
			if(CommonUtil.isLogin(activity)) {
				RetweetActivity.invoke(activity, selectedMessageItem);
			}
			break;

		case 2:
			if(CommonUtil.isLogin(activity)) {
				CommentActivity.invoke(activity, selectedMessageItem, null);
			}
			break;
			
		}
		
	}
	
	@Override
	protected void menuPlayAction(int which) {
		// Same as menuAction shifted by one place. Position 1 opens the image viewer for image
		// attachments and plays the video otherwise.
		switch (which) {
		case 0:
			collapsedAction();
			break;
		case 1:
			if(selectedMessageItem.attach_type == SysConstant.ATTACH_IMAGE) {
				ImageActivity.invoke(activity, selectedMessageItem.attach);
				break;
			}
			CommonUtil.playVideo(activity, selectedMessageItem.attach);
			break;
		case 2:
			if(CommonUtil.isLogin(activity)) {
				RetweetActivity.invoke(activity, selectedMessageItem);
			}
			break;

		case 3:
			if(CommonUtil.isLogin(activity)) {
				CommentActivity.invoke(activity, selectedMessageItem, null);
			}
			break;
			
		}
		
	}
	
	public static void invoke(Activity activity) {
		activity.startActivity(new Intent(activity, FavoriteActivity.class));
	}

}
