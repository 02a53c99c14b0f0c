/*
 * Checks two server rules through the app's own code: a session the server rejects makes the
 * message list show the expiry toast, start the login screen and finish itself, and login
 * parameters are served only when the signature from MD5Utils.getMD5uri still matches them. setUp
 * starts the test server before each test, and each test then talks to it.
 */
package com.raltalia.buy.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.raltalia.buy.Server;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.raltalia.buy.util.MD5Utils;
import com.raltalia.buy.view.account.LoginActivity;
import com.raltalia.buy.view.message.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server rules that the screens rest on, through the app's own controls. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	@Before
	public void setUp() {
		Server.start();
	}

	@Test
	public void anExpiredSessionLeadsToTheLoginScreen() {
		MyApplication.session = "expired";
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		// Called after building the screen, so the reply to its request has been handled before
		// the toast and the next activity are read.
		Server.idle(0);
		assertEquals("登陆已过期,请重新登陆", ShadowToast.getTextOfLatestToast());
		// The list does more than toast: it must start LoginActivity and close itself, so a back
		// press does not return to a screen with no valid session.
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void onlyCorrectlySignedParamsAreServed() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginVO.password", "123456"));
		params.add(new BasicNameValuePair("loginVO.account", "13800000001"));
		// The list is signed first and changed afterward at index 0, so the signature no longer
		// matches the password and the server answers ok false with its signature-error message.
		params = MD5Utils.getMD5uri(params);
		assertEquals("true", post(params).getString("ok"));
		params.set(0, new BasicNameValuePair("loginVO.password", "654321"));
		JSONObject tampered = post(params);
		assertEquals("false", tampered.getString("ok"));
		assertEquals("签名错误", tampered.getString("message"));
	}

	/**
	 * Posts through the app's HttpUtils to the login URL and parses the response body as JSON, so
	 * both calls above go through the same client path the screens use.
	 */
	private JSONObject post(List<NameValuePair> params) throws Exception {
		return new JSONObject(EntityUtils.toString(HttpUtils.getEntity(GlobalConsts.Login_Url, params, 2,
				RuntimeEnvironment.getApplication())));
	}
}
