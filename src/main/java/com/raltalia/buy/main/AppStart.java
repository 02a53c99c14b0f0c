/*
 * Splash activity that restores the saved session cookies and tops up a locally cached list of up
 * to 8 recommended shops. It then opens MainActivity after a one-second delay. The cache keeps a
 * count plus three comma-joined strings (ids, URLs, names) whose entries line up by position. New
 * shops fetched by GetRecoShop are appended to that cache. onPause records the content area's size
 * for other screens.
 */
package com.raltalia.buy.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.RecommentBean;
import com.raltalia.buy.net.GetRecoShop;
import com.raltalia.buy.net.GetRecoShop.IsScuccessCallBack;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AppStart extends Activity {
	/**
	 * recoShopsp holds the shop cache; pref holds the session id, userMixId and the measured
	 * window size.
	 */
	private SharedPreferences recoShopsp, pref;
	private String count, countString = "", url, title, shopMixId;
	/**
	 * Public statics reloaded from preferences on every onCreate so other classes can read the
	 * current session.
	 */
	public static String session;
	public static String userMixId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appstart);
		AnalyticsConfig.enableEncrypt(true);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		recoShopsp = getSharedPreferences(GlobalConsts.RECOMMENTSHOP,
				Activity.MODE_PRIVATE);
        
		session = pref.getString("sessionId", null);
		userMixId = pref.getString("userMixId", null);
		// Both cookies are restored only when a session id was saved.
		if (session != null) {
			HttpUtils.setCookie("MAYI_SHOP_MSID", session,
					GlobalConsts.CookiesKey, "/", AppStart.this);
			HttpUtils.setCookie("USER_MIX_ID", userMixId,
					GlobalConsts.CookiesKey, "/", AppStart.this);
		}
		// A default of "0" means a first launch requests all 8 shops.
		countString = recoShopsp.getString("countString", "0");
		shopMixId = recoShopsp.getString("shopMixId", "");
		url = recoShopsp.getString("urlString", "");
		title = recoShopsp.getString("titleString", "");
		// fetch only as many recommended shops as are missing up to 8
		count = 8 - Integer.parseInt(countString) + "";
		// Example: 5 cached shops gives count "3" and a fetch, while 8 or more gives 0 or less, so
		// the fetch is skipped and the app goes straight to main.
		if (Integer.parseInt(count) > 0) {
			new GetRecoShop(AppStart.this).commit(count, shopMixId,
					new IsScuccessCallBack() {
						@Override
						public void isSuccess(boolean flag, boolean flag2,
								ArrayList<RecommentBean> alist) {
							if (flag) {
								Editor editor = recoShopsp.edit();
								// The editor clears every key and then writes all four back, so no
								// stale key survives.
								editor.clear();
								// The new count is the old count plus the shops returned. Example:
								// "5" plus 3 shops gives "8".
								editor.putString("countString", Integer.parseInt(countString) + alist.size()
										+ "");
								String shopMixId = "";
								String url = "";
								String title = "";
								for (int i = 0; i < alist.size(); i++) {
									shopMixId += alist.get(i).getShopMixId()
											+ ",";
									url += alist.get(i).getShopStrokesUrl()
											+ ",";
									title += alist.get(i).getShopName() + ",";
								}
								// Each loop pass appends a trailing comma, and this trim removes
								// the last one; it expects alist to hold at least one shop.
								shopMixId = shopMixId.substring(0,
										shopMixId.length() - 1);
								url = url.substring(0, url.length() - 1);
								title = title.substring(0, title.length() - 1);
								// With no cached ids the new lists are stored alone. Otherwise
								// they are appended after the cached ones, so "a,b" plus "c" gives
								// "a,b,c" and the three strings stay aligned.
								if ("".equals(AppStart.this.shopMixId)) {
									editor.putString("shopMixId", shopMixId);
									editor.putString("urlString", url);
									editor.putString("titleString", title);
								} else {
									editor.putString("shopMixId",
											AppStart.this.shopMixId + ","
													+ shopMixId);
									editor.putString("urlString", AppStart.this.url + ","
											+ url);
									editor.putString(
											"titleString",
											AppStart.this.title + "," + title
											);
								}
								editor.commit();
								gotoMain();
							}
							// flag2 leads on to MainActivity without touching the cache.
							if (flag2) {
								gotoMain();
							}

						}
					});
		} else {
			gotoMain();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The size of the content view's drawing rect is read here, after layout, and stored both
		// in MyApplication statics and in preferences.
		Rect outRect = new Rect();
		getWindow().findViewById(Window.ID_ANDROID_CONTENT)
				.getDrawingRect(outRect);
		MyApplication.windowWidth = outRect.width();
		MyApplication.windowHeight = outRect.height();
		ContentUtil.makeLog(MyApplication.windowWidth + "",
				MyApplication.windowHeight + "");
		pref.edit().putInt("windowWidth", outRect.width()).commit();
		pref.edit().putInt("windowHeight", outRect.height()).commit();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The Runnable runs after 1000 ms. finish() removes the splash, so Back from MainActivity does
	 * not return here.
	 */
	private void gotoMain() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent in = new Intent(AppStart.this, MainActivity.class);
				startActivity(in);
				finish();
			}
		}, 1000);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause for analytics session tracking.
		MobclickAgent.onResume(this);
	}

}
