// Stand-in for ShareSDK's one-key share (not served by any registry): show() opens a plain share sheet
// with the title, text, url and picture, and the custom logo action with the listener the app passed.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class OnekeyShare {
	private String title, text, url, imagePath, label;
	private View.OnClickListener listener;

	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
		this.label = label;
		this.listener = listener;
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(text + "\n" + url);
		Bitmap picture = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
		if (picture != null) {
			builder.setIcon(new BitmapDrawable(context.getResources(), picture));
		}
		if (listener != null) {
			builder.setNeutralButton(label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onClick(((AlertDialog) dialog).getButton(which));
				}
			});
		}
		builder.show();
	}
}
