// Stand-in for the WeChat SDK (billing, not served by any registry): there is no WeChat here, so a
// request is never sent and sendReq answers false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(PayReq req) {
				return false;
			}
		};
	}
}
