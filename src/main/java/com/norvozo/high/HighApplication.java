/*
 * Holds app-wide state. onCreate stores the instance and context in static fields, sets up the
 * image loader and registers the WeChat API, and every later helper reads those statics, so they
 * work only after onCreate has run. The profile getters, savers and cleaners pass the application
 * context to the LocalStorage singleton. The device-ID routine builds an identifier from the
 * phone's device ID, or else from the Wi-Fi MAC address, and caches it. Activities registered
 * through addActivity are all finished by exit before the process ends.
 */
package com.norvozo.high;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norvozo.high.model.Self;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class HighApplication extends Application {
	
	/**
	 * WeChat API handle, created and registered in onCreate; it is null until then.
	 */
	public IWXAPI api;
	
	/**
	 * Set in onCreate, so getInstance returns null before that point; LocalStorage.storageSelfInfo
	 * depends on it being set.
	 */
	private static HighApplication instance;

	private static Context applicationContext;

	/**
	 * Cache for getAndroidDeviceID. Null means not yet computed; an empty string is a computed
	 * result and is returned on later calls without retrying.
	 */
	private String mDeviceID = null;

	public List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The statics are set first because every helper below reads applicationContext, not this.
		instance = this;
		applicationContext = this;
		initImageLoader(getApplicationContext());
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	public static HighApplication getInstance() {
		return instance;
	}

	/**
	 * Sets up a pool of five threads at priority NORM_PRIORITY - 2 with LIFO order, so the most
	 * recently requested image loads first. Disk cache files are named by MD5 hash, and only one
	 * size of each image is kept in memory. This must run before ImageLoader.getInstance() is used
	 * for display.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs() // Remove
																				// for
																				// release
																				// app
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns the cached value if one exists. Otherwise it tries the telephony device ID, prefixed
	 * "E" when it passes the checks below, then the Wi-Fi MAC, prefixed "BCDE", then an empty
	 * string. Whichever result it gets is cached in mDeviceID.
	 */
	public String getAndroidDeviceID() {
		if (mDeviceID != null) {
			return mDeviceID;
		}

		TelephonyManager tm = null;
		tm = (TelephonyManager) applicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		if (tm != null) {
			phoneType = tm.getPhoneType();
		}
		// Devices without a phone radio report PHONE_TYPE_NONE and go straight to the Wi-Fi
		// fallback.
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			String id = tm.getDeviceId();
			// 没有获取到设备id
			if (id == null || id.length() == 0) {
				// An empty phone id is not valid, so the Wi-Fi fallback below is tried.
				id = "";
			}

			// 获取到了
			boolean bValidID = false;
			// Only 15-character IDs can pass, and only if some character differs from the first.
			// "000000000000000" stays invalid, while "356938035643809" is accepted by this loop.
			if (id.length() == 15) {
				for (int i = 0; i < id.length(); i++) {
					if (id.charAt(i) != id.charAt(0)) {
						bValidID = true;
						break;
					}
				}

				// A varied 15-character ID is still rejected when it starts with one of these
				// ascending runs, for example "123456789012345".
				if (id.startsWith("0123456789") || id.startsWith("123456789")) {
					bValidID = false;
				}
			}

			if (bValidID) {
				mDeviceID = "E" + id;
				return mDeviceID;
			}
		}
		// Reached when there is no phone radio or the ID was rejected. An empty MAC caches "", so
		// later calls also return "".
		String wifiAddr = GetWifiMacAddress(applicationContext);
		if (wifiAddr == null || wifiAddr.length() == 0) {
			mDeviceID = "";
		} else {
			mDeviceID = "BCDE" + wifiAddr;
		}
		return mDeviceID;
	}

	/**
	 * Returns the MAC address with colons removed and in upper case. It returns "" when there is
	 * no Wi-Fi manager or connection info, or when reading the address throws. If Wi-Fi was off,
	 * it is switched on only for the read and switched off again afterwards.
	 */
	private static String GetWifiMacAddress(Context context) {
		String strMac = "";
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null) {
			boolean tagOpenWifi = false;
			if (!wifiMgr.isWifiEnabled()) {
				wifiMgr.setWifiEnabled(true);
				tagOpenWifi = true;
			}
			WifiInfo info = wifiMgr.getConnectionInfo();

			if (info != null) {
				try {
					// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". A null address throws here; the
					// empty catch leaves strMac as "".
					strMac = info.getMacAddress().replace(":", "");
					strMac = strMac.toUpperCase();
				} catch (Exception e) {
				}
			}

			if (tagOpenWifi) {
				wifiMgr.setWifiEnabled(false);
			}
		}
		return strMac;
	}

	/**
	 * Returns true only when an active network exists and reports itself available. It returns
	 * false before onCreate has set applicationContext.
	 */
	public boolean isNetWorkConnected() {
		if (applicationContext != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) applicationContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Looks up this app's own package. It returns "" when the lookup throws or the version name is
	 * empty.
	 */
	public String getAppVersionName() {
		String versionName = "";
		try {
			// ---get the package info---
			PackageInfo pi = applicationContext.getPackageManager()
					.getPackageInfo("com.norvozo.high", 0);
			versionName = pi.versionName;
			if (TextUtils.isEmpty(versionName)) {
				versionName = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns 0 when the package lookup throws.
	 */
	public int getAppVersionCode() {
		int versionCode = 0;
		try {
			// ---get the package info---
			PackageInfo pi = applicationContext.getPackageManager()
					.getPackageInfo("com.norvozo.high", 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * keys[i] is stored with values[i] in the preferences file named by localKey.
	 */
	public void saveUser(String localKey, String[] keys, String[] values) {
		LocalStorage.getInstance().saveUser(localKey, keys, values,
				applicationContext);
	}

	public SharedPreferences getValueByKey(String key) {
		return LocalStorage.getInstance().getValueByKey(key, applicationContext);
	}

	/**
	 * 获取当前登陆用户的token
	 * 
	 * @return String
	 */
	public String getCurrentToken() {
		return LocalStorage.getInstance().getToken(applicationContext);
	}

	/**
	 * @return 本地存储的性别
	 */
	public String getSex() {
		return LocalStorage.getInstance().getSex(applicationContext);
	}

	public String getCurrentUserId() {
		return LocalStorage.getInstance().getUserId(applicationContext);
	}

	public String getCurrentUsername() {
		return LocalStorage.getInstance().getUserName(applicationContext);
	}

	public String getCurrentNickName() {
		return LocalStorage.getInstance().getNickName(applicationContext);
	}

	public String getCurrentPhone() {
		return LocalStorage.getInstance().getPhone(applicationContext);
	}

	public String getCurrentEmail() {
		return LocalStorage.getInstance().getEmail(applicationContext);
	}

	public String getCurrentLevel() {
		return LocalStorage.getInstance().getLevel(applicationContext);
	}

	public String getCurrentLevelExp() {
		return LocalStorage.getInstance().getLevel_exp(applicationContext);
	}

	public String getCurrentNextLevelExp() {
		return LocalStorage.getInstance().getNext_Level_exp(applicationContext);
	}

	/**
	 * Reads the ID stored in the "deviceid" preferences file. It does not compute anything and is
	 * separate from getAndroidDeviceID.
	 */
	public String getDeviceID() {
		return LocalStorage.getInstance().getDeviceID(applicationContext);
	}

	public String getAvatarUrl() {
		return LocalStorage.getInstance().getAvatarUrl(applicationContext);
	}

	public String getSelfVerified() {
		return LocalStorage.getInstance().getSelfVerified(applicationContext);
	}

	public void storageSelfInfo(Self self) {
		LocalStorage.getInstance().storageSelfInfo(self);
	}

	/**
	 * 确认用户是否已经登陆 通过本地是否能获取当前用户的token 判断用户是否登陆
	 * 
	 * @return boolean true 已登陆, false 未登陆
	 */
	public boolean isLogin() {
		// LocalStorage.getToken returns "" when no token is stored, so a user who has never logged
		// in, or has been cleaned out, reads as logged out.
		String token = getCurrentToken();
		if (token == null || token.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 清除本地存储用户信息
	 */
	public void cleanUserInfo() {
		// Clears only the profile file; the stored sex and device ID are kept.
		LocalStorage.getInstance().cleanUserInfo(applicationContext);
	}

	public void cleanSex() {
		LocalStorage.getInstance().cleanSex(applicationContext);
	}

	/**
	 * 获取本地存储的用户信息
	 */
	public SharedPreferences getStorageInfo(String localKey, Context mContext) {
		// Opens the named file through applicationContext; the mContext argument is not used.
		return applicationContext.getSharedPreferences(localKey,
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取与设备相关的信息，如分辨率，显示效果，像素比
	 * 
	 * @return DisplayMetrics
	 */
	public DisplayMetrics getDeviceDisplayMetrics() {
		return getApplicationContext().getResources().getDisplayMetrics();
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Calls finish on every non-null activity added through addActivity, then ends the whole
	 * process with System.exit(0).
	 */
	public void exit() {
		for (Activity activity : activityList) {
			if (activity != null) {
				activity.finish();
			}
		}
		System.exit(0);
	}
}
