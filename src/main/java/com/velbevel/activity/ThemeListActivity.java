/*
 * Lists the messages posted under one theme, with a horizontal gallery above the list for
 * switching themes. The theme list and the starting index come from the intent. The list view,
 * paging state and message adapter are inherited from CommonTabActivity: initTask fetches the next
 * page for the current theme and finishTask appends it to messageList. Choosing a gallery item
 * empties the list, resets page to 0 and fetches again for the new theme. The arrow images step
 * the gallery selection and are hidden at either end.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velbevel.R;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonTabActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.common.TopicItemAdapter;
import com.velbevel.data.MessageItem;
import com.velbevel.data.Theme;
import com.velbevel.net.JsonHelper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class ThemeListActivity extends CommonTabActivity implements
        AdapterView.OnItemClickListener {
    public static final String LOG_TAG = ThemeListActivity.class
            .getSimpleName();

    /**
     * Start index into themeList, taken from the intent; it picks the first theme and the
     * gallery's initial selection.
     */
    private int position;
    private ArrayList<Theme> themeList;
    /**
     * Theme currently shown; initTask queries by its name, and a gallery click replaces it.
     */
    private Theme theme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView.setOnItemClickListener(this);
        themeList = (ArrayList<Theme>) getIntent().getSerializableExtra(
                BundleFlag.THEME_LIST);
        position = getIntent().getIntExtra(BundleFlag.THEME_POSITION, 0);
        theme = themeList.get(position);
        // Every occurrence of "theme" in the title resource is replaced by the theme's name.
        setTitle(getString(R.string.theme_title).replace("theme", theme.name));
        showSearchUser(false);
        showTopics(true);
        showSettingArea(false);
        showRefresh = false;

        if (themeList != null && themeList.size() > 0) {
            final Gallery glyTopics = (Gallery) findViewById(R.id.glyTopics);
            glyTopics.setAdapter(new TopicItemAdapter(this, themeList));
            glyTopics
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // The position parameter here is the clicked gallery index and shadows
                            // the start-index field.
                            theme = themeList.get(position);
                            messageList.clear();
                            messageAdapter.notifyDataSetChanged();
                            messageAdapter.setCurrentItem(0);
                            // The footer is removed and added again, and the adapter is set after
                            // it, the order ListView expects for footers on older platforms.
                            listView.removeFooterView(footer);
                            listView = getListView();
                            listView.setVisibility(View.VISIBLE);
                            listView.addFooterView(footer, null, false);
                            listView.setAdapter(messageAdapter);
                            // Reset to 0 so the pre-increment in initTask requests page 1 for the
                            // new theme.
                            page = 0;
                            setTitle(getString(R.string.theme_title).replace(
                                    "theme", theme.name));
                            executeTask();
                        }
                    });
            // Starts the gallery on the theme the screen was opened with.
            glyTopics.setSelection(position);
            final ImageView ivTopicLeftArrow = (ImageView) findViewById(R.id.ivTopicLeftArrow);
            final ImageView ivTopicRightArrow = (ImageView) findViewById(R.id.ivTopicRightArrow);

            ivTopicLeftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = glyTopics.getSelectedItemPosition();
                    // The left arrow moves one item back and does nothing at index 0; the right
                    // arrow likewise stops at the last index, getCount() - 1.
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
                        int position, long id) {
                    // Arrows are hidden with INVISIBLE rather than GONE, so they keep their space
                    // and the gallery does not shift; with a single theme both are hidden.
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
        }
        executeTask();
    }

    @Override
    protected List<? extends Object> initTask() throws JsonParseException,
            HttpResponseException, ClientProtocolException,
            UnknownHostException, UnsupportedEncodingException, IOException {
        // page is pre-incremented, so each call asks for the next page and page then holds the
        // number just requested.
        tmpList = JsonHelper.instance().getThemeYtTopic(
                PreManager.instance().getUserName(activity),
                PreManager.instance().getUserPwd(activity),
                CommonUtil.getIMEI(activity),
                PreManager.instance().getUserId(activity), theme.name,
                ++page, SysConstant.DEFAULT_PAGE_SIZE);
        if (tmpList != null && tmpList.size() >= 0) {
            // A page shorter than DEFAULT_PAGE_SIZE marks the end. If that size were 20, receiving
            // 13 items sets hasMore to false, while a full 20 keeps it true and allows another
            // request.
            if (tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {// already touch the
                                      // edge of list
                hasMore = false;
            } else {// or havenot touch the edge yet
                hasMore = true;
            }
        }
        return tmpList;
    }

    @Override
    protected void finishTask(List<? extends Object> result) {
        if (result != null && result.size() > 0) {
            // After an empty first page has hidden the list, the first non-empty result shows it
            // again.
            if (noData) {
                listView.setVisibility(View.VISIBLE);
                noData = false;
            }
            // Items are copied into messageList first, so clearing the returned list does not
            // remove them.
            messageList.addAll((Collection<? extends MessageItem>) result);
            messageAdapter.notifyDataSetChanged();
            result.clear();
        } else {
            // Only an empty first page hides the list and shows the no-data toast; an empty later
            // page leaves the loaded items as they are.
            if (page == 1) {
                listView.setVisibility(View.GONE);
                CommonUtil.showToast(activity, R.string.theme_no_data);
                noData = true;
            }
        }
    }

    /**
     * The theme list travels as a Serializable extra, and onCreate reads both extras back with the
     * same BundleFlag keys.
     */
    public static void invoke(Activity activity, int position,
            ArrayList<Theme> themeList) {
        Intent intent = new Intent(activity, ThemeListActivity.class);
        intent.putExtra(BundleFlag.THEME_POSITION, position);
        intent.putExtra(BundleFlag.THEME_LIST, themeList);
        activity.startActivity(intent);
    }

    @Override
    protected List<MessageItem> getUpdateData() throws HttpResponseException,
            ClientProtocolException, SocketException, JsonParseException,
            UnknownHostException, UnsupportedEncodingException, IOException {
        return null;
    }
}
