/*
 * Runs a one-to-one chat screen: it gets the partner's key and avatar either from the launching
 * intent or, when a shared flag is set, by a profile lookup, then loads the first page of history
 * and sends a READ receipt over the shared socket service. Sent text and incoming-message
 * broadcasts are appended to currentList, which the adapter renders and setlistView resizes the
 * list to fit. Scrolling to the top pages in older history, gated by canload so only one page
 * request runs at a time. A static reference to the live instance is kept for other code.
 */
package com.raltalia.buy.view.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.raltalia.buy.adapter.message.MessageAdapter;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.ChatBean;
import com.raltalia.buy.bean.FlagBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.net.GetMessageControl;
import com.raltalia.buy.net.UserControl;
import com.raltalia.buy.service.Myservice;
import com.raltalia.buy.util.BadgeUtil;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity {

	/**
	 * Points at the most recently created instance; onDestroy clears it only if it still refers to
	 * this instance, so closing an older screen leaves a newer one registered.
	 */
	public static MessageActivity messageactivity = null;

	/**
	 * Starts at 1 and is pre-incremented before each older-history request, so the first such
	 * request sends "2".
	 */
	private int count = 1;

	/**
	 * Counts messages sent from this screen; each send passes the new total to BadgeUtil, and
	 * onDestroy resets the badge.
	 */
	private int countNum = 0;

	private Intent intent;

	private String userId;

	private String headUrl;

	private String nickName;

	/**
	 * Total number of messages on the server as returned by the history call, kept as a string and
	 * parsed whenever paging decides whether more history exists.
	 */
	private String countRecord;

	private TextView titleTv;

	private RelativeLayout backRl;

	private MessageAdapter adapter;

	private ListView listView;

	private EditText messageEt;

	private TextView commitTv;

	private MyBroadcastReciver mybroadcastReciver;

	/**
	 * Messages in display order, oldest first; replaced by each history load and appended to by
	 * sends and broadcasts.
	 */
	private ArrayList<ChatBean> currentList = new ArrayList<ChatBean>();

	/**
	 * Stays false until the first history load succeeds, and is cleared while an older page is
	 * being fetched, so onScroll cannot fire overlapping requests or page before countRecord is
	 * known.
	 */
	private boolean canload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		messageactivity = this;
		setViews();
		// In the shop path the partner key comes from FlagBean and the flag is reset, so later
		// launches read the intent extras instead; the title and avatar then arrive asynchronously
		// from UserControl.
		if (!FlagBean.shopflag) {
			intent = getIntent();
			// These are the extras MessageListActivity puts when opening a chat.
			headUrl = intent.getExtras().getString("headUrl");
			userId = intent.getExtras().getString("userId");
			nickName = intent.getExtras().getString("nickName");

			titleTv.setText(nickName);
			adapter = new MessageAdapter(MessageActivity.this, currentList,
					listView, headUrl);
			listView.setAdapter(adapter);
		} else {
			userId = FlagBean.receiveUserKey;
			FlagBean.shopflag = false;
			new UserControl(MessageActivity.this).commit(userId,
					new UserControl.GetUserIsScuccessCallBack() {

						@Override
						public void isSuccess(boolean result, String nickname,
								String headPortraitUrl) {
							if (result) {
								titleTv.setText(nickname);
								adapter = new MessageAdapter(
										MessageActivity.this, currentList,
										listView, headPortraitUrl);
								listView.setAdapter(adapter);

							}
						}
					});

		}

		setListeners();
		// The receiver is registered here and unregistered in onDestroy, so incoming messages are
		// appended for the whole life of the screen, including while paused.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GlobalConsts.ReceiveMessageAaction);
		mybroadcastReciver = new MyBroadcastReciver();
		registerReceiver(mybroadcastReciver, intentFilter);
		// Null paging arguments request the first page of history for this partner.
		new GetMessageControl(MessageActivity.this).commit(userId, null, null,
				null, new GetMessageControl.GetMessageScuccessCallBack() {

					@Override
					public void isSuccess(boolean result, String countRecord,
							ArrayList<ChatBean> list) {
						if (result) {
							MessageActivity.this.countRecord = countRecord;
							currentList = list;
							// In the shop path the profile callback may not have arrived yet, so
							// an adapter is created here from the headUrl field so the history can
							// still render.
							if (adapter == null) {
								adapter = new MessageAdapter(MessageActivity.this,
										currentList, listView, headUrl);
								listView.setAdapter(adapter);
							}
							adapter.setDataChange(currentList);
							setlistView();
							// Scrolls to the newest message; the READ receipt that follows names
							// this user as sender and the partner as receiver.
							listView.setSelection(currentList.size() - 1);
							ChatBean bean = new ChatBean();
							bean.setSendUserKey(MyApplication.userinfobean
									.getUserMixId());
							bean.setReceiveUserKey(userId);
							bean.setType("READ");

							Gson gson = new Gson();
							String message = gson.toJson(bean);
							Myservice.sendMessage(message);
							// Paging is enabled only now, since countRecord has just been set.
							canload = true;
						}
					}
				});
	}

	private void setViews() {
		titleTv = (TextView) findViewById(R.id.message_title_tv);
		backRl = (RelativeLayout) findViewById(R.id.setshop_back_rl);
		listView = (ListView) findViewById(R.id.message_listview);
		messageEt = (EditText) findViewById(R.id.message_et);
		commitTv = (TextView) findViewById(R.id.message_commit_tv);
	}

	private void setListeners() {
		commitTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = messageEt.getText().toString();
				// Empty text only shows a toast; text is sent only when the socket service exists
				// and is connected, otherwise a retry toast appears and the text stays in the box.
				if (message.length() < 1) {
					ContentUtil
							.makeToast(MessageActivity.this, "请输入内容");
				} else if (null != Myservice.mWebSocket
						&& Myservice.mWebSocket.isConnected()){
					ChatBean bean = new ChatBean();
					bean.setSendUserKey(MyApplication.userinfobean
							.getUserMixId());
					bean.setReceiveUserKey(userId);
					bean.setType("CHAT");
					bean.setData(message);
					Date date = new Date(System.currentTimeMillis());
					// Builds a local timestamp as year-month-day hour:minute:second; only minutes
					// and seconds get a leading zero, so day 3 of month 4 at 9:05:07 ends in "-4-3
					// 9:05:07".
					bean.setSendDateTime((date.getYear() + 1900) + "-"
							+ (date.getMonth() + 1) + "-" + date.getDate()
							+ " " + date.getHours()

							+ ":"
							+ (date.getMinutes() > 9 ? date.getMinutes() : ("0" + date
									.getMinutes()))

							+ ":"
							+ (date.getSeconds() > 9 ? date.getSeconds()
									+ "" : ("0" + date.getSeconds())));
					// The message is shown locally before it is sent, without waiting for any
					// acknowledgement.
					currentList.add(bean);
					adapter.setDataChange(currentList);
					setlistView();
					listView.setSelection(currentList.size() - 1);
					Gson gson = new Gson();
					Myservice.sendMessage(gson.toJson(bean));
					messageEt.setText("");
					BadgeUtil.setBadgeCount(getApplicationContext(), ++countNum);
				}
				else {
					ContentUtil.makeToast(MessageActivity.this, "网络延迟，请稍候重试");
				}
			}
		});
		// Tints the send label blue while there is text and translucent black when the box is
		// empty.
		messageEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().length() > 0) {
					commitTv.setTextColor(Color.parseColor("#0000ff"));
				} else {
					commitTv.setTextColor(Color.parseColor("#66000000"));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		backRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// 收起软键盘
				MessageActivity.this.finish();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (canload) {
					// Loads older history only when the server holds at least 20 messages, the top
					// row is visible and not every message is loaded yet; canload is cleared first
					// so further scroll events do nothing until the reply.
					if (Integer.parseInt(countRecord) >= 20
							&& firstVisibleItem == 0
							&& currentList.size() <= Integer
									.parseInt(countRecord)) {
						canload = false;
						new GetMessageControl(MessageActivity.this).commit(
								userId,
								countRecord,
								String.valueOf(++count),
								null,
								new GetMessageControl.GetMessageScuccessCallBack() {
									private ArrayList<ChatBean> newcurrentList;

									@Override
									public void isSuccess(boolean result,
											String countRecord,
											ArrayList<ChatBean> list) {
										final int oldsize = list.size();// 获取添加的历史消息的条数
										// Older messages are placed before the current ones,
										// keeping oldest-first order.
										newcurrentList = new ArrayList<ChatBean>();
										newcurrentList.addAll(list);
										newcurrentList.addAll(currentList);
										currentList = newcurrentList;
										adapter.setDataChange(currentList);
										setlistView();
										// Selecting index oldsize keeps the previous top message
										// in view: with 20 shown and 20 older added, the list
										// grows to 40 and row 20 is selected. Paging resumes
										// unless the total reaches countRecord or the page came
										// back empty, in which case a no-more-history toast shows
										// and canload stays false.
										if (oldsize > 0) {
											listView.setSelection(oldsize);
											canload = true;
											if (newcurrentList.size() >= Integer
													.parseInt(countRecord)) {
												ContentUtil
														.makeToast(
																MessageActivity.this,
																"没有更多历史记录了");
												canload = false;
											}
										} else {
											ContentUtil
													.makeToast(
															MessageActivity.this,
															"没有更多历史记录了");
											canload = false;
										}

									}

								});
					}
				}
			}
		});
	}

	/**
	 * Sizes the ListView to the full height of all rows: each row is inflated and measured
	 * unconstrained, and dividers are added between rows. For example, three rows of 100 px with a
	 * 2 px divider give 300 + 2*2 = 304. The layout params are cast to margin params to set top
	 * and bottom margins of 5.
	 */
	private void setlistView() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));
		((ViewGroup.MarginLayoutParams) params).setMargins(0, 5, 0, 5);
		listView.setLayoutParams(params);

	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the message from the broadcast's JSON extra; a missing key throws
			// JSONException, which is printed and the message dropped. The timestamp is the
			// receive time, not a value from the payload.
			if (intent.getAction().equals(GlobalConsts.ReceiveMessageAaction)) {
				String json = intent.getStringExtra("message");
				try {
					JSONObject jo = new JSONObject(json);
					ChatBean bean = new ChatBean();
					bean.setSendUserKey(jo.getString("sendUserKey"));
					bean.setReceiveUserKey(jo.getString("receiveUserKey"));
					bean.setType(jo.getString("type"));
					Date date = new Date(System.currentTimeMillis());
					bean.setSendDateTime((date.getYear() + 1900)
							+ "-"
							+ (date.getMonth() + 1)
							+ "-"
							+ date.getDate()
							+ " "
							+ date.getHours()
							+ ":"
							+ (date.getMinutes() > 9 ? date.getMinutes()
									: ("0" + date.getMinutes()))
							+ ":"
							+ (date.getSeconds() > 9 ? date.getSeconds() + ""
									: ("0" + date.getSeconds())));
					bean.setData(jo.getString("data"));
					// Only messages whose sender is not the logged-in user are shown; for each one
					// a READ receipt is sent back with sender and receiver keys swapped.
					if (!bean.getSendUserKey().equals(
							MyApplication.userinfobean.getUserMixId())) {
						currentList.add(bean);
						adapter.setDataChange(currentList);
						listView.setSelection(currentList.size());
						setlistView();
						ChatBean bean1 = new ChatBean();
						bean1.setType("READ");
						bean1.setSendDateTime((date.getYear() + 1900)
								+ "-"
								+ (date.getMonth() + 1)
								+ "-"
								+ date.getDate()
								+ " "
								+ date.getHours()
								+ ":"
								+ (date.getMinutes() > 9 ? date.getMinutes()
										: ("0" + date.getMinutes()))
								+ ":"
								+ (date.getSeconds() > 9 ? date.getSeconds()
										+ "" : ("0" + date.getSeconds())));
						bean1.setReceiveUserKey(jo.getString("sendUserKey"));
						bean1.setSendUserKey(jo.getString("receiveUserKey"));
						Gson gson = new Gson();
						String message = gson.toJson(bean1);
						Myservice.sendMessage(message);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mybroadcastReciver);
		// Leaving the chat clears the app badge that each send raised.
		BadgeUtil.resetBadgeCount(getApplicationContext());
		if (messageactivity == this) {
			messageactivity = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The shared flag is true only while this screen is in the foreground.
		MyApplication.isReceverChatMsg = false;
		ContentUtil.makeLog("是否在聊天界面",
				String.valueOf(MyApplication.isReceverChatMsg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MyApplication.isReceverChatMsg = true;
		ContentUtil.makeLog("是否在聊天界面",
				String.valueOf(MyApplication.isReceverChatMsg));
	}

}
