/*
 * Sends an order number and the session id from MyApplication to GlobalConsts.GetWX_Url on a
 * background AsyncTask while a loading dialog is shown, then reads the JSON reply on the main
 * thread. commit stores the callback and builds uri and params in fields that the task reads
 * later, so commit must set them before the task runs, and an instance should run one request at a
 * time. A reply with stateCode "300" sends the user to LoginActivity. Otherwise the "ok" flag
 * decides whether the map parsed from "data" or a failure reaches the callback.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.util.CommonJSONParser;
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
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信下单接口
 */
public class GetWXControl {

    private Activity context;
    private String uri;
    private List<NameValuePair> params;
    private Dialog dialog;
    private GetWXback callback;

    /**
     * Gets true with the map parsed from the reply's "data" field, or false with null when "ok" is
     * anything but "true". It is not called for an expired session, a parse error or a null reply.
     */
    public interface GetWXback {
        public void isSuccess(boolean isSuccess, Map<String, Object> map);
    }

    public GetWXControl(Activity context) {

        this.context = context;
    }

    public void commit(String outTradeNo, GetWXback callback) {
        this.callback = callback;

        uri = GlobalConsts.GetWX_Url;
        ContentUtil.makeLog("URL", "" + uri);
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("outTradeNo", outTradeNo));
        params.add(new BasicNameValuePair("MAYI_BUY_MSID", MyApplication.session));
        // params is replaced by the list that MD5Utils.getMD5uri returns, so an entry meant to go
        // through that call must be added before this line.
        params = MD5Utils.getMD5uri(params);

        /*
         * 加载框
		 */
        dialog = DialogUtil.createLoadingDialog(context, null);
        // The dialog is shown before the task starts. Every non-null result path dismisses it, at
        // the latest in the finally block of onPostExecute.
        dialog.show();

        new BaseAsyncTask().execute();
    }

    /*
     * 异步下单请求
	 */
    class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject mainjo;
        private HashMap<String, String> map;
        /**
         * Set in doInBackground before any parsing, so a non-null result means it is set. The
         * finally block in onPostExecute then always closes it again and dismisses the dialog,
         * which also covers the stateCode "300" path, since that path has no dismiss of its own.
         */
        private InputStream is;


        /**
         * Reads the whole entity body line by line and parses it as one JSONObject. readLine drops
         * line breaks, so the lines are joined without them, which JSON parsing accepts. Any
         * exception from the request, the read or the parse is printed and turns into null, and
         * onPostExecute reports null as a network timeout.
         */
        @Override
        protected JSONObject doInBackground(Void... arg0) {
            try {

                HttpEntity entity = HttpUtils.getEntity(uri, params, 2, context);
                is = entity.getContent();
                BufferedReader read = new BufferedReader(new InputStreamReader(is));
                String res = "";
                String line;

                while ((line = read.readLine()) != null) {
                    res += line;
                }

                ContentUtil.makeLog("响应json", res + "");
                is.close();

                return new JSONObject(res);

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    return null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    // getString throws JSONException when "ok", "message" or "stateCode" is
                    // missing, even if the request succeeded, and that exception ends in the
                    // parse-error toast. A JSON boolean true comes back as the text "true".
                    String ok = result.getString("ok");

                    ContentUtil.makeLog("ok", "" + ok);

                    String message = result.getString("message");
                    String statecode = result.getString("stateCode");

                    // The expired-session check runs before the ok check, so stateCode "300" wins
                    // even when ok is "true". LoginActivity is started and then the current
                    // activity is finished.
                    if ("300".equals(statecode)) {
                        ContentUtil.makeToast(context, "登陆已过期,请重新登陆");
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                        context.finish();
                    } else if ("true".equals(ok)) {

                        String jsonDataStr = result.getString("data");

                        CommonJSONParser commonJSONParser = new CommonJSONParser();
                        // The dialog is dismissed before the callback runs, so the callback can
                        // open its own UI without the loading dialog on top.
                        Map<String, Object> map = commonJSONParser.parse(jsonDataStr);
                        dialog.dismiss();
                        callback.isSuccess(true, map);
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
                // A null result only gets a toast. The callback is not invoked here.
                dialog.dismiss();
                ContentUtil.makeToast(context, "网络连接超时");
            }

        }


    }

}
