// Stand-in for the umeng analytics SDK (not served by any registry): binds nothing to the WebView.
package com.umeng.analytics;

import android.content.Context;
import android.webkit.WebView;

public class MobclickAgentJSInterface {
	public MobclickAgentJSInterface(Context context, WebView webView) {
	}
}
