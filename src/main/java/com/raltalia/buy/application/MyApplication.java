/*
 * Keeps process-wide state in static fields, filled in onCreate from the default SharedPreferences
 * and from device information. It restores the window size, the session, and the user's ids, head
 * URL and nickname into userinfobean. It then builds an AppInfoBean with system type, app version,
 * OS release and model, and serializes it with Gson into appInfoJson. The chat adapters read
 * userinfobean to tell the user's own messages and avatar from other people's.
 */
package com.raltalia.buy.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.raltalia.buy.bean.AppInfoBean;
import com.raltalia.buy.bean.UserInfoBean;

public class MyApplication extends Application {

	public static int windowWidth;
	public static int windowHeight;
	private SharedPreferences pref;
	public static String session;// Http Session
	public static String userMixId;
	public static String appInfoJson;
	public static AppInfoBean appInfoBean;
	// 自定义私信session
	public static String Messagesession = "";
	// 是否可以发送消息
	public static boolean messageCanPost = true;
	/**
	 * Created when the class loads, so it is never null, though its fields stay null until
	 * onCreate fills them.
	 */
	public static UserInfoBean userinfobean = new UserInfoBean();
	// 是否收到了私信
	public static boolean isReceverChatMsg = false;
	private static MyApplication mInstance;
	/**
	 * Starting value for timeReconnection; reSetTimeReconnection puts the counter back to 10.
	 */
	private final static int CHECK_CONNECTION_TIME = 10;
	public int timeReconnection;

	@Override
	public void onCreate() {
		super.onCreate();

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored width of 0 means no size was saved, so both dimensions keep their default of 0.
		if (pref.getInt("windowWidth", 0) != 0) {
			windowWidth = pref.getInt("windowWidth", 0);
			windowHeight = pref.getInt("windowHeight", 0);
		}
		timeReconnection = CHECK_CONNECTION_TIME;
		session = pref.getString("sessionId", null);
		userMixId = pref.getString("userMixId", null);
		userinfobean.setHeadIvUrl(pref.getString("headUrl", null));
		userinfobean.setNickName(pref.getString("nickname", null));
		userinfobean.setUserId(pref.getString("userId", null));
		userinfobean.setUserMixId(pref.getString("userMixId", null));

		// 初始化供APP使用的系统信息以及版本信息。
		appInfoBean = new AppInfoBean();
		appInfoBean.setSystemType("Android");
		// getVersion returns null on failure; Gson leaves null fields out of the JSON by default.
		appInfoBean.setAppVersion(getVersion());
		appInfoBean.setSystemVersion(Build.VERSION.RELEASE);
		appInfoBean.setModel(Build.MODEL);
		Gson gson = new Gson();
		appInfoJson = gson.toJson(appInfoBean);

	}

	/**
	 * 获取当前版本号
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();

		}

		return null;
	}

	/**
	 * 重设timeReconnection值
	 */
	public void reSetTimeReconnection(){
		timeReconnection = CHECK_CONNECTION_TIME;
	}
}
