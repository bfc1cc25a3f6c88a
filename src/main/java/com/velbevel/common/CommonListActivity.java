/*
 * Builds list screens: onCreate sets up a title-less window with the shared layout, then the
 * footer, adapter and title bar. executeTask runs initTask in an AsyncTask. That task sets
 * isLoading and shows progress in the footer, hands the result to finishTask unless cancelled, and
 * restores page when the load yields null. It removes the footer once hasMore is false.
 */
package com.velbevel.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.velbevel.R;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public abstract class CommonListActivity extends CommonActivity
{
    public static final String LOG_TAG = CommonListActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        // activity and listView are set before the init calls, which use both.
        activity = this;
        listView = getListView();
        listView.setOnScrollListener(this);

        // Footer before adapter: initListView calls setAdapter, and older Android versions reject
        // addFooterView after it.
        initListFooter();
        initListView();
        // Title views are looked up only here, so setTitle before this point finds no view.
        initTitleView();
        
        initBackButton();
    }

    /**
     * Subclasses return true to show the back button, which calls finish and so also cancels a
     * running load.
     */
    protected boolean showBackButton()
    {
        return false;
    }

    private void initBackButton()
    {
        if(showBackButton())
        {
            Button btnBack = (Button)findViewById(R.id.btnBack);
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
    }

    @Override
    protected void initListView()
    {
        // Starts empty, so the first page comes from the first load.
        messageList = new ArrayList<>();
        messageAdapter = new MessageItemAdapter(activity, messageList, true);
        listView.setAdapter(messageAdapter);
    }

    @Override
    protected void executeTask()
    {
        loadTask = new AsyncTask<Void, Void, List<? extends Object>>()
        {
            // The page before this load: a load that brings no page leaves page here, so that the
            // next load asks for the same page again.
            int lastPage;
            @Override
            protected void onPreExecute()
            {
                // Saved before the load so onPostExecute can restore it.
                lastPage = page;
                isLoading = true;
                setProgressBarIndeterminateVisibility(true);
                pbLoadingMore.setVisibility(View.VISIBLE);
                tvLoadingMore.setText(R.string.loading_msg);
            }
            @Override
            protected List<? extends Object> doInBackground(Void... params)
            {
                List<? extends Object> result = null;
                try
                {
                    result = initTask();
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
                return result;
            }
            @Override
            protected void onPostExecute(List<? extends Object> result)
            {
                // Cleared before finishTask runs, so the listeners may start another load as soon
                // as this result is handled.
                isLoading = false;
                if(!isCancelled())
                {
                    finishTask(result);
                }
                if(result == null)
                {
                    page = lastPage;
                }
                pbLoadingMore.setVisibility(View.GONE);
                tvLoadingMore.setText(R.string.loading_more);
                setProgressBarIndeterminateVisibility(false);
                // Once no more pages exist, the footer goes, and neither trigger fires again while
                // hasMore stays false.
                if(!hasMore)
                {
                    listView.removeFooterView(footer);
                }
            }
        }.execute();
    }
}
