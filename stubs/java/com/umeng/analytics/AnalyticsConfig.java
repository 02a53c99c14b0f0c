// Stand-in for the umeng analytics SDK (not served by any registry): settings are accepted and dropped.
package com.umeng.analytics;

public class AnalyticsConfig {
	public static void enableEncrypt(boolean enable) {
	}
}
