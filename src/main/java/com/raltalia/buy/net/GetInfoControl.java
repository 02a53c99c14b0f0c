/*
 * Requests one page of the user's article list from the server and turns the JSON reply into a
 * list of maps for a caller-supplied callback. commit builds the signed parameter list, shows a
 * loading dialog and starts BaseAsyncTask. Its doInBackground fetches and parses the body off the
 * main thread, and onPostExecute on the main thread checks the status fields, builds the maps,
 * dismisses the dialog and reports through GetInfoCallBack. The task reads uri, params, dialog and
 * callback from the outer instance, so they hold whatever the most recent commit set.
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

/**
 * 获取我的文章列表
 * */
public class GetInfoControl {

	private Dialog dialog;
	private Activity context;

	private String uri;
	private List<NameValuePair> params;

	private GetInfoCallBack callback;

	/**
	 * Total page count from the last successful reply, passed to the callback with the list; it
	 * stays null until a reply with ok "true" has been parsed.
	 */
	private String countPage;

	public GetInfoControl(Activity context) {
		this.context = context;
	}

	/**
	 * The callback is invoked only when the reply parses and stateCode is not "300". On a network
	 * failure, a JSON error or a login redirect it is never called, so callers must not wait on
	 * it.
	 */
	public void commit(String currentPage, String onePageCount,
			GetInfoCallBack callback) {

		this.callback = callback;

		uri = GlobalConsts.Info_Url;

		ContentUtil.makeLog("URL", "" + uri);

		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("currentPage", currentPage));
		params.add(new BasicNameValuePair("onePageCount", onePageCount));

		// The session value must be added before the next call, because params is replaced by
		// whatever MD5Utils.getMD5uri returns, and anything added afterwards would not go through
		// it.
		params.add(new BasicNameValuePair("MAYI_SHOP_MSID", MyApplication.session));

		params = MD5Utils.getMD5uri(params);

		dialog = DialogUtil.createLoadingDialog(context, null);
		dialog.show();

		// Calling commit again before this task finishes replaces the uri, params, dialog and
		// callback fields that the running task reads.
		new BaseAsyncTask().execute();
	}

	class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * Parsing state for one reply; map, map2 and maps are reassigned for each element, so
		 * every entry added to a list is a fresh map.
		 */
		private JSONObject mainjo;
		private JSONArray listJA, listJB;

		private InputStream is;
		private HashMap<String, Object> map;
		private HashMap<String, String> maps;
		private HashMap<String, String> map2;

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				// Any exception from the request, the read or the JSON parse is caught below and
				// becomes a null result, which onPostExecute reports as a connection-timeout
				// toast.
				HttpEntity entity = HttpUtils.getEntity(uri, params, 2, context);
				is = entity.getContent();
				BufferedReader read = new BufferedReader(new InputStreamReader(
						is));
				String res = "";
				String line = null;
				// readLine strips line terminators, so the lines are joined with no separator;
				// JSON needs no whitespace between tokens, so parsing is unaffected.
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
					// ok, message and stateCode must all be present even on failure; a missing key
					// throws JSONException and ends in the parse-error toast with no callback.
					String status = jo.getString("ok");
					ContentUtil.makeLog("ok", "" + status);
					String message = jo.getString("message");

					String statecode = jo.getString("stateCode");
					// stateCode "300" is checked before ok: the user is sent to LoginActivity and
					// this activity is finished without calling the callback.
					if ("300".equals(statecode)) {
						ContentUtil.makeToast(context, "登陆已过期,请重新登陆");
						Intent intent = new Intent(context,
								LoginActivity.class);
						context.startActivity(intent);
						context.finish();
					} else {
						if ("true".equals(status)) {
							mainjo = jo.getJSONObject("data");
							countPage = mainjo.getString("countPage");

							listJA = mainjo.getJSONArray("list");
							ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
							ArrayList<HashMap<String, String>> list2 = new ArrayList<HashMap<String, String>>();
							// Each element becomes one map of id, createDate, isRelease,
							// isRecommend, type, title, thumb and description, all read as
							// strings; an element lacking any of these keys aborts the whole page
							// with JSONException.
							for (int i = 0; i < listJA.length(); i++) {
								map = new HashMap<String, Object>();
								map2 = new HashMap<String, String>();

								map.put("id", listJA.getJSONObject(i).getString(
										"id"));
								map2.put("id", listJA.getJSONObject(i).getString(
										"id"));
								map2.put("title", listJA.getJSONObject(i)
										.getString("title"));
								map2.put("thumb", listJA.getJSONObject(i)
										.getString("thumb"));
								list2.add(map2);

								map.put("createDate", listJA.getJSONObject(i)
										.getString("createDate"));
								map.put("isRelease", listJA.getJSONObject(i)
										.getString("isRelease"));
								map.put("isRecommend", listJA.getJSONObject(i)
										.getString("isRecommend"));
								map.put("type", listJA.getJSONObject(i)
										.getString("type"));
								map.put("title", listJA.getJSONObject(i)
										.getString("title"));
								map.put("thumb", listJA.getJSONObject(i)
										.getString("thumb"));
								map.put("description", listJA.getJSONObject(i)
										.getString("description"));

								// Only elements whose type is "1" carry nested articles. A type
								// "1" element with two articleInfoVos entries yields one map whose
								// "lists" value holds two maps keyed ids, isReleases,
								// isRecommends, titles and thumbs; elements of other types have no
								// "lists" key.
								if ("1".equals(listJA.getJSONObject(i).getString(
										"type"))) {
									ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
									lists.clear();
									listJB = listJA.getJSONObject(i).getJSONArray(
											"articleInfoVos");
									for (int j = 0; j < listJB.length(); j++) {
										maps = new HashMap<String, String>();
										maps.put("ids", listJB.getJSONObject(j)
												.getString("id"));

										map2 = new HashMap<String, String>();
										map2.put("id", listJB.getJSONObject(j)
												.getString("id"));
										map2.put("title", listJB.getJSONObject(j)
												.getString("title"));
										map2.put("thumb", listJB.getJSONObject(j)
												.getString("thumb"));
										list2.add(map2);

										maps.put("isReleases",
												listJB.getJSONObject(j)
														.getString("isRelease"));
										maps.put("isRecommends",
												listJB.getJSONObject(j)
														.getString("isRecommend"));
										maps.put("titles", listJB.getJSONObject(j)
												.getString("title"));
										maps.put("thumbs", listJB.getJSONObject(j)
												.getString("thumb"));
										lists.add(maps);
									}
									map.put("lists", lists);
								}
								// The returned list keeps server order with one entry per
								// top-level element; nested articles stay inside their parent's
								// "lists" and are not added as entries of their own.
								list.add(map);
							}
							System.out.println(list);
							dialog.dismiss();
							callback.isSuccess(true, list,countPage);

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
					// This runs after every branch above, including the login redirect, and
					// dismisses the dialog there too, but only when doInBackground had set the
					// stream field.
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
	 * result is true with the page's maps and countPage on success, and false with both null when
	 * the server reports ok other than "true".
	 */
	public interface GetInfoCallBack {
		public void isSuccess(boolean result,
				ArrayList<HashMap<String, Object>> list, String countPage);
	}
}
