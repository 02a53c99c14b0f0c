package com.raltalia.buy.net;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.raltalia.buy.util.MD5Utils;
import com.raltalia.buy.view.account.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** 获取未读消息数 */
public class UnReadControl {
	private Activity context;
	private String uri;
	private List<NameValuePair> params;
	private UnReadScuccessCallBack callback;

	public UnReadControl(Activity context) {
		this.context = context;
	}

	public void commit(UnReadScuccessCallBack callback) {
		this.callback = callback;
		uri = GlobalConsts.GetUnRead_Url;
		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("MAYI_SHOP_MSID", MyApplication.session));
		params = MD5Utils.getMD5uri(params);
		new BaseAsyncTask().execute();
	}

	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				HttpEntity entity = HttpUtils.getEntity(uri, params, 2, context);
				String res = EntityUtils.toString(entity, "UTF-8");
				ContentUtil.makeLog("响应json", "" + res);
				return new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			super.onPostExecute(jo);
			if (jo == null) {
				ContentUtil.makeToast(context, "网络连接超时");
				return;
			}
			try {
				if ("300".equals(jo.getString("stateCode"))) {
					ContentUtil.makeToast(context, "登陆已过期,请重新登陆");
					context.startActivity(new Intent(context, LoginActivity.class));
					context.finish();
				} else if ("true".equals(jo.getString("ok"))) {
					callback.isSuccess(true, jo.getString("data"));
				} else {
					callback.isSuccess(false, null);
				}
			} catch (JSONException e) {
				ContentUtil.makeToast(context, "解析异常");
				e.printStackTrace();
			}
		}
	}

	public interface UnReadScuccessCallBack {
		public void isSuccess(boolean success, String count);
	}
}
