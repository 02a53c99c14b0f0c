/*
 * Registers a phone number and password with the server and reports the result through a callback.
 * commit builds the two form fields, passes them through MD5Utils.getMD5uri, shows a loading
 * dialog and starts BaseAsyncTask. The task posts and parses the reply on a background thread and
 * handles it in onPostExecute on the UI thread. There is no stateCode 300 branch, and each failure
 * path finishes the calling Activity.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.DialogUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.raltalia.buy.util.MD5Utils;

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

public class RegisterControl {
	private Activity context;
	private String uri;
	private Dialog dialog;
	private List<NameValuePair> params;
	private PostIsScuccessCallBack callback;

	public RegisterControl(Activity context) {
		this.context = context;

	}

	/**
	 * 请求注册的网络操作，包括接口的设置，参数的设置，json结果解析和联网回调
	 * 
	 * */
	public void commit(String tel, String password, PostIsScuccessCallBack callback) {
		this.callback = callback;
		uri = GlobalConsts.Register_Url;
		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registerVO.mobilephone", tel));
		params.add(new BasicNameValuePair("registerVO.password", password));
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
				HttpEntity entity = HttpUtils.getEntity(RegisterControl.this.uri,
						RegisterControl.this.params, 2,
						context);

				is = entity.getContent();
				BufferedReader read = new BufferedReader(
						new InputStreamReader(is));
				String content = "";
				String line = "";

				while ((line = read.readLine()) != null) {
					content = content + line;
				}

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
					// The value is discarded, but reading it means a reply without stateCode
					// throws JSONException and is handled as a parse failure.
					result.getString("stateCode");
					if ("true".equals(string)) {
						// data is read before the dialog is dismissed and is passed to the
						// callback as its second argument. If data is missing, the JSONException
						// path finishes the Activity and the callback is not called.
						String data = result.getString("data");
						dialog.dismiss();
						callback.postisSuccess(true, data);
					} else {
						dialog.dismiss();
						ContentUtil.makeToast(context, message);
						callback.postisSuccess(false, null);
						// On a failure the server reports, the message is shown and the callback
						// gets false and null, and then the Activity closes. Callers must not
						// expect it to stay open.
						context.finish();
					}
				} catch (IllegalStateException e) {
					dialog.dismiss();
					e.printStackTrace();
					// Unlike the other branches this one shows no toast, but it still closes the
					// Activity.
					context.finish();
				} catch (JSONException e) {
					dialog.dismiss();
					ContentUtil.makeToast(context, "解析异常");
					e.printStackTrace();
					context.finish();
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
				dialog.dismiss();
				ContentUtil.makeToast(context, "网络连接超时");
				// A null result means the request, the read or the JSON parse failed in the
				// background, and this path also closes the Activity.
				context.finish();
			}
		}
	}

	/** 回调接口，验证结果 */
	public interface PostIsScuccessCallBack {
		/**
		 * 是否成功
		 * 
		 * @param success
		 *            成功的标志位
		 */
		public void postisSuccess(boolean success, String session);
	}

}
