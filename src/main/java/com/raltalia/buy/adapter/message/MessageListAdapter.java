/*
 * Shows the list of conversations. Each row holds an avatar, a title, the last message, an unread
 * badge and a formatted time. Only one row layout is used, so recycled views are reused as they
 * are. Avatars load with the same tag-and-callback scheme, using icon_msg_order as the fallback
 * image.
 */
package com.raltalia.buy.adapter.message;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalia.buy.bean.ChatUserBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class MessageListAdapter extends BaseAdapter {

	Activity context;
	ArrayList<ChatUserBean> list;
	LayoutInflater inflater;
	ListView lv;
	private AsyncImageLoader loader;

	public MessageListAdapter(Activity context, ArrayList<ChatUserBean> list,
			ListView lv) {
		super();
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.lv = lv;
		// The view is found by its URL tag, because the row that asked for the image may have been
		// rebound since.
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
						image.setImageResource(R.drawable.icon_msg_order);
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
	public ChatUserBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageListViewHolder holder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.messagelistitem, null);
			holder = new MessageListViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MessageListViewHolder) convertView.getTag();

		}
		ChatUserBean cub = list.get(position);
		// The tag is set before loadBitmap so that a callback firing for this URL can find the
		// view.
		holder.headIv.setTag(cub.getHeadPortraitUrl());
		Bitmap loadBitmap = loader.loadBitmap(cub.getHeadPortraitUrl());
		if (loadBitmap != null) {
			
			holder.headIv.setImageBitmap(loadBitmap);
		} else {
				
			holder.headIv.setImageResource(R.drawable.icon_msg_order);
		}

		// Rows with message type "1" get a fixed title for order messages instead of the sender's
		// nickname.
		if ("1".equals(cub.getMessageType())) {
			holder.usernameTv.setText("订单消息");
		} else {
			holder.usernameTv.setText(cub.getNickname());
		}
		// The badge is hidden for null or "0"; any other string is shown as it is.
		if (null == cub.getUnreadQty() || "0".equals(cub.getUnreadQty())) {

			holder.msgCount.setVisibility(View.GONE);
		} else {

			holder.msgCount.setVisibility(View.VISIBLE);
			holder.msgCount.setText(cub.getUnreadQty());
		}
		holder.messageTv.setText(cub.getLastMessage());
		// The time is an epoch-millisecond string. A null or non-numeric value makes parseLong
		// throw NumberFormatException.
		long longtime = Long.parseLong(cub.getLastMessageDatetime());
		Date date = new Date(longtime);
		// Messages less than 86,400,000 ms old show "昨天" if the day of the month differs from
		// today, or else HH:mm. For example, a message at 23:30 viewed at 08:00 gets "昨天", and one
		// at 9:05 the same day shows "09:05". Future timestamps also take this branch.
		Date nowdate = new Date(System.currentTimeMillis());
		// 聊天记录的时间和现在时间一天以内
		if ((System.currentTimeMillis() - longtime < 1000 * 60 * 60 * 24)) {

			// 不是同一天显示昨天
			if (date.getDate() != nowdate.getDate()) {
				holder.timeTv.setText("昨天");
			} else {
				holder.timeTv
						.setText((date.getHours() > 9 ? date.getHours() : "0"
								+ date.getHours())
								+ ":"
								+ (date.getMinutes() > 9 ? date.getMinutes()
										: "0" + date.getMinutes()));
			}

		}
		// 超过1天
		else {
			// Older messages show year-month-day HH:mm. getYear is offset from 1900 and getMonth
			// counts from zero, so month index 2 prints as 3; day and month are not zero-padded.
			holder.timeTv
					.setText(date.getYear()
							+ 1900
							+ "-"
							+ (date.getMonth() + 1)
							+ "-"
							+ date.getDate()
							+ " "
							+ (date.getHours() > 9 ? date.getHours() : "0"
									+ date.getHours())
							+ ":"
							+ (date.getMinutes() > 9 ? date.getMinutes() : "0"
									+ date.getMinutes()));
		}

		return convertView;
	}

	private class MessageListViewHolder {

		private ImageView headIv;
		private TextView usernameTv;
		private TextView messageTv;
		private TextView timeTv;
		private TextView msgCount;// 未读的消息数量

		public MessageListViewHolder(View view) {
			headIv = (ImageView) view.findViewById(R.id.messageitem_user_iv);
			usernameTv = (TextView) view
					.findViewById(R.id.messageitem_username_tv);
			messageTv = (TextView) view.findViewById(R.id.messageitem_msg_tv);
			timeTv = (TextView) view.findViewById(R.id.messageitem_msgtime_tv);
			msgCount = (TextView) view.findViewById(R.id.messageitem_count_tv);

		}
	}
}
