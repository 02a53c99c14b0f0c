/*
 * Shows the list of conversations fetched by GetMessageListNet and opens either an order-notice
 * screen or a chat for the tapped row. Views, the first fetch, listeners and a broadcast receiver
 * are all set up in onResume rather than onCreate, and the receiver is unregistered in onPause, so
 * each return to the screen refetches the list. Pull-down and every incoming-message broadcast
 * refetch the list and replace the adapter with a new one.
 */
package com.raltalia.buy.view.message;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.raltalia.buy.adapter.message.MessageListAdapter;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.ChatUserBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.net.GetMessageListNet;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MessageListActivity extends Activity {
	private MyBroadcastReciver mybroadcastReciver;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance.
	 */
	public static MessageListActivity messagelistactivity = null;
	private RelativeLayout backRl;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private ImageView backIv;
	private MessageListAdapter adapter;
	private TextView nothingTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted with id 0 when the list is opened.
		manager.cancel(0);
		messagelistactivity = this;
	}

	private void setViews() {
		backRl = (RelativeLayout) findViewById(R.id.setshop_back_rl);
		backIv = (ImageView) findViewById(R.id.backIv);
		refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		listView = refreshListView.getRefreshableView();
		nothingTv = (TextView) findViewById(R.id.isnothing_tv);
		new GetMessageListNet(MessageListActivity.this)
				.commit(new GetMessageListNet.GetMessageListCallBack() {

					@Override
					public void isSuccess(boolean result,
							ArrayList<ChatUserBean> list) {
						if (result) {
							adapter = new MessageListAdapter(
									MessageListActivity.this, list, listView);
							listView.setAdapter(adapter);
							// The empty-state label is shown only by this fetch; refreshes never
							// hide or show it.
							if (list.size() < 1) {
								nothingTv.setVisibility(View.VISIBLE);
							}
						}
					}
				});

	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row is looked up by its id cast to an index into the adapter. Message type
				// "1" opens OrderNotice; any other type opens MessageActivity with the three
				// extras it reads when not in the shop path.
				ChatUserBean listbean = adapter.getItem((int) id);
				Intent intent = null;
				if ("1".equals(listbean.getMessageType())) {
					intent = new Intent(MessageListActivity.this,
							OrderNotice.class);
					intent.putExtra("messageType", listbean.getMessageType());
				} else {
					intent = new Intent(MessageListActivity.this,
							MessageActivity.class);
					intent.putExtra("userId", listbean.getSlaveUserKey());
					intent.putExtra("headUrl", listbean.getHeadPortraitUrl());
					intent.putExtra("nickName", listbean.getNickname());
				}

				startActivity(intent);
			}
		});
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new GetMessageListNet(MessageListActivity.this)
						.commit(new GetMessageListNet.GetMessageListCallBack() {

							@Override
							public void isSuccess(boolean result,
									ArrayList<ChatUserBean> list) {
								if (result) {
									adapter = new MessageListAdapter(
											MessageListActivity.this, list,
											listView);
									listView.setAdapter(adapter);

								}
								// Ends the pull-to-refresh indicator after the reply whether or
								// not it succeeded; onPostExecute runs on the main thread.
								new FinishRefresh().execute();
							}

						});

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}

		});

		backRl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dims the back icon while closing; onResume restores full alpha.
				backIv.setAlpha(100);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, so the list is refetched and listeners reattached each time the
		// screen returns.
		setViews();
		setListeners();
		backIv.setAlpha(255);
		mybroadcastReciver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GlobalConsts.ReceiveMessageAaction);
		// Paired with unregisterReceiver in onPause, so each resume registers one fresh receiver.
		registerReceiver(mybroadcastReciver, intentFilter);
		MyApplication.isReceverChatMsg = true;
		ContentUtil.makeLog("是否在聊天界面",
				String.valueOf(MyApplication.isReceverChatMsg));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messagelistactivity == this) {
			messagelistactivity = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		unregisterReceiver(mybroadcastReciver);
		MyApplication.isReceverChatMsg = false;
		ContentUtil.makeLog("是否在聊天界面",
				String.valueOf(MyApplication.isReceverChatMsg));
	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(GlobalConsts.ReceiveMessageAaction)) {
				// Any incoming-message broadcast refetches the whole conversation list rather than
				// updating one row.
				new GetMessageListNet(MessageListActivity.this)
						.commit(new GetMessageListNet.GetMessageListCallBack() {

							@Override
							public void isSuccess(boolean result,
									ArrayList<ChatUserBean> list) {
								if (result) {
									adapter = new MessageListAdapter(
											MessageListActivity.this, list,
											listView);
									listView.setAdapter(adapter);
								}
							}
						});

			}
		}

	}

	/**
	 * Does no background work; it only defers onRefreshComplete to a later main-thread callback.
	 */
	public class FinishRefresh extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {
			return null;
		}

		protected void onPostExecute(Void result) {
			refreshListView.onRefreshComplete();
		}
	}
}
