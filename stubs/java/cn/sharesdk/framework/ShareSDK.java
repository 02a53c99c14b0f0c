// Stand-in for the ShareSDK sharing service (not served by any registry): nothing to initialise.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
