/*
 * Submits a phone number, SMS verification code and session id to the check-message endpoint on an
 * AsyncTask, then reads the JSON reply on the UI thread. commit fills the shared fields tel,
 * callback, uri and params and shows a loading dialog before starting the task. The task reads
 * those same fields, so commit must run first and each call replaces them. When ok is "true", the
 * returned user mix id goes into the app-wide user bean, and the phone number and session key go
 * into default shared preferences, before the callback gets true. Other replies toast the server
 * message and report false.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.UserInfoBean;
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
 * 验证短信驗證
 */
public class CheckMessageControl {
	private Dialog dialog;
	private Activity context;
	private List<NameValuePair> params;
	private String uri;
	private CheckIsScuccessCallBack callback;
	private String tel;

	public CheckMessageControl(Activity activity) {
		context=activity;
	}

	/**
	 * The list is passed through MD5Utils.getMD5uri and the returned list replaces params, so the
	 * request sends whatever that call returns.
	 */
	public void commit(String tel, String verify, String session
			,CheckIsScuccessCallBack callback) {
		this.tel=tel;
		this.callback=callback;
		uri = GlobalConsts.CheckMessage_Url;
		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registerVO.mobilephone", tel));
		params.add(new BasicNameValuePair("registerVO.mpverifycode", verify));
		params.add(new BasicNameValuePair("MAYI_SHOP_MSID", session));
		params = MD5Utils.getMD5uri(params);
		dialog = DialogUtil.createLoadingDialog(context, null);
		dialog.show();
		// A new task is created per call because an AsyncTask instance can be executed only once.
		new BaseAsyncTask().execute();
	}

	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		private InputStream is;
		private JSONObject mainjo1,mainjo2;
		private SharedPreferences pref;

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				HttpEntity entity = HttpUtils.getEntity(uri, CheckMessageControl.this.params, 2,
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
				// the response carries the session key, so only its length is logged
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
					// The value is not kept, but a reply without stateCode throws JSONException
					// and goes to the parse-error branch before the callback runs.
					result.getString("stateCode");
					if ("true".equals(ok)) {
						mainjo1 = result.getJSONObject("data");
						String session = mainjo1.getString("sessionKey");
						String userMixId = mainjo1.getString("userMixId");
						// The user bean is app-wide state; it is created here if absent so the mix
						// id has a holder.
						if (MyApplication.userinfobean==null) {
							MyApplication.userinfobean=new UserInfoBean();
						}
						MyApplication.userinfobean.setUserMixId(userMixId);
						pref = PreferenceManager
								.getDefaultSharedPreferences(context);
						// Each put uses its own editor and a synchronous commit; the stored
						// username is the tel given to commit.
						pref.edit().putString("username",tel).commit();
						pref.edit().putString("sessionId", session).commit();
						dialog.dismiss();
						mainjo2 = mainjo1.getJSONObject("userInfo");
						// The session passed on is the key just stored under sessionId.
						callback.checkisSuccess(true, session, MyApplication.userinfobean);
					}else {
						dialog.dismiss();
				    	ContentUtil.makeToast(context,message);
						callback.checkisSuccess(false, null, null);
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
				// A null result covers every failure in doInBackground; the callback is not called
				// on this path.
				dialog.dismiss();
		    	ContentUtil.makeToast(context,"网络连接超时");
			}
		}
	}

	/**
	 * On success, session and userinfobean are set; when isSuccess is false, both are null.
	 */
	public interface CheckIsScuccessCallBack {
		void checkisSuccess(boolean isSuccess, String session, UserInfoBean userinfobean);
	}

}
