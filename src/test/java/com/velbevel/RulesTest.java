/*
 * Tests the helpers the screens rely on, each with small inputs whose results are worked out:
 * CommonUtil time, size, file-name, title and retweet text, UpdateHandler version checks and its
 * parsed update data, and DBHelper's follow and upload tables. The last test shows that an empty
 * favourite list and a failed yard load each hide the list and show their no-data toast.
 */
package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.velbevel.activity.FavoriteActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.UploadData;
import com.velbevel.db.DBHelper;
import com.velbevel.net.UpdateHandler;
import com.velbevel.stubs.Device;
import com.velbevel.yard.YardActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the screens rest on. */
public class RulesTest extends AppHarness {

	@Test
	public void timeSizeFileNameAndTitleRules() throws Exception {
		// A bare Activity supplies the Context the CommonUtil helpers take.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		long now = System.currentTimeMillis();
		// Null or a date without a time gives an empty string.
		assertEquals("", CommonUtil.getTime(activity, (String) null));
		assertEquals("", CommonUtil.getTime(activity, "2011-08-15"));
		assertEquals("刚刚", CommonUtil.getTime(activity, SysConstant.fullFormat.format(new Date(now - 30000))));
		// Thirty seconds ago and ten minutes ahead both read 刚刚; 330 seconds ago, five and a half
		// minutes, rounds down to 5分钟前.
		assertEquals("刚刚", CommonUtil.getTime(activity, SysConstant.fullFormat.format(new Date(now + 600000))));
		assertEquals("5分钟前", CommonUtil.getTime(activity, SysConstant.fullFormat.format(new Date(now - 330000))));
		// An hour ago, passed as millis, falls back to shortFormat.
		assertEquals(SysConstant.shortFormat.format(new Date(now - 3600000)), CommonUtil.getTime(activity, now - 3600000));
		// 125 seconds is 2 minutes and 5 seconds, so 02:05.
		assertEquals("02:05", CommonUtil.calTime(125));

		File file = new File(app.getCacheDir(), "size");
		// A missing file gives an empty string.
		assertEquals("", CommonUtil.getFileSize(file.getPath()));
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(500);
			assertEquals("500.0B", CommonUtil.getFileSize(file.getPath()));
			raf.setLength(1536);
			// 1536 / 1024 = 1.5, so 1.5K; 3 × 1048576 bytes gives 3.0M, while 500 stays in bytes.
			assertEquals("1.5K", CommonUtil.getFileSize(file.getPath()));
			raf.setLength(3 * 1048576);
			assertEquals("3.0M", CommonUtil.getFileSize(file.getPath()));
		}

		// With no saved user the name starts with the device id; after user 42 is saved it starts
		// with 42, then an underscore, digits and the suffix.
		assertTrue(CommonUtil.getFileName(activity, ".jpg").matches(Device.DEVICE_ID + "_\\d+\\.jpg"));
		// The title stays bare until a nickname is saved, then reads nickname-title.
		assertEquals("晒场", CommonUtil.getTitle(activity, app.getString(R.string.yard_title)));
		PreManager.instance().saveUserId(app, "42");
		PreManager.instance().saveUserNickname(app, "小明");
		assertTrue(CommonUtil.getFileName(activity, ".mp4").matches("42_\\d+\\.mp4"));
		assertEquals("小明-晒场", CommonUtil.getTitle(activity, app.getString(R.string.yard_title)));
		// Markup is stripped and the name joined to the text with a colon.
		assertEquals("小红:看这里", CommonUtil.getRetweetText("小红", "<a href=\"x\">看</a>这里"));
	}

	@Test
	public void versionComparisonAndTheUpdateXml() throws Exception {
		// A null on either side gives false.
		assertFalse(UpdateHandler.compareVersion(null, 1, "1.0", 2));
		assertFalse(UpdateHandler.compareVersion("1.0", 1, null, 2));
		// As these cases pin down, differing numbers decide alone, true only when the second is
		// higher; equal numbers fall to the strings, true only when the second string is the
		// higher version.
		assertFalse(UpdateHandler.compareVersion("1.9", 2, "2.0", 1));
		assertTrue(UpdateHandler.compareVersion("2.0", 1, "1.0", 2));
		assertTrue(UpdateHandler.compareVersion("1.9", 1, "2.0", 1));
		assertFalse(UpdateHandler.compareVersion("2.0", 1, "1.9", 1));
		assertTrue(UpdateHandler.compareVersion("1.0", 1, "1.1", 1));
		assertFalse(UpdateHandler.compareVersion("1.1", 1, "1.1", 1));
		// parseUpdateXML fills curVersion, supVsersion, address and lastUpdateTime from the update
		// data it reads.
		UpdateHandler update = UpdateHandler.parseUpdateXML();
		assertEquals("1.0", update.curVersion);
		assertEquals("1.0", update.supVsersion);
		assertEquals("http://update.example/velbevel.apk", update.address);
		assertEquals(20110815, update.lastUpdateTime);
	}

	@Test
	public void localFollowAndUploadTables() {
		DBHelper db = DBHelper.getInstance(app);
		db.insertAttention("1", "2");
		// Inserting the same pair twice does not break the later delete.
		db.insertAttention("1", "2");
		db.insertAttention("5", "2");
		assertTrue(db.isAttention("1", "2"));
		// Follows are one-way: 1 following 2 does not make 2 follow 1.
		assertFalse(db.isAttention("2", "1"));
		assertTrue(db.deleteAttention("1", "2"));
		assertFalse(db.isAttention("1", "2"));
		db.insertAttention("1", "3");
		// clearAttention removes only user 1's rows, so 5's follow of 2 remains.
		assertTrue(db.clearAttention("1"));
		assertFalse(db.isAttention("1", "3"));
		assertTrue(db.isAttention("5", "2"));

		UploadData upload = new UploadData();
		upload.title = "t";
		upload.filePath = "/a.jpg";
		upload.remoteFilePath = "/b.jpg";
		upload.remoteFileName = "b.jpg";
		long id = db.insertUpload(upload);
		upload.title = null;
		// A null title makes insertUpload return -1.
		assertEquals(-1, db.insertUpload(upload));
		// State 1 with progress 40 is what getNotFinish then returns as unfinished.
		db.updateState(id, 1, 40);
		Cursor paused = db.getNotFinish();
		assertEquals(1, paused.getCount());
		paused.moveToFirst();
		assertEquals(40, paused.getInt(paused.getColumnIndex("progress")));
		paused.close();
		assertTrue(db.deleteUpload(id));
	}

	@Test
	public void emptyOrFailedAnswersShowTheirNoDataToast() throws Exception {
		login("13800000002");
		FavoriteActivity favorite = open(FavoriteActivity.class);
		// User 2 has no favourites, so the screen shows favorite_no_data and hides its list.
		waitForToast(R.string.favorite_no_data);
		assertEquals(View.GONE, favorite.getListView().getVisibility());
		// A failed yard load gives yard_no_data with an empty hidden list; the finally block
		// restores the server.
		server.down = true;
		try {
			YardActivity yard = open(YardActivity.class);
			waitForToast(R.string.yard_no_data);
			ListView list = yard.getListView();
			assertEquals(View.GONE, list.getVisibility());
			assertEquals(0, items(list));
		} finally {
			server.down = false;
		}
	}
}
