/*
 * Shows one chat conversation in a ListView. Each row uses one of two layouts, chosen by whether
 * the message's sender key equals the logged-in user's mix id in MyApplication.userinfobean.
 * Avatars load through AsyncImageLoader: getView tags each avatar ImageView with its URL, and the
 * loader's callback later finds the view by that tag and sets the bitmap or a failure image. A
 * single PopupWindow built in the constructor serves every row. A long press on a message shows
 * the popup under the text, and popSetListener then points its click handler at that row, so
 * clicking it copies the row's text to the clipboard.
 */
package com.raltalia.buy.adapter.message;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.ChatBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.util.AsyncImageLoader;
import com.raltalia.buy.util.ContentUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Activity context;
	ArrayList<ChatBean> list;
	ListView lv;
	String headUrl;// 对方的头像
	/**
	 * Created once and shared by all rows, so only one copy popup can be visible at a time.
	 */
	private PopupWindow popwin;// 复制的pop
	/**
	 * Inflated popup content; popSetListener looks up the clickable layout inside it on every long
	 * press.
	 */
	private View view;
	private LinearLayout rl;// 复制聊天记录
	private AsyncImageLoader loader;

	public MessageAdapter(Activity context, ArrayList<ChatBean> list,
			ListView lv, String headUrl) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.lv = lv;
		this.headUrl = headUrl;
		view = inflater.inflate(R.layout.popwin_copy, null);
		popwin = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popwin.setBackgroundDrawable(new BitmapDrawable());
		popwin.setOutsideTouchable(true);
		popwin.setFocusable(true);
		// The row may have been recycled before loading finishes, so the callback looks up the
		// view by URL tag in lv instead of keeping a reference. If no visible view carries that
		// tag, nothing is set; a null bitmap shows the failure drawable.
		loader = new AsyncImageLoader(context, new AsyncImageLoader.Callback() {

			@Override
			public void imageLoaded(String imageUrl, Bitmap bitmap) {
				if (bitmap != null) {
					ImageView image = (ImageView) lv.findViewWithTag(imageUrl);
					if (image != null) {
						image.setImageBitmap(bitmap);
					}

				} else {
					ImageView image = (ImageView) lv.findViewWithTag(imageUrl);
					if (image != null) {
						image.setImageResource(R.drawable.load_fail_2x);
					}

				}

			}
		});

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ChatBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContentUtil.makeLog("下标", position + "");
		ChatBean cb = list.get(position);
		// holder.tag records which layout a row holds: 1 is the user's own message (messageitem2)
		// and 2 is the other party's (messageitem1).
		MessageViewHolder holder = null;
		if (null == convertView) {
			// 自己的
			if (MyApplication.userinfobean.getUserMixId().equals(
					cb.getSendUserKey())) {

				convertView = inflater.inflate(R.layout.messageitem2, null);
				holder = new MessageViewHolder(convertView);
				holder.tag = 1;
				convertView.setTag(holder);

			}
			// 别人的
			else {
				convertView = inflater.inflate(R.layout.messageitem1, null);
				holder = new MessageViewHolder(convertView);
				holder.tag = 2;
				convertView.setTag(holder);
			}

		} else {
			// A recycled view may hold the wrong layout. For example, a view with tag 2 reused for
			// a message the user sent is thrown away and messageitem2 is inflated instead.
			holder = (MessageViewHolder) convertView.getTag();
			// 自己的
			if (MyApplication.userinfobean.getUserMixId().equals(
					cb.getSendUserKey())) {
				if (holder.tag == 2) {
					convertView = inflater.inflate(R.layout.messageitem2, null);
					holder = new MessageViewHolder(convertView);
					holder.tag = 1;
					convertView.setTag(holder);

				}

			} // 别人的
			else {
				if (holder.tag == 1) {
					convertView = inflater.inflate(R.layout.messageitem1, null);
					holder = new MessageViewHolder(convertView);
					holder.tag = 2;
					convertView.setTag(holder);

				}

			}

		}

		// 自己的
		if (MyApplication.userinfobean.getUserMixId().equals(
				cb.getSendUserKey())) {
			String url = MyApplication.userinfobean.getHeadIvUrl();
			// A bitmap returned at once is shown directly. Otherwise the failure image stays until
			// the callback sets the loaded bitmap on the view tagged with this URL.
			Bitmap loadBitmap = loader.loadBitmap(url);
			// The tag must match the URL the loader reports, or the callback cannot find this
			// view.
			holder.headIv.setTag(url);
			if (loadBitmap != null) {
				holder.headIv.setImageBitmap(loadBitmap);
			} else {
				holder.headIv.setImageResource(R.drawable.load_fail_2x);
			}
			holder.msgTv.setText(cb.getData());
			holder.timeTv.setText(cb.getSendDateTime());

		} else {
			// The other party's avatar always comes from the headUrl passed to the constructor.
			String url = headUrl;
			Bitmap loadBitmap = loader.loadBitmap(url);
			holder.headIv.setTag(url);
			if (loadBitmap != null) {
				holder.headIv.setImageBitmap(loadBitmap);
			} else {
				holder.headIv.setImageResource(R.drawable.load_fail_2x);
			}
			holder.msgTv.setText(cb.getData());
			holder.timeTv.setText(cb.getSendDateTime());
		}
		// Every link type in the text becomes clickable; the movement method is what lets taps on
		// those links work.
		holder.msgTv.setAutoLinkMask(Linkify.ALL);
		holder.msgTv.setMovementMethod(LinkMovementMethod.getInstance());
		// The result is only logged. For example, text containing "/goods/ab12.htm" yields that
		// whole substring, and text with no match yields null.
		String resUrl = regexGroup(holder.msgTv.getText().toString(),
				"/goods/(\\w+).htm");

		if (null != resUrl) {
			ContentUtil.makeLog("匹配的URL", resUrl);
		} else {
			ContentUtil.makeLog("匹配的URL", "无");
		}
		// The listener is set on every bind, so the captured position always belongs to the row's
		// current message.
		holder.msgTv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Dismissing first lets the popup reappear under the newly pressed view.
				if (popwin.isShowing()) {
					popwin.dismiss();
				}
				popwin.showAsDropDown(v);
				// This points the shared popup's click handler at this row; returning true
				// consumes the long press.
				popSetListener(position);
				return true;
			}
		});

		return convertView;
	}

	/**
	 * The adapter now reads the new list reference; the notify call makes the ListView rebind its
	 * visible rows.
	 */
	public void setDataChange(ArrayList<ChatBean> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	private class MessageViewHolder {
		private ImageView headIv;
		private TextView msgTv;
		private TextView timeTv;
		private int tag = 0;

		public MessageViewHolder(View view) {
			this.headIv = (ImageView) view
					.findViewById(R.id.message_item_headIv);
			this.msgTv = (TextView) view.findViewById(R.id.message_item_msgTv);
			this.timeTv = (TextView) view
					.findViewById(R.id.message_item_timeTv);
		}
	}

	/**
	 * Each call replaces the previous click listener. The clicked item is read through getItem
	 * when the click happens, so it copies whatever the current list holds at that index.
	 */
	public void popSetListener(final int position) {
		rl = (LinearLayout) view.findViewById(R.id.popwin_copy_mainRl);

		rl.setOnClickListener(new android.view.View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ChatBean cb = getItem(position);
				ClipboardManager clip = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(cb.getData());
				ContentUtil.makeLog("copy", cb.getData());
				ContentUtil.makeToast(context, "已复制到黏贴板");
				if (popwin.isShowing()) {
					popwin.dismiss();
				}

			}
		});

	}

	/**
	 * 正则表达式匹配
	 * 
	 * @param str
	 *            需要匹配的字符
	 * @param part
	 *            正则
	 */
	public String regexGroup(String str, String part) {
		// Returns the whole text of the first match (group 0), or null when nothing matches.
		String result = null;

		Pattern pattern = Pattern.compile(part);
		Matcher matcher = pattern.matcher(str);
		if (matcher.find()) {
			result = matcher.group();
		}
		return result;

	}
}
