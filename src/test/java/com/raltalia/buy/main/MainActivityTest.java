package com.raltalia.buy.main;

import static com.raltalia.buy.Server.click;
import static com.raltalia.buy.Server.launch;
import static com.raltalia.buy.Server.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltalia.buy.Server;
import com.alipay.sdk.app.PayTask;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.FlagBean;
import com.raltalia.buy.saoyisao.syspActivity;
import com.raltalia.buy.service.Myservice;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.view.account.LoginActivity;
import com.raltalia.buy.view.message.MessageActivity;
import com.raltalia.buy.view.message.MessageListActivity;

import java.security.Permission;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen as the app opens it, against the server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Server.start();
		FlagBean.loginflag = FlagBean.maidaodeflag2 = FlagBean.couponflag2 = false;
	}

	static String page() {
		return shadowOf(MainActivity.webview).getLastLoadedUrl();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void loggedOutShowsTheMarketAndLogin() {
		MainActivity main = launch();
		assertEquals(GlobalConsts.MAINURL + "/market/main_market.htm", page());
		assertEquals("登录", text(main, R.id.login_tv));
		assertTrue(!shown(main, R.id.message_rl));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void loggedInShowsTheLastShopTheNameTheServiceAndTheUnreadDots() {
		app.getSharedPreferences("shoppingIdFileName", Context.MODE_PRIVATE).edit().putString("shopMixId", "s103").commit();
		login("13800000002", "123456");
		MainActivity main = launch();
		assertEquals(GlobalConsts.Shop_Url + "s103.htm", page());
		assertEquals("小红", text(main, R.id.login_tv));
		assertEquals(Myservice.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(!shown(main, R.id.redpoint_img));
		app.sendBroadcast(new Intent(GlobalConsts.ReceiveMessageAaction));
		Server.idle(0);
		assertTrue(shown(main, R.id.redpoint_img) && shown(main, R.id.below_redpoint_img2));

		login("13800000001", "123456");
		main = launch();
		assertTrue(shown(main, R.id.redpoint_img));
	}

	private String cached(String key) {
		return app.getSharedPreferences("recommentshop", Context.MODE_PRIVATE).getString(key, "");
	}

	@Test
	public void shopPanelShowsTheLogosAndTheActionsOfAShop() {
		login("13800000001", "123456");
		MainActivity main = launch();
		click(main, R.id.first_rl);
		assertTrue(shown(main, R.id.mid_ll) && shown(main, R.id.cimg8));
		assertEquals("阿福杂货", text(main, R.id.shop_tv1));
		assertEquals("百味烘焙", text(main, R.id.shop_tv8));

		click(main, R.id.shop_ll2);
		assertTrue(shown(main, R.id.visit_ll1) && shown(main, R.id.focus_ll1) && shown(main, R.id.coupon_ll1));
		assertEquals("关注", text(main, R.id.focus_tv1));
		click(main, R.id.focus_ll1);
		assertEquals("取消关注", text(main, R.id.focus_tv1));
		click(main, R.id.coupon_ll1);
		assertEquals(GlobalConsts.Coupon_Url + "s102", page());

		main = launch();
		click(main, R.id.first_rl);
		click(main, R.id.shop_ll2);
		assertEquals("取消关注", text(main, R.id.focus_tv1));
		click(main, R.id.focus_ll1);
		assertEquals("关注", text(main, R.id.focus_tv1));
		click(main, R.id.visit_ll1);
		assertEquals(GlobalConsts.Shop_Url + "s102.htm", page());
		assertTrue(cached("shopMixId").startsWith("s102,s101,s103"));
		assertTrue(cached("titleString").startsWith("小林水果,阿福杂货"));

		click(main, R.id.first_rl);
		click(main, R.id.shop_ll1);
		click(main, R.id.focus_ll1);
		assertEquals("取消关注", text(main, R.id.focus_tv1));
		main = launch();
		click(main, R.id.first_rl);
		click(main, R.id.shop_ll1);
		assertEquals("取消关注", text(main, R.id.focus_tv1));
		click(main, R.id.shop_ll1);
		click(main, R.id.shop_ll2);
		assertEquals("关注", text(main, R.id.focus_tv1));
	}

	@Test
	public void aCachedShopTheServerNoLongerHasKeepsTheFollowStatesInPlace() {
		String[] ids = { "s101", "s999", "s102", "s103", "s104", "s105", "s106", "s107" };
		String urls = "";
		for (String id : ids) {
			urls += (urls.isEmpty() ? "" : ",") + GlobalConsts.MAINURL + "/img/shop/" + id + ".png";
		}
		app.getSharedPreferences("recommentshop", Context.MODE_PRIVATE).edit().putString("countString", "8")
				.putString("shopMixId", String.join(",", ids)).putString("titleString", "阿福杂货,旧店,小林水果,d,e,f,g,h")
				.putString("urlString", urls).commit();
		login("13800000001", "123456");
		MainActivity main = launch();
		click(main, R.id.first_rl);
		click(main, R.id.shop_ll3);
		click(main, R.id.focus_ll1);
		assertEquals("取消关注", text(main, R.id.focus_tv1));
		click(main, R.id.shop_ll8);
		assertEquals("关注", text(main, R.id.focus_tv2));

		app.getSharedPreferences("recommentshop", Context.MODE_PRIVATE).edit().clear().commit();
		main = launch();
		click(main, R.id.first_rl);
		click(main, R.id.shop_ll2);
		assertEquals("取消关注", text(main, R.id.focus_tv1));
	}

	@Test
	public void searchBoxClearsSearchesAndCancels() {
		MainActivity main = launch();
		click(main, R.id.first_rl);
		TextView search = main.findViewById(R.id.etSearch);
		search.setText("苹果");
		assertTrue(shown(main, R.id.ivDeleteText));
		click(main, R.id.ivDeleteText);
		assertEquals("", search.getText().toString());
		assertTrue(!shown(main, R.id.ivDeleteText));
		shadowOf(main).setCurrentFocus(search);
		search.setText("苹果");
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertEquals(GlobalConsts.shopSearchUrl + "%E8%8B%B9%E6%9E%9C", page());
		shadowOf(main).setCurrentFocus(search);
		search.setText("梨");
		click(main, R.id.btnSearch);
		assertEquals("", search.getText().toString());
		assertTrue(!shown(main, R.id.btnSearch));
	}

	/** A camera preview frame (NV21) showing the code. */
	static byte[] frame(Camera camera, BarcodeFormat format, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new MultiFormatWriter().encode(text, format, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	private Intent scan(MainActivity main, BarcodeFormat format, String text) throws Exception {
		click(main, R.id.scan_ll);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(open, shadowOf(main).getNextStartedActivity());
		syspActivity scanner = Robolectric.buildActivity(syspActivity.class, open).setup().get();
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(camera).invokePreviewCallback(frame(camera, format, text));
		assertTrue(scanner.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void scanOfABarcodeSearchesAndOfALinkOpensIt() throws Exception {
		MainActivity main = launch();
		click(main, R.id.first_rl);
		assertNull(scan(main, BarcodeFormat.EAN_13, "6901234567892"));
		assertEquals(GlobalConsts.transferSearch_Url + "?type=3&searchVal=6901234567892", page());
		Intent web = scan(main, BarcodeFormat.QR_CODE, "http://m.shopapp.example/goods/a1.htm");
		assertEquals(SelfWebview.class.getName(), web.getComponent().getClassName());
		assertEquals("http://m.shopapp.example/goods/a1.htm", web.getStringExtra("url"));
	}

	@Test
	public void ordersCouponsAndPersonalCentreAskForLoginFirst() {
		ActivityController<MainActivity> controller = Server.launchController();
		MainActivity main = controller.get();
		click(main, R.id.maidaode_ll);
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(FlagBean.loginflag && FlagBean.maidaodeflag1);
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		Server.type(screen, R.id.login_telephone_et, "13800000001");
		Server.type(screen, R.id.login_password_et, "123456");
		click(screen, R.id.login_tv);
		assertTrue(screen.isFinishing());
		controller.pause().resume();
		assertEquals(GlobalConsts.my_order_Url, page());
		assertEquals("小明", text(main, R.id.login_tv));

		click(main, R.id.coupon_ll);
		assertEquals(GlobalConsts.my_coupon_Url, page());
		assertEquals("我的优惠券", text(main, R.id.head_tv));
		click(main, R.id.login_tv);
		assertEquals(GlobalConsts.Personal_Url, page());
		click(main, R.id.market_ll);
		assertEquals(GlobalConsts.MAINURL + "/market/main_market.htm", page());
		assertEquals("蚂蚁小市场", text(main, R.id.head_tv));
	}

	static boolean link(String url) {
		WebView web = MainActivity.webview;
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void visitShopLinkSavesTheShopAndMovesItToTheFront() {
		MainActivity main = launch();
		assertTrue(link("mymma://visit_shop?shopId=108&shopMixId=s108&shopName=%E7%99%BE%E5%91%B3%E7%83%98%E7%84%99"
				+ "&shopStrokesUrl=http%3A%2F%2Fm.shopapp.example%2Fimg%2Fshop%2Fs108.png"));
		SharedPreferences shop = app.getSharedPreferences("shoppingIdFileName", Context.MODE_PRIVATE);
		assertEquals("s108", shop.getString("shopMixId", null));
		assertEquals(GlobalConsts.MAINURL + "/img/shop/s108.png", shop.getString("shopStrokesUrl", null));
		assertEquals("百味烘焙", text(main, R.id.head_tv));
		assertEquals("s108,s101,s102,s103,s104,s105,s106,s107", cached("shopMixId"));
		link("mymma://visit_shop?shopId=110&shopMixId=s110&shopName=x&shopStrokesUrl=y");
		assertEquals("s110,s108,s101,s102,s103,s104,s105,s106,s107", cached("shopMixId"));
		link("mymma://visit_shop?shopId=109&shopMixId=s109&shopName=x&shopStrokesUrl=y");

		main = launch();
		click(main, R.id.first_rl);
		assertEquals("快乐童装", text(main, R.id.shop_tv1));
		assertEquals("街角咖啡", text(main, R.id.shop_tv2));
		assertEquals("百味烘焙", text(main, R.id.shop_tv3));
		assertEquals(GlobalConsts.MAINURL + "/img/shop/s110.png", ReflectionHelpers.<java.util.List<?>>getField(main, "imgUrlList").get(1));
		click(main, R.id.shop_ll2);
		click(main, R.id.visit_ll1);
		assertEquals(GlobalConsts.Shop_Url + "s110.htm", page());
	}

	@Test
	public void chatLoginAndLogoutLinks() {
		MainActivity main = launch();
		assertTrue(link(GlobalConsts.MAINURL + "/chat/center.htm"));
		assertEquals(MessageListActivity.class.getName(), started(main));
		assertTrue(link(GlobalConsts.MAINURL + "/chat/center.htm?receiveUserKey=k1"));
		assertEquals(LoginActivity.class.getName(), started(main));
		assertEquals("k1", FlagBean.receiveUserKey);
		FlagBean.loginflag = false;
		assertTrue(link(GlobalConsts.MAINURL + "/login.htm"));
		assertEquals(LoginActivity.class.getName(), started(main));
		assertTrue(FlagBean.loginflag);

		login("13800000001", "123456");
		main = launch();
		link("mymma://visit_shop?shopId=101&shopMixId=s101&shopName=a&shopStrokesUrl=b");
		assertTrue(link(GlobalConsts.MAINURL + "/chat/center.htm?receiveUserKey=k1"));
		assertEquals(MessageActivity.class.getName(), started(main));
		assertTrue(FlagBean.shopflag);
		FlagBean.shopflag = false;
		assertTrue(link(GlobalConsts.MAINURL + "/logout.htm"));
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("sessionId", null));
		assertNull(app.getSharedPreferences("shoppingIdFileName", Context.MODE_PRIVATE).getString("shopStrokesUrl", null));
		assertNull(MyApplication.session);
		assertEquals(GlobalConsts.MAINURL + "/market/main_market.htm", page());
		assertEquals("登录", text(main, R.id.login_tv));
		assertTrue(!link(GlobalConsts.MAINURL + "/order/topay.htm?o=T1"));
		Server.idle(0);
		assertEquals("登陆已过期,请重新登陆", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), started(main));
	}

	@Test
	public void payLinksFetchTheSettingsAndPayThroughTheStandIns() throws Exception {
		login("13800000001", "123456");
		MainActivity main = launch();
		assertTrue(!link(GlobalConsts.MAINURL + "/order/topay.htm?o=T1"));
		Server.idle(0);
		assertTrue(main.RSA_PRIVATE.length() > 100 && main.PARTNER.length() > 0);

		assertTrue(link("mymma://alipay?out_trade_no=T1&subject=%E8%AE%A2%E5%8D%95&total_fee=0.01"));
		Server.waitFor(() -> (GlobalConsts.PAY_FAIL_Url + "T1").equals(page()));
		assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
		PayTask.answer = "resultStatus={9000};memo={};result={success=\"true\"}";
		try {
			link("mymma://alipay?out_trade_no=T2&subject=%E8%AE%A2%E5%8D%95&total_fee=0.01");
			Server.waitFor(() -> (GlobalConsts.PAY_SUCCESS_Url + "T2").equals(page()));
			assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		} finally {
			PayTask.answer = PayTask.CANCELLED;
		}

		assertTrue(link("mymma://wxpay?outTradeNo=T3"));
		Server.idle(0);
		assertTrue(main.req.prepayId.startsWith("wx"));
		assertEquals("Sign=WXPay", main.req.packageValue);

		main.check(null);
		Server.waitFor(() -> "检查结果为：false".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("检查结果为：false", ShadowToast.getTextOfLatestToast());
		main.getSDKVersion();
		assertEquals("stand-in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageBridgeSetsTheTitleAndSharesThePage() {
		MainActivity main = launch();
		MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(MainActivity.webview)
				.getJavascriptInterface("Android");
		bridge.sendParam("{\"header_title\":\"商品详情\",\"header_backUrl\":\"\"}");
		Server.idle(0);
		assertEquals("商品详情", text(main, R.id.head_tv));

		assertTrue(link("mymma://browse_pdt?pdtId=1"));
		assertTrue(shown(main, R.id.nav_more_img));
		bridge.getShareInfo("{\"url\":\"http://m.shopapp.example/goods/a1.htm\",\"title\":\"大米\",\"content\":\"新米\","
				+ "\"pics\":[\"http://m.shopapp.example/img/goods/a1.png\"]}");
		click(main, R.id.nav_more_img);
		click(main, R.id.shared_ll);
		AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("大米", shadowOf(sheet).getTitle().toString());
		sheet.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Server.idle(0);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://m.shopapp.example/goods/a1.htm", clip.getText().toString());
	}

	@Test
	public void backKeyGoesBackInThePageOrExitsOnTheSecondPress() {
		MainActivity main = launch();
		shadowOf(MainActivity.webview).pushEntryToHistory(page());
		shadowOf(MainActivity.webview).pushEntryToHistory(GlobalConsts.my_order_Url);
		link(GlobalConsts.my_order_Url);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(1, shadowOf(MainActivity.webview).getGoBackInvocations());
		MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(MainActivity.webview)
				.getJavascriptInterface("Android");
		shadowOf(MainActivity.webview).pushEntryToHistory(GlobalConsts.my_coupon_Url);
		bridge.sendParam("{\"header_title\":\"优惠券\",\"header_backUrl\":\"" + GlobalConsts.Personal_Url + "\"}");
		Server.idle(0);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(GlobalConsts.Personal_Url, page());

		click(main, R.id.market_ll);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			fail("the second press exits");
		} catch (SecurityException expected) {
			assertTrue(main.isFinishing());
		} finally {
			System.setSecurityManager(old);
		}
	}
}
