package com.raltalia.buy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.raltalia.buy.main.AppStart;
import com.raltalia.buy.main.MainActivity;
import com.raltalia.buy.main.R;
import com.raltalia.buy.view.account.LoginActivity;

import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.raltalia.buy.util.MD5Utils;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Test helper: the stand-in server from stubs/, one per JVM, and the main looper. */
public class Server {

	/**
	 * Starts the server (loaded outside Robolectric's sandbox, so every test class shares it), puts its
	 * data back as the data file has it, and runs AsyncTasks inline.
	 */
	public static void start() {
		call("start");
		call("seed");
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** The SMS code the server last sent to this phone. */
	public static String code(String phone) {
		return (String) call("codeFor", phone);
	}

	private static Object call(String method, String... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			return Class.forName("shopserver.ShopServer", true, ClassLoader.getSystemClassLoader())
					.getMethod(method, types).invoke(null, (Object[]) args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what the main looper has, then what falls due in the next millis. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** For work on real threads (the chat socket): runs the main looper until done, at most 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks the view, runs the looper and answers the latest toast. */
	public static String click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(0);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in through the login screen. */
	public static LoginActivity login(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_telephone_et, phone);
		type(login, R.id.login_password_et, password);
		click(login, R.id.login_tv);
		return login;
	}

	/** Starts the app as its launcher does: the splash, then the main screen it opens. */
	public static MainActivity launch() {
		return launchController().get();
	}

	public static ActivityController<MainActivity> launchController() {
		Context app = RuntimeEnvironment.getApplication();
		AppStart splash = Robolectric.buildActivity(AppStart.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		idle(1000);
		Intent main = shadowOf(splash).getNextStartedActivity();
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, main).setup();
		idle(0);
		return activity;
	}

	/** A partner on the chat socket, logged in straight at the server (the app stays as it is). */
	public static class Partner extends WebSocketClient {
		public final List<String> received = new CopyOnWriteArrayList<String>();

		Partner(URI uri) {
			super(uri);
		}

		public void onOpen(ServerHandshake handshake) {
		}

		public void onMessage(String message) {
			received.add(message);
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception e) {
		}
	}

	public static Partner partner(String phone) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginVO.account", phone));
		params.add(new BasicNameValuePair("loginVO.password", "123456"));
		JSONObject data = new JSONObject(EntityUtils.toString(HttpUtils.getEntity(GlobalConsts.Login_Url,
				MD5Utils.getMD5uri(params), 2, RuntimeEnvironment.getApplication()))).getJSONObject("data");
		Partner partner = new Partner(new URI("ws://im.shopapp.example/websocket?USER_MIX_ID=" + data.getString("userMixId")
				+ "&MAYI_SELLER_MSID=" + data.getString("sessionKey")));
		partner.connectBlocking();
		return partner;
	}
}
