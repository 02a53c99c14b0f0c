/*
 * Looks up details for a list of shops by their mix ids at GlobalConsts.Shopinfos_Url and returns
 * them as string maps through IsScuccessCallBack. commit clears the previous results, builds and
 * signs the single shopMixIds parameter, shows a loading dialog and starts BaseAsyncTask. Its
 * background step fetches the JSON, and its onPostExecute fills the shared list and calls back.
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
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRefreshRecoShop {
	private Activity context;

	private String uri;
	private Dialog dialog;
	private List<NameValuePair> params;
	private IsScuccessCallBack callback;
	private HashMap<String, String> map;
	/**
	 * Reused across calls and cleared at the start of each commit, so a callback sees only the
	 * rows of the latest reply.
	 */
	private ArrayList<HashMap<String, String>> arraylist=new ArrayList<HashMap<String, String>>();

	public GetRefreshRecoShop(Activity context){this.context=context;}
	
	public void commit(String shopMixIds,IsScuccessCallBack callback){
		this.callback=callback;
		// The callback receives this same object, so clearing it here also empties any list a
		// caller kept from an earlier callback.
		arraylist.clear();
		uri=GlobalConsts.Shopinfos_Url;
		ContentUtil.makeLog("URL", "" + uri);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("shopMixIds",shopMixIds));
		params = MD5Utils.getMD5uri(params);
		dialog = DialogUtil.createLoadingDialog(context, null);
		dialog.show();
		new BaseAsyncTask().execute();
	}
	

	
	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		private InputStream is;
		private JSONObject mainjo;
		private JSONArray ja;
		/**
		 * Returns null on any exception, so a network failure and malformed JSON both lead to the
		 * same timeout toast.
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
				while (null != (line = read.readLine())) {
					res += line;
				}

				ContentUtil.makeLog("响应json", "" + res);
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
					if ("true".equals(status)) {
						dialog.dismiss();
							// Unlike GetRecoShop, data must be present as an array here; a null or
							// missing value throws JSONException and ends in the parse-error
							// toast.
							ja=jo.getJSONArray("data");
							for (int i = 0; i < ja.length(); i++){
							map=new HashMap<String, String>();
							// Each map holds six string values: thereCoupon and collShop come from
							// the entry itself, and shopId, shopName, logoUrl and shopMixId come
							// from its nested shopInfo.
							map.put("thereCoupon", ja.getJSONObject(i).getString("thereCoupon"));
							map.put("collShop", ja.getJSONObject(i).getString("collShop"));
							mainjo= ja.getJSONObject(i).getJSONObject("shopInfo");
							map.put("shopId", mainjo.getString("shopId"));
							map.put("shopName", mainjo.getString("shopName"));
							map.put("logoUrl", mainjo.getString("logoUrl"));
							map.put("shopMixId", mainjo.getString("shopMixId"));
							arraylist.add(map);
							}
							     callback.isSuccess(true, arraylist);
						}
					else {
						dialog.dismiss();
						callback.isSuccess(false, null);
					} 
				} catch (IllegalStateException e) {
					dialog.dismiss();
					e.printStackTrace();
				} catch (JSONException e) {
					dialog.dismiss();
					ContentUtil.makeToast(context,
							" 登陆失败，解析异常");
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
	 * Called with true and the filled list on success, or with false and null when ok is not
	 * "true".
	 */
	public interface IsScuccessCallBack{
		void isSuccess(boolean isScuccess,ArrayList<HashMap<String, String>> maplist);
	}
}
