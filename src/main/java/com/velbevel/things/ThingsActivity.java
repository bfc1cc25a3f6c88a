/*
 * Shows a paged list of message topics, either around the user's stored position or inside the
 * latitude/longitude bounds of an area picked from a spinner. The spinner is filled in the
 * background with a leading all-topics entry followed by the area names. Picking an entry clears
 * the list, resets paging, sets the mode and bounds, and calls executeTask. initTask then fetches
 * the next page in that mode, sets hasMore, and records maxTopicId from the first page, and
 * finishTask appends the results. getUpdateData reuses the same mode and maxTopicId to fetch newer
 * items, sharing page, hasMore, maxTopicId, noData and messageList with the inherited base.
 */
package com.velbevel.things;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velbevel.R;
import com.velbevel.common.CommonTabActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.Area;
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

/**
 * 物事列表
 */
public class ThingsActivity extends CommonTabActivity implements
		AdapterView.OnItemClickListener {
	public static final String LOG_TAG = ThingsActivity.class.getSimpleName();
	/**
	 * True only while a spinner entry after position 0 is selected; it makes initTask and
	 * getUpdateData use the area-bounded calls instead of the around-me calls.
	 */
	private boolean isAreaList;
	private List<Area> areaList;
	private Spinner spnArea;
	/**
	 * These four bounds are copied from the selected Area and are read only while isAreaList is
	 * true; they keep the last area's values after switching back to position 0.
	 */
	private String maxLatitude;
	private String maxLongitude;
	private String minLatitude;
	private String minLongitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(CommonUtil.getTitle(activity,
				getString(R.string.things_title)));
		listView.setOnItemClickListener(this);
		showSettingArea(true);
		showTitleRefresh(View.GONE);
		initSpinner();
		initArea();
	}

	private void initArea() {
		spnArea = (Spinner) findViewById(R.id.spnArea);
		spnArea.setSelection(AdapterView.INVALID_POSITION);
		spnArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A new selection starts from an empty list, with the footer re-added and the
				// adapter reset, so results from the previous mode are never mixed in.
				messageList.clear();
				messageAdapter.notifyDataSetChanged();
				messageAdapter.setCurrentItem(0);
				listView.removeFooterView(footer);
				listView = getListView();
				listView.setVisibility(View.VISIBLE);
				listView.addFooterView(footer, null, false);
				listView.setAdapter(messageAdapter);
				// page is reset to 0 because initTask pre-increments it, so the next request asks
				// for page 1.
				page = 0;
				if (position == 0) {
					isAreaList = false;
				} else {
					isAreaList = true;

					// Spinner entries are shifted by one because toArray puts the extra entry at
					// index 0, so position 3 maps to areaList.get(2).
					Area area = areaList.get(position - 1);
					minLatitude = area.min_latitude;
					maxLatitude = area.max_latitude;
					minLongitude = area.min_longitude;
					maxLongitude = area.max_longitude;
				}
				executeTask();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.v(LOG_TAG, "nothing");
			}

		});
	}

	@Override
	protected List<? extends Object> initTask() throws JsonParseException,
			HttpResponseException, ClientProtocolException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		// Both branches pass ++page, so page already holds the requested page number when the
		// checks below compare it with 1.
		if (isAreaList) {
			tmpList = JsonHelper.instance().getAreaTopicList(
					PreManager.instance().getUserName(activity),
					PreManager.instance().getUserPwd(activity),
					PreManager.instance().getUserId(activity),
					CommonUtil.getIMEI(activity), ++page, SysConstant.DEFAULT_PAGE_SIZE, minLatitude,
					maxLatitude, minLongitude, maxLongitude);

			if (tmpList != null && tmpList.size() >= 0) {
				// A page shorter than DEFAULT_PAGE_SIZE ends paging; with a page size of 20, a
				// reply of 7 items sets hasMore to false and a reply of 20 keeps it true.
				if (tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {
					hasMore = false;
				} else {
					hasMore = true;
				}
				// maxTopicId is taken only from the first item of page 1; later pages leave it
				// alone, and getUpdateData sends it as the reference point.
				if (page == 1 && tmpList.size() > 0) {
					maxTopicId = tmpList.get(0).topicid;
				}
			}
		} else {
			// This call takes longitude before latitude, unlike the area calls.
			tmpList = JsonHelper.instance().getAroundYtTheme(
					PreManager.instance().getUserName(activity),
					PreManager.instance().getUserPwd(activity),
					PreManager.instance().getUserId(activity),
					CommonUtil.getIMEI(activity),
					PreManager.instance().getLongitude(activity),
					PreManager.instance().getLatitude(activity), ++page,
					SysConstant.DEFAULT_PAGE_SIZE);
			if (tmpList != null && tmpList.size() >= 0) {
				if (tmpList.size() < SysConstant.DEFAULT_PAGE_SIZE) {
					hasMore = false;
				} else {
					hasMore = true;
				}
				if (page == 1 && tmpList.size() > 0) {
					maxTopicId = tmpList.get(0).topicid;
				}
			}
		}
		return tmpList;
	}

	@Override
	protected void finishTask(List<? extends Object> result) {
		// A null or empty reply hides the list and shows the no-data toast only on page 1; an
		// empty later page leaves the items already shown.
		if (result == null || result.size() <= 0) {
			if (page == 1) {
				listView.setVisibility(View.GONE);
				CommonUtil.showToast(activity, R.string.things_no_data);
				noData = true;
			}
		} else {
			// noData is set by an empty first page, so the first non-empty result shows the list
			// again.
			if (noData) {
				listView.setVisibility(View.VISIBLE);
				noData = false;
			}
			// The unchecked cast relies on both fetch paths in initTask returning MessageItem
			// lists.
			messageList.addAll((List<MessageItem>) result);
			messageAdapter.notifyDataSetChanged();
			// These items were just copied into messageList, so clearing the returned list leaves
			// the shown items in place.
			result.clear();
		}
	}

	@Override
	protected void onResume() {
		setTitle(CommonUtil.getTitle(activity,
				getString(R.string.things_title)));
		// The no-data toast repeats on every resume for as long as the last first-page load came
		// back empty.
		if (noData) {
			CommonUtil.showToast(activity, R.string.things_no_data);
		}
		super.onResume();
	}

	private void initSpinner() {
		// The area list is fetched in doInBackground, and the spinner adapter is built in
		// onPostExecute on the UI thread. Any listed exception is only logged, so areaList keeps
		// its earlier value, which is null on the first run.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					areaList = JsonHelper.instance().getAreaList(
							PreManager.instance().getUserName(activity),
							PreManager.instance().getUserPwd(activity),
							CommonUtil.getIMEI(activity),
							PreManager.instance().getUserId(activity));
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
			protected void onPostExecute(Void result) {
				ArrayAdapter<String> aspnAreaAdapter = new ArrayAdapter<String>(
						activity, android.R.layout.simple_spinner_item,
						toArray(areaList));
				aspnAreaAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spnArea.setAdapter(aspnAreaAdapter);
			}

		}.execute();
	}

	/**
	 * Builds the spinner labels with the all-topics entry first, so two areas give an array of
	 * length 3; a null list still yields that single entry.
	 */
	private String[] toArray(List<Area> areaList) {
		String[] areas = null;
		if (areaList != null) {
			int size = areaList.size();
			areas = new String[size + 1];
			areas[0] = getString(R.string.tab_things);
			for (int i = 0; i < size; i++) {
				areas[i + 1] = areaList.get(i).name;
			}
		} else {
			areas = new String[1];
			areas[0] = getString(R.string.tab_things);
		}
		return areas;
	}

	/**
	 * Fetches items relative to maxTopicId in whichever mode is current, leaving page and hasMore
	 * untouched.
	 */
	@Override
	protected List<MessageItem> getUpdateData() throws HttpResponseException,
			ClientProtocolException, SocketException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		List<MessageItem> result = null;
		if (isAreaList) {
			result = JsonHelper
					.instance()
					.getNewAreaList(
							PreManager.instance().getUserName(activity),
							PreManager.instance().getUserPwd(activity),
							PreManager.instance().getUserId(activity),
							CommonUtil.getIMEI(activity), minLatitude,
							maxLatitude, minLongitude, maxLongitude,
							maxTopicId);
		} else {
			result = JsonHelper
					.instance()
					.getNewAroundList(
							PreManager.instance().getUserName(activity),
							PreManager.instance().getUserPwd(activity),
							PreManager.instance().getUserId(activity),
							CommonUtil.getIMEI(activity),
							PreManager.instance().getLongitude(activity),
							PreManager.instance().getLatitude(activity),
							maxTopicId);
		}
		return result;
	}
}
