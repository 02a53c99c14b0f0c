// Stand-in for the umeng analytics SDK (not served by any registry): analytics calls are accepted and dropped.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onProfileSignIn(String id) {
	}

	public static void onProfileSignOff() {
	}
}
