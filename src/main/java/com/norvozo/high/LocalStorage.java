/*
 * Stores the signed-in user's data in Android SharedPreferences files. Profile fields go in the
 * file named by LOCAL_KEY, the sex in its own file and a device ID in a third, so each can be
 * cleared on its own. storageSelfInfo writes through HighApplication to saveUser. Every getter
 * opens its file through getStorageInfo and returns a default when the key is absent.
 */
package com.norvozo.high;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvozo.high.model.Self;

/**
 * 用户存储信息类
 */
public class LocalStorage {
	
	/**
	 * These three are preference file names, while the KEY_ constants are keys inside those files.
	 */
	public static final String LOCAL_KEY = "local_user_info";
	public static final String SEX_LOCAL_KEY = "sex_str";
	public static final String DEVICE_KEY = "deviceid";
	
	public static final String KEY_TOKEN = "token";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_LEVEL = "level";
	public static final String KEY_LEVEL_EXP = "level_exp";
	public static final String KEY_NEXT_LEVEL_EXP = "next_level_exp";
	public static final String KEY_NICK_NAME = "nick_name";
	public static final String KEY_AVATAR = "avatar_url";
	public static final String KEY_VERIFIED = "verified";
	public static final String KEY_VERIFIED_REASON = "verified_reason";
	public static final String SEX_KEY = "sex";
	/**
	 * Same string as DEVICE_KEY. getDeviceID uses this as the file name and DEVICE_KEY as the key
	 * inside it.
	 */
	public static final String KAY_DEVICEID = "deviceid";
	
	private static LocalStorage instance = null;

	private LocalStorage() {
	}

	/**
	 * Created lazily on the first call and reused afterwards. It holds no state, so every method
	 * depends only on the context passed in.
	 */
	public static LocalStorage getInstance() {
		if (instance == null) {
			instance = new LocalStorage();
		}
		return instance;
	}

	/** 保存多条信息 */
	public void saveUser(String localKey, String[] keys, String[] values,
			Context context) {
		// values must be at least as long as keys. Otherwise an ArrayIndexOutOfBoundsException is
		// thrown before commit and nothing is written. Extra values are ignored, and an empty keys
		// array commits no changes.
		SharedPreferences localPrefer = context.getSharedPreferences(localKey,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefersEdit = localPrefer.edit();
		for (int i = 0; i < keys.length; i++) {
			prefersEdit.putString(keys[i], values[i]);
		}
		// commit writes synchronously, so later reads see the new values.
		prefersEdit.commit();
	}

	/**
	 * 根据key获取本地存储
	 * 
	 * @param key
	 * @param context
	 * @return SharedPreferences
	 */
	public SharedPreferences getValueByKey(String key, Context context) {
		return context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
	}

	/**
	 * 清除本地存储用户信息
	 */
	public void cleanUserInfo(Context mContext) {
		// Clears every key in the profile file, including the token, which makes
		// HighApplication.isLogin return false afterwards.
		getStorageInfo(LOCAL_KEY, mContext).edit().clear().commit();
	}

	/**
	 * 清除本地存储的性别
	 */
	public void cleanSex(Context mContext) {
		getStorageInfo(SEX_LOCAL_KEY, mContext).edit().clear().commit();
	}

	public String getUserId(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_USER_ID, "");
	}

	public String getUserName(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_USERNAME, "");
	}

	public String getNickName(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_NICK_NAME, "");
	}

	public String getToken(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_TOKEN, "");
	}

	public String getSex(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(SEX_LOCAL_KEY,
				context);
		return sharedPreferences.getString(SEX_KEY, "");
	}

	public String getEmail(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_EMAIL, "");
	}

	public String getPhone(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_PHONE, "");
	}

	public String getLevel(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		// Level defaults to "0" while the other fields default to "", so code that parses it as a
		// number gets 0 when nothing is stored.
		return sharedPreferences.getString(KEY_LEVEL, "0");
	}

	public String getLevel_exp(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_LEVEL_EXP, "");
	}

	public String getNext_Level_exp(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_NEXT_LEVEL_EXP, "");
	}

	public String getAvatarUrl(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_AVATAR, "");
	}

	public String getSelfVerified(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(LOCAL_KEY, context);
		return sharedPreferences.getString(KEY_VERIFIED, "");
	}

	public String getDeviceID(Context context) {
		SharedPreferences sharedPreferences = getStorageInfo(KAY_DEVICEID,
				context);
		return sharedPreferences.getString(DEVICE_KEY, "");
	}

	/**
	 * 获取本地存储的用户信息
	 * 
	 * @param localKey
	 * @param mContext
	 */
	public SharedPreferences getStorageInfo(String localKey, Context mContext) {
		// Each call opens the file by name with MODE_PRIVATE, so only this app can read it. Every
		// getter and cleaner goes through here.
		return mContext.getSharedPreferences(localKey, Context.MODE_PRIVATE);
	}

	/**
	 * Requires a non-null self. The twelve keys and twelve values are matched by position, so
	 * reordering one array without the other stores fields under the wrong keys.
	 */
	public void storageSelfInfo(Self self) {
		String[] keys = { KEY_TOKEN, KEY_USERNAME, KEY_USER_ID, KEY_PHONE,
				KEY_EMAIL, KEY_LEVEL, KEY_LEVEL_EXP, KEY_NEXT_LEVEL_EXP,
				KEY_AVATAR, KEY_NICK_NAME, KEY_VERIFIED, KEY_VERIFIED_REASON };
		String[] values = { self.getUser_token(), self.getUser_name(),
				self.getId(), self.getPhone_number(), self.getEmail(),
				self.getLevel(), self.getLevel_exp(),
				self.getNext_level_exp(), self.getAvatar(),
				self.getNickname(), self.getVerified(),
				self.getVerified_reason() };
		// Depends on HighApplication.onCreate having run, because getInstance returns null before
		// then; the values are written with the application context.
		HighApplication.getInstance().saveUser(LOCAL_KEY, keys, values);
	}
}
