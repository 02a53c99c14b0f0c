/*
 * Holds the fixed strings the app uses: server endpoint addresses, cookie domain values,
 * preference keys, broadcast action names and a download address. All are compile-time constants,
 * so classes that refer to them get the values inlined and must be recompiled when one changes.
 */
package com.raltalia.buy.util;

public class GlobalConsts {

	public static final String MAINURL="http://m.shopapp.example";

	public static final String Login_Url="http://m.shopapp.example/api/login/dologin.htm";  //登录

	public static final String Logout_Url="http://m.shopapp.example/api/login/logout.htm";  //退出登录

	public static final String SendMessage_Url="http://m.shopapp.example/api/register/sendmbcode.htm";  //获取信息验证码

	public static final String CheckMessage_Url="http://m.shopapp.example/api/register/activeuser.htm";  //注册账号

	public static final String ForgetSendMessage_Url="http://m.shopapp.example/api/pwd/sendmbcode.htm";  //找回密码发送信息

	/**
	 * ForgetCheckMessageControl.commit sends its request to this endpoint.
	 */
	public static final String ForgetCheckMessage_Url="http://m.shopapp.example/api/pwd/resetpwd.htm";  //找回密码提交信息

	public static final String Register_Url="http://m.shopapp.example/api/register/regmobilephone.htm";  //用户注册

	public static final String RecoShop_Url="http://m.shopapp.example/api/recommend/get_recommend_shop.htm";   //推荐商铺

	public static final String Info_Url="http://m.shopapp.example/api/article/my_article_list.htm";    //首页文章列表

	/**
	 * Ends at an empty query parameter, so the value is appended directly to this string.
	 */
	public static final String Coupon_Url="http://m.shopapp.example/coupon/show_coupon_lot_list.htm?mixId=";  //参与促销列表

	public static final String Collect_Shop_Url="http://m.shopapp.example/api/shop/collect_shop.htm";  //收藏店铺

	public static final String Uncollect_Shop_Url="http://m.shopapp.example/api/shop/uncollect_shop.htm";   //取消收藏店铺

	public static final String MARKET_Url="http://m.shopapp.example/market/mayi_market.htm";     //蚂蚁超市

	public static final String GetWX_Url="http://m.shopapp.example/api/pay/wx_place_order.htm";   //获取订单支付信息

	public static final String Shopinfos_Url="http://m.shopapp.example/api/shop/get_shopinfos.htm";   //获取店铺

	public static final String USER_Url="http://m.shopapp.example/api/user/mixid.htm";     //个人中心

	public static final String transferSearch_Url="http://m.shopapp.example/transfer/go_search.htm";     //模糊搜索转发接口

	public static final String shopSearchUrl="http://m.shopapp.example/shop/to_search.htm?pdtName=";   //搜索结果页面

	public static final String my_order_Url="http://m.shopapp.example/order/my_order.htm";      //我的订单

	public static final String my_coupon_Url="http://m.shopapp.example/coupon/show_my_coupon.htm";   //优惠券


	/**
	 * Both cookie values are host names without a scheme, unlike the endpoint constants.
	 */
	public static final String CookiesUrl="shopapp.example";

	/**
	 * This is CookiesUrl with a leading dot, the cookie domain form that also matches subdomains.
	 */
	public static final String CookiesKey=".shopapp.example";

	public static final String Personal_Url="http://m.shopapp.example/personal/home.htm";       //个人中心

	/**
	 * Ends with a slash, so a path segment follows when the string is extended.
	 */
	public static final String Shop_Url="http://m.shopapp.example/shop/";      //店铺

	public static final String ScanqrLogin_Url="http://m.shopapp.example/api/scan/qrcode_login.htm";   //扫码登录

	public static final String GetUnRead_Url="http://m.shopapp.example/api/chat/unread.htm";   //获取未读消息

	public static final String GetMessageList_Url="http://m.shopapp.example/api/chat/messages.htm";  //历史消息列表

	public static final String GetMessage_Url="http://m.shopapp.example/api/chat/history.htm";     //获取全部消息

	/**
	 * Like the coupon and search addresses, this ends at an open query parameter whose value is
	 * concatenated on.
	 */
	public static final String Orderdetail_Url="http://m.shopapp.example/order/detail.htm?orderSn=";   //订单详情

	public static final String Service_Agreement_Url="http://m.shopapp.example/user_service_agreement.htm"; //服务协议

	/**
	 * Myservice.initWebSocket appends the user mix id to this prefix, then adds the session as the
	 * MAYI_SELLER_MSID parameter.
	 */
	public static final String WebSocket_Url="ws://im.shopapp.example/websocket?REQUEST_FROM=SELLER_MOBILE_REQUEST&USER_MIX_ID=";  //聊天，连接时接上用户和session

	public static final String MD5_VALUE="<MD5_VALUE_PLACEHOLDER>"; //MD5加密校验值

	/**
	 * This key and SHOPIDFILENAME are preference names rather than addresses.
	 */
	public static final String RECOMMENTSHOP="recommentshop";     //shareprefroce key值 

	public static final String SHOPIDFILENAME="shoppingIdFileName";   //shareprefroce 店铺id;

	public static final String SendError_Url="http://m.shopapp.example/api/savelog.htm";   //发送错误日志

	public static final String PAY_SUCCESS_Url="http://m.shopapp.example/pay/success.htm?o=";   //支付成功跳转url

	public static final String PAY_FAIL_Url="http://m.shopapp.example/pay/fail.htm?o=";   //支付失败跳转url

	public static final String loadVersion_Url="http://m.shopapp.example/api/login/getMinVerForAndroid.htm";   //新版本更新请求

	public static final String PrintBind_Url="http://m.shopapp.example/api/scan/print_bind.htm";   //打印机绑定

	public static final String APP_DownLoadAddress="http://s.static.shopapp.example/download/ShopApp_official.apk"; //下载地址

	/**
	 * SendMessageAaction and ReceiveMessageAaction are intent action names, so sender and receiver
	 * must use the exact same string.
	 */
	public static final String SendMessageAaction="com.mayiBuy.action.sendMessage"; //发送消息Aaction

	/**
	 * Myservice broadcasts each incoming chat payload under this action, in the message extra.
	 */
	public static final String ReceiveMessageAaction="com.mayiBuy.action.receiveMessage"; //接受消息Aaction

	public static final String Alipay_Property_Url ="http://m.shopapp.example/api/pay/get_alipay_property.htm";   //获取支付宝配置信息
}
