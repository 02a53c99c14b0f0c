/*
 * Asks the server to send a forgot-password SMS to a phone number, with the HTTP call on an
 * AsyncTask and the JSON reply handled on the UI thread. commit sets the callback, uri and params
 * fields and shows a loading dialog; the task then reads those fields, so each commit replaces the
 * previous request's state. When ok is "true", the data string is stored in
 * MyApplication.Messagesession and passed to the callback. Otherwise the server message is toasted
 * and false is reported.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.raltalia.buy.application.MyApplication;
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

/**
 * 忘记密码发送短信
 */
public class ForgetSendMessageControl {
	private Dialog dialog;
	private Activity context;
	private List<NameValuePair> params;
	private String uri;
	private IsScuccessCallBack callback;

	public ForgetSendMessageControl(Activity activity) {
		context = activity;
	}

	public void commit(String tel, String session, IsScuccessCallBack callback) {
		this.callback = callback;
		uri = GlobalConsts.ForgetSendMessage_Url;
		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobilephone", tel));
		// The session is added only when one is given, so a null session sends the phone number
		// alone before signing.
		if (session != null) {
			params.add(new BasicNameValuePair("MAYI_SHOP_MSID", session));
		}
		// The signed list returned by MD5Utils.getMD5uri replaces params and is what the task
		// sends.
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
				HttpEntity entity = HttpUtils.getEntity(uri, ForgetSendMessageControl.this.params, 2,
						context);
				is = entity.getContent();
				BufferedReader read = new BufferedReader(
						new InputStreamReader(is));
				String line, res = "";
				line = read.readLine();
				while (line != null) {
					res += line;
					line = read.readLine();
				}
				// the response carries a session, so only its length is logged
				ContentUtil.makeLog("响应json", "" + res.length());
				return new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result!=null) {
				try {
					String ok = result.getString("ok");
					ContentUtil.makeLog("ok", "" + ok);
					String message = result.getString("message");
					// Only the exact string "true" counts as success; a missing ok or message key
					// throws JSONException before this check.
					if ("true".equals(ok)) {
						// Here data is read as a plain string, not as an object.
						String session = result.getString("data");
						MyApplication.Messagesession = session;// 将发送成功的
						// sesssion保存
						dialog.dismiss();
						ContentUtil.makeToast(context, "短信发送成功");
						callback.isSuccess(true, session);
					} else {
						dialog.dismiss();
						ContentUtil.makeToast(context, message);
						callback.isSuccess(false, null);
					}
				} catch (IllegalStateException e) {
					dialog.dismiss();
					e.printStackTrace();
				} catch (JSONException e) {
					dialog.dismiss();
					ContentUtil.makeToast(context,"解析异常");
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
			}else {
				// A null result means doInBackground failed for any reason; the callback is not
				// called.
				dialog.dismiss();
		    	ContentUtil.makeToast(context,"网络连接超时");
			}
		}
	}

	/**
	 * session is the data string on success and null on failure.
	 */
	public interface IsScuccessCallBack {
		void isSuccess(boolean isSuccess, String session);
	}

}
