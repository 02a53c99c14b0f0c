/*
 * Follows or unfollows a shop for the current session and reports success through a boolean
 * callback. commit picks the endpoint from status and builds the shopId and session fields. It
 * passes them through MD5Utils.getMD5uri, shows a loading dialog and starts BaseAsyncTask. The
 * task posts and logs the body on a background thread and parses it as JSON. onPostExecute then
 * branches on stateCode and ok on the UI thread.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.DialogUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.raltalia.buy.util.MD5Utils;
import com.raltalia.buy.view.account.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PutFocus {
	private Activity context;
	private String uri;
	private Dialog dialog;
	private List<NameValuePair> params;
	private FocusIsScuccessCallBack callback;

	public PutFocus(Activity context) {
		this.context = context;

	}

	/**
	 * 一个用于触发关注操作或取消操作的方法
	 * */
	public void commit(String status, String temShopId,
			FocusIsScuccessCallBack callback) {
		this.callback = callback;
		// Only the exact string "false" selects Collect_Shop_Url. "true", null or any other value
		// selects Uncollect_Shop_Url.
		if ("false".equals(status)) {
			uri = GlobalConsts.Collect_Shop_Url;
		} else {
			uri = GlobalConsts.Uncollect_Shop_Url;
		}

		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("shopId", temShopId));
		// MyApplication.session is read when commit is called and sent under MAYI_SHOP_MSID.
		params.add(new BasicNameValuePair("MAYI_SHOP_MSID",
				MyApplication.session));
		params = MD5Utils.getMD5uri(params);
		dialog = DialogUtil.createLoadingDialog(context, null);
		dialog.show();
		new BaseAsyncTask().execute();

	}

	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		private InputStream is;

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// 2 表示 POST 请求
				HttpEntity entity = HttpUtils.getEntity(PutFocus.this.uri,
						PutFocus.this.params, 2, context);

				is = entity.getContent();
				BufferedReader read = new BufferedReader(
						new InputStreamReader(is));
				String content = "";
				String line = "";

				while ((line = read.readLine()) != null) {
					content = content + line;
				}

				ContentUtil.makeLog("响应json", "" + content);
				// The stream is closed here once it has been read. The finally block in
				// onPostExecute later calls close on the same field again.
				is.close();

				return new JSONObject(content);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {

					String string = result.getString("ok");
					ContentUtil.makeLog("ok", "" + string);
					String message = result.getString("message");
					String statecode = result.getString("stateCode");
					// stateCode 300 opens LoginActivity and finishes the Activity, and the
					// callback is not called on this path.
					if ("300".equals(statecode)) {
						ContentUtil.makeToast(context, "登陆已过期,请重新登陆");
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
						context.finish();

					} else {

						if ("true".equals(string)) {
							dialog.dismiss();
							// The value is discarded, but the call means a reply with ok true and
							// no data field throws JSONException. That reply shows the parse-error
							// toast and skips the callback.
							result.getString("data");
							callback.isSuccess(true);
						} else {
							dialog.dismiss();
							ContentUtil.makeToast(context, message);
							callback.isSuccess(false);
						}

					}
				} catch (IllegalStateException e) {
					dialog.dismiss();
					e.printStackTrace();
				} catch (JSONException e) {
					dialog.dismiss();
					ContentUtil.makeToast(context, "解析异常");
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
							dialog.dismiss();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// A null result covers any exception in doInBackground, an unparsable body
				// included.
				dialog.dismiss();
				ContentUtil.makeToast(context, "网络连接超时");
			}
		}
	}

	/** 回调接口，验证结果 */
	public interface FocusIsScuccessCallBack {
		/**
		 * 是否成功
		 * 
		 * @param success
		 *            成功的标志位
		 */
		public void isSuccess(boolean success);
	}

}
