/*
 * Downloads one image on an AsyncTask and either shows it in an ImageView or passes it to a
 * callback, optionally saving a JPEG copy to a file. Each public method stores its uri, file, view
 * or callback in fields of the controller and starts a task that reads those fields when it runs,
 * so a second call on the same instance before the first finishes changes what the first task
 * uses. loadHeadImage fetches through URL.openStream after showing a placeholder. loadHeadImage3
 * fetches through HttpUtils under a loading dialog and reports through Imgcallback. Both write
 * files through saveCompressPic, which does nothing for a null bitmap.
 */
package com.raltalia.buy.net;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
public class LoadImageControl {

    /*
     *上下文
     */
    Context context;

    /*
     * 图片的url
     */
    String uri;

    /*
     * 显示到的imageview
     */
    ImageView view;

    /*
     * 要保存的文件路径
     */
    File file;

    /**
     * Created only by loadHeadImage3. The plain loadHeadImage path never reads it.
     */
    Dialog dialog;

    /**
     * 图片回掉接口
     */
    public interface Imgcallback {
        /**
         * Null is passed when no bitmap arrived, from onPostExecute.
         */
        public void callback(Bitmap bitmap);
    }

    /**
     * Set only by loadHeadImage3 and called only from BaseAsynctask3 on the main thread.
     */
    Imgcallback callback;

    /*
     * 构造方法传入上下文
     */
    public LoadImageControl(Context context) {
        this.context = context;
    }

    /**
     * 加载图片的接口方法
     *
     * @param uri  图片对应的URI
     * @param view 要显示的imageView
     * @param file 要保存的图片文件，为空则不保存
     */
    public void loadHeadImage(String uri, ImageView view, File file) {
        this.uri = uri;
        this.view = view;
        this.file = file;
        /*
         * 为空默认显示的图片
		 */
        view.setImageResource(R.drawable.shop_strokes);
        // The placeholder is set on the calling thread before the task starts, and it stays in
        // place if the download yields null, because onPostExecute replaces it only with a
        // non-null bitmap.
        new BaseAsynctask().execute();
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
        // The dialog is created and shown here, then dismissed in BaseAsynctask3.onPostExecute
        // after the callback has run.
        dialog = DialogUtil.createLoadingDialog(context, null);
        this.callback = callback;
        dialog.show();

        // false selects callback mode: the bitmap goes to callback rather than to an ImageView.
        new BaseAsynctask3(false).execute();
    }

    /*
     * Bitmap 压缩保存成文件
	 * 成功返回保存的文件，失败返回null
	 */
    private File saveCompressPic(Bitmap bitmap, File file) {

        // A null bitmap returns null and leaves the file untouched. Otherwise an existing file is
        // deleted and recreated so the new JPEG replaces its contents. A failure to create the
        // file is only printed, and the write is still attempted.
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
                // The bitmap is written as JPEG at quality 80 straight into the file.
                FileOutputStream out = new FileOutputStream(file);
                // If compress returns false, the stream is closed and the method falls through to
                // return null.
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

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bm = null;
            try {
                // Reads straight from the URL without HttpUtils. A malformed URL or an I/O error
                // leaves bm null, and decodeStream also returns null for data it cannot decode.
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

            if (result != null) {
                view.setImageBitmap(result);
            }

            // The save is attempted even for a null result. saveCompressPic then returns null and
            // leaves the file as it was.
            if (file != null) {
                saveCompressPic(result, file);
            }
        }

    }

    /*
     * 异步更新头像任务3
	 */
    class BaseAsynctask3 extends AsyncTask<Void, Void, Bitmap> {
        /**
         * true shows the bitmap in view and dismisses the dialog there. false hands the result to
         * callback and dismisses the dialog after the callback.
         */
        boolean isshow;
        public BaseAsynctask3(boolean isshow) {
            this.isshow = isshow;
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bm = null;
            try {
                // The entity body is read fully into a byte array and passed to
                // BitmapUtils.loadBitmap with 500 and 500. A null entity or an IOException leaves
                // bm null.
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
            // In callback mode a null bitmap (no entity, a failed read or decode) goes to callback
            // here on the main thread.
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
                    // The file is written before the callback runs, so the callback can already
                    // read the saved copy.
                    if (file != null) {
                        saveCompressPic(result, file);
                    }
                    ContentUtil.makeLog("图片",result.toString());
                    callback.callback(result);
                }

            }


            // In callback mode the dialog is dismissed after the callback for both null and
            // non-null results, so a callback that opens UI sees the dialog still open.
            if (isshow == false){
                dialog.dismiss();
            }

        }

    }

}
