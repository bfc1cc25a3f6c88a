/*
 * Shows the home message feed as a paged list on top of CommonListActivity, with a tappable
 * comment banner above it that opens MessageCommentActivity. Each load goes through the base
 * class's executeTask, which calls initTask to get the new-comment count and the next page, then
 * passes that page to finishTask. finishTask updates the banner and appends the page to
 * messageList. Row menus are chosen by attachment type, and the tapped index goes to menuAction or
 * menuPlayAction, which act on selectedMessageItem.
 */
package com.velbevel.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.activity.CommentActivity;
import com.velbevel.activity.ImageActivity;
import com.velbevel.activity.MessageCommentActivity;
import com.velbevel.common.CommonListActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.MessageItemAdapter;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.MessageItem;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class HomeActivity extends CommonListActivity {
    public static final String LOG_TAG = HomeActivity.class.getSimpleName();

    private TextView tvMsg;
    /**
     * Unread-comment count as text; initTask sets it and finishTask shows it in the banner unless
     * it is "0".
     */
    private String newComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(CommonUtil.getTitle(activity, getString(R.string.home_title)));

        listView.setOnItemClickListener(this);

        tvMsg = (TextView) findViewById(R.id.tvMsg);
        // The banner starts without a count; finishTask adds "(n)" in a colored font once a
        // nonzero count is known.
        tvMsg.setText(Html.fromHtml("<u>" + getString(R.string.home_comment) + "</u>"));

        // The banner is wired up before the first load starts.
        initComment();

        executeTask();
    }

    @Override
    protected void initListView() {
        // finishTask later appends into this same messageList and then notifies messageAdapter.
        messageList = new ArrayList<MessageItem>();
        messageAdapter = new MessageItemAdapter(activity, messageList, false);
        listView.setAdapter(messageAdapter);
    }

    private void initComment() {
        final LinearLayout llMsg = (LinearLayout) findViewById(R.id.llMsg);
        llMsg.setVisibility(View.VISIBLE);
        llMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageCommentActivity.invoke(activity);
            }
        });
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected boolean showAttention() {
        return false;
    }

    /**
     * Sets newComment first, then fetches the next page; tmpList is handed on to finishTask, which
     * appends it to messageList.
     */
    @Override
    protected List<? extends Object> initTask() throws JsonParseException, HttpResponseException,
            ClientProtocolException, UnknownHostException, UnsupportedEncodingException, IOException {
        // A stored nonzero count wins and is used up: a saved 3 becomes newComment "3" and the
        // stored value is reset to 0, so it shows only once. Otherwise the server is asked for
        // comments since the saved comment time.
        int commentCount = PreManager.instance().getCommentCount(activity);

        if (commentCount != 0) {
            newComment = Integer.toString(commentCount);
            PreManager.instance().saveCommentCount(activity, 0);
        } else {
            newComment = JsonHelper.instance()
                    .checkNewComment(PreManager.instance().getUserName(activity),
                            PreManager.instance().getUserPwd(activity), CommonUtil.getIMEI(activity),
                            PreManager.instance().getUserId(activity), PreManager.instance().getCommentTime(activity));
            // The time is saved only for a nonzero answer, so after a "0" reply the next check
            // still starts from the earlier time.
            if (!newComment.equals("0")) {
                PreManager.instance().saveCommentTime(activity, System.currentTimeMillis());
            }
        }

        // ++page advances the page before the request; if the call throws, executeTask puts it
        // back.
        tmpList = JsonHelper.instance().getHome(PreManager.instance().getUserName(activity),
                PreManager.instance().getUserPwd(activity), CommonUtil.getIMEI(activity),
                PreManager.instance().getUserId(activity), ++page, SysConstant.DEFAULT_PAGE_SIZE);
        // A null page leaves hasMore as it was. A page shorter than DEFAULT_PAGE_SIZE marks the
        // end; a full page keeps paging, even if the next page turns out empty.
        if (tmpList != null && tmpList.size() >= 0) {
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
        // The null check covers a load that failed before newComment was set; "0" keeps the plain
        // banner.
        if (newComment != null && !newComment.equals("0")) {
            tvMsg.setText(Html.fromHtml("<u>" + getString(R.string.home_comment) + "</u><font color=\"#b0f2ff\">("
                    + newComment + ")</font>"));
        }
        if (result != null && result.size() > 0) {
            // noData is set when page 1 came back empty; a later non-empty page shows the list
            // again.
            if (noData) {
                listView.setVisibility(View.VISIBLE);
                noData = false;
            }
            messageList.addAll((List<MessageItem>) result);
            messageAdapter.notifyDataSetChanged();
            // result is tmpList, now copied into messageList, so clearing it leaves the shown
            // rows intact.
            result.clear();
        } else {
            // Only an empty first page hides the list and shows the toast; an empty later page
            // leaves the rows already shown.
            if (page == 1) {
                listView.setVisibility(View.GONE);
                CommonUtil.showToast(activity, R.string.home_no_data);
                noData = true;
            }
        }
    }

    /**
     * The same attachType test picks both the menu array and the handler, so video and image rows
     * use the layout menuPlayAction reads (indices 0–4) and all other rows use the one menuAction
     * reads (0–3). attachType is final so the listener can read it.
     */
    @Override
    protected void menu(final int attachType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_title);
        int resId;
        // 2 = video, 1 = image
        if (attachType == SysConstant.ATTACH_VIDEO) {
            resId = R.array.home_play_menu;
        } else if (attachType == SysConstant.ATTACH_IMAGE) {
            resId = R.array.home_image_menu;
        } else {
            resId = R.array.home_menu;
        }
        builder.setItems(resId, new DialogInterface.OnClickListener() {
            @Override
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

    /**
     * which is the tapped index: 0 runs collapsedAction, 1 opens comments, 2 adds a favorite and 3
     * shares; any other index does nothing. Favorite and share need a login.
     */
    @Override
    protected void menuAction(int which) {
        switch (which) {
        case 0:
            collapsedAction();
            break;
        case 1:
            if (CommonUtil.isLogin(activity)) {
                // is_attention is set to -1 only for a logged-in user, and the comment screen
                // opens either way.
                selectedMessageItem.is_attention = -1;
            }
            CommentActivity.invoke(activity, selectedMessageItem, null);
            break;
        case 2:
            if (CommonUtil.isLogin(activity)) {
                addFavorite(selectedMessageItem);
            }
            break;
        case 3:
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
            // Index 1 opens ImageActivity for image rows and plays the attach value for any other
            // row, which here means video.
            if (selectedMessageItem.attach_type == SysConstant.ATTACH_IMAGE) {
                ImageActivity.invoke(activity, selectedMessageItem.attach);
            } else {
                CommonUtil.playVideo(activity, selectedMessageItem.attach);
            }
            break;
        case 2:
            // Here is_attention is reset before the login check, and the comment screen opens only
            // when logged in, unlike index 1 in menuAction.
            selectedMessageItem.is_attention = -1;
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

    /**
     * Starts HomeActivity from the given activity with no extras.
     */
    public static void invoke(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }
}
