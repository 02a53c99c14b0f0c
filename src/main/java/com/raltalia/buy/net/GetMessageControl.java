/*
 * Fetches a page of chat messages exchanged with one receiving user and hands them to a callback
 * as ChatBean objects. commit assembles the signed parameters, shows a loading dialog and runs
 * BaseAsyncTask. The task's background step downloads and parses the reply, and its main-thread
 * step checks stateCode and ok, builds the beans and dismisses the dialog. The task reads the
 * outer uri, params, dialog and callback fields, so a second commit before it finishes can replace
 * them.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.ChatBean;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取聊天的记录
 * */
public class GetMessageControl {

	private Dialog dialog;
	private Activity context;

	private String uri;
	private List<NameValuePair> params;

	private GetMessageScuccessCallBack callback;

	public GetMessageControl(Activity context) {
		this.context = context;
	}

	/**
	 * receiveUserKey is always sent; count, currentPage and onePageCount are optional and are left
	 * out of the request when null.
	 */
	public void commit(String receiveUserKey, String count,
			String currentPage, String onePageCount,
			GetMessageScuccessCallBack callback) {

		this.callback = callback;

		uri = GlobalConsts.GetMessage_Url;

		ContentUtil.makeLog("URL", "" + uri);

		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("receiveUserKey", receiveUserKey));

		if (null != count) {
			params.add(new BasicNameValuePair("count", count));
		}

		if (null != currentPage) {
			params.add(new BasicNameValuePair("currentPage", currentPage));
		}

		if (null != onePageCount) {
			params.add(new BasicNameValuePair("onePageCount", onePageCount));
		}

		// Added last but before getMD5uri, which replaces the whole list, so every parameter must
		// already be in it.
		params.add(new BasicNameValuePair("MAYI_SHOP_MSID", MyApplication.session));

		params = MD5Utils.getMD5uri(params);

		dialog = DialogUtil.createLoadingDialog(context, null);
		dialog.show();

		new BaseAsyncTask().execute();
	}

	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		private JSONObject datajo, jo1;
		private JSONArray mainja;

		private InputStream is;

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				// Any failure here yields null, which shows the timeout toast and skips the
				// callback.
				HttpEntity entity = HttpUtils.getEntity(uri, params, 2, context);
				is = entity.getContent();
				BufferedReader read = new BufferedReader(new InputStreamReader(
						is));
				String res = "";
				String line = null;
				while ((line = read.readLine()) != null) {
					res += line;
				}
				ContentUtil.makeLog("响应json", "" + res);
				is.close();

				return new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			super.onPostExecute(jo);
			if (jo != null) {
				try {
					String status = jo.getString("ok");
					ContentUtil.makeLog("ok", "" + status);
					String message = jo.getString("message");

					String statecode = jo.getString("stateCode");
					// A "300" stateCode wins over ok: the user is redirected to LoginActivity,
					// this activity finishes and the callback is not called.
					if ("300".equals(statecode)) {
						ContentUtil.makeToast(context, "登陆已过期,请重新登陆");
						Intent intent = new Intent(context,
								LoginActivity.class);
						context.startActivity(intent);
						context.finish();
					} else {

						if ("true".equals(status)) {

							datajo = jo.getJSONObject("data");
							// countRecord is passed on as the server's string, independent of how
							// many messages this page holds.
							String countRecord = datajo.getString("countRecord");
							mainja = datajo.getJSONArray("list");
							ArrayList<ChatBean> list = new ArrayList<ChatBean>();
							// Every message must carry sendUserKey, receiveUserKey, type,
							// sendDateTime and data; one missing key sends the whole reply to the
							// parse-error branch with no callback.
							for (int i = 0; i < mainja.length(); i++) {
								ChatBean bean = new ChatBean();
								jo1 = mainja.getJSONObject(i);

								bean.setSendUserKey(jo1.getString("sendUserKey"));
								bean.setReceiveUserKey(jo1
										.getString("receiveUserKey"));
								bean.setType(jo1.getString("type"));
								bean.setSendDateTime(jo1
										.getString("sendDateTime"));
								bean.setData(jo1.getString("data"));

								list.add(bean);
							}
							dialog.dismiss();
							callback.isSuccess(true, countRecord, list);

						} else {
							dialog.dismiss();
							ContentUtil.makeToast(context, message);
							callback.isSuccess(false, null, null);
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
					// Runs after every branch, including the redirect, and dismisses the dialog
					// there too, but only when doInBackground had set the stream field.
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
			}
		}
	}

	/**
	 * result is true with countRecord and the beans in server order on success, and false with
	 * both null when ok is not "true".
	 */
	public interface GetMessageScuccessCallBack {
		public void isSuccess(boolean result, String countRecord,
				ArrayList<ChatBean> list);
	}
}
