/*
 * Shared static helpers for Android screens: confirmation dialogs and toasts, storage and login
 * checks, relative time and duration text, file naming and size display, device and package info,
 * video thumbnails and playback, and an MD5 hex digest. Login state is read through PreManager,
 * and the full login record is stored as a serialized UserInfo in the private file "userinfo",
 * written by saveLoginUser and read back by getLoginUser. loadImage downloads an image on a
 * background task and caches it in the app cache directory under the given id, so later calls with
 * the same id show the cached file without any network access.
 */
package com.velbevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.velbevel.R;
import com.velbevel.data.MessageItem;
import com.velbevel.data.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

public class CommonUtil {

	private static final String LOG_TAG = CommonUtil.class.getSimpleName();

	/**
	 * 弹框函数
	 * 
	 * @param context
	 *            应用环境变量
	 * @param resStringId
	 *            显示文字
	 * @param yListener
	 *            是事件监听
	 * @param nListener
	 *            否事件监听
	 */
	public static void messageDialog(Context context, int resStringId,
			DialogInterface.OnClickListener yListener,
			DialogInterface.OnClickListener nListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.dailog_title);
		dialog.setMessage(resStringId);
		// Back and outside taps can't close the dialog, so it only closes through the yes or no
		// button and its listener.
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.btn_yes, yListener);
		dialog.setNegativeButton(R.string.btn_no, nListener);
		dialog.show();
	}

	/**
	 * 判断是否有SD卡，并创建文件路径
	 * 
	 * @param activity
	 *            应用对象
	 * @return 因为SD卡原因，无法使用功能是否继续操作
	 */
	public static final boolean checkSD(Activity activity) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// The camera folder is made only when external storage is mounted, so callers can
			// write captures there after a true result.
			File photoFolder = new File(SysConstant.CAMERA_BUCKET_NAME);
			if (!photoFolder.exists()) {
				photoFolder.mkdirs();
			}
			return true;
		} else {
			Toast.makeText(activity, R.string.no_sdcard, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
	}

	/**
	 * 获取视频缩略图
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 缩略图
	 */
	public static Bitmap createVideoThumbnail(String filePath) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			// With no time argument the retriever picks a representative frame; any failure leaves
			// bitmap null, and null is returned.
			bitmap = retriever.getFrameAtTime();
		} catch (IllegalArgumentException ex) {
			Log.e(LOG_TAG, "RuntimeException", ex);
		} catch (RuntimeException ex) {
			Log.e(LOG_TAG, "RuntimeException", ex);
		} finally {
			try {
				// Release runs in finally so the native retriever is freed on both success and
				// failure.
				retriever.release();
			} catch (RuntimeException | IOException ex) {
				Log.e(LOG_TAG, "RuntimeException", ex);
			}
		}
		return bitmap;
	}

	/**
	 * 获取时间显示信息
	 * 
	 * @param activity
	 *            应用环境变量
	 * @param time
	 *            时间字符
	 * @return 显示时间显示
	 */
	public static String getTime(Activity activity, String time) {
		if (time != null) {
			try {
				Date oldDate = SysConstant.fullFormat.parse(time);
				Date nowDate = new Date();
				// Whole minutes since the parsed time, truncated by integer division: a gap of
				// 59.9 minutes gives 59.
				long min = (nowDate.getTime() - oldDate.getTime()) / 60000;
				// 60 minutes or more shows the short date; zero or a negative gap (a time in the
				// future) shows "just now"; 5 gives "5" followed by the time_show text.
				if (min >= 60) {
					return SysConstant.shortFormat.format(oldDate);
				} else if (min <= 0) {
					return activity.getString(R.string.just_now);
				} else {
					return min
							+ activity.getString(R.string.time_show);
				}
			} catch (ParseException e) {
				Log.e(LOG_TAG, "ParseException", e);
			}
		}
		// Reached for a null time or a string that fullFormat can't parse.
		return "";
	}

	/**
	 * 获取时间显示信息
	 * 
	 * @param activity
	 *            应用环境变量
	 * @param time
	 *            时间值
	 * @return 显示时间显示
	 */
	public static String getTime(Activity activity, long time) {
		// Same rules as the string version, but time is epoch milliseconds, so no parsing is
		// needed.
		long min = (System.currentTimeMillis() - time) / 60000;
		if (min >= 60) {
			return SysConstant.shortFormat.format(new Date(time));
		} else if (min <= 0) {
			return activity.getString(R.string.just_now);
		} else {
			return min
					+ activity.getString(R.string.time_show);
		}
	}

	/**
	 * 获取系统自带电话号码
	 * 
	 * @param act
	 *            应用环境变量
	 * @return 电话号码
	 */
	public static String getPhoneNumber(Context act) {
		TelephonyManager tm = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	/**
	 * 获取系统自带串号信息
	 * 
	 * @param act
	 *            应用环境变量
	 * @return IMEI信息
	 */
	public static String getIMEI(Context act) {
		TelephonyManager tm = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 显示短提示信息
	 * 
	 * @param act
	 *            应用环境变量
	 * @param res_id
	 *            文字id
	 * */
	public static void showToast(Activity act, int res_id) {
		Toast.makeText(act, res_id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 是否为登陆状态
	 * 
	 * @param act
	 *            应用环境变量
	 * @return 是否登陆
	 * */
	public static boolean isLogin(Activity act) {
		// Both the stored user id and nickname must be non-empty; otherwise the login_no toast is
		// shown as a side effect.
		if (PreManager.instance().getUserId(act).length() > 0
				&& PreManager.instance().getUserNickname(act).length() > 0) {
			return true;
		} else {
			CommonUtil.showToast(act, R.string.login_no);
			return false;
		}
	}

	/**
	 * 是否有图片附件或者引用
	 * 
	 * @param messageItem
	 *            消息对象
	 * @return 是否有图片附件或者引用
	 * */
	public static boolean isHasImage(MessageItem messageItem) {
		// A message counts as having an image when it carries an image or video attachment or
		// quotes another nickname.
		if (messageItem == null)
			return false;
		else if (messageItem.attach_type == SysConstant.ATTACH_IMAGE || messageItem.attach_type == SysConstant.ATTACH_VIDEO
				|| messageItem.nick_name_ref != null)
			return true;
		else
			return false;
	}

	/**
	 * 获取相对路径名称
	 * 
	 * @param activity
	 *            应用环境变量
	 * @return 相对路径
	 * */
	public static String getFileName(Activity activity, String fileSufix) {
		StringBuffer sb = new StringBuffer();
		// The prefix falls back to the IMEI when no user id is stored, so names are "<id or
		// IMEI>_<millis><suffix>", e.g. "42_1700000000000.jpg".
		if (PreManager.instance().getUserId(activity).length() > 0)
			sb.append(PreManager.instance().getUserId(activity));
		else
			sb.append(getIMEI(activity));
		sb.append("_");
		sb.append(System.currentTimeMillis());
		sb.append(fileSufix);
		return sb.toString();
	}

	/**
	 * 震动屏幕
	 * 
	 * @param activity
	 *            应用环境变量
	 * @param time
	 *            震动事件
	 * */
	public static void vibration(Activity activity, int time) {
		Vibrator vibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(time);
	}

	/**
	 * 将秒数格式化为 分:秒，超过一小时的部分不显示
	 * 
	 * @param time
	 *            时间
	 * @return 格式化后的时间
	 */
	public static String calTime(int time) {
		StringBuffer sb = new StringBuffer();
		int min = 0;
		int sec = 0; // 分秒。
		// Hours are dropped: 3725 seconds gives 3725 % 3600 = 125, so min 2 and sec 5, returned as
		// "02:05".
		if (time >= 3600) {
			min = time % 3600 / 60;
			sec = time % 60;
		} else if (time >= 60) {
			min = time / 60;
			sec = time % 60;
		} else {
			sec = time;
		}
		sb.append(addZero(min) + ":");
		sb.append(addZero(sec));
		return sb.toString();
	}

	/**
	 * 格式化任意一个数字前面加0
	 * 
	 * @param i
	 *            数字
	 * 
	 * @return 转化后的数字字符串
	 * */
	public static String addZero(int i) {
		String temp = String.valueOf(i);
		// Only one-character strings get the zero: 7 becomes "07", 12 stays "12".
		if (temp.length() > 1) {
			return temp;
		} else {
			return "0" + temp;
		}
	}

	/**
	 * 获取带结尾的标题
	 * 
	 * @param title
	 *            标题
	 * @return 返回带高亮显示的标题,即将标题中的nikename替换成昵称
	 * */
	public static String getTitle(Activity activity, String title) {
		if (PreManager.instance().getUserNickname(activity).length() > 0) {
			// Every "name" in the title becomes the nickname; with no nickname the "name-" marker
			// is removed instead.
			return title.replace("name", PreManager.instance().getUserNickname(
					activity));
		} else {
			return title.replace("name-", "");
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @param activity
	 *            Activity
	 * @return 版本号
	 * */
	public static String getVersion(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(activity.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Callers get null, not an exception, when the package can't be looked up.
			return null;
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @param activity
	 *            Activity
	 * @return 版本号
	 * */
	public static int getSoftwareTime(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(activity.getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The version code, or 0 when the lookup fails.
			return 0;
		}
	}

	/**
	 * 获取转播内容
	 * 
	 * @param nickName
	 *            昵称
	 * @param content
	 *            转播内容
	 * 
	 * @return 昵称:去掉链接标签后的转播内容
	 * */
	public static String getRetweetText(String nickName, String content) {
		if (nickName != null && content != null) {
			// Every match of the linkPattern regex is removed from the content before it is joined
			// to the nickname.
			return nickName + ":"
					+ content.replaceAll(SysConstant.linkPattern, "");
		} else {
			return "";
		}
	}

	public static String getPath(Activity activity, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery leaves the cursor to the activity's lifecycle, so it isn't closed here.
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// The file path comes from the DATA column of the first row of the result.
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public static void playVideo(Activity activity, String path) {
		if (path != null) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// The MIME type is always video/mp4, so the system offers a matching player for the
			// path.
			intent.setDataAndType(Uri.parse(path), "video/mp4");
			activity.startActivity(intent);
		}
	}

	public static String getFileSize(String path) {
		String retVal = "";
		File file = new File(path);
		FileInputStream fis = null;
		try {
			if (file.exists()) {
				fis = new FileInputStream(file);
				// The byte count comes from available() on the opened stream.
				long length = fis.available();
				DecimalFormat df = new DecimalFormat("#.0");
				// Each step divides by the next power of 1024 and keeps one decimal: 2048 bytes
				// gives 2.0 and "2.0K".
				if (length < 1024) {
					retVal = df.format((double) length) + "B";
				} else if (length < 1048576) {
					retVal = df.format((double) length / 1024) + "K";
				} else if (length < 1073741824) {
					retVal = df.format((double) length / 1048576) + "M";
				} else {
					retVal = df.format((double) length / 1073741824) + "G";
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException", e);
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException ex) {
					// 不做任何操作
				}
		}
		return retVal;
	}

	/**
	 * Shows a cached or downloaded image in imageView; the three AsyncTask steps share filePath,
	 * file and stop, and onPreExecute decides whether doInBackground does any network work.
	 */
	public static void loadImage(final Context context,
			final ImageView imageView, final String imageUrl,
			final int attachType, final String id) {
		new AsyncTask<Void, Void, Boolean>() {

			String filePath = null;

			File file = null;

			boolean stop = false;

			@Override
			protected void onPreExecute() {
				// The cache file for this image is named after id in the app cache directory.
				filePath = context.getCacheDir().getPath() + "/" + id;
				file = new File(filePath);
				// A non-empty cached file is shown at once and stop skips the download; otherwise
				// the default image stays until onPostExecute.
				if (file.exists() && file.length() > 0) {
					imageView.setImageURI(Uri.parse(filePath));
					stop = true;
				} else {
					imageView.setImageResource(R.drawable.default_image);
					stop = false;
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				if (!stop) {
					InputStream is = null;
					HttpURLConnection conn = null;
					FileOutputStream fos = null;
					try {
						// A null or empty URL skips the download, and the method returns false.
						if (imageUrl != null && imageUrl.length() > 0) {
							URL myFileUrl = new URL(imageUrl);
							conn = (HttpURLConnection) myFileUrl
									.openConnection();
							conn.setDoInput(true);
							conn.connect();
							is = conn.getInputStream();
							byte[] bytes = new byte[1024];
							int len;
							// Bytes reach the cache only when id is non-null, and only then is there an
							// image to show. They are copied in 1 KB chunks.
							if (id != null) {
								
								fos = new FileOutputStream(context
										.getCacheDir().getPath()
										+ "/"
										+ id);
								
									while ((len = is.read(bytes)) != -1) {
										fos.write(bytes, 0, len);
									}
									fos.flush();
									fos.close(); 
							} 
							is.close();
							conn.disconnect();
							// True only when bytes were written to the cache file, which
							// onPostExecute then shows.
							return id != null;
						}
					} catch (MalformedURLException e) {
						// A partly written cache file is deleted so a later call doesn't take it
						// for a complete cached image.
						if (file != null && file.exists()) {
							file.delete();
						}
						Log.e(LOG_TAG, "MalformedURLException", e);
					} catch (IOException e) {
						if (file != null && file.exists()) {
							file.delete();
						}
						Log.e(LOG_TAG, "IOException", e);
					} finally {
						try {
							// Closes whatever is still open when an exception interrupts the
							// download.
							if (conn != null)
								conn.disconnect();
							if (is != null)
								is.close();
							if (fos != null)
								fos.close();
						} catch (IOException ex) {
							// 不做任何操作
						}
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					imageView.setImageURI(Uri.parse(filePath));
				} else {
					// After a failed download, video attachments switch to the video placeholder;
					// other types keep the default image.
					if (!stop) {
						if (attachType == SysConstant.ATTACH_VIDEO)
							imageView.setImageResource(R.drawable.default_video);
					}
				}
			}
		}.execute();
	}

	/**
	 * 获取登录用户信息
	 * 
	 * @return 登录用户信息
	 */
	public static UserInfo getLoginUser(Activity activity) {
		UserInfo vo = null;
		// A missing file, a read error or a class mismatch all end in the catch, so the result is
		// null.
		try (FileInputStream fis = activity.openFileInput("userinfo");
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			vo = (UserInfo) ois.readObject();
		} catch (Exception e) {
			Log.e(LOG_TAG, "[load]", e);
		}
		return vo;
	}

	/**
	 * 转存户登录用户信息
	 * 
	 * @param loginVO
	 *            用户登录信息
	 */
	public static void saveLoginUser(Activity activity, UserInfo loginVO) {
		try {
			File file = activity.getFileStreamPath("userinfo");
			// The old file is deleted first, so passing null clears the stored login user.
			if (file.exists()) {
				file.delete();
			}
			if (loginVO != null) {
				FileOutputStream fos = activity.openFileOutput("userinfo",
						Activity.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(loginVO);
				oos.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "[save]", e);
		}
	}

	/**
	 * 进行MD5加密
	 * 
	 * @param toDigest
	 *            需要加密的字符串
	 * 
	 * @return 加密后的字符串
	 * */
	public static String MD5(String toDigest) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			digest.update(toDigest.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops sign extension, so a byte of -1 gives "ff", not
				// "ffffffff".
				String tmp = Integer.toHexString(0xFF & messageDigest[i]);
				if (tmp.length() < 2)
					tmp = "0" + tmp;
				hexString.append(tmp);
			}
			// The full digest is 32 hex characters; only the 16 at positions 8 to 23 are returned.
			return hexString.toString().substring(8, 24); // 8~24个字符内
		} catch (NoSuchAlgorithmException e) {
			Log.e("log", "NoSuchAlgorithmException", e);
		}
		return "";
	}
}
