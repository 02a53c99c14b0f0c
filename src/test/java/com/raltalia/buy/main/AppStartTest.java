package com.raltalia.buy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalia.buy.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: AppStart, the launcher, against the server; also the README's start command, so it prints what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		Server.start();
	}

	@Test
	public void firstAndSecondStartReachTheMainScreenWithShopsFromTheServer() {
		for (String start : new String[] { "first", "second" }) {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			assertEquals(AppStart.class.getName(), launch.getComponent().getClassName());
			AppStart splash = Robolectric.buildActivity(AppStart.class, launch).setup().get();
			assertEquals("蚂蚁手店", ((TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0))
					.getText().toString());
			Server.idle(1000);
			String shops = app.getSharedPreferences("recommentshop", Context.MODE_PRIVATE)
					.getString("titleString", "");
			assertEquals(8, shops.split(",").length);
			Intent next = shadowOf(splash).getNextStartedActivity();
			assertNotNull(start + " start stays on the splash", next);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			Server.idle(0);
			String title = ((TextView) main.findViewById(R.id.head_tv)).getText().toString();
			String login = ((TextView) main.findViewById(R.id.login_tv)).getText().toString();
			String page = shadowOf(MainActivity.webview).getLastLoadedUrl();
			System.out.println("[" + start + " start] cached shops: " + shops);
			System.out.println("[" + start + " start] main screen: title " + title + ", login " + login + ", page " + page);
			assertEquals("蚂蚁小市场", title);
			assertEquals("登录", login);
			assertEquals("http://m.shopapp.example/market/main_market.htm", page);
		}
	}

	@Test
	public void aStartTopsAPartCacheUpToEightAndTheNextAsksForNone() {
		SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("recommentshop", Context.MODE_PRIVATE);
		cache.edit().putString("countString", "3").putString("shopMixId", "s101,s102,s103")
				.putString("titleString", "阿福杂货,小林水果,老王面馆").putString("urlString", "a,b,c").commit();
		for (int start = 0; start < 2; start++) {
			Server.launch();
			assertEquals("8", cache.getString("countString", null));
			assertEquals("s101,s102,s103,s104,s105,s106,s107,s108", cache.getString("shopMixId", null));
		}
	}
}
