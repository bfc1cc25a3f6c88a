/*
 * Runs FTP uploads in the background of an Android service and lets a bound client watch and
 * control them through an AIDL stub. Each start intent carries one UploadData, which is added to
 * the shared in-memory list and given its own UploadRunable; that runnable drives ContinueFTP on a
 * new thread. Progress comes back through progressHandler and is passed on to the registered
 * IUploadActivity. The stub pauses, resumes or removes tasks by id on that same list. A single
 * notification stays up while tasks exist. invoke is the entry point that stores a new upload and
 * starts the service.
 */
package com.velbevel.upload;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.velbevel.R;
import com.velbevel.common.BundleFlag;
import com.velbevel.data.UploadData;
import com.velbevel.db.DBHelper;
import com.velbevel.ftp.ContinueFTP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;

public class UploadService extends Service {
	private final static String LOG_TAG = UploadService.class.getSimpleName();
	/**
	 * Shared by the binder stub, onStart and the progress callbacks; it is created in onCreate, so
	 * it is non-null for the service's whole life, and only removeTask takes entries out.
	 */
	private List<UploadData> uploadDataList;
	private NotificationManager notiManager;
	/**
	 * Set only by a bound client through setUploadActivity; removeTask and progressHandler call
	 * it, so a client must register before those run.
	 */
	private IUploadActivity uploadActivity;
	private static final int UPLOAD_NOTIFICATION_ID = 100;
	private IUploadService.Stub uploadService = new IUploadService.Stub() {

		@Override
		public void setUploadActivity(IUploadActivity uploadActivity)
				throws RemoteException {
			UploadService.this.uploadActivity = uploadActivity;
		}

		@Override
		public List getTaskList() throws RemoteException {
			return uploadDataList;
		}

		@Override
		public void pauseTask(long id) throws RemoteException {
			// Scans from the newest entry, so if two entries share an id only the most recently
			// added one is affected.
			for (int i = uploadDataList.size() - 1; i >= 0; i--) {
				UploadData upload = uploadDataList.get(i);
				if (upload.id == id) {
					upload.uploadTask.pause();
					break;
				}
			}
		}

		@Override
		public void removeTask(long id) throws RemoteException {
			for (int i = uploadDataList.size() - 1; i >= 0; i--) {
				UploadData uploadData = uploadDataList.get(i);
				if (uploadData.id == id) {
					// The worker thread keeps its own reference to the runnable, so the transfer
					// is paused before the entry is dropped rather than left running unseen.
					uploadData.uploadTask.pause();
					uploadDataList.remove(i);
					break;
				}
			}
			// The one shared notification goes away only when the last task is removed.
			if (uploadDataList.size() == 0)
				removeNotification(UPLOAD_NOTIFICATION_ID);
			uploadActivity.notifyDataChanged();
		}

		@Override
		public void resumeTask(long id) throws RemoteException {
			for (int i = uploadDataList.size() - 1; i >= 0; i--) {
				UploadData uploadData = uploadDataList.get(i);
				if (uploadData.id == id) {
					// A new runnable with its own ContinueFTP replaces the one that had
					// pause(true) called on it; the same UploadData object is passed on to it.
					uploadData.uploadTask = new UploadRunable(uploadData);
					new Thread(uploadData.uploadTask).start();
					break;
				}
			}

		}

	};

	private void showNotification(int notifyId) {
		if (notiManager == null)
			notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification newNoti = new Notification(R.drawable.upload_state,
				getString(R.string.etie_upload), System.currentTimeMillis());
		newNoti.flags = Notification.FLAG_AUTO_CANCEL;
		// FLAG_NO_CLEAR is OR-ed onto the auto-cancel flag so the user cannot dismiss it;
		// removeNotification cancels it explicitly.
		newNoti.flags |= Notification.FLAG_NO_CLEAR;
		// The request code is notifyId, and FLAG_UPDATE_CURRENT makes a repeated call reuse the
		// existing PendingIntent for that code.
		PendingIntent pi = PendingIntent.getActivity(this, notifyId,
				new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		newNoti.setLatestEventInfo(this, getString(R.string.etie_upload),
				getString(R.string.etie_uploading), pi);
		notiManager.notify(notifyId, newNoti);
	}

	private void removeNotification(int notifyId) {
		if (notiManager != null)
			notiManager.cancel(notifyId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		uploadDataList = new ArrayList<UploadData>();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent is ignored, so no notification is shown and no task is added.
		if (intent == null)
			return;
		showNotification(UPLOAD_NOTIFICATION_ID);
		UploadData uploadData = (UploadData) intent
				.getSerializableExtra(BundleFlag.UPLOAD_DATA);
		uploadDataList.add(uploadData);
		uploadData.uploadTask = new UploadRunable(uploadData);
		// Only an upload with zero progress starts at once; one with recorded progress is listed
		// with a runnable but waits for resumeTask.
		if (uploadData.progress == 0) {
			new Thread(uploadData.uploadTask).start();
		}
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return uploadService;
	}

	@Override
	public void onDestroy() {
		removeNotification(UPLOAD_NOTIFICATION_ID);
		super.onDestroy();
	}

	public static void invoke(Activity activity, UploadData uploadData,
			boolean added) {
		Intent intent = new Intent(activity, UploadService.class);
		// When added is false the upload is new: it is inserted into the database, and the
		// returned row id becomes the id the binder methods match on. When it is true, the
		// existing id is kept.
		if (!added) {
			uploadData.id = DBHelper.getInstance(activity).insertUpload(
					uploadData);
		}

		intent.putExtra(BundleFlag.UPLOAD_DATA, uploadData);
		activity.startService(intent);
	}

	public class UploadRunable implements Runnable {
		/**
		 * Each runnable owns its own ContinueFTP bound to progressHandler, so pause affects only
		 * this task's transfer.
		 */
		private ContinueFTP ftp = new ContinueFTP(progressHandler);
		private UploadData uploadData;

		public UploadRunable(UploadData uploadData) {
			this.uploadData = uploadData;
		}

		@Override
		public void run() {
			try {
				Log.v(LOG_TAG, "upload runable start");
				// Connect and upload run on the worker thread. An IOException from either is
				// logged and ends the thread, leaving the entry in the list for resumeTask.
				ftp.connect(System.getProperty("velbevel.server.host", "203.0.113.10"), FTP.DEFAULT_PORT,
						"FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
				ftp.upload(uploadData);
			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException", e);
			}
		}

		public void pause() {
			ftp.pause(true);
		}
	}

	/**
	 * Created with the service, so its messages are handled on the main thread. msg.obj must be
	 * the UploadData being sent, and its id and progress are forwarded to the client.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				UploadData uploadData = (UploadData) msg.obj;
				uploadActivity.setProgress(uploadData.id, uploadData.progress);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "RemoteException", e);

			}
		}

	};
}
