/*
 * Reads and writes the app's user, login, location, update and comment-notification settings in
 * the default SharedPreferences. Each key name comes from a string resource, so every method needs
 * a Context. The object holds no state of its own: instance() hands out one shared object, and
 * each getter reads the preferences directly, returning a fixed default when the key was never
 * written. Every writer calls commit(), which writes synchronously before it returns.
 */
package com.velbevel.common;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velbevel.R;

public class PreManager {

	/**
	 * Created on the first instance() call and kept for the life of the process.
	 */
	private static PreManager preManager = null;
	
	private PreManager(){
		
	}
	
	/**
	 * Synchronized so that two threads calling at the same time can't each create an instance.
	 */
	public synchronized static PreManager instance(){
		if(null==preManager){
			preManager = new PreManager();
		}
		return preManager;
	}
	
	public String getUserName(Context context){
		// Returns null when no name has been saved; getUserPwd does the same for the password.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.user_name_pre_key), null);
	}
	
	public String getUserPwd(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.user_pwd_pre_key), null);
	}
	
	public int getLoginType(Context context){
		// Returns 0 when no login has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.login_type_pre_key), 0);
	}
	
	/**
	 * Writes all four login values in one edit, so they are committed together; isUserSave reads
	 * back the save flag.
	 */
	public void saveUserInfo(Context context, String username, String pwd, boolean save, int loginType){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.user_name_pre_key), username)
				.putString(context.getString(R.string.user_pwd_pre_key), pwd)
				.putBoolean(context.getString(R.string.user_save_pre_key), save)
				.putInt(context.getString(R.string.login_type_pre_key), loginType)
				.commit();
	}
	
	public boolean isUserSave(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.user_save_pre_key), false);
	}
	
	public boolean isWifiUpload(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.wifi_upload_pre_key), true);
	}
	
	public boolean isAutoUpdate(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.auto_update_pre_key), true);
	}
	
	public int getUpdateTime(Context context){
		// The interval is stored as a string and parsed here. It defaults to 120 when unset, and a
		// stored value that isn't an integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.auto_update_time_pre_key), "120"));
	}

	public boolean isAutoLoading(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.auto_loading_pre_key), true);
	}
	
	public boolean isVibration(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.vibration_pre_key), true);
	}
	
	public String getLatitude(Context context){
		// Coordinates are kept as strings and read as "0.0" until saveLocation has run.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.latitude_pre_key), "0.0");
	}
	
	public String getLongitude(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.longitude_pre_key), "0.0");
	}

	public void saveLocation(Context context, String latitude, String longitude){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.latitude_pre_key), latitude)
				.putString(context.getString(R.string.longitude_pre_key), longitude)
				.commit();
	}
	
	public boolean isStopUpdate(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.stop_update_pre_key), false);
	}
	
	public void setStopUpdate(Context context, boolean isStop){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.stop_update_pre_key), isStop)
				.commit();
	}
	
	public void saveClearTime(Context context, long clearTime){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(context.getString(R.string.clear_cache_pre_key), clearTime)
				.commit();
	}
	
	public long getClearTime(Context context){
		// When no clear time has been saved, the current time is returned, so an unset value looks
		// like a clear that just happened.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.clear_cache_pre_key), System.currentTimeMillis());
	}
	
	public void saveCommentTime(Context context, long time){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(context.getString(R.string.comment_new_time_pre_key), time)
				.commit();
	}
	
	public long getCommentTime(Context context){
		// The default is one day before now: 1000*3600*24 = 86,400,000 ms, which fits in an int
		// before it is subtracted from the long time.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.comment_new_time_pre_key), System.currentTimeMillis()-1000*3600*24);
	}
	
	public void saveCommentCount(Context context, int count){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(context.getString(R.string.comment_new_count_pre_key), count)
				.commit();
	}
	
	public int getCommentCount(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.comment_new_count_pre_key), 0);
	}	
	
	public void saveUserId(Context context, String userId){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.user_id_pre_key), userId)
				.commit();
	}
	
	public String getUserId(Context context){
		// Returns "" rather than null when no user is stored, so callers can test length() > 0, as
		// MessageItemAdapter does.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.user_id_pre_key), "");
	}	
	
	public void saveUserNickname(Context context, String nickName){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.user_nickname_pre_key), nickName)
				.commit();
	}
	
	public String getUserNickname(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.user_nickname_pre_key), "");
	}
	
	public boolean getSoftStat(Context context){
		// Returns false until saveSoftStat has stored a value.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.soft_stat_key), false);
	}
	
	public void saveSoftStat(Context context, boolean softStat){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.soft_stat_key), softStat)
				.commit();
	}
	
}
