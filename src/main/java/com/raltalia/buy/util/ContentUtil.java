package com.raltalia.buy.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ContentUtil {

	public static void makeLog(String tag, String msg) {
		Log.i(tag, "" + msg);
	}

	public static void makeToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
