package com.velbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.velbevel.activity.AccountActivity;
import com.velbevel.activity.SendMessageActivity;
import com.velbevel.camera.PhotoActivity;
import com.velbevel.camera.VideoActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.data.UploadData;
import com.velbevel.db.DBHelper;
import com.velbevel.home.HomeActivity;
import com.velbevel.stubs.Device;
import com.velbevel.stubs.StubServer;
import com.velbevel.upload.UploadActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sending a message: text alone, or with a photo through the upload queue. */
public class SendTest extends AppHarness {

	/** The phone's picture gallery: one picture. */
	public static class Album extends ContentProvider {
		static File picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture.getAbsolutePath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ActivityMain here() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.25);
		here.setLongitude(120.15);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		return login("13800000001");
	}

	private StubServer.Topic lastTopic() {
		return server.topics.get(server.topics.size() - 1);
	}

	@Test
	public void sendsTextStraightToTheServerWithTheLocation() throws Exception {
		ActivityMain main = here();
		shadowOf(main).clickMenuItem(R.id.ic_send_message);
		SendMessageActivity send = next(SendMessageActivity.class);
		click(send, R.id.btnSendMsg);
		waitForToast(R.string.send_meaasge_null_msg);
		type(send, R.id.etMessage, "今天天气好");
		click(send, R.id.btnSendMsg);
		next(HomeActivity.class);
		assertEquals("今天天气好", lastTopic().content);
		assertEquals(30.25, lastTopic().lat, 0);
		assertEquals(120.15, lastTopic().lng, 0);
		assertEquals("西湖", lastTopic().site);
	}

	/** Takes a picture from the album on the photo tab and sends it with the text; gives the upload screen. */
	/** Picks the album's picture on the photo screen. */
	private void pick(PhotoActivity photo) throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		Album.picture = new File(app.getCacheDir(), "album.png");
		ImageIO.write(image, "png", Album.picture);
		Robolectric.setupContentProvider(Album.class, "media");
		click(photo, R.id.ibtnPhotoAlbum);
		Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	private UploadActivity sendPhoto(String text) throws Exception {
		tab(here(), 1);
		pick(next(PhotoActivity.class));
		SendMessageActivity send = next(SendMessageActivity.class);
		assertEquals(View.VISIBLE, send.findViewById(R.id.ibtnDelete).getVisibility());
		type(send, R.id.etMessage, text);
		click(send, R.id.btnSendMsg);

		// the device starts the upload service, then the upload screen, which binds to it
		Device.startServices();
		return next(UploadActivity.class);
	}

	private void waitForThePost(String text) throws Exception {
		waitFor(() -> text.equals(lastTopic().content));
		assertEquals(1, lastTopic().attachType);
		assertArrayEquals(Files.readAllBytes(Album.picture.toPath()),
				Files.readAllBytes(new File(server.files, lastTopic().attach).toPath()));
		assertEquals(30.25, lastTopic().lat, 0);
	}

	@Test
	public void sendsAPhotoThroughTheUploadQueueToAPost() throws Exception {
		UploadActivity uploads = sendPhoto("看我拍的");
		waitForThePost("看我拍的");
		waitForToast(R.string.send_success);
		waitFor(() -> uploads.getListView().getAdapter().getCount() == 0);
	}

	@Test
	public void pausesAndResumesAnUpload() throws Exception {
		UploadActivity uploads = sendPhoto("暂停再续");
		ListView list = uploads.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		UploadData upload = (UploadData) list.getItemAtPosition(0);
		row(list, 0).findViewById(R.id.ibtnStop).performClick();
		Device.waitFor(() -> false, 2500);
		assertTrue(new File(server.files, upload.remoteFileName).length() < Album.picture.length());
		assertEquals(1, upload.state);
		Cursor paused = DBHelper.getInstance(app).getNotFinish();
		assertEquals(1, paused.getCount());
		paused.close();
		assertFalse("暂停再续".equals(lastTopic().content));
		row(list, 0).findViewById(R.id.ibtnContiunue).performClick();
		waitForThePost("暂停再续");
	}

	@Test
	public void aVideoPickedOnTheVideoTabLeadsToTheMessageScreen() throws Exception {
		Album.picture = new File(app.getCacheDir(), "clip.mp4");
		Files.write(Album.picture.toPath(), new byte[4096]);
		Robolectric.setupContentProvider(Album.class, "media");
		tab(here(), 2);
		VideoActivity video = next(VideoActivity.class);
		click(video, R.id.ibtnVideoAlbum);
		Intent pick = shadowOf(video).getNextStartedActivityForResult().intent;
		shadowOf(video).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/8")));
		SendMessageActivity send = next(SendMessageActivity.class);
		assertEquals(View.GONE, send.findViewById(R.id.ibtnPhoto).getVisibility());
		type(send, R.id.etMessage, "看视频");
		click(send, R.id.btnSendMsg);
		UploadData upload = (UploadData) shadowOf(app).peekNextStartedService().getSerializableExtra("upload_data");
		assertEquals(2, upload.attachType);
		assertTrue(upload.remoteFileName.endsWith(".mp4"));
		assertEquals(Album.picture.getPath(), upload.filePath);
	}

	@Test
	public void changesTheHeadPhotoThroughAnUpload() throws Exception {
		shadowOf(here()).clickMenuItem(R.id.ic_account);
		AccountActivity account = next(AccountActivity.class);
		click(account, R.id.ivHead);
		pick(next(PhotoActivity.class));
		Device.startServices();
		next(UploadActivity.class);
		waitForToast(R.string.modify_head_success);
		String head = server.user(1).head;
		assertTrue(head.startsWith("http://127.0.0.1:7070/files/1_"));
		assertArrayEquals(Files.readAllBytes(Album.picture.toPath()),
				Files.readAllBytes(new File(server.files, head.substring(head.lastIndexOf('/') + 1)).toPath()));
		assertEquals(head, CommonUtil.getLoginUser(account).mid_image);
	}
}
