/*
 * Fetches one page of message notices from GlobalConsts.GetMessage_Url and hands them back as a
 * list of maps through GetOrderNoticeCallBack. commit stores the callback, builds the paging and
 * session parameters, shows a loading dialog and starts BaseAsyncTask. The task reads uri and
 * params from the outer instance, then downloads and parses the JSON off the main thread. Its
 * onPostExecute dismisses the dialog and routes the result. A stateCode of "300" sends the user to
 * LoginActivity and finishes the current activity instead of calling back.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderNoticeControl {
	private Activity context;

	private String uri;
	/**
	 * Set from the response's data object and passed to the callback as the page total string.
	 */
	private String countPage;
	private Dialog dialog;
	private List<NameValuePair> params;
	private GetOrderNoticeCallBack callback;
	
	
	public GetOrderNoticeControl(Activity context){this.context=context;}
	
	public void commit(String currentPage,String onePageCount,String messageType,GetOrderNoticeCallBack callback){
		this.callback=callback;
		uri =GlobalConsts.GetMessage_Url;
		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("currentPage", currentPage));
		params.add(new BasicNameValuePair("onePageCount", onePageCount));
		params.add(new BasicNameValuePair("messageType", messageType));
		// The session id from MyApplication is sent with every request alongside the paging
		// fields.
		params.add(new BasicNameValuePair("MAYI_SHOP_MSID",MyApplication.session));
		// The list is replaced with whatever MD5Utils.getMD5uri returns, so that result is what
		// the request actually sends.
		params = MD5Utils.getMD5uri(params);
		dialog = DialogUtil
				.createLoadingDialog(context, null);
		dialog.show();
		// The task reads uri and params from this instance when it runs, so both must already be
		// set here.
		new BaseAsyncTask().execute();
	
	}
	

	
	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		private InputStream is;
		private JSONObject mainjo;
		private JSONArray listJA;
		private HashMap<String, Object> map;
		
		/**
		 * Any exception while fetching, reading or parsing leaves the result null, which
		 * onPostExecute reports as a connection timeout.
		 */
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject main_jo = null;
			try {
				HttpEntity entity = HttpUtils.getEntity(uri, params, 2,
						context);
				is = entity.getContent();
				BufferedReader read = new BufferedReader(
						new InputStreamReader(is));
				String line = null;
				String res = "";
				// Lines are joined with no separator; JSON parsing is unaffected by the dropped
				// newlines.
				while (null != (line = read.readLine())) {
					res += line;
				}

				ContentUtil.makeLog("响应json", "" + res);
				is.close();
				main_jo = new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					main_jo = null;
					
				} catch (Exception ex) {
					main_jo = null;
					
				}
			}
			return main_jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			super.onPostExecute(jo);
			if (null != jo) {
				try {
					String status = jo.getString("ok");
					ContentUtil.makeLog("ok", status + "");
					String message = jo.getString("message");
					String statecode=jo.getString("stateCode");
					// stateCode is checked before ok, so an expired session takes priority even
					// when ok is "true". A missing ok, message or stateCode key throws
					// JSONException, which ends in the parse-error toast with no callback.
					if("300".equals(statecode)){
						ContentUtil.makeToast(context, "登陆已过期,请重新登陆");
						Intent intent=new Intent(context, LoginActivity.class);
						context.startActivity(intent);
						context.finish();
					}else if ("true".equals(status)) {
						mainjo= jo.getJSONObject("data");
						countPage=mainjo.getString("countPage");
						listJA=mainjo.getJSONArray("list");
						ArrayList<HashMap<String, Object>> arraylist=new ArrayList<HashMap<String, Object>>();
							// Walks the list from last to first, so a server array [a, b, c]
							// reaches the callback as [c, b, a].
							for (int i = listJA.length()-1; i >=0; i--) {
						    map=new HashMap<String, Object>();
							map.put("sendDateTime", listJA.getJSONObject(i).getString("sendDateTime"));
							map.put("data", listJA.getJSONObject(i).getString("data"));
							// The order number is stored twice: with a display prefix under
							// orderSn and raw under orderSnUrl.
							map.put("orderSn","订单号："+listJA.getJSONObject(i).getString("orderSn"));
							map.put("orderSnUrl",listJA.getJSONObject(i).getString("orderSn"));
							arraylist.add(map);
							}
							dialog.dismiss();
							callback.isSuccess(true,arraylist,countPage);
					} else {
						dialog.dismiss();
						ContentUtil.makeToast(context, message);
						callback.isSuccess(false, null,null);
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
				dialog.dismiss();
				ContentUtil.makeToast(context, "网络连接超时");
				
			}
		}

	}
	
	/**
	 * Called with true, the rows and countPage on success, or with false and two nulls when ok is
	 * not "true". It is not called for network failures, parse failures or an expired session.
	 */
	public interface GetOrderNoticeCallBack{
		void isSuccess(boolean isScuccess,ArrayList<HashMap<String, Object>> arraylist,String countpage);
	}
	
	
}
