/*
 * Loads the list of chat partners for the current session and delivers it to a callback as
 * ChatUserBean objects. commit sends a fixed userType with the session, shows a loading dialog and
 * starts BaseAsyncTask. The background step reads the reply into a JSONObject, and the main-thread
 * step checks stateCode, parses userList and reports the result. The task reads uri, params,
 * dialog and callback from the outer object when it runs, so commit should not be called again
 * before it finishes.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.ChatUserBean;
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
 * 获取聊天对象列表
 * */
public class GetMessageListNet {

	private Dialog dialog;
	private Activity context;

	private String uri;
	private List<NameValuePair> params;

	private GetMessageListCallBack callback;

	public GetMessageListNet(Activity context) {
		this.context = context;
	}

	/**
	 * Takes no paging arguments, so the whole userList from one reply is delivered at once; the
	 * callback is skipped on network failure, parse errors and the login redirect.
	 */
	public void commit(GetMessageListCallBack callback) {

		uri = GlobalConsts.GetMessageList_Url;

		this.callback = callback;

		params = new ArrayList<NameValuePair>();
		// userType is always "2", and the session must be added before getMD5uri replaces the
		// list.
		params.add(new BasicNameValuePair("userType", "2"));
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
				// Any exception here gives a null result, reported as a connection-timeout toast.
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
					// "300" is checked first and redirects to LoginActivity, finishing this
					// activity without a callback.
					if ("300".equals(statecode)) {
						ContentUtil.makeToast(context, "登陆已过期,请重新登陆");
						Intent intent = new Intent(context,
								LoginActivity.class);
						context.startActivity(intent);
						context.finish();
					} else {
						// data is read before ok is checked, so even a failure reply must contain
						// a data object; without one, JSONException leads to the parse-error toast
						// instead of the server message, and the callback is not called.
						datajo = jo.getJSONObject("data");

						if ("true".equals(status)) {
							mainja = datajo.getJSONArray("userList");
							ArrayList<ChatUserBean> list = new ArrayList<ChatUserBean>();
							// Each entry needs headPortraitUrl, lastMessage, lastMessageDatetime,
							// nickname, slaveUserKey, unreadQty and messageType; all are kept as
							// strings, so unreadQty is not parsed as a number here.
							for (int i = 0; i < mainja.length(); i++) {
								ChatUserBean bean = new ChatUserBean();
								jo1 = mainja.getJSONObject(i);

								bean.setHeadPortraitUrl(jo1
										.getString("headPortraitUrl"));
								bean.setLastMessage(jo1
										.getString("lastMessage"));
								bean.setLastMessageDatetime(jo1
										.getString("lastMessageDatetime"));
								bean.setNickname(jo1.getString("nickname"));

								bean.setSlaveUserKey(jo1
										.getString("slaveUserKey"));
								bean.setUnreadQty(jo1.getString("unreadQty"));
								bean.setMessageType(jo1.getString("messageType"));

								list.add(bean);
							}
							dialog.dismiss();
							callback.isSuccess(true, list);

						} else {
							dialog.dismiss();
							ContentUtil.makeToast(context, message);
							callback.isSuccess(false, null);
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
	 * result is true with the partners in server order, or false with a null list when ok is not
	 * "true".
	 */
	public interface GetMessageListCallBack {
		public void isSuccess(boolean result, ArrayList<ChatUserBean> list);
	}
}
