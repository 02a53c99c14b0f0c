/*
 * Drives the login, sign-up, SMS-check and password-reset screens against the test server, typing
 * into fields and clicking buttons with Server's helpers. Server.click returns a string that the
 * tests compare with the expected toast text. setUp starts the server, clears FlagBean.loginflag
 * and opens the default preferences where login stores the session and nickname. A login either
 * opens the main screen or, when a page asked for it through the flags, only finishes. Sign-up
 * runs from the register screen through CheckNumActivity, with the SMS code read back from the
 * server.
 */
package com.raltalia.buy.view.account;

import static com.raltalia.buy.Server.click;
import static com.raltalia.buy.Server.login;
import static com.raltalia.buy.Server.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalia.buy.Server;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.FlagBean;
import com.raltalia.buy.main.MainActivity;
import com.raltalia.buy.main.R;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.view.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login, sign-up and password reset through their screens against the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private SharedPreferences pref;

	@Before
	public void setUp() {
		Server.start();
		// loginflag is static; clearing it makes login take the open-main-screen path unless a
		// test sets it.
		FlagBean.loginflag = false;
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginSavesTheSessionAndOpensTheMainScreen() {
		LoginActivity login = login("13800000001", "123456");
		String session = pref.getString("sessionId", null);
		assertEquals(session, MyApplication.session);
		assertEquals("小明", pref.getString("nickname", null));
		// The session must also be set as a cookie for CookiesUrl under the name checked here, so
		// that web pages share the login.
		assertTrue(CookieManager.getInstance().getCookie("http://" + GlobalConsts.CookiesUrl).contains("MAYI_SHOP_MSID=" + session));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());

		// Clears the in-memory session and user id and runs the application's onCreate again, to
		// show that both are restored from what login saved.
		MyApplication.session = null;
		MyApplication.userinfobean.setUserMixId(null);
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(session, MyApplication.session);
		assertEquals("u1", MyApplication.userinfobean.getUserMixId());
	}

	@Test
	public void loginRulesAndWrongPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView submit = login.findViewById(R.id.login_tv);
		// With ten digits and no password the button stays disabled, yet the click still yields
		// the phone-number message.
		type(login, R.id.login_telephone_et, "1380000000");
		assertFalse(submit.isEnabled());
		assertEquals("请输入11位手机号", click(login, R.id.login_tv));
		// Any non-empty password enables the button; the length is only checked on click, where
		// both 5 and 16 characters are refused.
		type(login, R.id.login_password_et, "12345");
		assertTrue(submit.isEnabled());
		type(login, R.id.login_telephone_et, "13800000001");
		assertEquals("密码长度至少六位，小于十六位", click(login, R.id.login_tv));
		type(login, R.id.login_password_et, "1234567890123456");
		assertEquals("密码长度至少六位，小于十六位", click(login, R.id.login_tv));
		type(login, R.id.login_password_et, "");
		assertFalse(submit.isEnabled());
		assertEquals("请输入密码", click(login, R.id.login_tv));
		type(login, R.id.login_password_et, "654321");
		// A wrong password gives the server's error, stores no session and leaves the screen open.
		assertEquals("用户名或密码错误", click(login, R.id.login_tv));
		assertNull(pref.getString("sessionId", null));
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginAskedForByAPageOnlyClosesAndMovesTheFlags() {
		// With loginflag and maidaodeflag1 set, login only finishes and starts nothing; it clears
		// both flags and sets maidaodeflag2, which the test resets because it is static.
		FlagBean.loginflag = true;
		FlagBean.maidaodeflag1 = true;
		LoginActivity login = login("13800000001", "123456");
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(FlagBean.loginflag || FlagBean.maidaodeflag1);
		assertTrue(FlagBean.maidaodeflag2);
		FlagBean.maidaodeflag2 = false;
	}

	@Test
	public void signUpWithTheSmsCodeCreatesTheAccountAndOpensLogin() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("请输入11位手机号", click(register, R.id.register_tv));
		type(register, R.id.register_telephone_et, "13700000009");
		type(register, R.id.register_password_et, "12345");
		assertEquals("请输入6到16位密码", click(register, R.id.register_tv));
		click(register, R.id.user_agreement_tv);
		// The agreement link opens Web with the service agreement URL as its url extra.
		Intent agreement = shadowOf(register).getNextStartedActivity();
		assertEquals(Web.class.getName(), agreement.getComponent().getClassName());
		assertEquals(GlobalConsts.Service_Agreement_Url, agreement.getStringExtra("url"));
		type(register, R.id.register_password_et, "abcdef");
		// A valid phone and password start the next screen; its intent is passed as it is into
		// CheckNumActivity.
		click(register, R.id.register_tv);
		Intent next = shadowOf(register).getNextStartedActivity();

		CheckNumActivity check = Robolectric.buildActivity(CheckNumActivity.class, next).setup().get();
		Server.idle(0);
		String first = Server.code("13700000009");
		// Waits past one second so the countdown has ticked; the label then shows a number above
		// 100 and stays disabled.
		Thread.sleep(1200);
		Server.idle(0);
		TextView time = check.findViewById(R.id.register2_time_tv);
		assertTrue(Integer.parseInt(time.getText().toString()) > 100);
		assertFalse(time.isEnabled());
		time.performClick();
		Server.idle(0);
		// After the click the server holds a new code for the number, different from the first.
		assertNotEquals(first, Server.code("13700000009"));
		// Chooses a code sure to be wrong: 111111 if the first code happened to be 000000,
		// otherwise 000000.
		type(check, R.id.register2_checknum_et, "000000".equals(first) ? "111111" : "000000");
		assertEquals("验证码错误", click(check, R.id.register2_commit_tv));
		type(check, R.id.register2_checknum_et, Server.code("13700000009"));
		click(check, R.id.register2_commit_tv);

		// A successful check leaves a session in the preferences and in the cookie, opens login
		// and finishes both screens, and the new account can then log in.
		String session = pref.getString("sessionId", null);
		assertTrue(CookieManager.getInstance().getCookie("http://" + GlobalConsts.CookiesUrl).contains("MAYI_SHOP_MSID=" + session));
		assertEquals(LoginActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
		assertTrue(check.isFinishing() && register.isFinishing());
		assertTrue(login("13700000009", "abcdef").isFinishing());
	}

	@Test
	public void signUpOfARegisteredPhoneIsRefused() {
		// Opened directly with tel and password extras for an existing account, the check screen
		// toasts that the number is registered and finishes.
		Intent intent = new Intent().putExtra("tel", "13800000002").putExtra("password", "abcdef");
		CheckNumActivity check = Robolectric.buildActivity(CheckNumActivity.class, intent).setup().get();
		Server.idle(0);
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		assertTrue(check.isFinishing());
	}

	@Test
	public void registerScreenShowsTheCurrentShopsLogo() {
		// The logo URL is read from the shoppingIdFileName preferences; once it has loaded, the
		// image view no longer shows the shop_strokes default.
		RuntimeEnvironment.getApplication().getSharedPreferences("shoppingIdFileName", Context.MODE_PRIVATE).edit()
				.putString("shopStrokesUrl", GlobalConsts.MAINURL + "/img/shop/s101.png").commit();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Server.idle(0);
		ImageView logo = register.findViewById(R.id.register_iv);
		assertNotEquals(R.drawable.shop_strokes, shadowOf(logo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void passwordResetSetsTheNewPassword() {
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.telephone_et, "1380000000");
		assertEquals("请输入11位手机号", click(forget, R.id.forget_time_tv));
		type(forget, R.id.telephone_et, "13900000002");
		// Sending the SMS returns its success toast at once, and the code is then read from the
		// server.
		assertEquals("短信发送成功", click(forget, R.id.forget_time_tv));
		assertEquals("请输入验证码", click(forget, R.id.sure_tv));
		type(forget, R.id.forget_checknum_et, Server.code("13900000002"));
		assertEquals("请输入密码", click(forget, R.id.sure_tv));
		type(forget, R.id.register_password_et, "12345");
		assertEquals("密码长度至少六位，小于十六位", click(forget, R.id.sure_tv));
		type(forget, R.id.register_password_et, "newpass1");
		// Confirming finishes the screen, and a login with the new password then succeeds.
		click(forget, R.id.sure_tv);
		assertTrue(forget.isFinishing());
		assertTrue(login("13900000002", "newpass1").isFinishing());
	}
}
