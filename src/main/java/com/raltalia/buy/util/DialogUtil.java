package com.raltalia.buy.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

	/** 加载中对话框，由调用者显示 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg == null ? "加载中..." : msg);
		dialog.setCancelable(false);
		return dialog;
	}
}
