/*
 * Fetches the Alipay payment settings for the logged-in session. commit sends
 * MyApplication.session as MAYI_BUY_MSID, signed by MD5Utils.getMD5uri, through an AsyncTask, and
 * onPostExecute turns the JSON reply into a map. A stateCode of "300" is handled before ok: the
 * user is sent to LoginActivity, the current activity finishes, and the callback is not called.
 * When ok is "true", the four data fields are copied into a HashMap handed to the callback.
 * Otherwise the message is toasted and the callback gets false and null.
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
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlipayProperty {
	private Dialog dialog;
	private Activity context;
	private List<NameValuePair> params;
	private String uri;
	private GetAPback callback;

	public GetAlipayProperty(Activity activity) {
		context=activity;
	}

	/**
	 * The callback and request fields are instance state that the task reads later, so each call
	 * overwrites them.
	 */
	public void commit(GetAPback callback) {
		this.callback=callback;
		uri = GlobalConsts.Alipay_Property_Url;
		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		// The session is read from app-wide state at call time, so it must be set by a login
		// before this runs.
		params.add(new BasicNameValuePair("MAYI_BUY_MSID", MyApplication.session));
		params = MD5Utils.getMD5uri(params);
		dialog = DialogUtil.createLoadingDialog(context, null);
		dialog.show();
		new BaseAsyncTask().execute();
	}

	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		private InputStream is;
		private JSONObject mainjo;
		private HashMap<String, String> map;

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				HttpEntity entity = HttpUtils.getEntity(uri, GetAlipayProperty.this.params, 2,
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
				// the response carries the private key, so only its length is logged
				ContentUtil.makeLog("响应json", "" + res.length());
				is.close();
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
					// stateCode must be present, since its value selects the session-expiry
					// branch; a missing key goes to the parse-error branch.
					String stateCode = result.getString("stateCode");	
					if ("300".equals(stateCode)) {// 登陆过期
						ContentUtil.makeToast(context,"登陆已过期,请重新登陆");
						// On this branch the dialog is dismissed only by the finally block, which
						// runs because is was set in doInBackground.
						Intent intent = new Intent(context,
								LoginActivity.class);
						context.startActivity(intent);
						context.finish();
					}else {
						if ("true".equals(ok)) {
							mainjo = result.getJSONObject("data");
							// A fresh map is built per reply. getString throws JSONException if
							// any of the four keys is missing, so the callback receives either all
							// four values or nothing.
							map = new HashMap<String, String>();
							map.put("sellerEmail", mainjo.getString("sellerEmail"));
							map.put("privateKey", mainjo.getString("privateKey"));
							map.put("partner", mainjo.getString("partner"));
							map.put("appNotifyUrl", mainjo.getString("appNotifyUrl"));
							dialog.dismiss();
							callback.isSuccess(true,map);
						}else {
							dialog.dismiss();
					    	ContentUtil.makeToast(context,message);
							callback.isSuccess(false,null);
						}
					}
				} catch (IllegalStateException e) {
					// Neither exception branch calls the callback.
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
				// A null result covers every failure in doInBackground; the callback is not
				// called.
				dialog.dismiss();
		    	ContentUtil.makeToast(context,"网络连接超时");
			}
		}
	}

	/**
	 * map is non-null only when isSuccess is true, and then it holds sellerEmail, privateKey,
	 * partner and appNotifyUrl.
	 */
	public interface GetAPback {
		void isSuccess(boolean isSuccess, HashMap<String, String> map);
	}

}
