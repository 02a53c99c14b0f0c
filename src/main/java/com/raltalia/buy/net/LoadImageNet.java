/*
 * Downloads images on AsyncTasks for four uses: showing one in an ImageView, saving one to a file
 * and asking the media scanner to index it, returning one to Imgcallback, and fetching a list of
 * URLs as bitmaps for ListImgcallback. The public methods store their arguments in fields shared
 * by every task, and the tasks read them when they run. ListAsynctask also rewrites uri for each
 * URL, so keeping one load at a time per instance keeps those fields consistent. Single loads
 * through HttpUtils pass 500, 500 to BitmapUtils.loadBitmap and list loads pass 80, 80.
 * loadHeadImage2 instead reads the URL stream directly. Files are written as JPEG through
 * saveCompressPic.
 */
package com.raltalia.buy.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.raltalia.buy.main.R;
import com.raltalia.buy.util.BitmapUtils;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.DialogUtil;
import com.raltalia.buy.util.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/*
 * 加载图片的网络接口
 * 参数如下
 * 上下文context
 * 图片url uri
 * 将要显示的imageView  view
 * 保存到本地的file对象
 */
public class LoadImageNet {

    /*
     *上下文
     */
    Activity context;
    /*
     * 图片的url
     */
    String uri;

    /**
     * data holds the URLs for loadListImage. bitmapList collects the decoded Bitmaps. Each
     * loadListImage clears it first.
     */
    ArrayList<String> data = new ArrayList<String>();
    /**
     * This same list object is returned from ListAsynctask and handed to ListImgcallback, so the
     * next loadListImage on this instance empties the list a previous callback received.
     */
    ArrayList<Object> bitmapList = new ArrayList<Object>();
    ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();

    /*
     * 显示到的imageview
     */
    ImageView view;

    /*
     * 要保存的文件路径
     */
    File file;
    /**
     * Created by loadHeadImage, loadHeadImage3 and loadListImage. loadHeadImage2 and
     * BaseAsynctask2 never use it.
     */
    Dialog dialog;

    /**
     * 图片回掉接口
     */
    public interface Imgcallback {
        /**
         * Called on the main thread, only for loadHeadImage3, with the decoded bitmap or with null
         * when no entity arrived or the read failed.
         */
        public void callback(Bitmap bitmap);
    }

    /**
     * list图片回掉接口
     */
    public interface ListImgcallback {
        /**
         * bitmapList holds bitmaps only for downloads that returned an entity, so its indexes need
         * not match the input URLs.
         */
        public void isSuccess(boolean isSuccess, ArrayList<Object> bitmapList);
    }

    Imgcallback callback;
    ListImgcallback listcallback;

    /*
     * 构造方法传入上下文
     */
    public LoadImageNet(Activity context) {
        this.context = context;
    }

    /**
     * 加载图片的接口方法（）
     *
     * @param uri  图片对应的URI
     * @param view 要显示的imageView
     * @param file 要保存的图片文件，为空则不保存
     */
    public void loadHeadImage(String uri, ImageView view, File file) {
        // view must be non-null, because the placeholder is set on it right away. With isshow
        // true, a null download leaves the noimg placeholder and the callback is not used.
        this.uri = uri;
        this.view = view;
        this.file = file;
        /*
         * 为空默认显示的图片
		 */
        dialog = DialogUtil.createLoadingDialog(context, null);
        view.setImageResource(R.drawable.noimg);
        new BaseAsynctask(true).execute();
    }

    /**
     * 加载图片的接口方法2，保存图片并通知媒体库
     *
     * @param uri  图片对应的URI
     * @param file 要保存的图片文件
     */
    public void loadHeadImage2(String uri, File file) {
        // No dialog and no callback. Success shows only as a toast, and file must be non-null once
        // a bitmap arrives, because saveCompressPic calls file.exists on it.
        this.uri = uri;
        this.file = file;
        new BaseAsynctask2().execute();
    }

    /**
     * 加载图片的接口方法3
     *
     * @param uri  图片对应的URI
     * @param file 要保存的图片文件，为空则不保存
     */
    public void loadHeadImage3(String uri, File file, Imgcallback callback) {
        this.uri = uri;
        this.file = file;
        dialog = DialogUtil.createLoadingDialog(context, null);
        this.callback = callback;
        dialog.show();

        // false selects callback mode: callback receives the bitmap or null, and the dialog is
        // dismissed after it returns.
        new BaseAsynctask(false).execute();
    }

    /**
     * 加载图片列表的接口方法
     *
     * @param data     list图片对应的URI
     * @param file     要保存的图片文件，为空则不保存
     * @param callback list图片回调
     */
    public void loadListImage(ArrayList<String> data, File file, ListImgcallback callback) {
        // The caller's list is stored by reference and iterated on the background thread, so
        // changing it while the task runs changes what is fetched.
        this.data = data;
        this.file = file;
        // The list is emptied before the task starts, so results of an earlier call do not carry
        // over.
        bitmapList.clear();
        dialog = DialogUtil.createLoadingDialog(context, null);
        this.listcallback = callback;
        dialog.show();

        new ListAsynctask().execute();

    }


    /*
     * Bitmap 压缩保存成文件
	 * 成功返回保存的文件，失败返回null
	 */
    private File saveCompressPic(Bitmap bitmap, File file) {

        // A null bitmap returns null without touching the file. An existing file is deleted and
        // recreated before the JPEG is written into it.
        if (bitmap != null) {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    file.delete();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 80. The file is returned only when compress reports success.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                    out.flush();
                    out.close();
                    return file;
                }
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;

    }

    /*
     * 异步更新头像任务
	 */
    class BaseAsynctask extends AsyncTask<Void, Void, Bitmap> {
        boolean isshow;

        public BaseAsynctask(boolean isshow) {
            this.isshow = isshow;
        }


        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bm = null;
            try {
                // The whole body is buffered into bytes before decoding. A null entity or an
                // IOException leaves bm null.
                HttpEntity entity = HttpUtils.getEntity(uri, null, 1, context);
                ContentUtil.makeLog("图片URL", uri);
                if (entity != null) {
                    bm = BitmapUtils.loadBitmap(EntityUtils.toByteArray(entity), 500, 500);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // With isshow true a null result does nothing, so the noimg placeholder set by
            // loadHeadImage stays.
            if (result == null) {
                if(isshow == false)
                    callback.callback(null);
            } else {
                if (isshow){
                    view.setImageBitmap(result);

                    if (file != null) {
                        saveCompressPic(result, file);
                    }
                    dialog.dismiss();
                }else{
                    if (file != null) {
                        saveCompressPic(result, file);
                    }
                    ContentUtil.makeLog("图片",result.toString());
                    // The callback runs before the dialog is dismissed further down.
                    callback.callback(result);
                }

            }

            if (isshow == false){
                dialog.dismiss();
            }

        }

    }

    /*
     * 加载图片任务
	 */
    class BaseAsynctask2 extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bm = null;
            try {
                // Reads the URL directly without HttpUtils. decodeStream returns null for data it
                // cannot decode, which skips the save.
                InputStream is = new URL(uri).openStream();
                bm = BitmapFactory.decodeStream(is);
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The media-scan broadcast and the toast happen only when saveCompressPic returns the
            // file. A failed write shows nothing beyond the printed stack trace.
            if (result != null && saveCompressPic(result, file) != null) {
                // The scan request names the saved file.
                Uri localUri = Uri.fromFile(file);
                Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
                context.sendBroadcast(localIntent);
                ContentUtil.makeToast(context, "保存成功");
            }

        }
    }

    /*
     * list更新图片任务
     */
    class ListAsynctask extends AsyncTask<Void, Void, ArrayList<Object>> {

        @Override
        protected ArrayList<Object> doInBackground(Void... arg0) {

            // The URLs are fetched one after another on the single background thread, and uri ends
            // up holding the last URL. If the second of three URLs throws, the list holds two
            // bitmaps at indexes 0 and 1.
            for (int j = 0; j < data.size(); j++) {
                uri = data.get(j);
                Bitmap bm = null;
                try {
                    HttpEntity entity = HttpUtils.getEntity(uri, null, 1, context);
                    ContentUtil.makeLog("图片URL", uri);
                    if (entity != null) {
                        // 80 and 80 are passed for list images, compared with 500 and 500 for
                        // single loads.
                        bm = BitmapUtils.loadBitmap(EntityUtils.toByteArray(entity), 80, 80);
                        bitmapList.add(bm);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return bitmapList;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            // doInBackground always returns the bitmapList field, so this branch always runs. If
            // every download fails, the callback gets true with an empty list.
            if (result != null) {
                if (file != null) {
                    for (int j = 0; j < result.size(); j++) {
                        saveCompressPic((Bitmap) result.get(j), file);
                    }
                }
                // Unlike BaseAsynctask, the dialog here is dismissed before the callback runs.
                dialog.dismiss();
                listcallback.isSuccess(true, result);
            } else {
                ContentUtil.makeLog("图片", "图片加载出错");
                dialog.dismiss();
                listcallback.isSuccess(false, null);
            }
        }
    }

}
