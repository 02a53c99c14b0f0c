/*
 * Drives the conversation list, the chat screen and the order notices against the test server and
 * its chat socket, with partner accounts sending from the other side. setUp fakes the message list
 * as the top task and logs in, so each test starts signed in. The row and text helpers read a list
 * row's views through the adapter. The tests check what the server's data fills in, what clicks
 * start, and how pulling, scrolling and incoming messages reload the lists.
 */
package com.raltalia.buy.view.message;

import static com.raltalia.buy.Server.click;
import static com.raltalia.buy.Server.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.raltalia.buy.Server;
import com.raltalia.buy.bean.FlagBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.service.Myservice;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.view.web.Web;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Conversations, chat and order notices against the server and its chat socket. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Server.start();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MessageListActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		login("13800000001", "123456");
	}

	/**
	 * Asks the adapter for position + 1, skipping one leading adapter position, so row(list, 0) is
	 * the first data row.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position + 1, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void conversationsListsPartnersAndOrderNoticesAndOpensThem() throws Exception {
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		// Lets the list's request finish before any rows are read.
		Server.idle(0);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
		View shopkeeper = row(rows, 1);
		assertEquals("小林", text(shopkeeper, R.id.messageitem_username_tv));
		assertEquals("橙子到货了", text(shopkeeper, R.id.messageitem_msg_tv));
		assertEquals("1", text(shopkeeper, R.id.messageitem_count_tv));
		assertEquals("2026-12-4 12:00", text(shopkeeper, R.id.messageitem_msgtime_tv));
		// Row 0 is another conversation with two unread messages; the order-notices row comes
		// after both chats.
		assertEquals("2", text(row(rows, 0), R.id.messageitem_count_tv));
		View orders = row(rows, 2);
		assertEquals("订单消息", text(orders, R.id.messageitem_username_tv));
		assertEquals("2026-12-1 10:00", text(orders, R.id.messageitem_msgtime_tv));

		// Item-click positions are adapter positions, one above the row index. The shopkeeper row
		// at 2 opens MessageActivity for k2, and the order row at 3 opens the notices with
		// messageType 1.
		rows.performItemClick(shopkeeper, 2, 1);
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("k2", chat.getStringExtra("userId"));
		rows.performItemClick(orders, 3, 2);
		assertEquals("1", shadowOf(list).getNextStartedActivity().getStringExtra("messageType"));

		Server.Partner k2 = Server.partner("13900000002");
		k2.send("{\"receiveUserKey\":\"u1\",\"type\":\"CHAT\",\"data\":\"苹果也到了\"}");
		// Sends the receive-message broadcast and idles on every poll until row 1 shows the new
		// text, because the partner's message reaches the app asynchronously.
		Server.waitFor(() -> {
			app.sendBroadcast(new Intent(GlobalConsts.ReceiveMessageAaction));
			Server.idle(0);
			return "苹果也到了".equals(text(row(rows, 1), R.id.messageitem_msg_tv));
		});
		assertEquals("苹果也到了", text(row(rows, 1), R.id.messageitem_msg_tv));
		// The fresh message's time shows as hours and minutes only, unlike the full date on the
		// older rows.
		assertTrue(text(row(rows, 1), R.id.messageitem_msgtime_tv).matches("\\d\\d:\\d\\d"));
		k2.close();

		Object shown = rows.getAdapter();
		PullToRefreshListView pull = list.findViewById(R.id.pull_refresh_listview);
		// The refresh listener is a private field of PullToRefreshBase, so it is read by
		// reflection and called directly; a new adapter object afterwards shows that the list was
		// rebuilt.
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(pull, "mOnRefreshListener2")
				.onPullDownToRefresh(pull);
		Server.idle(0);
		assertTrue(shown != rows.getAdapter());
	}

	@Test
	public void chatShowsHistorySendsReceivesReadsAndCopies() throws Exception {
		// The service must be connected before the chat opens, so the message typed below goes out
		// over the socket to k1.
		Robolectric.buildService(Myservice.class).create().startCommand(0, 1);
		Server.waitFor(() -> Myservice.mWebSocket.isConnected());
		Server.Partner k1 = Server.partner("13900000001");
		Intent open = new Intent().putExtra("userId", "k1").putExtra("nickName", "阿福")
				.putExtra("headUrl", GlobalConsts.MAINURL + "/img/user/k1.png");
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
		Server.idle(0);
		ListView list = chat.findViewById(R.id.message_listview);
		assertEquals("阿福", ((TextView) chat.findViewById(R.id.message_title_tv)).getText().toString());
		// The first page holds 20 messages, with the newest at index 19.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("有需要可以看看", ((com.raltalia.buy.bean.ChatBean) list.getAdapter().getItem(19)).getData());

		View row = list.getAdapter().getView(19, null, list);
		// Long-pressing a bubble opens a popup, and its copy item puts the bubble's text on the
		// clipboard.
		row.findViewById(R.id.message_item_msgTv).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popwin_copy_mainRl).performClick();
		assertEquals("有需要可以看看", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		assertEquals("请输入内容", click(chat, R.id.message_commit_tv));
		Server.type(chat, R.id.message_et, "大米多少钱");
		click(chat, R.id.message_commit_tv);
		Server.waitFor(() -> k1.received.size() > 0);
		assertTrue(k1.received.get(0).contains("大米多少钱"));
		// Sending also broadcasts a badge-count update with a count of 1.
		Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
		assertEquals(1, badge.getIntExtra("badge_count", 0));

		k1.send("{\"receiveUserKey\":\"u1\",\"type\":\"CHAT\",\"data\":\"五十元一袋\"}");
		// 22 = 20 history messages + the sent message + the reply, so the reply lands at index 21.
		Server.waitFor(() -> list.getAdapter().getCount() == 22);
		assertEquals("五十元一袋", ((com.raltalia.buy.bean.ChatBean) list.getAdapter().getItem(21)).getData());
		k1.close();

		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Calling the scroll listener with the first visible item at 0 loads older history; the
		// oldest message becomes item 0, and the toast says there is no more history.
		scroll.onScroll(list, 0, 5, 22);
		Server.idle(0);
		assertEquals("你好，在吗？", ((com.raltalia.buy.bean.ChatBean) list.getAdapter().getItem(0)).getData());
		assertEquals("没有更多历史记录了", ShadowToast.getTextOfLatestToast());

		Thread.sleep(300);
		// A conversation list built after the chat has been open hides row 0's unread count.
		MessageListActivity conversations = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		Server.idle(0);
		ListView rows = ((PullToRefreshListView) conversations.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
		assertEquals(View.GONE, row(rows, 0).findViewById(R.id.messageitem_count_tv).getVisibility());
	}

	@Test
	public void chatOpenedFromAShopPageTakesTheTitleFromTheServer() {
		// With shopflag set, MessageActivity takes the partner from FlagBean.receiveUserKey and
		// gets the title from the server; an unknown key gives a not-found toast and an empty
		// list.
		FlagBean.shopflag = true;
		FlagBean.receiveUserKey = "k1";
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class).setup().get();
		Server.idle(0);
		assertEquals("阿福", ((TextView) chat.findViewById(R.id.message_title_tv)).getText().toString());
		assertTrue(((ListView) chat.findViewById(R.id.message_listview)).getAdapter().getCount() > 0);

		FlagBean.shopflag = true;
		FlagBean.receiveUserKey = "nobody";
		chat = Robolectric.buildActivity(MessageActivity.class).setup().get();
		Server.idle(0);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) chat.findViewById(R.id.message_listview)).getAdapter().getCount());
	}

	@Test
	public void orderNoticesNewestFirstNextPageAndDetail() {
		OrderNotice notices = Robolectric.buildActivity(OrderNotice.class, new Intent().putExtra("messageType", "1")).setup().get();
		Server.idle(0);
		PullToRefreshListView pull = notices.findViewById(R.id.pull_refresh_listview);
		ListView list = pull.getRefreshableView();
		// Newest notices come first, and the first page fills items 1 to 10, from O1012 down to
		// O1003.
		assertEquals("订单号：O1012", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("orderSn"));
		assertEquals("订单号：O1003", ((java.util.Map<?, ?>) list.getAdapter().getItem(10)).get("orderSn"));

		// The list is measured and laid out tall enough to show every row, so it sits at its end
		// when the idle scroll state is reported and asks for the next page.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 10000);
		ShadowToast.reset();
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Server.idle(0);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// After the second page the oldest notice is item 12; a further idle at the end finds
		// nothing more and shows the no-more-history toast.
		java.util.Map<?, ?> oldest = (java.util.Map<?, ?>) list.getAdapter().getItem(12);
		assertEquals("订单号：O1001", oldest.get("orderSn"));
		assertEquals("您的订单已付款", oldest.get("data"));
		assertEquals("2026-11-20 10:00:00", oldest.get("sendDateTime"));
		list.layout(0, 0, 320, 10000);
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("没有更多历史记录了", ShadowToast.getTextOfLatestToast());

		// Clicking the oldest notice opens Web with Orderdetail_Url plus its order number and the
		// order-detail title.
		list.performItemClick(null, 12, 0);
		Intent detail = shadowOf(notices).getNextStartedActivity();
		assertEquals(Web.class.getName(), detail.getComponent().getClassName());
		assertEquals(GlobalConsts.Orderdetail_Url + "O1001", detail.getStringExtra("url"));
		assertEquals("订单详情", detail.getStringExtra("title"));
	}
}
