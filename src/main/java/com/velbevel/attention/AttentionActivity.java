/*
 * Shows the topics the logged-in user follows, as a paged list that can be filtered by a search
 * word. It builds on CommonTabActivity, whose fields (listView, footer, messageList, page,
 * hasMore, noData, maxTopicId) this class reads and writes. initTask fetches the next page for the
 * current searchWord and sets hasMore and maxTopicId. finishTask appends a fetched list or, on an
 * empty first page, hides the list and shows a toast. The search button and the "all" button reset
 * the paging state through initSearch before loading again. getUpdateData asks for a list keyed by
 * maxTopicId.
 */
package com.velbevel.attention;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.velbevel.R;
import com.velbevel.common.CommonTabActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.MessageItemAdapter;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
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

public class AttentionActivity extends CommonTabActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    public final static String LOG_TAG = AttentionActivity.class
            .getSimpleName();

    private Button btnAll;

    private EditText etSearch;

    /**
     * Holds the last fetched page. The same list object comes back to finishTask as result and is
     * cleared there.
     */
    private List<MessageItem> tmpList;

    /**
     * An empty string means no filter. It is sent by both initTask and getUpdateData.
     */
    private String searchWord = "";

    boolean isSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(CommonUtil.getTitle(activity,
                getString(R.string.attention_title)));

        showTitleRefresh(View.GONE);
        // When no user is logged in, no click listener, search box or load is set up, and the list
        // is just hidden.
        if (CommonUtil.isLogin(activity)) {

            listView.setOnItemClickListener(this);
            showSearchUser(true);
            executeTask();
            search();
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListView() {
        btnAll = (Button) findViewById(R.id.btnAll);
        btnAll.setOnClickListener(this);

        messageList = new ArrayList<MessageItem>();
        messageAdapter = new MessageItemAdapter(activity, messageList,
                false);
        listView.setAdapter(messageAdapter);

    }

    @Override
    protected boolean showAttention() {
        return false;
    }

    private void search() {
        etSearch = (EditText) findViewById(R.id.etSearchUser);

        ImageButton ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
        ibtnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty search box only shows search_null and keeps the current list.
                if (etSearch.getText().length() > 0) {
                    initSearch();

                    executeTask();
                } else {
                    CommonUtil.showToast(activity, R.string.search_null);
                }
            }
        });

    }

    /**
     * Resets paging so the next executeTask loads the first page for the new word. Data and
     * adapter position are cleared, and page becomes 0 so the ++page in initTask asks for page 1.
     */
    private void initSearch() {
        messageList.clear();
        messageAdapter.notifyDataSetChanged();
        messageAdapter.setCurrentItem(0);

        
        // The footer is removed first so it is not added twice. It is added back before
        // setAdapter, the order ListView needs for footers.
        listView.removeFooterView(footer);

        listView = getListView();
        listView.setVisibility(View.VISIBLE);
        listView.addFooterView(footer, null, false);
        listView.setAdapter(messageAdapter);
        page = 0;

        searchWord = etSearch.getText().toString();
    }

    @Override
    protected List<? extends Object> initTask() throws JsonParseException,
            HttpResponseException, ClientProtocolException,
            UnknownHostException, UnsupportedEncodingException, IOException {

        // page is pre-incremented, so the calls after a reset ask for page 1, then 2, and so on.
        tmpList = JsonHelper.instance().getAttentionYtTopic(
                PreManager.instance().getUserName(activity),
                PreManager.instance().getUserPwd(activity),
                CommonUtil.getIMEI(activity),
                PreManager.instance().getUserId(activity), searchWord,
                ++page, SysConstant.DEFAULT_PAGE_SIZE);

        if (tmpList != null && tmpList.size() >= 0) {

            // A page shorter than DEFAULT_PAGE_SIZE ends paging. A full page keeps hasMore true,
            // even if the next page turns out empty.
            if (tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {
                hasMore = false;
            } else {
                hasMore = true;
            }

            // maxTopicId comes only from the first item of page 1. getUpdateData sends it as its
            // last argument.
            if (page == 1 && tmpList.size() > 0) {
                maxTopicId = tmpList.get(0).topicid;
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

            // The unchecked cast assumes initTask returned MessageItems, since it only ever
            // returns tmpList.
            messageList.addAll((List<MessageItem>) result);
            messageAdapter.notifyDataSetChanged();

            // result is tmpList, whose items were just copied into messageList. Clearing it
            // does not empty the visible list.
            result.clear();

        } else if (page == 1) {
            listView.setVisibility(View.GONE);

            // The toast depends on the word the load used: search_no_data with a filter,
            // attention_no_data without.
            if (searchWord.length() > 0) {
                CommonUtil.showToast(activity, R.string.search_no_data);
            } else {
                CommonUtil.showToast(activity, R.string.attention_no_data);
            }

            noData = true;
        }

    }

    @Override
    protected void onResume() {
        setTitle(CommonUtil.getTitle(activity,
                getString(R.string.attention_title)));

        // The no-data toast is shown again each time the screen comes back while the last
        // first-page load was empty.
        if (noData) {
            CommonUtil.showToast(activity, R.string.attention_no_data);
        }

        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnAll:
            // The box is emptied before initSearch copies it, so searchWord becomes "" and the
            // full list reloads from page 1.
            etSearch.setText("");
            initSearch();
            executeTask();
            break;
        default:
            break;
        }
    }

    @Override
    protected List<MessageItem> getUpdateData() throws HttpResponseException,
            ClientProtocolException, SocketException, JsonParseException,
            UnknownHostException, UnsupportedEncodingException, IOException {
        return JsonHelper.instance().getNewAttentionList(
                PreManager.instance().getUserName(activity),
                PreManager.instance().getUserPwd(activity),
                CommonUtil.getIMEI(activity),
                PreManager.instance().getUserId(activity), searchWord,
                maxTopicId);
    }

}
