/*
 * Static helpers: split a URL's query into a map, check whether external storage is mounted, label
 * a Calendar's weekday, detect whether either of two payment app packages is installed, and
 * compare dash-separated numeric strings.
 */
package com.raltalia.buy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.util.Calendar;
import java.util.HashMap;

public class Tools {

    /**
     * Takes the text after the first ? up to any second one, then splits it on &. A pair is kept
     * only when it has an = and a non-empty value, so a=1&b=&c yields {a=1}. A URL without ? makes
     * array[1] throw ArrayIndexOutOfBoundsException.
     */
    public static HashMap<String, String> splitUrl(String url){
        HashMap<String, String> hm=new HashMap<String, String>();
        String[] array = url.split("[?]");
        ContentUtil.makeLog(array[0], array[1]);
        array = array[1].split("&");
        ContentUtil.makeLog("长度", array.length+"");
        for(int i=0;i<array.length;i++){
            String[] array2=array[i].split("=");
            if(array2.length>1){
                hm.put(array2[0], array2[1]);
                ContentUtil.makeLog(array2[0], array2[1]);
            }
        }
        return hm;
    }

    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calendar numbers Sunday as 1 and Saturday as 7, which the cases follow in order.
     */
    public static String getweek(Calendar c){
        String week = null;
        int weekDay = c.get(Calendar.DAY_OF_WEEK);
        switch (weekDay) {
        case 1:
            week = "周日";
            break;
        case 2:
            week = "周一";
            break;
        case 3:
            week = "周二";
            break;
        case 4:
            week = "周三";
            break;
        case 5:
            week = "周四";
            break;
        case 6:
            week = "周五";
            break;
        case 7:
            week = "周六";
            break;
        }

        return week;
    }


    /**
     * Returns true when either package name resolves. NameNotFoundException only leaves that info
     * null.
     */
    public static boolean issetupalipay(Context context){
        boolean setup = false;
        PackageInfo packageInfo = null;
        PackageInfo packageInfoNew = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo("com.alipay.android.app", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            packageInfoNew = context.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if ((packageInfo == null)&&(packageInfoNew ==null)) {
            setup=false;
        } else {
            setup=true;
        }
        return setup;
    }

    /**
     * 比较时间大小
     * @param version1
     * @param version2
     */
    public static int compareTime(String version1, String version2) {
    	// Returns -1, 0 or 1, and gives 0 when the strings are equal or either is empty. Parts are
    	// compared from the left until one differs: 1-3-9 against 1-3-10 stops at index 2, and 9 <
    	// 10 gives -1. If one runs out first, the longer one wins, so 1-3 against 1-3-1 gives -1.
    	// A non-numeric differing part throws NumberFormatException.
    	int result = 0;
    	if(!"".equals(version1) && !"".equals(version2)){
			if(version1.equals(version2)){
				result = 0;
			}else{
				String[] vals1 = version1.split("-");// 以-作为分隔符
				String[] vals2 = version2.split("-");
				int i = 0;
				//获取对应的比较的位置
				while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
					i++;
				}
				//前面相同则长的版本号较大
				if (i < vals1.length && i < vals2.length) {
					int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
					result = Integer.signum(diff);
				} else {
					// Integer.signum（）返回1 0 -1 1是大于 0是等于 -1是小于
					result = Integer.signum(vals1.length - vals2.length);
				}
			}
    	}
	    return result;
    }

}
