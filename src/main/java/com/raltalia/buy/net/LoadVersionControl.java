/*
 * Asks GlobalConsts.loadVersion_Url for a version string, shows a loading dialog meanwhile, and
 * passes the reply's "data" text to VersionScuccessCallBack. The request carries only the list
 * that MD5Utils.getMD5uri returns for an empty input. commit fills the uri and params fields that
 * BaseAsyncTask reads on its background thread, so commit must set them first, and an instance
 * should run one request at a time. The reply is JSON with ok, message, stateCode and data, and ok
 * equal to "true" means success.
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取安卓最低版本号接口
 */
public class LoadVersionControl {

    private Activity context;
    private String uri;
    private List<NameValuePair> params;
    private Dialog dialog;
    private VersionScuccessCallBack callback;

    /**
     * Gets true with the "data" text, or false with null when ok is not "true". It is not called
     * when the reply is null or cannot be parsed.
     */
    public interface VersionScuccessCallBack {
        public void isSuccess(boolean isSuccess, String result);
    }

    public LoadVersionControl(Activity context) {

        this.context = context;
    }

    public void commit(VersionScuccessCallBack callback) {
        this.callback = callback;

        uri = GlobalConsts.loadVersion_Url;
        ContentUtil.makeLog("URL", "" + uri);
        params = new ArrayList<NameValuePair>();
        // params starts empty and is replaced by whatever MD5Utils.getMD5uri returns.
        params = MD5Utils.getMD5uri(params);

        /*
         * 加载框
		 */
        dialog = DialogUtil.createLoadingDialog(context, null);
        // Every non-null result path dismisses this dialog, at the latest in the finally block.
        dialog.show();


        new BaseAsyncTask().execute();
    }


    /*
     * 异步任务
	 */
    class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Assigned before parsing, so a non-null result means it is set, and the finally block in
         * onPostExecute closes it again and dismisses the dialog.
         */
        private InputStream is;

        /**
         * Reads the body line by line and joins the lines without line breaks before parsing one
         * JSONObject. Any exception along the way becomes null, which onPostExecute shows as a
         * timeout toast.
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
                    String ok = result.getString("ok");

                    ContentUtil.makeLog("ok", "" + ok);

                    String message = result.getString("message");
                    // stateCode must be present even on success, because getString throws
                    // JSONException for a missing key and that ends in the parse-error toast.
                    String statecode = result.getString("stateCode");

                    if ("true".equals(ok)) {

                        // data is read as text, so a numeric version also arrives as a string.
                        String version = result.getString("data");

                        dialog.dismiss();
                        callback.isSuccess(true, version);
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
                // A null result gets only the timeout toast, and the callback is not invoked.
                dialog.dismiss();
                ContentUtil.makeToast(context, "网络连接超时");
            }

        }


    }
}
