package com.raltalia.buy.view.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.main.R;
import com.raltalia.buy.selfview.RefreshScrollView;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.Tools;
import com.raltalia.buy.view.message.MessageListActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;

import java.net.URLDecoder;
import java.util.HashMap;

public class Web extends Activity {
	private String url = "";
	private RelativeLayout back_rl, message_rl;
	private ImageView back_img, first_img, message_img;
	public WebView webview;
	private TextView head_tv;
	private WebSettings webSettings;
	/**
	 * title is the heading from the intent; titleString holds the last decoded shop name from a
	 * visit_shop link.
	 */
	private String title,titleString="";
	private PullToRefreshWebView mPullRefreshWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		setViews();
		setListeners();
		head_tv.setText(title);
		// The message entry is shown only for the order list and coupon pages; for every other url
		// it is hidden.
		if (url.contains("order/my_order")) {
			message_rl.setVisibility(View.VISIBLE);
		} else if (url.contains("coupon/show_my_coupon")) {
			message_rl.setVisibility(View.VISIBLE);
		} else {
			message_rl.setVisibility(View.GONE);
		}
	}

	private void setViews() {

		back_rl = (RelativeLayout) findViewById(R.id.back_rl);
		message_rl = (RelativeLayout) this.findViewById(R.id.message_rl);
		back_img = (ImageView) this.findViewById(R.id.back_img);
		first_img = (ImageView) this.findViewById(R.id.first_img);
		message_img = (ImageView) this.findViewById(R.id.message_img);
		head_tv = (TextView) this.findViewById(R.id.head_tv);

		mPullRefreshWebview = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		webview = mPullRefreshWebview.getRefreshableView();
		new MobclickAgentJSInterface(this, webview);
		webSettings = webview.getSettings();
		// Each request is sent with MyApplication.appInfoJson as its user agent in place of the
		// WebView default.
		webSettings.setUserAgentString(MyApplication.appInfoJson);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true); // 自动加载图片

		webview.requestFocusFromTouch();
		webview.requestFocus();

		// This plain client is replaced when setListeners, called after setViews, installs the
		// progress-watching one.
		webview.setWebChromeClient(new WebChromeClient());
		webview.loadUrl(url);
	}

	private void setListeners() {
		back_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		message_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(Web.this,MessageListActivity.class);
				startActivity(intent);
			}
		});
		// 按下时将网页滚动一像素再复原
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Saving the offset first lets the second scrollTo put the page back exactly
					// where it was.
					int temp_ScrollY = webview.getScrollY();
					webview.scrollTo(webview.getScrollX(),
							webview.getScrollY() + 1);
					webview.scrollTo(webview.getScrollX(), temp_ScrollY);
					break;
				}
				// Returning false leaves the touch to the WebView's own handling, so taps and
				// scrolls still work.
				return false;
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// RefreshScrollView runs once progress reaches 100, that is, each time a page
				// finishes loading.
				if (newProgress == 100) {
					new RefreshScrollView(mPullRefreshWebview).execute();
				}
			}
		});
		mPullRefreshWebview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<WebView> refreshView) {
						// Pulling the view reloads the current page.
						webview.reload();
					}
				});// 设置webview的上下拉刷新操作
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final String url) {
				
				ContentUtil.makeLog("拦截URL", url);
				boolean result;
				// Shop links with the custom mymma scheme are never loaded. Their shopName query
				// value is URL-decoded into the header as "首页-" followed by the shop name, and
				// returning true tells the WebView the URL was handled.
				if (url.startsWith("mymma://") && url.contains("visit_shop")) {
					HashMap<String, String> hm = Tools.splitUrl(url);
				    titleString = URLDecoder.decode(hm.get("shopName"));
					head_tv.setText("首页-" + titleString);
					result=true;
				} else {
					// For site URLs the header follows the path: the cart, all goods, personal
					// home and category pages each get their own title, and other site pages keep
					// the current one.
					if (url.startsWith(GlobalConsts.MAINURL)) {
						if (url.contains("cart/mycart.htm")) {
							head_tv.setText("购物车");
						} else if (url.contains("shop/all_goods.htm")) {
							head_tv.setText("所有商品");
						} else if (url.contains("personal/home.htm")) {
							head_tv.setText("手店个人中心");
						} else if (url.contains("shop/all_category.htm")) {
							head_tv.setText("分类");
						}
						// 用于拦截退出操作
						if (url.contains("logout.htm")) {
							// Returning true cancels navigation, so logout links on the site do
							// nothing inside this WebView.
							return true;
						}
						
					}
					// Other URLs fall back to the default WebViewClient decision, which lets the
					// WebView load them itself.
					result=super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 监听键盘中的返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while history exists; only on the first page does it
		// reach the default handling, which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
