/*
 * Drives the Web and SelfWebview activities under Robolectric, checking what each shows and loads
 * from the intent's title and url extras. The first test builds Web and walks one WebView through
 * link handling, the header's message and back buttons, and back-key history. It uses a second Web
 * only to check that the service-agreement screen hides the message button. The second test checks
 * that SelfWebview loads the url it is given.
 */
package com.raltalia.buy.view.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.raltalia.buy.main.R;
import com.raltalia.buy.main.SelfWebview;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.view.message.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Web and SelfWebview screens. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

	@Test
	public void webShowsTitleAndPageAndTitlesTheLinks() {
		Web web = Robolectric.buildActivity(Web.class,
				new Intent().putExtra("title", "我买到的").putExtra("url", GlobalConsts.my_order_Url)).setup().get();
		TextView title = web.findViewById(R.id.head_tv);
		assertEquals("我买到的", title.getText().toString());
		// Web's WebView sits inside a PullToRefreshWebView, so it is reached through
		// getRefreshableView; the shadow then reports the last URL the activity loaded.
		WebView view = ((PullToRefreshWebView) web.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
		assertEquals(GlobalConsts.my_order_Url, shadowOf(view).getLastLoadedUrl());
		web.findViewById(R.id.message_rl).performClick();
		assertEquals(MessageListActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

		// A custom-scheme shop link is expected to be handled (true) and to put the decoded shop
		// name in the header. The cart page is left to the WebView (false) but still retitles it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mymma://visit_shop?shopName=%E9%98%BF%E7%A6%8F&shopMixId=s101"));
		assertEquals("首页-阿福", title.getText().toString());
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, GlobalConsts.MAINURL + "/cart/mycart.htm"));
		assertEquals("购物车", title.getText().toString());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, GlobalConsts.MAINURL + "/logout.htm"));

		Web agreement = Robolectric.buildActivity(Web.class,
				new Intent().putExtra("title", "用户服务协议").putExtra("url", GlobalConsts.Service_Agreement_Url)).setup().get();
		assertEquals(View.GONE, agreement.findViewById(R.id.message_rl).getVisibility());
		// Two history entries on the first screen's WebView make the back key go back once (one
		// goBack call) instead of closing; the header's back button then finishes the activity.
		shadowOf(view).pushEntryToHistory(GlobalConsts.my_order_Url);
		shadowOf(view).pushEntryToHistory(GlobalConsts.MAINURL + "/cart/mycart.htm");
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		web.findViewById(R.id.back_rl).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void selfWebviewLoadsTheGivenPage() {
		SelfWebview self = Robolectric.buildActivity(SelfWebview.class,
				new Intent().putExtra("url", "http://m.shopapp.example/goods/a1.htm")).setup().get();
		WebView view = self.findViewById(R.id.selfwebview_wv);
		assertEquals("http://m.shopapp.example/goods/a1.htm", shadowOf(view).getLastLoadedUrl());
	}
}
