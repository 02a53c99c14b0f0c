package com.raltalia.buy.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ByteArrayEntity;

public class HttpUtils {

	private static final Set<HttpURLConnection> running = ConcurrentHashMap.newKeySet();

	/**
	 * 请求uri，method 1 为 GET，2 为 POST（参数按 UTF-8 表单提交）；发往 cookie 域名的请求带上 WebView 为该域名保存的 cookie。
	 * 返回应答的内容，没有内容时返回 null。
	 */
	public static HttpEntity getEntity(String uri, List<NameValuePair> params, int method,
			Context context) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		running.add(conn);
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			String cookie = CookieManager.getInstance().getCookie("http://" + GlobalConsts.CookiesUrl);
			if (cookie != null && ("." + conn.getURL().getHost()).endsWith(GlobalConsts.CookiesKey)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (method == 2) {
				StringBuilder form = new StringBuilder();
				if (params != null) {
					for (NameValuePair p : params) {
						if (form.length() > 0) form.append('&');
						form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
								.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
					}
				}
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() >= 400) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			if (body.size() == 0) {
				return null;
			}
			ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
			entity.setContentType(conn.getContentType());
			return entity;
		} finally {
			running.remove(conn);
		}
	}

	/** 为 WebView 设置 cookie，getEntity 的请求也带上它 */
	public static void setCookie(String name, String value, String domain, String path,
			Context context) {
		String url = "http://" + domain.replaceFirst("^\\.", "");
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, name + "=" + value + "; domain=" + domain + "; path=" + path);
	}

	/** 停止进行中的请求 */
	public static void cancel() {
		for (HttpURLConnection conn : running) {
			conn.disconnect();
		}
	}
}
