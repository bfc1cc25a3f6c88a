/*
 * Covers sending a message from the main screen: text goes straight to the server, while a photo
 * or video, taken on the capture screens or picked from the album, goes out as an UploadData
 * handed to UploadService and shown on UploadActivity. here() sets a GPS last known fix and logs
 * in user 13800000001, and every later check on lat, lng and site rests on that fix. send() must
 * follow a capture screen opening the message screen; it reads the file path from the last started
 * service's upload_data, so attachment then names the file the upload reads. waitForThePost()
 * compares those bytes with the file the server hands back.
 */
package com.velbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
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
import com.velbevel.stubs.DeviceCamera;
import com.velbevel.stubs.StubServer;
import com.velbevel.upload.UploadActivity;
import com.velbevel.upload.UploadService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Sending a message: text alone, or with a photo or video, taken or picked, through the upload queue. */
public class SendTest extends AppHarness {

	/**
	 * The fix is set before login so the screens opened later find it.
	 */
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
		// An empty message is refused with send_meaasge_null_msg before anything is sent.
		click(send, R.id.btnSendMsg);
		waitForToast(R.string.send_meaasge_null_msg);
		type(send, R.id.etMessage, "今天天气好");
		click(send, R.id.btnSendMsg);
		next(HomeActivity.class);
		assertEquals("今天天气好", lastTopic().content);
		// Both coordinates reach the server unchanged, compared with zero tolerance.
		assertEquals(30.25, lastTopic().lat, 0);
		assertEquals(120.15, lastTopic().lng, 0);
		assertEquals("西湖", lastTopic().site);
	}

	/** The file sent: the one picked, or the one the upload reads. */
	private File attachment;

	/** Puts the attachment file in the phone's album and picks it with the album button of a capture screen. */
	private void pick(Activity screen, int album, Uri table) {
		// Registers the file's path in the media table so the URI returned for the new row leads
		// back to it.
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, attachment.getPath());
		Uri uri = app.getContentResolver().insert(table, row);
		click(screen, album);
		// The album button starts a pick for a result, answered here with RESULT_OK and the new
		// row's URI.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Puts a picture in the phone's album and picks it on the photo screen. */
	private void pick(PhotoActivity photo) throws Exception {
		// Seeded random pixels give a real 64 by 64 PNG with the same bytes on every run.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		attachment = new File(app.getCacheDir(), "album.png");
		ImageIO.write(image, "png", attachment);
		pick(photo, R.id.ibtnPhotoAlbum, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	private static void assertShows(ImageView thumb) {
		assertEquals(View.VISIBLE, thumb.getVisibility());
		assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
	}

	/** The message screen the capture screen opens, showing the attachment. */
	private SendMessageActivity messageScreen() throws Exception {
		SendMessageActivity send = next(SendMessageActivity.class);
		// The delete button and the thumbnail show only once an attachment is attached.
		assertEquals(View.VISIBLE, send.findViewById(R.id.ibtnDelete).getVisibility());
		assertShows(send.findViewById(R.id.ivThumb));
		return send;
	}

	/** Sends the text with the attachment: the device starts the upload, then the upload screen. */
	private UploadActivity send(SendMessageActivity send, String text) throws Exception {
		type(send, R.id.etMessage, text);
		click(send, R.id.btnSendMsg);
		// The last started service's intent carries the UploadData; its filePath replaces
		// attachment, since a camera photo is known only from here.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		attachment = new File(((UploadData) started.get(started.size() - 1).getSerializableExtra("upload_data")).filePath);
		Device.startServices();
		return next(UploadActivity.class);
	}

	private UploadActivity sendPhoto(String text) throws Exception {
		// Tab 1 of the main screen opens PhotoActivity and tab 2 VideoActivity.
		tab(here(), 1);
		pick(next(PhotoActivity.class));
		return send(messageScreen(), text);
	}

	/** Waits for the post, whose attachment URL serves the bytes of the file sent. */
	private void waitForThePost(String text, int attachType) throws Exception {
		// The post appears only when the upload finishes, so its text is polled before the other
		// fields are read.
		waitFor(() -> text.equals(lastTopic().content));
		assertEquals(attachType, lastTopic().attachType);
		// An empty file would make the byte comparison pass with nothing sent.
		assertTrue(attachment.length() > 0);
		// The file is fetched by the post's attach name and must match the sent file byte for
		// byte.
		try (InputStream served = new URL("http://127.0.0.1:7070/files/" + lastTopic().attach).openStream()) {
			assertArrayEquals(Files.readAllBytes(attachment.toPath()), served.readAllBytes());
		}
		// The fix travels with uploaded posts as well as plain text.
		assertEquals(30.25, lastTopic().lat, 0);
	}

	@Test
	public void takesAPhotoAndRecordsAVideoAndSendsThem() throws Exception {
		ActivityMain main = here();
		tab(main, 1);
		PhotoActivity photo = next(PhotoActivity.class);
		// Taking a photo shows the confirm button with a bitmap; confirming opens the message
		// screen.
		click(photo, R.id.ibtnTakePhoto);
		assertShows(photo.findViewById(R.id.ibtnTakePhotoConfirm));
		click(photo, R.id.ibtnTakePhotoConfirm);
		send(messageScreen(), "刚拍的");
		// attachType is 1 for the photo and 2 for the video below.
		waitForThePost("刚拍的", 1);

		tab(main, 2);
		VideoActivity video = next(VideoActivity.class);
		// Recording then stopping leaves a video thumbnail, and confirming opens the message
		// screen.
		click(video, R.id.ibtnRecord);
		click(video, R.id.ibtnRecordStop);
		assertShows(video.findViewById(R.id.ivVideoThumb));
		click(video, R.id.ibtnRecordConfirm);
		send(messageScreen(), "刚录的");
		waitForThePost("刚录的", 2);
	}

	@Test
	public void sendsThroughTheUploadQueueAfterTheUploadsScreenWasOpened() throws Exception {
		ActivityMain main = here();
		// The upload screen is opened and closed first; a later send must still go through the
		// queue.
		shadowOf(main).clickMenuItem(R.id.ic_upload);
		next(UploadActivity.class).finish();
		tab(main, 1);
		pick(next(PhotoActivity.class));
		UploadActivity uploads = send(messageScreen(), "看我拍的");
		waitForThePost("看我拍的", 1);
		waitForToast(R.string.send_success);
		// A finished upload leaves the list, so its adapter empties.
		waitFor(() -> uploads.getListView().getAdapter().getCount() == 0);
	}

	@Test
	public void pausesAndResumesAnUpload() throws Exception {
		UploadActivity uploads = sendPhoto("暂停再续");
		ListView list = uploads.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		UploadData upload = (UploadData) list.getItemAtPosition(0);
		// ibtnStop pauses the transfer; waiting on a condition that never holds simply lets the
		// timeout pass.
		row(list, 0).findViewById(R.id.ibtnStop).performClick();
		Device.waitFor(() -> false, 2500);
		// The server's file is shorter than the source, state 1 marks the pause, getNotFinish
		// lists the row, and no post exists yet.
		assertTrue(new File(server.files, upload.remoteFileName).length() < attachment.length());
		assertEquals(1, upload.state);
		Cursor paused = DBHelper.getInstance(app).getNotFinish();
		assertEquals(1, paused.getCount());
		paused.close();
		assertFalse("暂停再续".equals(lastTopic().content));
		// ibtnContiunue resumes, and the post then arrives with the whole file.
		row(list, 0).findViewById(R.id.ibtnContiunue).performClick();
		waitForThePost("暂停再续", 1);
	}

	@Test
	public void deletesAnUploadPausedBeforeTheAppRestarted() throws Exception {
		// A paused row written straight to the database, as one left by an earlier run would be.
		UploadData upload = new UploadData();
		upload.title = "上次暂停的";
		upload.filePath = upload.remoteFilePath = upload.remoteFileName = "left.jpg";
		DBHelper db = DBHelper.getInstance(app);
		db.updateState(db.insertUpload(upload), 1, 40);
		// The screen is opened again after Device.startServices(), and that second one's list must
		// show the paused row.
		open(UploadActivity.class);
		Device.startServices();
		ListView list = open(UploadActivity.class).getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Deleting asks for confirmation; the positive button removes the row.
		row(list, 0).findViewById(R.id.ibtnDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void theUploadServiceRestartedWithoutAnIntentStartsNothing() {
		// A null intent, as the system passes on a restart, must start nothing and not throw.
		Robolectric.buildService(UploadService.class).create().get().onStartCommand(null, 0, 1);
	}

	@Test
	public void aVideoPickedOnTheVideoTabLeadsToTheMessageScreen() throws Exception {
		attachment = new File(app.getCacheDir(), "clip.mp4");
		// The clip is 4096 zero bytes; the checks below look only at its path, type and remote
		// name.
		Files.write(attachment.toPath(), new byte[4096]);
		tab(here(), 2);
		pick(next(VideoActivity.class), R.id.ibtnVideoAlbum, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		SendMessageActivity send = next(SendMessageActivity.class);
		// With a video attached, the photo button is hidden.
		assertEquals(View.GONE, send.findViewById(R.id.ibtnPhoto).getVisibility());
		type(send, R.id.etMessage, "看视频");
		click(send, R.id.btnSendMsg);
		// peekNextStartedService reads the upload request without consuming it.
		UploadData upload = (UploadData) shadowOf(app).peekNextStartedService().getSerializableExtra("upload_data");
		// attachType 2 marks video; the remote name takes the .mp4 suffix while filePath stays the
		// picked file.
		assertEquals(2, upload.attachType);
		assertTrue(upload.remoteFileName.endsWith(".mp4"));
		assertEquals(attachment.getPath(), upload.filePath);
	}

	@Test
	public void refusesAPickedFileThatIsNoPictureAndDeletingFreesBothKinds() throws Exception {
		attachment = new File(app.getCacheDir(), "note.jpg");
		// Text bytes under a .jpg name bring the no_file toast, yet the video button is still
		// hidden as for a photo.
		Files.write(attachment.toPath(), "no picture".getBytes());
		tab(here(), 1);
		pick(next(PhotoActivity.class), R.id.ibtnPhotoAlbum, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		SendMessageActivity send = next(SendMessageActivity.class);
		waitForToast(R.string.no_file);
		assertEquals(View.GONE, send.findViewById(R.id.ibtnVideo).getVisibility());
		// Deleting, once confirmed, brings back both the photo and video buttons.
		click(send, R.id.ibtnDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> send.findViewById(R.id.ibtnDelete).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, send.findViewById(R.id.ibtnPhoto).getVisibility());
		assertEquals(View.VISIBLE, send.findViewById(R.id.ibtnVideo).getVisibility());
	}

	@Test
	public void changesTheHeadPhotoThroughAnUpload() throws Exception {
		// The head picture goes out as an upload; the server's new head URL names a file starting
		// with user id 1 and an underscore, holding the picked bytes, and the saved login user
		// gets the same URL.
		shadowOf(here()).clickMenuItem(R.id.ic_account);
		AccountActivity account = next(AccountActivity.class);
		click(account, R.id.ivHead);
		pick(next(PhotoActivity.class));
		Device.startServices();
		next(UploadActivity.class);
		waitForToast(R.string.modify_head_success);
		String head = server.user(1).head;
		assertTrue(head.startsWith("http://127.0.0.1:7070/files/1_"));
		assertArrayEquals(Files.readAllBytes(attachment.toPath()),
				Files.readAllBytes(new File(server.files, head.substring(head.lastIndexOf('/') + 1)).toPath()));
		assertEquals(head, CommonUtil.getLoginUser(account).mid_image);
	}

	@Test
	public void aCameraHeldByAnotherAppLeavesTheAlbumOnTheCaptureScreens() throws Exception {
		// With the camera held elsewhere the photo screen still takes an album pick, while the
		// video screen hides record and shows no_record_video.
		DeviceCamera.heldByAnotherApp = true;
		ActivityMain main = here();
		tab(main, 1);
		pick(next(PhotoActivity.class));
		messageScreen();
		tab(main, 2);
		VideoActivity video = next(VideoActivity.class);
		assertEquals(View.GONE, video.findViewById(R.id.ibtnRecord).getVisibility());
		waitForToast(R.string.no_record_video);
	}

	@Test
	public void recordsAgainAfterLeavingTheVideoScreenWhileRecording() throws Exception {
		tab(here(), 2);
		VideoActivity video = next(VideoActivity.class);
		click(video, R.id.ibtnRecord);
		// home and back: the device takes the screen's surface away, then makes it again
		SurfaceHolder holder = ((SurfaceView) video.findViewById(R.id.camera_surface)).getHolder();
		video.surfaceDestroyed(holder);
		video.surfaceCreated(holder);
		// The second ibtnRecord click must start recording again, shown by the visible stop
		// button.
		click(video, R.id.ibtnRecord);
		assertEquals(View.VISIBLE, video.findViewById(R.id.ibtnRecordStop).getVisibility());
	}
}
