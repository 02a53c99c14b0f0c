/*
 * Sends a phone number, verification code, new password and session id to the server, then reports
 * the verdict through a callback. commit builds and signs the parameters with MD5Utils, shows a
 * loading dialog and starts BaseAsyncTask. The task sends them through HttpUtils on a background
 * thread and reads the whole response into one JSON object. onPostExecute then dismisses the
 * dialog and calls back true when the ok field is the text true. Each commit overwrites the
 * fields, so one instance serves one request at a time.
 */
package com.raltalia.buy.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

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

public class ForgetCheckMessageControl {
	private Activity context;
	private CheckIsScuccessCallBack callback;
	private String uri;
	private Dialog dialog;
	private List<NameValuePair> params;

	public interface CheckIsScuccessCallBack{
		public void checkisSuccess(boolean mark,String token);
	}

	public ForgetCheckMessageControl(Activity context) {
		this.context =context;
	}

	public void commit(String tel,String message,String password,String msid, final CheckIsScuccessCallBack callback){
		this.callback=callback;
		uri = GlobalConsts.ForgetCheckMessage_Url;
		ContentUtil.makeLog("URL", ""+uri);
		params= new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("findPwdVO.mobilephone", tel));
		params.add(new BasicNameValuePair("findPwdVO.mpverifycode", message));
		params.add(new BasicNameValuePair("findPwdVO.password", password));
		params.add(new BasicNameValuePair("MAYI_SHOP_MSID", msid));
		// Signing replaces the list, so the task sends the returned list.
		params=MD5Utils.getMD5uri(params);

		dialog = DialogUtil.createLoadingDialog(context, null);
		dialog.show();	
		new BaseAsyncTask().execute();
	}

	class BaseAsyncTask extends AsyncTask<Void,Void,JSONObject>{
		private InputStream is;
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			HttpEntity entity;
			try {
				entity = HttpUtils.getEntity(uri, params, 2,context);
				is=entity.getContent();
				BufferedReader read = new BufferedReader(new InputStreamReader(is));  
				String res="";
				String line="";  
				// Line breaks are dropped while joining. Any exception, including unparsable JSON,
				// returns null, which onPostExecute reports with the timeout toast.
				while((line = read.readLine())!= null){  
					res += line;  
				}  
				ContentUtil.makeLog("响应json", ""+res);
				return new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(JSONObject jo) {
			super.onPostExecute(jo);
			if(jo!=null){
				try {
					// getString throws if ok, message or stateCode is absent. A response missing
					// any of them shows the parse-error toast and never calls the callback.
					String msg=jo.getString("ok");
					ContentUtil.makeLog("ok", msg+"");
					String str=jo.getString("message");
					jo.getString("stateCode");
					if("true".equals(msg)){
						dialog.dismiss();
						callback.checkisSuccess(true, null);
					}else{
						dialog.dismiss();
						ContentUtil.makeToast(context,str);
						callback.checkisSuccess(false, null);
					}
				} 					
				catch (IllegalStateException e) {

					dialog.dismiss();
					e.printStackTrace();
				}
				catch (JSONException e) {
					dialog.dismiss();
					ContentUtil.makeToast(context, "解析异常");
					e.printStackTrace();
				}finally{
					if(is!=null){
						try {
							is.close();
							dialog.dismiss();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				dialog.dismiss();
				ContentUtil.makeToast(context, "网络连接超时");
			}
		}
	}
}
