package com.raltalia.buy.util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MD5Utils {

	/** 小写十六进制的 MD5 */
	public static String MD5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 参数按名称排序拼成 name=value&...，加上 MD5_VALUE 取 MD5，作为 sign 参数附在新列表后 */
	public static List<NameValuePair> getMD5uri(List<NameValuePair> params) {
		List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
		Collections.sort(sorted, new Comparator<NameValuePair>() {
			public int compare(NameValuePair a, NameValuePair b) {
				return a.getName().compareTo(b.getName());
			}
		});
		StringBuilder text = new StringBuilder();
		for (NameValuePair p : sorted) {
			if (text.length() > 0) text.append('&');
			text.append(p.getName()).append('=').append(p.getValue() == null ? "" : p.getValue());
		}
		List<NameValuePair> result = new ArrayList<NameValuePair>(params);
		result.add(new BasicNameValuePair("sign", MD5(text + GlobalConsts.MD5_VALUE)));
		return result;
	}
}
