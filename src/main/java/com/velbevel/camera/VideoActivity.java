/*
 * Records a landscape 3GPP video from the camera, or lets the user pick one from a video picker,
 * and hands the resulting content URI on. The surface callbacks drive setup: surfaceCreated stores
 * the holder and calls recordPrepare, the record button calls recordStart, and the stop button
 * releases the recorder, registers the file with MediaStore and shows a thumbnail. While
 * recording, a Timer posts once a second to a Handler that advances the on-screen clock.
 * saveResult then either returns the URI to the caller or forwards it to SendMessageActivity,
 * depending on the FROM_SEND extra, and finishes.
 */
package com.velbevel.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbevel.R;
import com.velbevel.activity.SendMessageActivity;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.SysConstant;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends Activity implements SurfaceHolder.Callback,
		OnClickListener {

	private static final String LOG_TAG = VideoActivity.class.getSimpleName();

	private ImageButton ibtnRecordAgain,ibtnRecord,ibtnVideoAlbum,ibtnRecordConfirm,ibtnRecordStop;
	
	private ImageView ivRecordTime,ivVideoThumb;
	private TextView tvRecordTime;
	private SurfaceView surfaceView;
	/**
	 * holder is the one passed to surfaceCreated, and recordPrepare reads it, so preparing can
	 * only happen after the surface exists; surfaceHolder is only used to register the callback.
	 */
	private SurfaceHolder holder,surfaceHolder;

	private Activity activity;
	/**
	 * isResult comes from the FROM_SEND extra and picks the branch in saveResult; isRecording is
	 * true from a successful recorder.start until stop, a failed stop or surface destruction.
	 */
	private boolean isResult,isRecording;
	private MediaRecorder recorder;
	private String videoFileName;
	private Uri videoUri;
	private Timer recordTimer;
	/**
	 * Seconds shown on the clock, reset to 0 at each start and advanced by handlerInfo.
	 */
	private int secondTime;

	/**
	 * The timestamp goes into every output file name, so each prepare writes to a new file.
	 */
	private SimpleDateFormat timeStampFormat = new SimpleDateFormat(
			"yyyyMMddHHmmssSS");

	/**
	 * Created on the main thread, so its messages are handled there and may touch views, unlike
	 * the Timer thread that sends them. The isRecording check drops ticks still queued after a
	 * stop.
	 */
	private Handler handlerInfo = new Handler() {
		public void handleMessage(Message msg) {
			if (isRecording) {
				secondTime++;
				tvRecordTime.setText(CommonUtil.calTime(secondTime));
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.video_layout);
		activity = this;
		surfaceView = (SurfaceView) this.findViewById(R.id.camera_surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Older platform versions need a push-buffer surface for a camera or recorder preview;
		// later versions ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Defaults to false when the caller gave no extra, in which case the video is forwarded
		// rather than returned.
		isResult = getIntent().getBooleanExtra(BundleFlag.FROM_SEND, false);
		initButton();
	}

	private void initButton() {
		ibtnVideoAlbum = (ImageButton) findViewById(R.id.ibtnVideoAlbum);
		ibtnVideoAlbum.setOnClickListener(this);
		ibtnRecordAgain = (ImageButton) findViewById(R.id.ibtnRecordAgain);
		ibtnRecordAgain.setOnClickListener(this);
		ibtnRecord = (ImageButton) findViewById(R.id.ibtnRecord);
		ibtnRecord.setOnClickListener(this);
		ibtnRecordStop = (ImageButton) findViewById(R.id.ibtnRecordStop);
		ibtnRecordStop.setOnClickListener(this);
		ibtnRecordConfirm = (ImageButton) findViewById(R.id.ibtnRecordConfirm);
		ibtnRecordConfirm.setOnClickListener(this);
		ivRecordTime = (ImageView)findViewById(R.id.ivRecordTime);
		tvRecordTime = (TextView)findViewById(R.id.tvRecordTime);
		ivVideoThumb = (ImageView)findViewById(R.id.ivVideoThumb);
		
	}

	/**
	 * Resets the screen to its pre-record state and builds a fresh recorder, showing the record
	 * button only once prepare succeeds. It runs from surfaceCreated, the record-again button and
	 * a failed stop.
	 */
	private void recordPrepare() {
		try {
			tvRecordTime.setVisibility(View.GONE);
			ivRecordTime.setVisibility(View.GONE);
			ibtnRecordAgain.setVisibility(View.GONE);
			ibtnRecordStop.setVisibility(View.GONE);
			ibtnRecordConfirm.setVisibility(View.GONE); 
			ivVideoThumb.setVisibility(View.GONE);
			// Drops the previous take's bitmap along with hiding it; dispatchKeyEvent treats a
			// visible thumbnail as an unsent take.
			ivVideoThumb.setImageBitmap(null);
			ibtnRecord.setVisibility(View.GONE);
			ibtnVideoAlbum.setVisibility(View.VISIBLE);
			// MediaRecorder requires this order: sources, then output format, then encoders and
			// output file, then prepare. Reordering throws IllegalStateException; that, or a camera
			// the recorder cannot use, leaves the record button hidden and only the album offered.
			recorder = new MediaRecorder();
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			recorder.setPreviewDisplay(holder.getSurface());
			// A fresh name per prepare keeps a second take from overwriting the first;
			// saveVideoInfo and showVideoThumb rebuild the same path from this field.
			videoFileName = getVideoFileName();
			recorder.setOutputFile(SysConstant.CAMERA_BUCKET_NAME
					+ videoFileName);
			recorder.prepare();
			ibtnRecord.setVisibility(View.VISIBLE);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "IllegalStateException", e);
			CommonUtil.showToast(activity, R.string.no_record_video);
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException", e);
			CommonUtil.showToast(activity, R.string.no_record_video);
		}

	}

	private void recordStart() {
		try {
			if(!isRecording){
				// Started first: if it throws, nothing below has marked the screen as recording.
				recorder.start();
				isRecording = true;
				secondTime = 0;
				ivRecordTime.setVisibility(View.VISIBLE);
				tvRecordTime.setVisibility(View.VISIBLE);
				// A cancelled Timer cannot be scheduled again, so each start makes a new one. With
				// delay 0 and period 1000 ms, ticks fire at 0, 1000 and 2000 ms, so about two
				// seconds in secondTime is already 3.
				recordTimer = new Timer();
				recordTimer.schedule(new TimerTask() {
					public void run() {
						handlerInfo.sendEmptyMessage(0);
					}
				}, 0, 1000);
				ibtnRecordStop.setVisibility(View.VISIBLE);
				ibtnRecord.setVisibility(View.GONE);
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "IllegalStateException error", e);
			CommonUtil.showToast(activity, R.string.no_record_video);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnVideoAlbum:
			if(isRecording){
				Toast.makeText(activity, R.string.recording_msg, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent();
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 1 is not checked in onActivityResult; any returned data is taken as the
			// chosen video.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
			break;
		case R.id.ibtnRecordAgain:
			recordPrepare();
			break;
		case R.id.ibtnRecord:
			recordStart();
			break;
		case R.id.ibtnRecordStop:
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Stopped before the recorder had any data: there is no video, so start over.
				Log.e(LOG_TAG, "RuntimeException", e);
				recorder.release();
				recordTimer.cancel();
				isRecording = false;
				CommonUtil.showToast(activity, R.string.no_record_video);
				recordPrepare();
				break;
			}
			// Reached only when stop succeeded: the file is complete, so it is registered and
			// previewed, and the screen switches to confirm or record again.
			recorder.release();
			ibtnRecordStop.setVisibility(View.GONE);
			ibtnRecordConfirm.setVisibility(View.VISIBLE);
			recordTimer.cancel();
			videoUri = saveVideoInfo();
			showVideoThumb();
			ibtnVideoAlbum.setVisibility(View.GONE);
			ibtnRecordAgain.setVisibility(View.VISIBLE);
			ivRecordTime.setVisibility(View.GONE);
			tvRecordTime.setVisibility(View.GONE);
			tvRecordTime.setText("");
			isRecording = false;
			break;
		case R.id.ibtnRecordConfirm:
			// Sends the URI saved at stop, or the one from the picker.
			saveResult(RESULT_OK);
			break;

		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Data is present only when the picker returned something, so a cancelled pick leaves this
		// screen open.
		if(data!=null){
			videoUri = data.getData();
			saveResult(RESULT_OK);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		// Every new surface gets a new recorder, for example after returning to this screen.
		recordPrepare();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// recorder is null only when no prepare has run yet.
		if (recorder != null) {
			recorder.release();
		}
		// Releasing ends a recording; the next surface starts over from recordPrepare.
		if (isRecording) {
			recordTimer.cancel();
			isRecording = false;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dailog_title).setMessage(
					R.string.video_quit);
			builder.setCancelable(false).setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveResult(RESULT_OK);
						}
					});
			builder.setNegativeButton(R.string.btn_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is handled here. While recording, back is consumed with a
		// toast; with a take shown, the quit dialog appears; otherwise back behaves normally.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isRecording) {
				CommonUtil.showToast(activity, R.string.recording_msg);
			} else if (ivVideoThumb.getVisibility() == View.VISIBLE) {
				showDialog(1);
			} else {
				return super.dispatchKeyEvent(event);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Every call in this class passes RESULT_OK. For any other code, a result is set only when a
	 * caller is waiting for one. Each path ends in finish.
	 */
	private void saveResult(int resultCode) {
		if (resultCode == RESULT_OK) {
			Intent videoIntent = new Intent();
			videoIntent.setData(videoUri);
			videoIntent.putExtra(BundleFlag.ACTIVITY_TYPE, SysConstant.ACTIVITY_VIDEO);
			if (isResult) {
				this.setResult(resultCode, videoIntent);
			} else {
				// Opened without a waiting caller, so the video goes straight to the message
				// screen.
				SendMessageActivity.invoke(activity,videoIntent,SysConstant.ACTIVITY_VIDEO);
			}
		} else {
			if(isResult){
				this.setResult(resultCode);
			}
		}
		finish();
	}
	
	/**
	 * Adds the recorded file to the external video table and returns the new row's content URI.
	 * For a name built as timestamp plus VIDEO_SUFIX, the title is the timestamp alone and DATA
	 * holds the full path. The 7 is only a capacity hint; five values are put.
	 */
	private Uri saveVideoInfo() {
		String filename = SysConstant.CAMERA_BUCKET_NAME + videoFileName;
		ContentValues values = new ContentValues(7);
		values.put(Video.Media.TITLE,videoFileName.replace(SysConstant.VIDEO_SUFIX,""));
		values.put(Video.Media.DISPLAY_NAME,videoFileName);
		values.put(Video.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Video.Media.MIME_TYPE, "video/3gpp");
		values.put(MediaColumns.DATA, filename);
		return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				values);
	}
	
	private void showVideoThumb(){
		ivVideoThumb.setVisibility(View.VISIBLE);
		ivVideoThumb.setImageBitmap(CommonUtil.createVideoThumbnail(SysConstant.CAMERA_BUCKET_NAME
				+ videoFileName));
	}
	
	/**
	 * The caller gets the result under requestCode only when isResult is true; otherwise this
	 * screen forwards the video itself.
	 */
	public static void invoke(Activity activity, int requestCode, boolean isResult) {
		Intent intent = new Intent(activity, VideoActivity.class);
		intent.putExtra(BundleFlag.FROM_SEND, isResult);
		activity.startActivityForResult(intent, requestCode);
	}

	private String getVideoFileName() {
		return timeStampFormat.format(new Date()) + SysConstant.VIDEO_SUFIX;
	}
}
