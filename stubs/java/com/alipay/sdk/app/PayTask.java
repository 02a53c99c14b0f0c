// Stand-in for the Alipay SDK (billing, not served by any registry): every payment answers unpaid
// (cancelled by the user) unless a test sets another answer itself.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String CANCELLED = "resultStatus={6001};memo={用户中途取消};result={}";
	/** Only a test sets this. */
	public static String answer = CANCELLED;

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo) {
		return answer;
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "stand-in";
	}
}
