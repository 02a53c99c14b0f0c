package com.raltalia.buy.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.FlagBean;
import com.raltalia.buy.net.GetAlipayProperty;
import com.raltalia.buy.net.GetRefreshRecoShop;
import com.raltalia.buy.net.GetWXControl;
import com.raltalia.buy.net.LoadImageControl;
import com.raltalia.buy.net.LoadImageNet;
import com.raltalia.buy.net.PutFocus;
import com.raltalia.buy.net.UnReadControl;
import com.raltalia.buy.saoyisao.syspActivity;
import com.raltalia.buy.selfview.CircleImageView;
import com.raltalia.buy.selfview.RefreshScrollView;
import com.raltalia.buy.service.Myservice;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.MD5Utils;
import com.raltalia.buy.util.PayResult;
import com.raltalia.buy.util.SignUtils;
import com.raltalia.buy.util.Tools;
import com.raltalia.buy.view.account.LoginActivity;
import com.raltalia.buy.view.message.MessageActivity;
import com.raltalia.buy.view.message.MessageListActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes its current instance and WebView through static fields, which each onCreate overwrites.
 * onResume must follow onCreate, because it installs the WebView clients on the view that setViews
 * created.
 */
public class MainActivity extends Activity {
	private RelativeLayout back_rl, first_rl, message_rl;
	/**
	 * Taken from mPullRefreshWebview in setViews, so it stays null until the first onCreate has
	 * run.
	 */
	public static WebView webview;
	public static MainActivity maininstance;
	private ImageView back_img, first_img,redpoint_img,below_redpoint_img, message_img,nav_more_img;
	private RelativeLayout beside_re,cancle_re;
	private Button btnSearch;
	private ImageView ivDeleteText;
	private LinearLayout topbelowll, mid_ll, message_ll;
	private LinearLayout shared_ll, scan_ll,coupon_ll,maidaode_ll,market_ll;
	private LinearLayout shop_ll1, shop_ll2, shop_ll3, shop_ll4, shop_ll5,
			shop_ll6, shop_ll7, shop_ll8;
	private CircleImageView cimg1, cimg2, cimg3, cimg4, cimg5, cimg6, cimg7, cimg8;
	private TextView shop_tv1, shop_tv2, shop_tv3, shop_tv4, shop_tv5, shop_tv6,
			shop_tv7, shop_tv8,focus_tv1,focus_tv2,head_tv,login_tv;
	private EditText etSearch;
	private PullToRefreshWebView mPullRefreshWebview;
	private LinearLayout visit_ll1,visit_ll2,focus_ll1,focus_ll2,coupon_ll1,coupon_ll2,
	none_ll1,none_ll2;
	/**
	 * Alipay merchant fields stay empty until a topay.htm URL triggers GetAlipayProperty and its
	 * callback succeeds; getOrderInfo and sign read them when an alipay link is caught.
	 */
	public String PARTNER = "";
	public String SELLER = "";
	public String RSA_PRIVATE = "";
	private SharedPreferences sp;
	/**
	 * Built during field initialisation with this activity as context. It is registered once in
	 * onCreate and registered again with the server-supplied appid just before each WeChat payment
	 * request.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	PayReq req;
	public String appNotifyUrl="";

	private String url = "";
	private SharedPreferences pref;
	/**
	 * True while the header shows first_rl, the root state of the market or of a shop. onKeyDown
	 * then refuses WebView history navigation.
	 */
	private Boolean firstflag=false;
	private String shopMixId="";
	private WebSettings webSettings;
	
	private String header_title;
	private String header_backUrl;
	
	private String sessionId;
	private String shopMixIdString="";
	private SharedPreferences recoShopsp;
	private String titleString="";
	private String shopStrokesUrl="";
	private String[] imageArray;
	private String nameString="";
	private String status="";

	private String title;
	/**
	 * Set by handler message 1 when the page reports a non-empty header_backUrl. The next back
	 * press loads that URL once instead of going back in history, then clears the flag.
	 */
	private Boolean goBackFlag=false;
	
	/**
	 * The three lists from preferences, imgUrlList, titleList and shopMixIdList, are parallel:
	 * index i describes panel slot i (0–7). Reordering one without the others breaks the pairing
	 * of logos, titles and ids.
	 */
	private ArrayList<String>imgUrlList=new ArrayList<String>();
	private ArrayList<String>titleList=new ArrayList<String>();
	/**
	 * Rebuilt from each GetRefreshRecoShop reply in the order of shopMixIdList. collShopList holds
	 * the strings "true" or "false", and shopIdList is padded with "" for ids the server no longer
	 * returns.
	 */
	private ArrayList<String>thereCouponList=new ArrayList<String>();
	private ArrayList<String>collShopList=new ArrayList<String>();
	private ArrayList<String>shopIdList=new ArrayList<String>();
	private ArrayList<String>shopMixIdList=new ArrayList<String>();
	/**
	 * flagN records whether slot N's action row is expanded; clickflagN turns true only once that
	 * slot has received a logo bitmap, and until then taps on the slot are ignored.
	 */
	Boolean flag1=false,flag2=false,flag3=false,flag4=false,
			flag5=false,flag6=false,flag7=false,flag8=false;
	Boolean clickflag1=false,clickflag2=false,clickflag3=false,clickflag4=false,
			clickflag5=false,clickflag6=false,clickflag7=false,clickflag8=false;
	/**
	 * Index of the slot most recently expanded (0–7). The visit, follow and coupon rows read the
	 * shared lists at this index.
	 */
	private int temNum;
	private String countString="";
	
	/**
	 * Chooses which action row a slot shows: logged in gets visit, follow and coupon; logged out
	 * gets visit, coupon and the none placeholder.
	 */
	private Boolean loginFlag=false;
	
	private String sharedUrl;
	private String  sharedcontent;
	private String sharedpic;
	private String sharedtitle;
	
	private MyBroadcastReciver mybroadcastReciver;
	/**
	 * When true, the back key runs the press-twice-to-exit logic instead of WebView navigation;
	 * site URLs in shouldOverrideUrlLoading set it false.
	 */
	private Boolean exitFlag=true;
	/**
	 * True while the top menu opened by nav_more_img is showing, so a tap on the mid_ll overlay
	 * closes only that menu and leaves the shop panel alone.
	 */
	private Boolean visibleFlag=false;
	private String ptitle;
	private String money;
	private String rechargNumber;
	// 处理回调结果的方法
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// Created on the main thread while the activity is built, so messages run there and can
		// touch views. Codes: 1 refreshes the header from page data, 2 handles an Alipay result
		// string, 3 shows the account check, 4 and 5 show a payment outcome directly.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				head_tv.setText(header_title);
				// An empty header_backUrl keeps normal history back navigation; any other value
				// makes the next back press load that URL.
				if("".equals(header_backUrl)){
					goBackFlag=false;
				}else{
					goBackFlag=true;
				}
				// Only the market home title restores the root header: shop panel button, message
				// icon, no share icon, and exit-on-back.
				if("蚂蚁小市场".equals(header_title)){
					back_rl.setVisibility(View.GONE);
					first_rl.setVisibility(View.VISIBLE);
					message_img.setVisibility(View.VISIBLE);
					nav_more_img.setVisibility(View.GONE);
					firstflag=true;
					exitFlag=true;
				}else{
					firstflag=false;
				}
				break;
			
			case 2:
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult(); // 获取交易状态码
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT)
							.show();
					// rechargNumber is the trade number taken from the intercepted alipay URL, and
					// it is appended to the result page URL.
					webview.loadUrl(GlobalConsts.PAY_SUCCESS_Url
							+ rechargNumber);
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(MainActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值按支付失败处理
						Toast.makeText(MainActivity.this, "支付已取消",
								Toast.LENGTH_SHORT).show();
						webview.loadUrl(GlobalConsts.PAY_FAIL_Url
								+ rechargNumber);
					}
				}
				break;
			case 3:{
				Toast.makeText(MainActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Cases 4 and 5 skip PayResult parsing and load the same success and failure pages as
			// case 2.
			case 4:
				Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				webview.loadUrl(GlobalConsts.PAY_SUCCESS_Url
						+ rechargNumber);
				break;
			case 5:
				Toast.makeText(MainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				webview.loadUrl(GlobalConsts.PAY_FAIL_Url
						+ rechargNumber);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Base URL for barcode searches; onActivityResult appends &searchVal= with the URL-encoded
	 * scan result.
	 */
	private String saoyisaoUrl=GlobalConsts.transferSearch_Url+"?type=3";
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		maininstance=this;
		sp=getSharedPreferences(GlobalConsts.SHOPIDFILENAME, Context.MODE_PRIVATE);
		pref=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// "DEFAULT" means no shop has been saved yet. Together with a null sessionId it makes
		// setViews open the market home page instead of a shop page.
		shopMixId = sp.getString("shopMixId", "DEFAULT");
		sessionId = pref.getString("sessionId", null);
		setViews();
		recoShopsp=getSharedPreferences(GlobalConsts.RECOMMENTSHOP, Context.MODE_PRIVATE);
		String urlString = recoShopsp.getString("urlString", "");
		// String.split on an empty saved value returns one empty string, so with nothing saved
		// each list starts as [""], not empty. The three saved strings must hold the same number
		// of entries to stay aligned.
		String []urlArrays=urlString.split(",");
		imgUrlList.clear();
		for (int j = 0; j < urlArrays.length; j++) {
			imgUrlList.add(urlArrays[j]);
		}
		String shopname = recoShopsp.getString("titleString", "");
		String []titleArrays=shopname.split(",");
		titleList.clear();
		for (int i = 0; i < titleArrays.length; i++) {
			titleList.add(titleArrays[i]);
			
		}
		
		// Kept in a field because the first refresh call sends this comma-joined id string to the
		// server.
		shopMixIdString = recoShopsp.getString("shopMixId", "");
		String[] shopMixIdArrays=shopMixIdString.split(",");
		shopMixIdList.clear();
		for (int i = 0; i < shopMixIdArrays.length; i++) {
			shopMixIdList.add(shopMixIdArrays[i]);
		}
		
		// Refreshes follow state, coupon state and shop ids for the saved shops. Results are
		// matched by shopMixId, not by position. Example: saved ids [a,b,c] and rows for a and c
		// only give collShopList ["x","false","z"], so index 1 still belongs to b.
		new GetRefreshRecoShop(MainActivity.this).commit(shopMixIdString,new GetRefreshRecoShop.IsScuccessCallBack() {
			
			@Override
			public void isSuccess(boolean flag, ArrayList<HashMap<String, String>> arraylist) {
				if(flag){
					thereCouponList.clear();
					collShopList.clear();
					shopIdList.clear();
					// Equal sizes mean every id has a title. Otherwise some ids were put at the
					// front without a title, which happens when a new shop is visited, and the
					// else branch also fills their titles and logos.
					if(shopMixIdList.size()==titleList.size()){
						for (int i = 0; i < shopMixIdList.size(); i++) {
							for (int j = 0; j < arraylist.size();j ++) {
								if(shopMixIdList.get(i).equals(arraylist.get(j).get("shopMixId"))){
									thereCouponList.add(arraylist.get(j).get("thereCoupon"));
									collShopList.add(arraylist.get(j).get("collShop"));
									shopIdList.add(arraylist.get(j).get("shopId"));
								}
							}
							// After checking id i, exactly i entries mean no row matched, so
							// "false" and "" are added to keep collShopList and shopIdList aligned
							// with shopMixIdList; thereCouponList is not padded.
							if(collShopList.size()==i){//店铺已不在服务器返回的列表中
								collShopList.add("false");
								shopIdList.add("");
							}
						}
					}else{
						for (int i = 0; i < shopMixIdList.size(); i++) {
							for (int j = 0; j < arraylist.size();j ++) {
								if(shopMixIdList.get(i).equals(arraylist.get(j).get("shopMixId"))){
									thereCouponList.add(arraylist.get(j).get("thereCoupon"));
									collShopList.add(arraylist.get(j).get("collShop"));
									shopIdList.add(arraylist.get(j).get("shopId"));
								}
							}
							if(collShopList.size()==i){//店铺已不在服务器返回的列表中
								collShopList.add("false");
								shopIdList.add("");
							}
						}
						
						// New ids are always inserted at index 0, so the first `missing` ids are
						// the ones without titles. Example: ids [x,a,b] and titles [A,B] give
						// missing 1, so x's logo and name are inserted at index 0.
						int missing = shopMixIdList.size()-titleList.size();
						for (int i = 0; i < missing; i++) {
							for (int j = 0; j < arraylist.size();j ++) {
								if(shopMixIdList.get(i).equals(arraylist.get(j).get("shopMixId"))){
									imgUrlList.add(i, arraylist.get(j).get("logoUrl"));
									titleList.add(i, arraylist.get(j).get("shopName"));
								}
							}
						}
					}
					
				}
				
			}
		});
		
		// Listeners are attached only after setViews has bound every view, because each handler
		// below dereferences those fields.
		setListeners();
		// 微信支付
		req = new PayReq();
		// The registration here is replaced just before each payment by registerApp with the appid
		// returned from the server.
		msgApi.registerApp("YOUR_WX_APP_ID");

	}

  

	/**
	 * Binds every view, picks the start URL from the saved shop and session, and configures the
	 * WebView. It must run before setListeners and onResume, which use these fields.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setViews() {
		first_rl = (RelativeLayout) this.findViewById(R.id.first_rl);
		back_rl = (RelativeLayout) this.findViewById(R.id.back_rl);
		message_rl = (RelativeLayout) this.findViewById(R.id.message_rl);

		back_img = (ImageView) this.findViewById(R.id.back_img);
		first_img = (ImageView) this.findViewById(R.id.first_img);
		message_img = (ImageView) this.findViewById(R.id.message_img);
		redpoint_img=(ImageView)this.findViewById(R.id.redpoint_img);
		below_redpoint_img=(ImageView)this.findViewById(R.id.below_redpoint_img2);
		nav_more_img=(ImageView)this.findViewById(R.id.nav_more_img);

		head_tv=(TextView)this.findViewById(R.id.head_tv);
		etSearch=(EditText)this.findViewById(R.id.etSearch);
		ivDeleteText=(ImageView)this.findViewById(R.id.ivDeleteText);
		btnSearch=(Button)this.findViewById(R.id.btnSearch);
		
		login_tv=(TextView)this.findViewById(R.id.login_tv);
		beside_re=(RelativeLayout)this.findViewById(R.id.beside_re);
		cancle_re=(RelativeLayout)this.findViewById(R.id.cancle_re);
		
		mid_ll = (LinearLayout) this.findViewById(R.id.mid_ll);
		
		scan_ll = (LinearLayout) this.findViewById(R.id.scan_ll);
		maidaode_ll =(LinearLayout) this.findViewById(R.id.maidaode_ll);
		coupon_ll=(LinearLayout) this.findViewById(R.id.coupon_ll);
		market_ll =(LinearLayout) this.findViewById(R.id.market_ll);

		mPullRefreshWebview = (PullToRefreshWebView) this.findViewById(R.id.pull_refresh_webview);
		cimg1=(CircleImageView)this.findViewById(R.id.cimg1);
		cimg2=(CircleImageView)this.findViewById(R.id.cimg2);
		cimg3=(CircleImageView)this.findViewById(R.id.cimg3);
		cimg4=(CircleImageView)this.findViewById(R.id.cimg4);
		cimg5=(CircleImageView)this.findViewById(R.id.cimg5);
		cimg6=(CircleImageView)this.findViewById(R.id.cimg6);
		cimg7=(CircleImageView)this.findViewById(R.id.cimg7);
		cimg8=(CircleImageView)this.findViewById(R.id.cimg8);
		
		shop_tv1=(TextView)this.findViewById(R.id.shop_tv1);
		shop_tv2=(TextView)this.findViewById(R.id.shop_tv2);
		shop_tv3=(TextView)this.findViewById(R.id.shop_tv3);
		shop_tv4=(TextView)this.findViewById(R.id.shop_tv4);
		shop_tv5=(TextView)this.findViewById(R.id.shop_tv5);
		shop_tv6=(TextView)this.findViewById(R.id.shop_tv6);
		shop_tv7=(TextView)this.findViewById(R.id.shop_tv7);
		shop_tv8=(TextView)this.findViewById(R.id.shop_tv8);
		
		shop_ll1=(LinearLayout)this.findViewById(R.id.shop_ll1);
		shop_ll2=(LinearLayout)this.findViewById(R.id.shop_ll2);
		shop_ll3=(LinearLayout)this.findViewById(R.id.shop_ll3);
		shop_ll4=(LinearLayout)this.findViewById(R.id.shop_ll4);
		shop_ll5=(LinearLayout)this.findViewById(R.id.shop_ll5);
		shop_ll6=(LinearLayout)this.findViewById(R.id.shop_ll6);
		shop_ll7=(LinearLayout)this.findViewById(R.id.shop_ll7);
		shop_ll8=(LinearLayout)this.findViewById(R.id.shop_ll8);
		visit_ll1=(LinearLayout)this.findViewById(R.id.visit_ll1);
		visit_ll2=(LinearLayout)this.findViewById(R.id.visit_ll2);
		focus_ll1=(LinearLayout)this.findViewById(R.id.focus_ll1);
		focus_ll2=(LinearLayout)this.findViewById(R.id.focus_ll2);
		coupon_ll1=(LinearLayout)this.findViewById(R.id.coupon_ll1);
		coupon_ll2=(LinearLayout)this.findViewById(R.id.coupon_ll2);
		none_ll1=(LinearLayout)this.findViewById(R.id.none_ll1);
		none_ll2=(LinearLayout)this.findViewById(R.id.none_ll2);
		
		message_ll=(LinearLayout)this.findViewById(R.id.message_ll);
		shared_ll=(LinearLayout)this.findViewById(R.id.shared_ll);
		
		topbelowll=(LinearLayout)this.findViewById(R.id.topbelowll);

		focus_tv1=(TextView)this.findViewById(R.id.focus_tv1);
		focus_tv2=(TextView)this.findViewById(R.id.focus_tv2);
		
		// A saved shop page is opened only when both a shop id and a session are stored; otherwise
		// the market home loads and the message button stays hidden.
		if(shopMixId.equals("DEFAULT")|| sessionId==null){
			url=GlobalConsts.MAINURL+"/market/main_market.htm";
			
			message_rl.setVisibility(View.GONE);
			head_tv.setText("蚂蚁小市场");
			loginFlag=false;
			
		}else{
			url = GlobalConsts.Shop_Url+shopMixId+".htm";
			message_rl.setVisibility(View.VISIBLE);			
			
			loginFlag=true;
			
		}
		// The pull-to-refresh widget owns the real WebView; the static field points at that inner
		// view, so loads and reloads elsewhere go through it.
		webview = mPullRefreshWebview.getRefreshableView();
		new MobclickAgentJSInterface(this, webview);
		// Page JavaScript sees WebAppInterface as the global object Android and calls sendParam
		// and getShareInfo on it.
		webview.addJavascriptInterface(new WebAppInterface(this), "Android");

		webSettings = webview.getSettings();
		// The whole user-agent string is replaced with MyApplication.appInfoJson, so requests
		// carry that JSON instead of the default browser identifier.
		webSettings.setUserAgentString(MyApplication.appInfoJson);
		// LOAD_NO_CACHE makes every load go to the network, even though app cache, DOM storage and
		// database storage are switched on below.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 解决缓存
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		
		webSettings.setJavaScriptEnabled(true); // 启用JS
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webview.requestFocusFromTouch();
		webview.requestFocus();
		// This plain client is temporary; onResume replaces it with one that reacts when a page
		// finishes loading.
		webview.setWebChromeClient(new WebChromeClient());
		webview.loadUrl(url);

	}
    /**
     * Returns the first row (slots 1–4) to its closed look, with all four shop icons shown and its
     * action row hidden; it leaves flag1–flag4 unchanged.
     */
    private void visibility1(){
    	shop_ll1.setVisibility(View.VISIBLE);
		shop_ll2.setVisibility(View.VISIBLE);
		shop_ll3.setVisibility(View.VISIBLE);
		shop_ll4.setVisibility(View.VISIBLE);
		visit_ll1.setVisibility(View.GONE);
		focus_ll1.setVisibility(View.GONE);
		coupon_ll1.setVisibility(View.GONE);
		none_ll1.setVisibility(View.GONE);
    	
    }
    /**
     * Same as visibility1 for the second row, slots 5–8 and the *_ll2 action views.
     */
    private void visibility2(){
    	shop_ll5.setVisibility(View.VISIBLE);
		shop_ll6.setVisibility(View.VISIBLE);
		shop_ll7.setVisibility(View.VISIBLE);
		shop_ll8.setVisibility(View.VISIBLE);
		visit_ll2.setVisibility(View.GONE);
		focus_ll2.setVisibility(View.GONE);
		coupon_ll2.setVisibility(View.GONE);
		none_ll2.setVisibility(View.GONE);
    	
    }
	/**
	 * Wires every view; the shop slot handlers depend on clickflagN, which the logo load in
	 * first_rl sets before a slot responds.
	 */
	@SuppressLint("NewApi")
	private void setListeners() {
		// Opens the top menu and sets visibleFlag so the next overlay tap closes only the menu.
		nav_more_img.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			visibleFlag=true;
				topbelowll.setVisibility(View.VISIBLE);
				shared_ll.setBackgroundColor(Color.parseColor("#F2F2F2"));
				mid_ll.setVisibility(View.VISIBLE);
			}});
		
		// mid_ll is a full overlay: the first tap closes an open menu, otherwise it closes the
		// shop panel. Either way both rows are collapsed and the page reloads.
		mid_ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// In the panel case the first_rl icon alpha returns to full, since tapping
				// first_rl dimmed it to 100.
				if(visibleFlag){
					visibleFlag=false;
					topbelowll.setVisibility(View.GONE);
				}else{
					first_img.setAlpha(255);
					if(MyApplication.session!=null){
						message_rl.setVisibility(View.VISIBLE);
					}
					beside_re.setVisibility(View.GONE);
				}
				visibility1();
				visibility2();
			//隐藏键盘
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
	                .hideSoftInputFromWindow(
	                		getCurrentFocus().getWindowToken(),
	                        InputMethodManager.HIDE_NOT_ALWAYS);
				// Reloads the current page, then waits 100 ms on the main thread before hiding the
				// overlay.
				webview.reload();
				try {
					Thread.sleep(100);
					mid_ll.setVisibility(View.GONE);
				} catch (Exception e) {}
				
			}
		});
		// Closes the menu and overlay before showShare, which uses the share fields last filled by
		// getShareInfo.
		shared_ll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				visibleFlag=false;
				shared_ll.setBackgroundColor(Color.parseColor("#A9A9A9"));
				topbelowll.setVisibility(View.GONE);
				mid_ll.setVisibility(View.GONE);
				showShare();
			}});
		message_ll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				visibleFlag=false;
				message_ll.setBackgroundColor(Color.parseColor("#A9A9A9"));
				mid_ll.setVisibility(View.GONE);
				Intent intent=new Intent(MainActivity.this, MessageListActivity.class);
				startActivity(intent);
			}});
		// Slot 1 toggles the first row between four shop icons and the chosen shop's action row.
		// Slots 2–4 repeat this with temNum 1–3; slots 5–8 do the same on the second row with
		// temNum 4–7 and focus_tv2.
		shop_ll1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Taps are ignored until the logo load has filled this slot, so temNum always
				// points at an index that had a bitmap.
				if(clickflag1){
				temNum=0;	
				if(flag1){
					flag1=false;
					shop_ll2.setVisibility(View.VISIBLE);
					shop_ll3.setVisibility(View.VISIBLE);
					shop_ll4.setVisibility(View.VISIBLE);
					visit_ll1.setVisibility(View.GONE);
					focus_ll1.setVisibility(View.GONE);
					coupon_ll1.setVisibility(View.GONE);
					none_ll1.setVisibility(View.GONE);
				}else{
					flag1=true;
					if(loginFlag){
						shop_ll2.setVisibility(View.GONE);
						shop_ll3.setVisibility(View.GONE);
						shop_ll4.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.VISIBLE);
						coupon_ll1.setVisibility(View.VISIBLE);
					}else{
						shop_ll2.setVisibility(View.GONE);
						shop_ll3.setVisibility(View.GONE);
						shop_ll4.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.GONE);
						coupon_ll1.setVisibility(View.VISIBLE);
						none_ll1.setVisibility(View.VISIBLE);
						
					}
					// Only the exact string "false" counts as not followed; "true" or any other
					// value shows the unfollow label.
					if("false".equals(collShopList.get(temNum))){
						focus_tv1.setText("关注");
						
					}else{
						focus_tv1.setText("取消关注");
					}
				}
				// Collapses the other row so at most one row shows an action strip at a time.
				visibility2();
				}
			}
		});

		// Slot 2, index 1; the other three icons of the first row are hidden while it is expanded.
		shop_ll2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(clickflag2){
				temNum=1;
				if(flag2){
					flag2=false;
					shop_ll1.setVisibility(View.VISIBLE);
					shop_ll3.setVisibility(View.VISIBLE);
					shop_ll4.setVisibility(View.VISIBLE);
					visit_ll1.setVisibility(View.GONE);
					focus_ll1.setVisibility(View.GONE);
					coupon_ll1.setVisibility(View.GONE);
					none_ll1.setVisibility(View.GONE);
				}else{
					flag2=true;
					if(loginFlag){
						shop_ll1.setVisibility(View.GONE);
						shop_ll3.setVisibility(View.GONE);
						shop_ll4.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.VISIBLE);
						coupon_ll1.setVisibility(View.VISIBLE);
					}else{
						shop_ll1.setVisibility(View.GONE);
						shop_ll3.setVisibility(View.GONE);
						shop_ll4.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.GONE);
						coupon_ll1.setVisibility(View.VISIBLE);
						none_ll1.setVisibility(View.VISIBLE);
						
					}
					if("false".equals(collShopList.get(temNum))){
						focus_tv1.setText("关注");
						
					}else{
						focus_tv1.setText("取消关注");
					}
				}
				visibility2();
				}
			}
		});

		shop_ll3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(clickflag3){
					temNum=2;
				if(flag3){
					flag3=false;
					shop_ll1.setVisibility(View.VISIBLE);
					shop_ll2.setVisibility(View.VISIBLE);
					shop_ll4.setVisibility(View.VISIBLE);
					visit_ll1.setVisibility(View.GONE);
					focus_ll1.setVisibility(View.GONE);
					coupon_ll1.setVisibility(View.GONE);
					none_ll1.setVisibility(View.GONE);
				}else{
					flag3=true;
					if(loginFlag){
						shop_ll1.setVisibility(View.GONE);
						shop_ll2.setVisibility(View.GONE);
						shop_ll4.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.VISIBLE);
						coupon_ll1.setVisibility(View.VISIBLE);
					}else{
						shop_ll1.setVisibility(View.GONE);
						shop_ll2.setVisibility(View.GONE);
						shop_ll4.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.GONE);
						coupon_ll1.setVisibility(View.VISIBLE);
						none_ll1.setVisibility(View.VISIBLE);
						
					}
					if("false".equals(collShopList.get(temNum))){
						focus_tv1.setText("关注");
						
					}else{
						focus_tv1.setText("取消关注");
					}
				}
				visibility2();
				}
				
			}
		});

		shop_ll4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(clickflag4){
					temNum=3;
				if(flag4){
					flag4=false;				
					shop_ll1.setVisibility(View.VISIBLE);
					shop_ll3.setVisibility(View.VISIBLE);
					shop_ll2.setVisibility(View.VISIBLE);
					visit_ll1.setVisibility(View.GONE);
					focus_ll1.setVisibility(View.GONE);
					coupon_ll1.setVisibility(View.GONE);
					none_ll1.setVisibility(View.GONE);
				}else{
					flag4=true;
					if(loginFlag){
						shop_ll1.setVisibility(View.GONE);
						shop_ll3.setVisibility(View.GONE);
						shop_ll2.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.VISIBLE);
						coupon_ll1.setVisibility(View.VISIBLE);
					}else{
						shop_ll1.setVisibility(View.GONE);
						shop_ll3.setVisibility(View.GONE);
						shop_ll2.setVisibility(View.GONE);
						visit_ll1.setVisibility(View.VISIBLE);
						focus_ll1.setVisibility(View.GONE);
						coupon_ll1.setVisibility(View.VISIBLE);
						none_ll1.setVisibility(View.VISIBLE);
						
					}
					if("false".equals(collShopList.get(temNum))){
						focus_tv1.setText("关注");
						
					}else{
						focus_tv1.setText("取消关注");
					}
				}
				visibility2();
				}
			}
		});
		
		// Opens the chosen shop, closes the panel, then moves that shop to the front of all three
		// lists and saves them. Example: ids [a,b,c] with temNum 2 become [c,a,b], with titles and
		// logos reordered the same way.
		visit_ll1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The three values are read before any list changes, because the removals below
				// shift the indices.
				String temMixId=shopMixIdList.get(temNum);
				String temTitle=titleList.get(temNum);
				String temImgUrl=imgUrlList.get(temNum);
				webview.loadUrl(GlobalConsts.Shop_Url+temMixId+".htm");
				mid_ll.setVisibility(View.GONE);
				beside_re.setVisibility(View.GONE);
				shop_ll1.setVisibility(View.VISIBLE);
				shop_ll2.setVisibility(View.VISIBLE);
				shop_ll3.setVisibility(View.VISIBLE);
				shop_ll4.setVisibility(View.VISIBLE);
				visit_ll1.setVisibility(View.GONE);
				focus_ll1.setVisibility(View.GONE);
				coupon_ll1.setVisibility(View.GONE);
				none_ll1.setVisibility(View.GONE);
				if(loginFlag){
					message_rl.setVisibility(View.VISIBLE);
				}else{
					message_rl.setVisibility(View.GONE);
				}
				// remove(Object) drops the first element equal to the value, then add(0, …) puts
				// it at the front; the list size stays the same.
				shopMixIdList.remove(temMixId);
				shopMixIdList.add(0,temMixId);
				 
				titleList.remove(temTitle);
				titleList.add(0,temTitle);
				imgUrlList.remove(temImgUrl);
				imgUrlList.add(0,temImgUrl);
				
				// Joins with commas and cuts the last comma. The lists are never empty here,
				// because an element was just added, so length-1 is never negative.
				String shopMixIdString="";
				for (int i = 0; i < shopMixIdList.size(); i++) {
					shopMixIdString=shopMixIdString+shopMixIdList.get(i)+",";	
				}
				shopMixIdString=shopMixIdString.substring(0, shopMixIdString.length()-1);
				
				String titleString="";
				for (int i = 0; i < titleList.size(); i++) {
					titleString=titleString+titleList.get(i)+",";	
				}
				titleString=titleString.substring(0, titleString.length()-1);
				
				String urlString="";
				for (int i = 0; i < imgUrlList.size(); i++) {
					urlString=urlString+imgUrlList.get(i)+",";	
				}
				urlString=urlString.substring(0, urlString.length()-1);
				SharedPreferences.Editor edit = recoShopsp.edit();
				// Clearing first drops every key in the file, so all four keys are written again
				// together, with countString set to the number of ids.
				edit.clear();
				edit.putString("countString", shopMixIdList.size()+"");
				edit.putString("shopMixId", shopMixIdString+"");
				edit.putString("titleString", titleString+"");
				edit.putString("urlString", urlString+"");
				edit.commit();
			}
		});
		
		// Sends the slot's current follow status and shop id. When the server accepts, it flips
		// the label and the stored status for that slot.
		focus_ll1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String temShopId = shopIdList.get(temNum);
				status = collShopList.get(temNum);
				// status is a field shared by both follow rows; the callback reads it, so a second
				// follow tap before the reply would change what gets flipped.
				new PutFocus(MainActivity.this).commit(status, temShopId,new PutFocus.FocusIsScuccessCallBack() {
					
					@Override
					public void isSuccess(boolean flag) {
						if(flag){
							if("false".equals(status)){
								focus_tv1.setText("取消关注");
								status="true";
							}else{
								focus_tv1.setText("关注");
								status="false";
							}
							// temNum is an int, so remove(int) removes by index; the new status is
							// then inserted at that same index, leaving the list size unchanged.
							collShopList.remove(temNum);
							collShopList.add(temNum,status);
						}
					}
				});
			}
		});
		
		// Opens the coupon page for the chosen shop and switches the header to back mode, with
		// firstflag false so back navigation works.
		coupon_ll1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String temMixId=shopMixIdList.get(temNum);
				webview.loadUrl(GlobalConsts.Coupon_Url+temMixId);
				mid_ll.setVisibility(View.GONE);
				beside_re.setVisibility(View.GONE);
				shop_ll1.setVisibility(View.VISIBLE);
				shop_ll2.setVisibility(View.VISIBLE);
				shop_ll3.setVisibility(View.VISIBLE);
				shop_ll4.setVisibility(View.VISIBLE);
				visit_ll1.setVisibility(View.GONE);
				focus_ll1.setVisibility(View.GONE);
				coupon_ll1.setVisibility(View.GONE);
				none_ll1.setVisibility(View.GONE);
				first_rl.setVisibility(View.GONE);
				back_rl.setVisibility(View.VISIBLE);
				firstflag=false;
				if(loginFlag){
					message_rl.setVisibility(View.VISIBLE);
				}else{
					message_rl.setVisibility(View.GONE);
				}
			}
		});
		// Slot 5, index 4, the first slot of the second row; after toggling it collapses the first
		// row through visibility1.
		shop_ll5.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(clickflag5){
					temNum=4;
				if(flag5){
					flag5=false;
					shop_ll6.setVisibility(View.VISIBLE);
					shop_ll7.setVisibility(View.VISIBLE);
					shop_ll8.setVisibility(View.VISIBLE);
					visit_ll2.setVisibility(View.GONE);
					focus_ll2.setVisibility(View.GONE);
					coupon_ll2.setVisibility(View.GONE);
					none_ll2.setVisibility(View.GONE);
				}else{
					flag5=true;
					if(loginFlag){
						shop_ll6.setVisibility(View.GONE);
						shop_ll7.setVisibility(View.GONE);
						shop_ll8.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.VISIBLE);
						coupon_ll2.setVisibility(View.VISIBLE);
					}else{
						shop_ll6.setVisibility(View.GONE);
						shop_ll7.setVisibility(View.GONE);
						shop_ll8.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.GONE);
						coupon_ll2.setVisibility(View.VISIBLE);
						none_ll2.setVisibility(View.VISIBLE);
						
					}
					if("false".equals(collShopList.get(temNum))){
						focus_tv2.setText("关注");
						
					}else{
						focus_tv2.setText("取消关注");
					}
			
				}
				visibility1();
				}
			}
		});

		shop_ll6.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				if(clickflag6){
					temNum=5;
				if(flag6){
					flag6=false;
					shop_ll5.setVisibility(View.VISIBLE);
					shop_ll7.setVisibility(View.VISIBLE);
					shop_ll8.setVisibility(View.VISIBLE);
					visit_ll2.setVisibility(View.GONE);
					focus_ll2.setVisibility(View.GONE);
					coupon_ll2.setVisibility(View.GONE);
					none_ll2.setVisibility(View.GONE);
				}else{
					flag6=true;
					if(loginFlag){
						shop_ll5.setVisibility(View.GONE);
						shop_ll7.setVisibility(View.GONE);
						shop_ll8.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.VISIBLE);
						coupon_ll2.setVisibility(View.VISIBLE);
					}else{
						shop_ll5.setVisibility(View.GONE);
						shop_ll7.setVisibility(View.GONE);
						shop_ll8.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.GONE);
						coupon_ll2.setVisibility(View.VISIBLE);
						none_ll2.setVisibility(View.VISIBLE);
						
					}
					if("false".equals(collShopList.get(temNum))){
						focus_tv2.setText("关注");
						
					}else{
						focus_tv2.setText("取消关注");
					}

					
				}
				visibility1();
				}
			}
		});

		shop_ll7.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(clickflag7){
					temNum=6;
				if(flag7){
					flag7=false;
					shop_ll5.setVisibility(View.VISIBLE);
					shop_ll6.setVisibility(View.VISIBLE);
					shop_ll8.setVisibility(View.VISIBLE);
					visit_ll2.setVisibility(View.GONE);
					focus_ll2.setVisibility(View.GONE);
					coupon_ll2.setVisibility(View.GONE);
					none_ll2.setVisibility(View.GONE);
				}else{
					flag7=true;
					if(loginFlag){
						shop_ll5.setVisibility(View.GONE);
						shop_ll6.setVisibility(View.GONE);
						shop_ll8.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.VISIBLE);
						coupon_ll2.setVisibility(View.VISIBLE);
					}else{
						shop_ll5.setVisibility(View.GONE);
						shop_ll6.setVisibility(View.GONE);
						shop_ll8.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.GONE);
						coupon_ll2.setVisibility(View.VISIBLE);
						none_ll2.setVisibility(View.VISIBLE);
						
					}
					if("false".equals(collShopList.get(temNum))){
						focus_tv2.setText("关注");
						
					}else{
						focus_tv2.setText("取消关注");
					}
				}
				visibility1();
				}
			}
		});
		shop_ll8.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(clickflag8){
					temNum=7;
				if(flag8){
					flag8=false;
					shop_ll5.setVisibility(View.VISIBLE);
					shop_ll6.setVisibility(View.VISIBLE);
					shop_ll7.setVisibility(View.VISIBLE);
					visit_ll2.setVisibility(View.GONE);
					focus_ll2.setVisibility(View.GONE);
					coupon_ll2.setVisibility(View.GONE);
					none_ll2.setVisibility(View.GONE);
				}else{
					flag8=true;
					if(loginFlag){
						shop_ll5.setVisibility(View.GONE);
						shop_ll6.setVisibility(View.GONE);
						shop_ll7.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.VISIBLE);
						coupon_ll2.setVisibility(View.VISIBLE);
					}else{
						shop_ll5.setVisibility(View.GONE);
						shop_ll6.setVisibility(View.GONE);
						shop_ll7.setVisibility(View.GONE);
						visit_ll2.setVisibility(View.VISIBLE);
						focus_ll2.setVisibility(View.GONE);
						coupon_ll2.setVisibility(View.VISIBLE);
						none_ll2.setVisibility(View.VISIBLE);
						
					}

					if("false".equals(collShopList.get(temNum))){
						focus_tv2.setText("关注");
						
					}else{
						focus_tv2.setText("取消关注");
					}
				}
				visibility1();
				}
			}
		});
		
		// Same as visit_ll1 for the second row: opens the shop, moves it to the front of the three
		// lists, and rewrites the saved strings.
		visit_ll2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String temMixId=shopMixIdList.get(temNum);
				String temTitle=titleList.get(temNum);
				String temImgUrl=imgUrlList.get(temNum);
				webview.loadUrl(GlobalConsts.Shop_Url+temMixId+".htm");
				mid_ll.setVisibility(View.GONE);
				beside_re.setVisibility(View.GONE);
				shop_ll5.setVisibility(View.VISIBLE);
				shop_ll6.setVisibility(View.VISIBLE);
				shop_ll7.setVisibility(View.VISIBLE);
				shop_ll8.setVisibility(View.VISIBLE);
				visit_ll2.setVisibility(View.GONE);
				focus_ll2.setVisibility(View.GONE);
				coupon_ll2.setVisibility(View.GONE);
				none_ll2.setVisibility(View.GONE);
				if(loginFlag){
					message_rl.setVisibility(View.VISIBLE);
				}else{
					message_rl.setVisibility(View.GONE);
				}
				shopMixIdList.remove(temMixId);
				shopMixIdList.add(0,temMixId);
				 
				titleList.remove(temTitle);
				titleList.add(0,temTitle);
				imgUrlList.remove(temImgUrl);
				imgUrlList.add(0,temImgUrl);
				
				String shopMixIdString="";
				for (int i = 0; i < shopMixIdList.size(); i++) {
					shopMixIdString=shopMixIdString+shopMixIdList.get(i)+",";	
				}
				shopMixIdString=shopMixIdString.substring(0, shopMixIdString.length()-1);
				
				String titleString="";
				for (int i = 0; i < titleList.size(); i++) {
					titleString=titleString+titleList.get(i)+",";	
				}
				titleString=titleString.substring(0, titleString.length()-1);
				
				String urlString="";
				for (int i = 0; i < imgUrlList.size(); i++) {
					urlString=urlString+imgUrlList.get(i)+",";	
				}
				urlString=urlString.substring(0, urlString.length()-1);
				SharedPreferences.Editor edit = recoShopsp.edit();
				edit.clear();
				edit.putString("countString", shopMixIdList.size()+"");
				edit.putString("shopMixId", shopMixIdString+"");
				edit.putString("titleString", titleString+"");
				edit.putString("urlString", urlString+"");
				edit.commit();
			}
		});
		
		// Same follow toggle as focus_ll1, updating focus_tv2 for slots 5–8.
		focus_ll2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String temShopId = shopIdList.get(temNum);
				status = collShopList.get(temNum);
				new PutFocus(MainActivity.this).commit(status, temShopId,new PutFocus.FocusIsScuccessCallBack() {
					
					@Override
					public void isSuccess(boolean flag) {
						if(flag){
							if("false".equals(status)){
								focus_tv2.setText("取消关注");
								status="true";
							}else{
								focus_tv2.setText("关注");
								status="false";
							}
							collShopList.remove(temNum);
							collShopList.add(temNum,status);
						}
						
					}
				});
			}
		});
		// Same as coupon_ll1, resetting the second row's views instead.
		coupon_ll2.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				String temMixId=shopMixIdList.get(temNum);
				webview.loadUrl(GlobalConsts.Coupon_Url+temMixId);
				mid_ll.setVisibility(View.GONE);
				beside_re.setVisibility(View.GONE);
				shop_ll5.setVisibility(View.VISIBLE);
				shop_ll6.setVisibility(View.VISIBLE);
				shop_ll7.setVisibility(View.VISIBLE);
				shop_ll8.setVisibility(View.VISIBLE);
				visit_ll2.setVisibility(View.GONE);
				focus_ll2.setVisibility(View.GONE);
				coupon_ll2.setVisibility(View.GONE);
				none_ll2.setVisibility(View.GONE);
				first_rl.setVisibility(View.GONE);
				back_rl.setVisibility(View.VISIBLE);
				firstflag=false;
				if(loginFlag){
					message_rl.setVisibility(View.VISIBLE);
				}else{
					message_rl.setVisibility(View.GONE);
				}
			}
		});
		// Starts the scanner with request code 0; onActivityResult handles the returned text.
		scan_ll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent openCameraIntent = new Intent(MainActivity.this,syspActivity.class);
					startActivityForResult(openCameraIntent, 0);

				}});
		
		// "登录" in nameString is the logged-out marker. maidaodeflag1 is set before the login
		// screen opens, and onResume opens the orders page when maidaodeflag2 is set.
		maidaode_ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if("登录".equals(nameString)){
					FlagBean.loginflag=true;
					Intent intent=new Intent(MainActivity.this, LoginActivity.class);
					FlagBean.maidaodeflag1=true;
					startActivity(intent);
				}else{
					webview.loadUrl(GlobalConsts.my_order_Url);
					back_rl.setVisibility(View.VISIBLE);
					first_rl.setVisibility(View.GONE);
					beside_re.setVisibility(View.GONE);
					mid_ll.setVisibility(View.GONE);
					firstflag=false;
					head_tv.setText("我买到的");
				}
				
				
			}});
		
		// Same login check as maidaodeflag1, using couponflag1 and, on return, couponflag2 to open
		// the coupon page.
		coupon_ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if("登录".equals(nameString)){
					FlagBean.loginflag=true;
					Intent intent=new Intent(MainActivity.this, LoginActivity.class);
					FlagBean.couponflag1=true;
					startActivity(intent);
				}else{
				webview.loadUrl(GlobalConsts.my_coupon_Url);
				back_rl.setVisibility(View.VISIBLE);
				first_rl.setVisibility(View.GONE);
				beside_re.setVisibility(View.GONE);
				mid_ll.setVisibility(View.GONE);
				firstflag=false;
				head_tv.setText("我的优惠券");
				}
			}});
		// Returns to the market home and re-enables exit-on-back; it does not change first_rl or
		// back_rl.
		market_ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				webview.loadUrl(GlobalConsts.MAINURL+"/market/main_market.htm");
				beside_re.setVisibility(View.GONE);
				mid_ll.setVisibility(View.GONE);
				head_tv.setText("蚂蚁小市场");
				exitFlag=true;
			}
		});

		// Opens the shop panel: refreshes loginFlag from the global session, rereads the saved
		// ids, refreshes follow state, then loads the logos that fill the slots.
		first_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dimmed alpha is restored when the overlay closes or a page finishes loading.
				first_img.setAlpha(100);
				if(MyApplication.session!=null){
					loginFlag=true;
				}else{
					loginFlag=false;
				}
				mid_ll.setVisibility(View.VISIBLE);
				beside_re.setVisibility(View.VISIBLE);
			
				// Reads the saved ids for the request. shopMixIdList itself is not reloaded, so
				// matching still uses the in-memory order.
				shopMixIdString = recoShopsp.getString("shopMixId", "");
				new GetRefreshRecoShop(MainActivity.this).commit(shopMixIdString,new GetRefreshRecoShop.IsScuccessCallBack() {
					
					@Override
					public void isSuccess(boolean flag, ArrayList<HashMap<String, String>> arraylist) {
						if(flag){
							// This refresh rebuilds only follow state and shop ids;
							// thereCouponList keeps its previous contents.
							collShopList.clear();
							shopIdList.clear();
								for (int i = 0; i < shopMixIdList.size(); i++) {
									for (int j = 0; j < arraylist.size();j ++) {
										if(shopMixIdList.get(i).equals(arraylist.get(j).get("shopMixId"))){
											collShopList.add(arraylist.get(j).get("collShop"));
											shopIdList.add(arraylist.get(j).get("shopId"));
										}
									}
									if(collShopList.size()==i){//店铺已不在服务器返回的列表中
										collShopList.add("false");
										shopIdList.add("");
									}
								}
							
						}
						
					}
				});
				// Bitmap i fills slot i with titleList[i] and enables its clicks. Indices past 7
				// are ignored, and slots without a bitmap keep their earlier state.
				new LoadImageNet(MainActivity.this).loadListImage(imgUrlList, null,new LoadImageNet.ListImgcallback() {
					
					@Override
					public void isSuccess(boolean flag, ArrayList<Object> bitmapList) {
						if(flag){
							// This relies on bitmapList being in the same order as imgUrlList,
							// which was passed in, so the logo and title indices match.
							for (int i=0;i<bitmapList.size();i++) {
								switch (i) {
								case 0:
									clickflag1=true;
									cimg1.setVisibility(View.VISIBLE);
									cimg1.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv1.setText(titleList.get(i));
									break;
								case 1:
									clickflag2=true;
									cimg2.setVisibility(View.VISIBLE);
									cimg2.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv2.setText(titleList.get(i));
									break;
								case 2:
									clickflag3=true;
									cimg3.setVisibility(View.VISIBLE);
									cimg3.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv3.setText(titleList.get(i));
									break;
								case 3:
									clickflag4=true;
									cimg4.setVisibility(View.VISIBLE);
									cimg4.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv4.setText(titleList.get(i));
									break;
								case 4:
									clickflag5=true;
									cimg5.setVisibility(View.VISIBLE);
									cimg5.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv5.setText(titleList.get(i));
									break;
								case 5:
									clickflag6=true;
									cimg6.setVisibility(View.VISIBLE);
									cimg6.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv6.setText(titleList.get(i));
									break;
								case 6:
									clickflag7=true;
									cimg7.setVisibility(View.VISIBLE);
									cimg7.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv7.setText(titleList.get(i));
									break;
								case 7:
									clickflag8=true;
									cimg8.setVisibility(View.VISIBLE);
									cimg8.setImageBitmap((Bitmap)bitmapList.get(i));
									shop_tv8.setText(titleList.get(i));
									break;

								default:
									break;
								}
							}
						}
					}
				}); 

			}
		});

		// Mirrors the back-key branch of onKeyDown: history back, or a single load of the
		// page-supplied back URL.
		back_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back_img.setAlpha(100);
				if(!goBackFlag){
					webview.goBack();
				}else{
					goBackFlag=false;
					webview.loadUrl(header_backUrl);
				}
			}

		});
		// Opens the message list; the icon is dimmed here and restored to full alpha in onResume
		// while logged in.
		message_img.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				message_img.setAlpha(100);
				Intent intent=new Intent(MainActivity.this,MessageListActivity.class);
				startActivity(intent);
			}});
		// Logged in, the name opens the personal page in back mode; logged out, it opens the
		// native login screen.
		login_tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if("登录".equals(nameString)){
					FlagBean.loginflag=true;
					Intent intent=new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
				}else{
					mid_ll.setVisibility(View.GONE);
					beside_re.setVisibility(View.GONE);
					webview.loadUrl(GlobalConsts.Personal_Url);
					back_rl.setVisibility(View.VISIBLE);
					message_rl.setVisibility(View.VISIBLE);
					first_rl.setVisibility(View.GONE);
					firstflag=false;
				}
				
			}});
		beside_re.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Consumes every touch so taps on the panel background never reach the views
				// underneath.
				return true;
			}});
		
		ivDeleteText.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			etSearch.setText("");
		}
		});
		
		// Works as a cancel button: clears the query, hides the keyboard, then hides itself after
		// 100 ms.
		btnSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ivDeleteText.setVisibility(View.GONE);
				etSearch.setText("");
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
		        .hideSoftInputFromWindow(
		        		getCurrentFocus().getWindowToken(),
		                InputMethodManager.HIDE_NOT_ALWAYS);
				try {
					Thread.sleep(100);
					btnSearch.setVisibility(View.GONE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		
		// The clear icon is shown only while the search box holds text.
		etSearch.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0){
					ivDeleteText.setVisibility(View.GONE);
				}else{

					ivDeleteText.setVisibility(View.VISIBLE);
				}
			}});
		etSearch.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				btnSearch.setVisibility(View.VISIBLE);
				// Returning false lets the EditText still handle the touch, so focus and the
				// cursor work as usual.
				return false;
			}});
		// Only the keyboard's search action is consumed; other actions return false and get the
		// default handling.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				boolean flag = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏软键盘
					((InputMethodManager) etSearch.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					String searchWord = etSearch.getText().toString();
					// The one-argument URLEncoder.encode uses the platform default charset, unlike
					// the explicit UTF-8 used for scan results.
					webview.loadUrl(GlobalConsts.shopSearchUrl+URLEncoder.encode(searchWord));
					beside_re.setVisibility(View.GONE);
					mid_ll.setVisibility(View.GONE);
					first_rl.setVisibility(View.GONE);
					firstflag=false;
					back_rl.setVisibility(View.VISIBLE);
					flag = true;
					}

				return flag;
				}
		});
		
		
	}
	
	/**
	 * Runs on every return to the screen: installs fresh WebView listeners and clients, reloads
	 * login state from preferences and the global session, fetches the unread count, and registers
	 * the message receiver that onPause removes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// On each touch-down the page is scrolled one pixel and straight back, so the visible
		// position does not change; returning false leaves normal scrolling to the WebView.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					int temp_ScrollY = webview.getScrollY();
					webview.scrollTo(webview.getScrollX(),
							webview.getScrollY() + 1);
					webview.scrollTo(webview.getScrollX(), temp_ScrollY);// 滑动到原位置
					
					break;
				}
				return false;// 返回false,WebView才能处理
			}
		});
		// Pull-to-refresh reloads the current page; the page-finished handler below calls
		// RefreshScrollView on the widget.
		mPullRefreshWebview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				webview.reload();
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ContentUtil.makeLog("拦截URL", url);
				// Custom-scheme links cannot be loaded by the WebView, so each one handled here
				// must return true.
				if (url.startsWith("mymma://")) {//原生界面
					message_img.setVisibility(View.VISIBLE);//消息
					nav_more_img.setVisibility(View.GONE);//分享云
					if (url.contains("visit_shop")) {
						// Tools.splitUrl turns the link's query into a parameter map. shopName and
						// shopStrokesUrl must be present, because their values are passed straight
						// to decode.
						HashMap<String, String> hm = Tools.splitUrl(url);
						// The one-argument URLDecoder.decode uses the platform default charset.
						titleString = URLDecoder.decode(hm.get("shopName"));
						shopStrokesUrl = URLDecoder.decode(hm.get("shopStrokesUrl"));
						// Saves the visited shop as the current shop; setViews reads shopMixId on
						// the next start to open this shop page directly.
						SharedPreferences.Editor editor=sp.edit();
						  editor.putString("shopId", hm.get("shopId"));
						  editor.putString("shopMixId", hm.get("shopMixId"));
						  editor.putString("shopName", titleString);
						  editor.putString("shopStrokesUrl", shopStrokesUrl);
						  editor.commit();
						   back_rl.setVisibility(View.GONE);
						  first_rl.setVisibility(View.VISIBLE);
						  firstflag=true; 
						  head_tv.setText(titleString);
						  exitFlag=true;
						  // sessionId comes from preferences in onResume and is cleared on logout,
						  // so it decides whether the message button appears.
						  if(sessionId==null){
							  message_rl.setVisibility(View.GONE);
						  }else{
							  message_rl.setVisibility(View.VISIBLE);
						  }
							// Moves a known shop to the front, or puts a new id at the front.
							// Example: [a,b,c] with b becomes [b,a,c]; with d, k reaches 3 on the
							// last pass and the ids become [d,a,b,c].
							String mixid = hm.get("shopMixId");
							// k counts the ids checked without a match, and equals the list size
							// only after the last id fails. With an empty list the loop never runs
							// and the id is not added.
							int k=0;
							for (int i = 0; i < shopMixIdList.size(); i++) {//判断是否已在推荐店铺列表中
							
								if(mixid.equals(shopMixIdList.get(i))){
									shopMixIdList.remove(i);
									shopMixIdList.add(0, mixid);
									String temTitle = titleList.get(i);
									titleList.remove(i);
									titleList.add(0,temTitle);
									String temImgUrl = imgUrlList.get(i);
									imgUrlList.remove(i);
									imgUrlList.add(0, temImgUrl);
									String shopMixIdString = "";
									for (int j = 0; j < shopMixIdList.size(); j++) {
										shopMixIdString = shopMixIdString
												+ shopMixIdList.get(j) + ",";
									}
									shopMixIdString = shopMixIdString
											.substring(
													0,
													shopMixIdString.length() - 1);

									String titleString = "";
									for (int l = 0; l < titleList.size(); l++) {
										titleString = titleString + titleList.get(l)
												+ ",";
									}
									titleString = titleString.substring(0,
											titleString.length() - 1);

									String urlString = "";
									for (int m = 0; m < imgUrlList.size(); m++) {
										urlString = urlString + imgUrlList.get(m) + ",";
									}
									urlString = urlString.substring(0,
											urlString.length() - 1);

									SharedPreferences.Editor edit = recoShopsp.edit();
									edit.clear();
									edit.putString("countString",
											shopMixIdList.size() + "");
									edit.putString("shopMixId", shopMixIdString + "");
									edit.putString("titleString", titleString + "");
									edit.putString("urlString", urlString + "");
									edit.commit();
									break;
								}
								// Only reached when id i did not match, because a match breaks out
								// of the loop first.
								k++;
								if(k==shopMixIdList.size()){
									shopMixIdList.add(0,mixid);
									String shopMixIdString="";
									for (int j = 0; j < shopMixIdList.size(); j++) {
										
										shopMixIdString=shopMixIdString+shopMixIdList.get(j)+",";	
									}
									shopMixIdString=shopMixIdString.substring(0, shopMixIdString.length()-1);
									recoShopsp.edit().remove("shopMixId");
									// Only the id string is saved for a new shop; its title and
									// logo are added to the in-memory lists by the refresh
									// callback below, through the missing-count loop.
									recoShopsp.edit().putString("shopMixId", shopMixIdString).commit();
									break;
								}
							}
							 // Reads back the string just saved, so the request covers the
							 // reordered or extended id list.
							 shopMixIdString = recoShopsp.getString("shopMixId", "");
							 
							 
								// Same matching and padding as the refresh in onCreate. Here the
								// else branch is the normal path after a new id, filling its title
								// and logo from the server row.
								new GetRefreshRecoShop(MainActivity.this).commit(shopMixIdString,new GetRefreshRecoShop.IsScuccessCallBack() {
									
									@Override
									public void isSuccess(boolean flag, ArrayList<HashMap<String, String>> arraylist) {
										if(flag){
											thereCouponList.clear();
											collShopList.clear();
											shopIdList.clear();
											if(shopMixIdList.size()==titleList.size()){
												for (int i = 0; i < shopMixIdList.size(); i++) {
													for (int j = 0; j < arraylist.size();j ++) {
														if(shopMixIdList.get(i).equals(arraylist.get(j).get("shopMixId"))){
															thereCouponList.add(arraylist.get(j).get("thereCoupon"));
															collShopList.add(arraylist.get(j).get("collShop"));
															shopIdList.add(arraylist.get(j).get("shopId"));
														}
													}
													if(collShopList.size()==i){//店铺已不在服务器返回的列表中
														collShopList.add("false");
														shopIdList.add("");
													}
												}
												
												
											}else{
												for (int i = 0; i < shopMixIdList.size(); i++) {
													for (int j = 0; j < arraylist.size();j ++) {
														if(shopMixIdList.get(i).equals(arraylist.get(j).get("shopMixId"))){
															thereCouponList.add(arraylist.get(j).get("thereCoupon"));
															collShopList.add(arraylist.get(j).get("collShop"));
															shopIdList.add(arraylist.get(j).get("shopId"));
														}
													}
													if(collShopList.size()==i){//店铺已不在服务器返回的列表中
														collShopList.add("false");
														shopIdList.add("");
													}
												}
												
												int missing = shopMixIdList.size()-titleList.size();
												for (int i = 0; i < missing; i++) {
													for (int j = 0; j < arraylist.size();j ++) {
														if(shopMixIdList.get(i).equals(arraylist.get(j).get("shopMixId"))){
															imgUrlList.add(i, arraylist.get(j).get("logoUrl"));
															titleList.add(i, arraylist.get(j).get("shopName"));
														}
													}
												}
												
											}
											
										}
										
									}
								});
					      // The shop page itself is loaded by the page or by later navigation;
					      // this link only updates native state.
					      return true;
					}else if(url.contains("alipay")){
						// Builds an Alipay order from the link's out_trade_no, subject and
						// total_fee. It relies on PARTNER, SELLER, RSA_PRIVATE and appNotifyUrl
						// having come back earlier from a topay.htm fetch; otherwise they are
						// empty strings.
						HashMap<String, String> hm = Tools.splitUrl(url);
						rechargNumber = hm.get("out_trade_no");
						 
						// subject arrives URL-encoded and is decoded before going into the order
						// string; total_fee is used as it arrives.
						ptitle = URLDecoder.decode(hm.get("subject"));
						money = hm.get("total_fee");
						// 订单
						String orderInfo = getOrderInfo(ptitle, money);

						// 对订单做RSA 签名
						String sign = sign(orderInfo);
						try {
							// 仅需对sign 做URL编码
							sign = URLEncoder.encode(sign, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// 完整的符合支付宝参数规范的订单信息
						final String payInfo = orderInfo + "&sign=\"" + sign
								+ "\"&" + getSignType();

						// PayTask.pay blocks until the user finishes, so it runs on a new thread
						// and hands its result string to handler as message 2.
						Runnable payRunnable =new Runnable() {

							@Override
							public void run() {
								// 构造PayTask 对象
								PayTask alipay = new PayTask(MainActivity.this);
								// 调用支付接口
								String result = alipay.pay(payInfo);

								Message msg = new Message();
								msg.what = 2;
								msg.obj = result;
								handler.sendMessage(msg);
							}
						};

						// 在子线程中调用支付
						Thread payThread = new Thread(payRunnable);
						// Returns at once; the payment result reaches the UI only through
						// handleMessage case 2.
						payThread.start();
					
						return true;
						
				}else if(url.contains("wxpay")){
					// WeChat links carry the trade number as outTradeNo. The server call returns
					// the signed prepay fields that PayReq needs.
					HashMap<String, String> hm = Tools.splitUrl(url);
						rechargNumber = hm.get("outTradeNo");
						 
						// Every field copied into req comes from the server map; none of them is
						// computed on the device.
						new GetWXControl(MainActivity.this).commit(rechargNumber, new GetWXControl.GetWXback() {
							
							@Override
							public void isSuccess(boolean flag, Map<String, Object> map) {
								if(flag){
									req.appId = (String) map.get("appid");
									req.partnerId = (String) map.get("partnerid");
									req.prepayId = (String) map.get("prepayid");
									req.packageValue = (String) map.get("package");
									req.nonceStr = (String) map.get("noncestr");
									req.timeStamp = (String) map.get("timestamp");
									req.sign = (String)map.get("sign");	
									// Registers the server-provided appid just before sending, so
									// the request and the registration use the same id.
									msgApi.registerApp((String) map.get("appid"));
									msgApi.sendReq(req);
								}
								
							}
						});
					// The WeChat result is not handled in this method; it is returned to the page
					// only by navigation elsewhere.
					return true;
				}
				}
				
				// Any page on the main site switches the header to back mode and turns off
				// exit-on-back. Only the chat, login and logout cases return early; other pages
				// fall through to the final check and are loaded by the WebView.
				if(url.startsWith(GlobalConsts.MAINURL)){//普通界面
					back_rl.setVisibility(View.VISIBLE);
					first_rl.setVisibility(View.GONE);
					// Leaving exitFlag false lets onKeyDown use WebView history until a root page
					// sets it true again.
					exitFlag=false;
					if(url.contains("cart/mycart.htm")){
						firstflag=false;
						head_tv.setText("购物车");
					}
					if(url.contains("shop/all_goods.htm")){
						firstflag=false;
						head_tv.setText("所有商品");
					}
					if(url.contains("personal/home.htm")){
						firstflag=false;
						head_tv.setText("个人中心");
					}
					if(url.contains("shop/all_category.htm")){
						firstflag=false;
						head_tv.setText(titleString);
					}
					
					
					// The chat center without a receiver opens the native message list instead of
					// the web page.
					if(url.contains("chat/center.htm")&&!url.contains("receiveUserKey")){
					 Intent intent=new Intent(MainActivity.this,MessageListActivity.class);
					 startActivity(intent);
					 return true;
					}
					// With a receiver, the key is stored in FlagBean for the chat screen.
					// Logged-out users are sent to login first, and the key stays stored
					// meanwhile.
					if(url.contains("chat/center.htm")&&url.contains("receiveUserKey")){
					HashMap<String, String> hm = Tools.splitUrl(url);
					 FlagBean.receiveUserKey=hm.get("receiveUserKey");
						if("登录".equals(nameString)){
						FlagBean. loginflag=true;
						Intent intent = new Intent(MainActivity.this,LoginActivity.class);
						startActivity(intent);
						}else{
							Intent intent=new Intent(MainActivity.this, MessageActivity.class);
							FlagBean.shopflag=true;
							startActivity(intent);
						}
					 return true;
					}
					// The web login page is replaced by the native login screen. This check cannot
					// catch logout.htm, whose path does not contain login.htm.
					if(url.contains("login.htm")){
					//接自己写的登录界面
						Intent intent=new Intent(MainActivity.this,LoginActivity.class);
						 FlagBean.loginflag=true;
						startActivity(intent);
						 return true;
					}
					// Native logout: ends the analytics profile, clears session cookies and stored
					// user and shop data, disconnects the message socket, clears the global
					// session, and returns to the market home with the logged-out name.
					if(url.contains("logout.htm")){
		               
						// CookieSyncManager is created before CookieManager is used, and sync()
						// pushes the removal out.
						MobclickAgent.onProfileSignOff();// 退出统计账号
						// 清除WebView会话Cookie
		                CookieSyncManager.createInstance(MainActivity.this.getApplicationContext());
		                CookieManager cookieManager = CookieManager.getInstance();
		                cookieManager.setAcceptCookie(true);
		                cookieManager.removeSessionCookie();
		                CookieSyncManager.getInstance().sync();
									
						// Each preference removal is committed on its own, so every key is removed
						// even if a later commit fails.
						pref.edit().remove("sessionId").commit();
						pref.edit().remove("headUrl").commit();
						
						pref.edit().remove("nickname").commit();
						pref.edit().remove("userId").commit();
						pref.edit().remove("userMixId").commit();
						// The socket is closed only when it exists and is connected; the static
						// reference is then cleared.
						if (Myservice.mWebSocket!=null&&Myservice.mWebSocket.isConnected()) {
							Myservice.mWebSocket.disconnect();
							Myservice.mWebSocket=null;
						}
		              //  清除个人店铺信息
					    sp.edit().remove("shopId").commit();
				        sp.edit().remove("shopMixId").commit();
				        sp.edit().remove("shopName").commit();
				        sp.edit().remove("shopStrokesUrl").commit();
			              //  消除全局变量
				        MyApplication.session=null;
				        // Clearing MyApplication.session makes the next onResume treat the user as
				        // logged out and skip starting Myservice.
				        MyApplication.userMixId=null;
				        webview.loadUrl(GlobalConsts.MAINURL+"/market/main_market.htm");
						first_rl.setVisibility(View.VISIBLE);
						back_rl.setVisibility(View.GONE);
						message_rl.setVisibility(View.GONE);
						head_tv.setText("蚂蚁小市场");
						login_tv.setText("登录");
						nameString="登录";
						sessionId=null;
						return true;						
					}
					// The pay page still loads, since this branch does not return; the fetch fills
					// the Alipay fields in the background for a later alipay link.
					if(url.contains("topay.htm")){
						new GetAlipayProperty(MainActivity.this).commit(new GetAlipayProperty.GetAPback() {
							
							@Override
							public void isSuccess(boolean flag, HashMap<String, String> map) {
								if(flag){
									PARTNER=map.get("partner");
									SELLER=map.get("sellerEmail");
									RSA_PRIVATE = map.get("privateKey");
									appNotifyUrl=map.get("appNotifyUrl");
								}
								
							}
						});
					}
				}
				boolean flag ;
				// Product pages swap the message icon for the share icon and call the page
				// function getShareConfig; getShareInfo is the bridge method that stores share
				// data.
				if(url.startsWith("mymma://browse_pdt")){//浏览商品
					message_img.setVisibility(View.GONE);
					nav_more_img.setVisibility(View.VISIBLE);
					webview.loadUrl("javascript:getShareConfig()",null);
			        flag = true;
				}else{
					message_img.setVisibility(View.VISIBLE);//消息
					nav_more_img.setVisibility(View.GONE);//分享云
			        flag = false;
				}
				return flag;
			}
		});

		// Replaces the chrome client from setViews. On full load it restores the dimmed header
		// icons, runs RefreshScrollView on the pull widget, and calls the page function
		// getPageInfo, whose header data comes back through sendParam.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Only 100 counts as finished; intermediate progress values are ignored.
				if (newProgress == 100) {
						back_img.setAlpha(255);
						first_img.setAlpha(255);
						new RefreshScrollView(mPullRefreshWebview).execute();
					webview.loadUrl("javascript:getPageInfo()", null);
				}
			}
		});
		// With no stored nickname, nameString is "登录", the marker the click handlers use as the
		// logged-out test.
		nameString=pref.getString("nickname", "登录");
		
		login_tv.setText(nameString);
		FlagBean.loginflag=false;
		
		// Read again on each resume, because logging in on another screen stores a new session id
		// in preferences.
		sessionId = pref.getString("sessionId", null);
		
		topbelowll.setVisibility(View.GONE);
		// The global session, not sessionId, decides whether Myservice starts and the message
		// controls show.
		if(MyApplication.session!=null){
			Intent intentService = new Intent(MainActivity.this,
					Myservice.class);
			startService(intentService);

			loginFlag=true;
			message_rl.setVisibility(View.VISIBLE);
			message_img.setAlpha(255);
			message_ll.setBackgroundColor(Color.parseColor("#F2F2F2"));
			
			
			// These flags are consumed once, so the page opens only on the first resume after
			// logging in.
			if(FlagBean.maidaodeflag2){//这里做的是之前没登陆的，现在登陆了
				FlagBean.maidaodeflag2=false;
				webview.loadUrl(GlobalConsts.my_order_Url);
				back_rl.setVisibility(View.VISIBLE);
				first_rl.setVisibility(View.GONE);
				beside_re.setVisibility(View.GONE);
				mid_ll.setVisibility(View.GONE);
				firstflag=false;
			}
			if(FlagBean.couponflag2){
				FlagBean.couponflag2=false;
				webview.loadUrl(GlobalConsts.my_coupon_Url);
				back_rl.setVisibility(View.VISIBLE);
				first_rl.setVisibility(View.GONE);
				beside_re.setVisibility(View.GONE);
				mid_ll.setVisibility(View.GONE);
				firstflag=false;
			}
	       
			
		}else{
			loginFlag=false;
			message_rl.setVisibility(View.GONE);
		}
		// "0" hides both red dots; any other count string shows them.
		if(loginFlag){//已经登录了才有未读消息
		  new UnReadControl(MainActivity.this).commit(new UnReadControl.UnReadScuccessCallBack() {
				
				@Override
				public void isSuccess(boolean flag, String count) {
					if(flag){
						if("0".equals(count)){
							redpoint_img.setVisibility(View.GONE);
							below_redpoint_img.setVisibility(View.GONE);
						}else{
							redpoint_img.setVisibility(View.VISIBLE);
							below_redpoint_img.setVisibility(View.VISIBLE);
						}
					}
					
				}
			});
		}
		 
    	// A new receiver is registered on every resume and unregistered in onPause, so each
    	// register has a matching unregister.
    	IntentFilter intentFilter=new IntentFilter();
    	intentFilter.addAction(GlobalConsts.ReceiveMessageAaction);
    	mybroadcastReciver=new MyBroadcastReciver();
    	this.registerReceiver(mybroadcastReciver, intentFilter);
    	FlagBean.broadcastflag = true;

	}
	

	/**
	 * Stops analytics timing, removes the receiver registered in onResume, and clears
	 * FlagBean.broadcastflag.
	 */
	@Override
	protected void onPause() {
		ContentUtil.makeLog("newhome", "onpause");
		super.onPause();
        MobclickAgent.onPause(this);
        // This null check only guards a pause before the first onResume has registered a receiver.
        if(mybroadcastReciver!=null){
        this.unregisterReceiver(mybroadcastReciver);
        }
        FlagBean.broadcastflag=false;
        ContentUtil.makeLog("是否在聊天界面", MyApplication.isReceverChatMsg+"");
	}


	/**
	 * Checks in order: exitFlag means press twice to exit; otherwise, if there is history and the
	 * header is not at a root, back goes to the page-supplied URL or back in history. Anything
	 * else returns false so the system handles the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && exitFlag) {
			exitBy2Click();
		   ContentUtil.makeLog("back", "返回");
			flag = true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()
				&& !firstflag) {
			// A pending header_backUrl is used once instead of history, matching the back_rl
			// button.
			if(!goBackFlag){
				webview.goBack();
			}else{
				goBackFlag=false;
				webview.loadUrl(header_backUrl);
			}
			flag=true;
		} else {
			flag = false;
		}
		return flag;
	}

	
	
	/**
	 * The first press shows a toast and arms isExit for 2000 ms through a Timer. Example: press at
	 * 0 s and again at 1.5 s exits; a second press at 2.5 s only shows the toast again.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		// isExit is static, so the armed state is shared by every instance until the Timer thread
		// resets it.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒内没有再按返回键则取消退出

		} else {
			// finish alone would close only this activity; System.exit(0) then ends the whole
			// process.
			this.finish();
			System.exit(0);
		}
	}

	/**
	 * Boxed Boolean; the check above compares its value after unboxing.
	 */
	private static Boolean isExit = false;
	
	/**
	 * Only RESULT_OK is handled, whatever the request code. data must then carry a "result" extra,
	 * because it is used without a null check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理二维码扫描结果
		switch (resultCode) {
		// A scan of digits only is treated as a barcode and searched on the site; any other text
		// opens in SelfWebview as a URL.
		case RESULT_OK:
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			// isNumeric returns true for an empty string, so an empty scan result takes the search
			// path with an empty value.
			boolean isNumber=isNumeric(scanResult);
			if(isNumber){
				String keyword=null;
				try {
					keyword=URLEncoder.encode(scanResult,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Example: the result 6901234567892 gives saoyisaoUrl&searchVal=6901234567892;
				// digits are unchanged by UTF-8 URL encoding.
				String searchUrl=saoyisaoUrl+"&searchVal="+keyword;
				ContentUtil.makeLog("搜索URL", searchUrl);
				webview.loadUrl(searchUrl);
			}else{
				ContentUtil.makeToast(this, "不是条形码");
				// The raw scan text is passed without checks as the url extra.
				Intent intent=new Intent(this, SelfWebview.class);
				intent.putExtra("url", scanResult);
				startActivity(intent);
			}
			break;
		}
	}
	//判断是否是数字
	public static boolean isNumeric(String str) {
	    // Scans from the last character back and stops at the first non-digit: "123" gives true,
	    // "12a" false, and "" true because the loop never runs. Character.isDigit also accepts
	    // non-ASCII Unicode digits.
	    int i = str.length();
	    while (--i >= 0) {
	      if (!Character.isDigit(str.charAt(i)))
	        return false;
	    }
	    return true;
	  }
	
	/**
	 * 查询是否存在支付宝账户
	 */
	public void check(View v) {
		// checkAccountIfExist blocks, so it runs on a new thread and posts a Boolean to handler as
		// message 3, which shows it in a toast.
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(MainActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();
				Message msg = new Message();
				msg.what = 3;
				msg.obj = isExist;
				MainActivity.this.handler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}
	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		// Shows the Alipay SDK version string as a toast.
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();

	}
	
	/**
	 * Builds key="value" pairs joined by & from PARTNER, SELLER, rechargNumber and appNotifyUrl,
	 * so it must run after the alipay link has set rechargNumber. Example:
	 * partner="P"&seller_id="S"&out_trade_no="N"&subject="T"&total_fee="1.00"…
	 */
	public String getOrderInfo(String subject, String price) {
		// 合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + rechargNumber + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + appNotifyUrl + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间：30分钟
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		// The caller appends &sign="…"&sign_type="RSA" to this exact string, so the signature
		// covers everything returned here.
		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		// Signs with the key last fetched by GetAlipayProperty; the caller URL-encodes the result
		// before adding it.
		return SignUtils.sign(content, RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		// This label goes into payInfo next to the signature and must match the RSA signing done
		// in sign.
		return "sign_type=\"RSA\"";
	}
	 /**
	  * Only the message action is registered, and each broadcast just shows both red dots; no
	  * count is kept, and the dots are hidden again only by an unread count of "0".
	  */
	 private class MyBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared again even though the filter already limits it, and getAction
			// must be non-null for equals.
			if(intent.getAction().equals(GlobalConsts.ReceiveMessageAaction)){
				redpoint_img.setVisibility(View.VISIBLE);
				below_redpoint_img.setVisibility(View.VISIBLE);
			}
			
		}

	    }

	private void showShare() {
        // 缓存文件名取图片URL的MD5
		File file = new File(getExternalCacheDir(), MD5Utils.MD5(sharedpic));
		// The share image is cached under the MD5 of its URL and passed to OnekeyShare by this
		// path, not as the loaded bitmap.
		final String imgPath = file.getPath();
		// The share dialog is built only inside this callback, after the image load, so the image
		// path refers to a downloaded file.
		new LoadImageControl(this).loadHeadImage3(sharedpic, file,
				new LoadImageControl.Imgcallback() {
					
					@Override
					public void callback(Bitmap img) {
						// ShareSDK is initialised on each share, just before the OnekeyShare
						// dialog is built.
						ShareSDK.initSDK(MainActivity.this);
						 OnekeyShare oks = new OnekeyShare();
						 
						 Bitmap enableLogo = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.shared_copy);
						 Bitmap disableLogo =BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.shared_copy);
						 // The extra copy-link button puts sharedUrl on the clipboard using the
						 // older setText API.
						 View.OnClickListener listener = new View.OnClickListener() {
						 @SuppressLint("NewApi")
						 public void onClick(View v) {
							 //获取剪贴板管理器：
						ClipboardManager clip = 
						     (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						// 设置剪贴板的内容
						clip.setText(sharedUrl);
						ContentUtil.makeToast(MainActivity.this, "已复制到黏贴板");
						 }
						 };
						 // The same drawable serves as both the enabled and disabled logo of the
						 // copy-link button.
						 oks.setCustomerLogo(enableLogo, disableLogo,"复制链接", listener);

						// 关闭sso授权
						oks.disableSSOWhenAuthorize(); 

						// 分享标题
						oks.setTitle(sharedtitle);
						// 标题链接
						oks.setTitleUrl(sharedUrl);
						// 分享文本
						oks.setText(sharedcontent);
						// 图片的本地路径
						oks.setImagePath(imgPath);
						// 分享链接
						oks.setUrl(sharedUrl);
						// 评论
						oks.setComment(sharedcontent);
						// 网站名称
						oks.setSite(sharedUrl);
						// 网站地址
						oks.setSiteUrl(sharedUrl);

						// 启动分享GUI
						oks.show(MainActivity.this);
			
			}});    
    }
	
	public class WebAppInterface { 
		/**
		 * Stored only when the interface is created; no bridge method reads it.
		 */
		@SuppressWarnings("unused")
		Context mContext;
		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			this.mContext = c;
		}
		@JavascriptInterface
		public void sendParam(String json){
			 JSONObject jo;
				try {
					jo = new JSONObject(json);
					// getString throws when a key is missing. A missing header_backUrl leaves
					// header_title updated but skips the handler message.
					header_title = jo.getString("header_title");
					header_backUrl = jo.getString("header_backUrl");
					 // Only the what code is sent; handleMessage reads the two header fields just
					 // written.
					 handler.sendEmptyMessage(1);	 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
		}
		/**
		 * Stores share data for showShare; url, title and content are saved one by one before the
		 * pics array is read.
		 */
		@JavascriptInterface
		public void getShareInfo(String json){
			JSONObject jo;
		   try {
			   jo = new JSONObject(json);
			   sharedUrl = jo.getString("url");			   
			   sharedtitle = jo.getString("title");
			   sharedcontent = jo.getString("content");
			   // Only the first picture is used; an empty or missing pics array throws after the
			   // other three fields have already been saved.
			   JSONArray ja = jo.getJSONArray("pics");
			   sharedpic=ja.getString(0);
		   } catch (JSONException e) {
			e.printStackTrace();
		  }
		}
		
	}

}
