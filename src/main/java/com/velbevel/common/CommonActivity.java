/*
 * Gives list screens of message items their shared behaviour: a custom title bar, a "loading more"
 * footer, paged loading, and rows that expand when tapped. Scrolling to the end or tapping the
 * footer starts a load. Subclasses supply the load through initTask (the blocking fetch),
 * executeTask (which starts it) and finishTask (which takes the result), plus the menu hooks. The
 * fields page, isLoading and hasMore are shared between those hooks and the scroll and footer
 * listeners, which start a load only while none runs and more data is expected. Favorite and share
 * requests run as their own background tasks behind a progress dialog and report by toast.
 */
package com.velbevel.common;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.data.MessageItem;
import com.velbevel.data.ShareTopic;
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

/**
 * Acts as the list's scroll and item-click listener once registered; the abstract hooks decide how
 * each screen fetches and shows its data.
 */
public abstract class CommonActivity extends ListActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
    private static final String LOG_TAG = CommonActivity.class.getSimpleName();
    /**
     * Page position for paged loading, starting at 0; the load task in CommonListActivity puts it
     * back to its earlier value when a load returns null.
     */
    protected int page = 0;
    /**
     * The activity itself, set in CommonListActivity.onCreate, used as the Context for dialogs,
     * toasts, preferences and the database.
     */
    protected Activity activity;
    /**
     * True while a load task runs; both load triggers check it so a second load is not started on
     * top of the first.
     */
    protected boolean isLoading;
    /**
     * Both load triggers require it, and once it is false after a load the footer is removed from
     * the list.
     */
    protected boolean hasMore;
    protected boolean noData;
    /**
     * Gate for showTitleRefresh: while false, the refresh icon's visibility is never changed.
     */
    protected boolean showRefresh;
    /**
     * Backing list of the adapter; onItemClick indexes it directly with the clicked position.
     */
    protected ArrayList<MessageItem> messageList;
    protected MessageItemAdapter messageAdapter;
    protected View footer;
    protected TextView tvLoadingMore;
    protected ProgressBar pbLoadingMore;
    protected List<MessageItem> tmpList;
    protected ListView listView;
    /**
     * The running page load, kept so finish can cancel it.
     */
    protected AsyncTask<Void, Void, List<? extends Object>> loadTask;
    /**
     * Row view expanded by the last tap; it is collapsed before another row expands.
     */
    protected View lastClickView;
    protected RelativeLayout rlTitleBar;
    private TextView tvTitle;
    private ImageView ivRefresh;
    private ProgressBar pbTitle;
    /**
     * Item of the last tapped row, left for the menu hooks to act on.
     */
    protected MessageItem selectedMessageItem;

    /**
     * Gets the initTask result on the UI thread; in CommonListActivity it is null when the fetch
     * threw, and it is not called for a cancelled task.
     */
    protected abstract void finishTask(List<? extends Object> list);

    /**
     * Starts a load; the scroll listener and the footer click call it.
     */
    protected abstract void executeTask();

    /**
     * Blocking fetch run off the UI thread; CommonListActivity's task logs each declared exception
     * and treats it as a null result.
     */
    protected abstract List<? extends Object> initTask() throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException;

    /**
     * Called with the selected item's attach type when a row that is already expanded is tapped
     * again.
     */
    protected abstract void menu(int type);

    protected abstract void menuAction(int type);

    protected abstract void menuPlayAction(int type);

    /**
     * Called from onCreate after initListFooter, because addFooterView must come before setAdapter
     * on older Android versions.
     */
    protected abstract void initListView();

    /**
     * Must run after setContentView and before setTitle, showTitleRefresh or showTitlePb, which
     * use the fields cached here.
     */
    protected void initTitleView()
    {
        rlTitleBar = (RelativeLayout)findViewById(R.id.titleBar);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        ivRefresh = (ImageView)findViewById(R.id.ivRefresh);
        pbTitle = (ProgressBar)findViewById(R.id.pbTitle);
    }


    /**
     * Overrides Activity.setTitle so the text goes to the custom title bar, since
     * CommonListActivity turns off the window title.
     */
    public void setTitle(CharSequence title)
    {
        tvTitle.setText(title);
    }

    protected void showTitleRefresh(int visibility)
    {
        if(showRefresh)
        {
            ivRefresh.setVisibility(visibility);
        }
    }

    protected void showTitlePb(int visibility)
    {
        pbTitle.setVisibility(visibility);
    }

    /**
     * Subclasses return false to keep the follow button hidden on expanded rows.
     */
    protected boolean showAttention()
    {
        return true;
    }

    /**
     * Inflates the footer against the list for layout params without attaching it, then adds it as
     * a non-selectable footer with its text and progress views cached.
     */
    protected void initListFooter()
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(R.layout.loading_more, getListView(), false);
        getListView().addFooterView(footer, null, false);
        tvLoadingMore = (TextView)footer.findViewById(R.id.tvLoadingMore);
        pbLoadingMore = (ProgressBar)footer.findViewById(R.id.pbLoadingMore);
        footer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Manual "load more" only when auto loading is off
                if (!PreManager.instance().isAutoLoading(activity) && !isLoading && hasMore)
                {
                    executeTask();
                }
            }
        });
    }

    /**
     * The first tap on a row collapses the previous row and expands this one; a tap on a row
     * already expanded opens the menu instead.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectedMessageItem = messageList.get(position);
        // A visible tvHide marks this row as already expanded, so a second tap
        // opens the menu for its attach type instead of expanding again.
        if(view.findViewById(R.id.tvHide).getVisibility() == View.VISIBLE)
        {
            menu(selectedMessageItem.attach_type);
        }
        else
        {
            // Before any row was tapped, the first visible child is collapsed instead.
            if(lastClickView == null)
            {
                lastClickView = listView.getChildAt(0);
            }

            // Collapse the previously expanded row
            lastClickView.findViewById(R.id.tvRetweetCount).setVisibility(View.GONE);
            lastClickView.findViewById(R.id.tvCommentCount).setVisibility(View.GONE);
            ((TextView)lastClickView.findViewById(R.id.tvText)).setMaxLines(1);
            ((TextView)lastClickView.findViewById(R.id.tvHide)).setVisibility(View.GONE);
            lastClickView.findViewById(R.id.btnAttention).setVisibility(View.GONE);
            lastClickView.findViewById(R.id.rlReply).setVisibility(View.GONE);

            TextView tvRetweetCount = (TextView)view.findViewById(R.id.tvRetweetCount);
            TextView tvCommentCount = (TextView)view.findViewById(R.id.tvCommentCount);
            tvRetweetCount.setVisibility(View.VISIBLE);
            tvCommentCount.setVisibility(View.VISIBLE);

            // Counts not fetched yet are left to UpdateStat with the two views; cached counts are
            // written directly.
            if(selectedMessageItem.topicStat == null)
            {
                new UpdateStat(activity, selectedMessageItem, tvRetweetCount, tvCommentCount).start();
            }
            else
            {
                // Every '0' character in the resource text is replaced by the count, so with
                // count_zt "12" a "0" in the text shows as "12".
                tvRetweetCount.setText(getString(R.string.retweet_count).replace("0", selectedMessageItem.topicStat.count_zt));
                tvCommentCount.setText(getString(R.string.comment_count).replace("0", selectedMessageItem.topicStat.count_pl));
            }

            // An is_attention of -1 hides the follow button for this row.
            if(showAttention() && selectedMessageItem.is_attention != -1)
            {
                Button btnAttention = (Button)view.findViewById(R.id.btnAttention);
                btnAttention.setVisibility(View.VISIBLE);
                // Shown as followed only when a user id is stored and the local database says that
                // user follows the author; the item is then set to 1.
                if(PreManager.instance().getUserId(activity).length() > 0 && DBHelper.getInstance(activity).isAttention(PreManager.instance().getUserId(activity), selectedMessageItem.userid))
                {
                    btnAttention.setBackgroundResource(R.drawable.btn_attention_added);
                    btnAttention.setText(null);
                    selectedMessageItem.is_attention = 1;
                }
                else
                {
                    btnAttention.setBackgroundResource(R.drawable.btn_attention_normal);
                    btnAttention.setText(R.string.attention_add);
                }
            }
            else
            {
                view.findViewById(R.id.btnAttention).setVisibility(View.GONE);
            }
            
            ((TextView)view.findViewById(R.id.tvText)).setMaxLines(50);
            ((TextView)view.findViewById(R.id.tvHide)).setVisibility(View.VISIBLE);
            // The reply block shows only when isHasImage is true; its image stays hidden unless
            // the attachment is a video (loads image) or an image (loads attach_small).
            if(CommonUtil.isHasImage(selectedMessageItem))
            {
                view.findViewById(R.id.rlReply).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tvReply)).setText(CommonUtil.getRetweetText(selectedMessageItem.nick_name_ref, selectedMessageItem.content_ref));
                ImageView ivImage = (ImageView)view.findViewById(R.id.ivImage);
                ivImage.setVisibility(View.GONE);
                if(selectedMessageItem.attach_type == SysConstant.ATTACH_VIDEO)
                {
                    ivImage.setVisibility(View.VISIBLE);
                    CommonUtil.loadImage(activity, ivImage, selectedMessageItem.image, selectedMessageItem.attach_type, selectedMessageItem.topicid);
                }
                else if(selectedMessageItem.attach_type == SysConstant.ATTACH_IMAGE)
                {
                    ivImage.setVisibility(View.VISIBLE);
                    CommonUtil.loadImage(activity, ivImage, selectedMessageItem.attach_small, selectedMessageItem.attach_type, selectedMessageItem.topicid);
                }
            }
            messageAdapter.setCurrentItem(position);
        }

        // Set on both branches, so a second tap on an expanded row also records it.
        lastClickView = view;
    }

    /**
     * Collapses the last expanded row the same way onItemClick does, without expanding another.
     */
    protected void collapsedAction()
    {
        if(lastClickView == null)
        {
            lastClickView = listView.getChildAt(0);
        }

        lastClickView.findViewById(R.id.btnAttention).setVisibility(View.GONE);
        lastClickView.findViewById(R.id.rlReply).setVisibility(View.GONE);
        ((TextView)lastClickView.findViewById(R.id.tvText)).setMaxLines(1);
        lastClickView.findViewById(R.id.tvHide).setVisibility(View.GONE);
        lastClickView.findViewById(R.id.tvRetweetCount).setVisibility(View.GONE);
        lastClickView.findViewById(R.id.tvCommentCount).setVisibility(View.GONE);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // totalItemCount counts the footer, so the test passes when the last row is on screen:
        // first 10, visible 5, total 15 gives 10 + 5 == 15 and loads.
        if (firstVisibleItem + visibleItemCount == totalItemCount && PreManager.instance().isAutoLoading(activity) && !isLoading && hasMore)
        {
            executeTask();
        }
    }

    /**
     * A null item or any caught exception leaves the result null, which shows the failure toast.
     */
    protected void addFavorite(final MessageItem messageItem)
    {
        new AsyncTask<Void, Void, String>()
        {
            ProgressDialog pd;
            @Override
            protected void onPreExecute()
            {
                pd = new ProgressDialog(activity);
                pd.setMessage(getString(R.string.favorite_msg));
                pd.show();
            }
            @Override
            protected String doInBackground(Void... params)
            {
                String result = null;
                if(messageItem != null)
                {
                    try
                    {
                        result = JsonHelper.instance().addFavorite(PreManager.instance().getUserName(activity), PreManager.instance().getUserPwd(activity),
                                CommonUtil.getIMEI(activity), messageItem.topicid, PreManager.instance().getUserId(activity));
                    }
                    catch (HttpResponseException e)
                    {
                        Log.e(LOG_TAG, "HttpResponseException", e);
                    }
                    catch (ClientProtocolException e)
                    {
                        Log.e(LOG_TAG, "ClientProtocolException", e);
                    }
                    catch (SocketException e)
                    {
                        Log.e(LOG_TAG, "SocketException", e);
                    }
                    catch (JsonParseException e)
                    {
                        Log.e(LOG_TAG, "JsonParseException", e);
                    }
                    catch (UnknownHostException e)
                    {
                        Log.e(LOG_TAG, "UnknownHostException", e);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        Log.e(LOG_TAG, "UnsupportedEncodingException", e);
                    }
                    catch (IOException e)
                    {
                        Log.e(LOG_TAG, "IOException", e);
                    }
                }
                return result;
            }
            @Override
            protected void onPostExecute(String result)
            {
                pd.dismiss();
                if(result != null)
                {
                    // A result other than succ, fail or EXIST shows no toast at all.
                    if ("succ".equals(result))
                    {
                        CommonUtil.showToast(activity, R.string.favorite_success);
                    }
                    else if ("fail".equals(result))
                    {
                        CommonUtil.showToast(activity, R.string.favorite_fail);
                    }
                    else if (JsonHelper.EXIST.equals(result))
                    {
                        CommonUtil.showToast(activity, R.string.favorite_exist);
                    }
                }
                else
                {
                    CommonUtil.showToast(activity, R.string.favorite_fail);
                }
            }
        }.execute();
    }

    /**
     * The shared text is the fetched content followed by the item's content and attachment; a
     * SocketException is caught by the IOException branch, and any caught error gives null and a
     * failure toast.
     */
    protected void getShareInfo(final MessageItem messageItem)
    {
        new AsyncTask<Void, Void, ShareTopic>()
        {
            ProgressDialog pd;
            @Override
            protected void onPreExecute()
            {
                pd = new ProgressDialog(activity);
                pd.setMessage(getString(R.string.share_info));
                pd.show();
            }
            @Override
            protected ShareTopic doInBackground(Void... params)
            {
                ShareTopic topic = null;
                try
                {
                    topic = JsonHelper.instance().shareTopic(PreManager.instance().getUserName(activity), PreManager.instance().getUserPwd(activity),
                            CommonUtil.getIMEI(activity), PreManager.instance().getUserId(activity));
                }
                catch (HttpResponseException e)
                {
                    Log.e(LOG_TAG, "HttpResponseException", e);
                }
                catch (ClientProtocolException e)
                {
                    Log.e(LOG_TAG, "ClientProtocolException", e);
                }
                catch (JsonParseException e)
                {
                    Log.e(LOG_TAG, "JsonParseException", e);
                }
                catch (UnknownHostException e)
                {
                    Log.e(LOG_TAG, "UnknownHostException", e);
                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e(LOG_TAG, "UnsupportedEncodingException", e);
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "IOException", e);
                }
                return topic;
            }
            @Override
            protected void onPostExecute(ShareTopic result)
            {
                pd.dismiss();
                if (result != null)
                {
                    sendSMS(activity, result.content + messageItem.content + messageItem.attach);
                }
                else
                {
                    CommonUtil.showToast(activity, R.string.share_fail);
                }
            }
        }.execute();
    }

    @Override
    public void finish()
    {
        // Cancelling with interruption before closing keeps a late load result from being
        // delivered to finishTask.
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        super.finish();
    }

    private void sendSMS(Activity activity, String smsContent)
    {
        // ACTION_VIEW with the SMS MIME type opens a messaging app with "sms_body" prefilled.
        // Without such an app, sharing fails.
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.putExtra("sms_body", smsContent);
        it.setType("vnd.android-dir/mms-sms");
        try
        {
            activity.startActivity(it);
        }
        catch (ActivityNotFoundException e)
        {
            CommonUtil.showToast(activity, R.string.share_fail);
        }
    }
}
