/*
 * Exercises public helpers of the app. LoadVersionControl hands the server's lowest version to its
 * callback. LoadImageNet saves a server picture to a file, showing a toast and sending a broadcast
 * that carries the file's URI. Tools parses URL queries, names weekdays, compares date strings,
 * and checks for an installed package and for mounted storage.
 */
package com.raltalia.buy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.raltalia.buy.Server;
import com.raltalia.buy.net.LoadImageNet;
import com.raltalia.buy.net.LoadVersionControl;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Public calls the app offers: the lowest version, saving a picture, and the Tools helpers. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void lowestVersionAndSavedPictureComeFromTheServer() {
		Server.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One-element array so the lambda can store the result; a plain local variable could not
		// be assigned from inside it.
		String[] version = new String[1];
		new LoadVersionControl(activity).commit((ok, result) -> version[0] = result);
		Server.idle(0);
		assertEquals("1.0", version[0]);

		File file = new File(activity.getCacheDir(), "head.jpg");
		new LoadImageNet(activity).loadHeadImage2(GlobalConsts.MAINURL + "/img/user/u1.png", file);
		Server.idle(0);
		assertTrue(file.length() > 0);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The first broadcast sent by the application carries the saved file's URI as its data.
		assertEquals(Uri.fromFile(file), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());

		ShadowToast.reset();
		// The target path lies under a regular file, so it cannot be created; the failed save must
		// show no success toast, and reset makes sure the earlier one is not counted.
		new LoadImageNet(activity).loadHeadImage2(GlobalConsts.MAINURL + "/img/user/u1.png", new File(file, "head.jpg"));
		Server.idle(0);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toolsAnswerAsTheirCodeSays() {
		HashMap<String, String> params = Tools.splitUrl("mymma://alipay?out_trade_no=T1&empty=&total_fee=0.01");
		assertEquals("T1", params.get("out_trade_no"));
		assertEquals("0.01", params.get("total_fee"));
		// A key with an empty value is left out of the map rather than stored as an empty string.
		assertFalse(params.containsKey("empty"));

		Calendar wednesday = Calendar.getInstance();
		wednesday.set(2026, Calendar.DECEMBER, 16);
		assertEquals("周三", Tools.getweek(wednesday));

		assertEquals(-1, Tools.compareTime("2026-12-9", "2026-12-10"));
		// An extra trailing field makes the first string the later one, so the result is 1.
		assertEquals(1, Tools.compareTime("2026-12-9-1", "2026-12-9"));
		assertEquals(0, Tools.compareTime("2026-12-9", "2026-12-9"));
		// An empty first date compares as 0, the same as equal dates.
		assertEquals(0, Tools.compareTime("", "2026-12-9"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(Tools.issetupalipay(activity));
		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.eg.android.AlipayGphone";
		// Installing a package under that name in the shadow package manager is what turns
		// issetupalipay to true.
		shadowOf(activity.getPackageManager()).installPackage(alipay);
		assertTrue(Tools.issetupalipay(activity));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(Tools.hasSdcard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Tools.hasSdcard());
	}
}
