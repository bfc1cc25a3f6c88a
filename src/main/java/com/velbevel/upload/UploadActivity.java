/*
 * Shows the upload tasks held by a bound UploadService, with pause, resume and delete on each row.
 * The activity binds the service in onCreate. Once connected, it loads the service's task list,
 * hands unfinished database rows whose ids are not already listed to UploadService.invoke, posts a
 * refresh that reloads the list from the service, and registers a callback stub. The service
 * reports progress through that stub. At 100 the task is dropped from the list, the service and
 * the database, and a background thread sends either a head-change request or a message, whose
 * result is shown as a toast through a handler. uploadDataList is the single list shared by the
 * adapter, the callbacks and the handlers.
 */
package com.velbevel.upload;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.common.CommonActivity;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.UploadData;
import com.velbevel.db.DBAdapter;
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

public class UploadActivity extends CommonActivity {
	private final static String LOG_TAG = UploadActivity.class.getSimpleName();
	/**
	 * what value for messages to refreshList; any other value is ignored by it.
	 */
	private final static int refresh = -1;
	/**
	 * The same list object is handed to UploadItemAdapter, so every change here must be followed
	 * by notifyDataSetChanged.
	 */
	private List<UploadData> uploadDataList;
	private UploadItemAdapter uploadAdapter;
	private ListView listView;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; row buttons and callbacks
	 * call it directly.
	 */
	private IUploadService uploadService;
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_activity);
		initTitleView();
		activity = this;
		setTitle(CommonUtil.getTitle(activity,
				getString(R.string.upload_title)));
		Intent service = new Intent(this, UploadService.class);
		// Binding completes asynchronously, so uploadService and the list contents arrive only in
		// serviceConnection.
		bindService(service, serviceConnection, BIND_AUTO_CREATE);
		listView = this.getListView();
		// The list must exist before initListView, because the adapter keeps this reference.
		uploadDataList = new ArrayList<UploadData>();
		initBackButton();
		initListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
	}

	private void initBackButton() {
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads its own reference to uploadDataList, so count and items always reflect that shared
	 * list.
	 */
	class UploadItemAdapter extends ArrayAdapter<UploadData> {
		private Activity activity;
		private List<UploadData> uploadList;

		public UploadItemAdapter(Activity activity, List<UploadData> objects) {
			super(activity, R.layout.upload_item, objects);
			this.activity = activity;
			this.uploadList = objects;
		}

		@Override
		public int getCount() {
			return uploadList.size();
		}

		@Override
		public UploadData getItem(int position) {
			return uploadList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old button visibility and listeners, so every call below
			// resets visibility and attaches fresh listeners bound to this position's item.
			View rlUpload = convertView;
			final UploadData uploadData = uploadList.get(position);
			if (rlUpload == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rlUpload = inflater.inflate(
						R.layout.upload_item, null);
			}
			TextView tvTitle = (TextView) rlUpload.findViewById(R.id.tvTitle);
			TextView tvTime = (TextView) rlUpload.findViewById(R.id.tvTime);
			TextView tvPercent = (TextView) rlUpload
					.findViewById(R.id.tvPercent);
			TextView tvFileSize = (TextView) rlUpload
					.findViewById(R.id.tvFileSize);
			ProgressBar pbUpload = (ProgressBar) rlUpload
					.findViewById(R.id.pbUpload);
			ImageView ivIcon = (ImageView) rlUpload.findViewById(R.id.ivIcon);
			tvTitle.setText(uploadData.title);
			tvTime.setText(CommonUtil.getTime(activity, uploadData.time));
			tvPercent.setText(uploadData.progress + "%");
			pbUpload.setProgress(uploadData.progress);
			tvFileSize.setText(uploadData.fileSize);

			final ImageButton ibtnDelete = (ImageButton) rlUpload
					.findViewById(R.id.ibtnDelete);
			final ImageButton ibtnStop = (ImageButton) rlUpload
					.findViewById(R.id.ibtnStop);
			final ImageButton ibtnContinue = (ImageButton) rlUpload
					.findViewById(R.id.ibtnContiunue);
			// attach type 1 is a photo, anything else a video
			if (uploadData.attachType == SysConstant.ATTACH_IMAGE) {
				ivIcon.setImageResource(R.drawable.upload_photo);
			} else {
				ivIcon.setImageResource(R.drawable.upload_video);
			}
			// Visibility is reset to the uploading look before the paused check at the end, so a
			// recycled row that showed Continue is corrected.
			ibtnStop.setVisibility(View.VISIBLE);
			ibtnContinue.setVisibility(View.GONE);
			ibtnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After confirmation, the row is removed from the database, then the service,
					// then the list. If removeTask throws, the database row is already gone but
					// the list entry stays until the next reload.
					CommonUtil.messageDialog(activity,
							R.string.upload_delte_msg,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										DBHelper
												.getInstance(activity)
												.deleteUpload(uploadData.id);
										uploadService
												.removeTask(uploadData.id);
										uploadDataList.remove(uploadData);
										uploadAdapter.notifyDataSetChanged();
									} catch (RemoteException e) {
										Log.e(LOG_TAG, "RemoteException", e);
									}
								}

							}, null);

				}
			});

			// state 1 means paused, state 0 means uploading
			ibtnStop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The buttons swap before the service call, so they change even when the call
					// throws.
					ibtnStop.setVisibility(View.GONE);
					ibtnContinue.setVisibility(View.VISIBLE);
					try {
						uploadService.pauseTask(uploadData.id);
						// STATE_STOP is stored with the current progress so the row reloads as
						// paused.
						DBHelper.getInstance(activity).updateState(
								uploadData.id, DBAdapter.STATE_STOP,
								uploadData.progress);
						uploadData.state = DBAdapter.STATE_STOP;
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "RemoteException", e);
					}
				}
			});
			ibtnContinue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ibtnStop.setVisibility(View.VISIBLE);
					ibtnContinue.setVisibility(View.GONE);
					try {
						uploadService.resumeTask(uploadData.id);
						uploadData.state = DBAdapter.STATE_NORMAL;
						// Resuming stores STATE_NORMAL with progress 0, while the shown progress keeps
						// its old value until the service reports again.
						DBHelper.getInstance(activity).updateState(
								uploadData.id, DBAdapter.STATE_NORMAL, 0);
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "RemoteException", e);
					}
				}
			});
			// Checked after the defaults are set, so paused rows, including ones loaded from the
			// database, show Continue.
			if (uploadData.state == DBAdapter.STATE_STOP) {
				ibtnStop.setVisibility(View.GONE);
				ibtnContinue.setVisibility(View.VISIBLE);
			}
			return (rlUpload);
		}

	}

	/**
	 * Registered with the service in onServiceConnected; only setProgress acts here, and the other
	 * callbacks do nothing.
	 */
	private IUploadActivity.Stub uploadActivity = new IUploadActivity.Stub() {

		@Override
		public void deleteItem() throws RemoteException {
		}

		@Override
		public void notifyDataChanged() throws RemoteException {
		}

		@Override
		public void sendMsg(long id) throws RemoteException {
		}

		@Override
		public void setProgress(long id, int progress) throws RemoteException {
			if (uploadDataList != null) {
				// Scans from the end and stops at the first row whose id matches; an unknown id
				// changes nothing.
				for (int i = uploadDataList.size() - 1; i >= 0; i--) {
					UploadData uploadData = uploadDataList.get(i);
					if (uploadData.id == id) {
						uploadData.progress = progress;
						// A finished task, for example id 7 at progress 100, is removed from the
						// list, the service and the database. The follow-up request is then sent
						// on a new thread so no network call runs here.
						if (progress >= 100) {
							uploadDataList.remove(i);
							uploadService.removeTask(uploadData.id);
							DBHelper.getInstance(activity).deleteUpload(
									uploadData.id);
							new Thread(new SendMsgRunable(uploadData)).start();
						}
						// Runs for every matching update, so the row shows the new percent or
						// disappears.
						uploadAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}

	};

	/**
	 * Replaces the list contents wholesale with the service's current task list, so entries not
	 * known to the service vanish from the screen.
	 */
	private Handler refreshList = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg.what == refresh) {
					List taskList = uploadService.getTaskList();
					uploadDataList.clear();
					uploadDataList.addAll(taskList);
					uploadAdapter.notifyDataSetChanged();
				}
			} catch (RemoteException e) {

			}
		};
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			uploadService = IUploadService.Stub.asInterface(service);
			try {
				// The list must be filled before addNotFinish, because checkTask uses it to skip
				// ids the service already has.
				uploadDataList.addAll(uploadService.getTaskList());
				addNotFinish();
				// The refresh reloads from getTaskList after the invokes above, instead of adding
				// the database rows to the list directly.
				refreshList.sendEmptyMessage(refresh);
				uploadService.setUploadActivity(uploadActivity);
			} catch (RemoteException e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later calls through uploadService from row buttons or callbacks find null here.
			uploadService = null;
		}
	};

	/**
	 * Walks the rows from getNotFinish and builds an UploadData for each id not already listed,
	 * passing it to UploadService.invoke with true; it does not add the rows to the list itself.
	 */
	private void addNotFinish() {
		Cursor c = DBHelper.getInstance(activity).getNotFinish();
		if (c != null) {
			// On an empty cursor, isAfterLast is true right away and the loop is skipped.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				UploadData uploadData = new UploadData();
				uploadData.id = c.getLong(c.getColumnIndex(DBAdapter.UPLOAD_KEY));
				if (checkTask(uploadData.id)) {
					uploadData.time = c.getLong(c
							.getColumnIndex(DBAdapter.UPLOAD_TIME));
					uploadData.title = c.getString(c
							.getColumnIndex(DBAdapter.UPLOAD_TITLE));
					uploadData.filePath = c.getString(c
							.getColumnIndex(DBAdapter.UPLOAD_FILE_PATH));
					uploadData.remoteFileName = c.getString(c
							.getColumnIndex(DBAdapter.UPLOAD_REMOTE_FILE_NAME));
					uploadData.remoteFilePath = c.getString(c
							.getColumnIndex(DBAdapter.UPLOAD_REMOTE_FILE_PATH));
					uploadData.progress = c.getInt(c
							.getColumnIndex(DBAdapter.UPLOAD_PROGRESS));
					uploadData.attachType = c.getInt(c
							.getColumnIndex(DBAdapter.UPLOAD_ATTACH_TYPE));
					uploadData.state = c.getInt(c
							.getColumnIndex(DBAdapter.UPLOAD_STATE));
					uploadData.fileSize = CommonUtil
							.getFileSize(uploadData.filePath);
					UploadService.invoke(activity, uploadData, true);
				}
				c.moveToNext();
			}
			c.close();
		}
	}

	/**
	 * Returns true when the id is absent; a null or empty list always gives true, and with listed
	 * ids 3 and 5, id 5 gives false.
	 */
	private boolean checkTask(long id) {
		if (uploadDataList == null || uploadDataList.size() == 0) {
			return true;
		} else {
			for (int i = uploadDataList.size() - 1; i >= 0; i--) {
				if (uploadDataList.get(i).id == id) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Entry point used by other screens to open this list.
	 */
	public static void invoke(Activity activity) {
		activity.startActivity(new Intent(activity, UploadActivity.class));
	}

	@Override
	protected void menu(int attachType) {
	}

	@Override
	protected void initListView() {
		uploadAdapter = new UploadItemAdapter(this, uploadDataList);
		listView.setAdapter(uploadAdapter);
	}

	/**
	 * The list here is filled from the service, so the inherited fetch hooks return nothing and do
	 * nothing.
	 */
	@Override
	protected List<? extends Object> initTask() throws HttpResponseException,
			ClientProtocolException, SocketException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException {
		return null;
	}

	@Override
	protected void executeTask() {
	}

	@Override
	protected void finishTask(List<? extends Object> result) {
	}

	/**
	 * Created on the UI thread during construction, so SendMsgRunable can show toasts from its
	 * background thread; msg.what carries the string resource id to show.
	 */
	private Handler msgSendHandler = new Handler() {
		public void handleMessage(Message msg) {
			CommonUtil.showToast(activity, msg.what);
		}
	};

	class SendMsgRunable implements Runnable {
		UploadData uploadData;

		public SendMsgRunable(UploadData uploadData) {
			this.uploadData = uploadData;
		}

		@Override
		public void run() {
			boolean result = false;
			try {
				// A title equal to the modify_head string marks a head-image upload, which sends
				// only the remote file name. Any other title is sent as a message with its attach
				// type, file name and stored position.
				if (uploadData.title.equals(getString(R.string.modify_head))) {
					result = JsonHelper.instance().modifyUserHead(activity,
							PreManager.instance().getUserName(activity),
							PreManager.instance().getUserPwd(activity),
							CommonUtil.getIMEI(activity),
							PreManager.instance().getUserId(activity),
							uploadData.remoteFileName);
				} else {
					result = JsonHelper.instance().sendMessage(
							PreManager.instance().getUserName(activity),
							PreManager.instance().getUserPwd(activity),
							PreManager.instance().getUserId(activity),
							CommonUtil.getIMEI(activity), "", "",
							uploadData.title, uploadData.attachType,
							uploadData.remoteFileName, "",
							PreManager.instance().getLatitude(activity),
							PreManager.instance().getLongitude(activity));
				}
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
			// result stays false when any listed exception was caught, so network failures show
			// the fail toast for the matching kind of request.
			if (uploadData.title.equals(getString(R.string.modify_head))) {
				if (result) {
					msgSendHandler.sendEmptyMessage(R.string.modify_head_success);
				} else {
					msgSendHandler.sendEmptyMessage(R.string.modify_head_fail);
				}
			} else {
				if (result) {
					msgSendHandler.sendEmptyMessage(R.string.send_success);
				} else {
					msgSendHandler.sendEmptyMessage(R.string.send_fail);
				}
			}

		}

	}

	@Override
	protected void menuAction(int which) {
	}

	@Override
	protected void menuPlayAction(int which) {
	}
}
