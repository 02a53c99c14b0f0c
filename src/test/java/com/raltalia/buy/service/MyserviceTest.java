/*
 * Drives the chat service against the test server's socket, with a partner account on the other
 * side. setUp makes the message list look like the top activity, logs in, cancels any
 * check-connection timer left in Myservice's static field, and sets timeReconnection to 1 before
 * any service starts. The first test covers queuing before the socket opens, reconnecting, and the
 * two ways an incoming chat is delivered. The second starts the service again under another login
 * and checks that it still receives messages and reconnects.
 */
package com.raltalia.buy.service;

import static com.raltalia.buy.Server.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.raltalia.buy.Server;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.view.message.MessageListActivity;

import java.util.Arrays;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The chat service against the server's chat socket. */
@RunWith(RobolectricTestRunner.class)
public class MyserviceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Server.start();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MessageListActivity.class);
		// Fakes the running-task list so that code asking the ActivityManager for the top activity
		// finds the message list.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		login("13800000001", "123456");
		// checkConnectionTimer is static, so it outlives a test; cancelling and clearing it keeps
		// an earlier test's timer from acting on this test's service.
		Timer old = ReflectionHelpers.getStaticField(Myservice.class, "checkConnectionTimer");
		if (old != null) {
			old.cancel();
			ReflectionHelpers.setStaticField(Myservice.class, "checkConnectionTimer", null);
		}
		((MyApplication) app).timeReconnection = 1;
	}

	@Test
	public void queuesUntilOpenReconnectsAndNotifiesOrHandsOnMessages() throws Exception {
		Server.Partner k1 = Server.partner("13900000001");
		// Sent before the service exists, so the message has to be held until the socket opens;
		// the partner receiving it shows the held message was sent once connected.
		Myservice.sendMessage("{\"sendUserKey\":\"u1\",\"receiveUserKey\":\"k1\",\"type\":\"CHAT\",\"data\":\"排队的消息\"}");
		Robolectric.buildService(Myservice.class).create().startCommand(0, 1);
		Server.waitFor(() -> k1.received.size() > 0);
		assertTrue(k1.received.get(0).contains("排队的消息"));

		// Drops the socket and waits first for it to close, then to be connected again; the test
		// never reconnects it itself, so the service's own reconnection is what is checked.
		Myservice.mWebSocket.disconnect();
		Server.waitFor(() -> !Myservice.mWebSocket.isConnected());
		Server.waitFor(() -> Myservice.mWebSocket.isConnected());
		assertTrue(Myservice.mWebSocket.isConnected());

		// With isReceverChatMsg false, the incoming chat must become notification 0, whose content
		// intent opens the message list.
		MyApplication.isReceverChatMsg = false;
		k1.send("{\"receiveUserKey\":\"u1\",\"type\":\"CHAT\",\"data\":\"在吗\"}");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Server.waitFor(() -> shadowOf(manager).getNotification(0) != null);
		Notification notice = shadowOf(manager).getNotification(0);
		assertEquals(MessageListActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// With the flag true, the message is expected in a broadcast with ReceiveMessageAaction,
		// its text under the message extra.
		MyApplication.isReceverChatMsg = true;
		k1.send("{\"receiveUserKey\":\"u1\",\"type\":\"CHAT\",\"data\":\"到了\"}");
		Server.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> GlobalConsts.ReceiveMessageAaction.equals(i.getAction())));
		Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> GlobalConsts.ReceiveMessageAaction.equals(i.getAction())).findFirst().get();
		assertTrue(handed.getStringExtra("message").contains("到了"));
		// The flag is static, so it is set back here to keep it from leaking into later tests.
		MyApplication.isReceverChatMsg = false;
		k1.close();
	}

	@Test
	public void startedAgainItConnectsAsTheUserNowLoggedInAndStillReconnects() throws Exception {
		ServiceController<Myservice> first = Robolectric.buildService(Myservice.class).create().startCommand(0, 1);
		Server.waitFor(() -> Myservice.mWebSocket.isConnected());
		// The first service is destroyed before logging in as another user, so the second start
		// has to connect with the new login; the chat addressed to u2 reaching a broadcast after a
		// reconnect shows that it did.
		first.destroy();
		login("13800000002", "123456");
		Robolectric.buildService(Myservice.class).create().startCommand(0, 1);
		Server.waitFor(() -> Myservice.mWebSocket.isConnected());
		Myservice.mWebSocket.disconnect();
		Server.waitFor(() -> !Myservice.mWebSocket.isConnected());
		Server.waitFor(() -> Myservice.mWebSocket.isConnected());

		Server.Partner k1 = Server.partner("13900000001");
		MyApplication.isReceverChatMsg = true;
		k1.send("{\"receiveUserKey\":\"u2\",\"type\":\"CHAT\",\"data\":\"小红在吗\"}");
		Server.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> String.valueOf(i.getStringExtra("message")).contains("小红在吗")));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> String.valueOf(i.getStringExtra("message")).contains("小红在吗")));
		MyApplication.isReceverChatMsg = false;
		k1.close();
	}
}
