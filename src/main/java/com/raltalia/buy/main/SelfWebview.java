/*
 * Activity that shows one web page. It reads the "url" extra from the launching intent and sets up
 * a WebView: the app's info string as user agent, JavaScript on, single-column layout and
 * cache-first loading. It then loads that URL. onPause and onResume report to the analytics agent.
 */
package com.raltalia.buy.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.util.ContentUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;

@SuppressLint("SetJavaScriptEnabled")
public class SelfWebview extends Activity {

	private WebView webview;
	private WebSettings webSettings;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfwebview);
		// The launching intent must carry extras; a missing "url" key leaves url null before
		// loadUrl.
		url = this.getIntent().getExtras().getString("url");
		setViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void setViews() {
		webview = (WebView) findViewById(R.id.selfwebview_wv);

		// The interface object is built with the WebView and then not stored.
		@SuppressWarnings("unused")
		MobclickAgentJSInterface MobClickInterface = new MobclickAgentJSInterface(
				this, webview);

		webSettings = webview.getSettings();
		// The default user agent is replaced entirely by MyApplication.appInfoJson, so the server
		// sees that string instead.
		webSettings.setUserAgentString(MyApplication.appInfoJson);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setNeedInitialFocus(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		// A cached copy is used even when expired, and the network is used only when no copy
		// exists, so updated pages can show stale content.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		webview.requestFocus();
		webview.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// nudge the scroll position so the view takes focus for input
					int temp_ScrollY = webview.getScrollY();
					webview.scrollTo(webview.getScrollX(),
							webview.getScrollY() + 1);
					webview.scrollTo(webview.getScrollX(), temp_ScrollY);
					break;
				}
				// Returning false lets the WebView still handle the touch itself.
				return false;
			}
		});
		webview.setWebChromeClient(new WebChromeClient());
		ContentUtil.makeLog("url", url);
		webview.loadUrl(url);

	}

}
