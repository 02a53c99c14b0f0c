/*
 * Runs the second registration step, where the user enters the SMS code. On creation, if
 * MyApplication.messageCanPost is set, it submits the phone number and password from the intent
 * extras, stores the returned session in MyApplication, and starts a 120-second countdown thread
 * that posts each remaining second to the handler. The handler disables the resend label while
 * counting and re-enables it at zero. Tapping the label requests another code with that stored
 * session and starts another countdown. The commit button, enabled only while the code field has
 * text, verifies the code; on success it saves credentials and session, sets cookies, opens login
 * and closes this screen and the registration screen.
 */
package com.raltalia.buy.view.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.UserInfoBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.net.CheckMessageControl;
import com.raltalia.buy.net.RegisterControl;
import com.raltalia.buy.net.SendMessageControl;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.umeng.analytics.MobclickAgent;

public class CheckNumActivity extends Activity {
	private RelativeLayout backRl;
	private EditText checkEt;
	public TextView timeTv;
	private TextView commit;
	/**
	 * Filled from the launching intent and reused for the resend request, the verify request and
	 * the saved preferences.
	 */
	private String tel;
	private String password;
	
	/**
	 * Gates every countdown thread: a tick sleeps and posts only while this is true, and onDestroy
	 * sets it false so running loops stop updating the label once the screen is gone.
	 */
	private boolean ispost = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checknum);
		
		tel = getIntent().getExtras().getString("tel");
		password = getIntent().getExtras().getString("password");
		
		// The registration request, and so the first code and countdown, is made here only when
		// this application-wide flag is set; otherwise nothing is sent until the user taps the
		// timer label.
		if(MyApplication.messageCanPost){
			new RegisterControl(CheckNumActivity.this).commit(tel, password, new RegisterControl.PostIsScuccessCallBack(){

				@Override
				public void postisSuccess(boolean result,String session) {
					if(result){
						// Stored application-wide because the resend and verify requests below
						// read the session back from MyApplication.Messagesession.
						MyApplication.Messagesession = session;
						ispost = true;
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								ContentUtil.makeLog("ispost", ispost+"");
								// Counts 120 down to 0, posting one message after each one-second
								// sleep, so the label shows 120 after the first second and the
								// final tick delivers arg1 == 0, which restores the label.
								for(int i=120 ; i>=0; i--){
									if(ispost){
										try {
											Thread.sleep(1000);
											Message msg = handler.obtainMessage();
											msg.arg1 = i;
											 handler.sendMessage(msg);
											 ContentUtil.makeLog("t1", i+"");
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}).start();
					}
				}});
		}
		
		setViews();
		setListeners();
	}
	public Handler handler = new Handler(){
		 @Override
         //重写handleMessage来更新UI界面
         public void handleMessage(Message msg) {
			 // Zero marks the end of the countdown; any other value is the number of seconds left,
			 // shown on the disabled label so it cannot be tapped again until the count ends.
			 if(msg.arg1!=0){
				 String time = msg.arg1 + "";
				 
				 timeTv.setEnabled(false);
				 timeTv.setText(time);
			 }else{
				 timeTv.setText("获取验证码");
				 timeTv.setEnabled(true);
			 }
		 }
	 };

	private void setViews() {
		backRl = (RelativeLayout) findViewById(R.id.addshop_back_rl);
		checkEt = (EditText) findViewById(R.id.register2_checknum_et);
		timeTv = (TextView) findViewById(R.id.register2_time_tv);
		commit = (TextView) findViewById(R.id.register2_commit_tv);
	}

	private void setListeners() {
		backRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				finish();
			}
		});
		
		checkEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only emptiness is checked here; the commit handler rechecks the length before
				// sending anything.
				if(s.toString().length()>0){
					commit.setEnabled(true);
					commit.setBackgroundResource(R.drawable.corner_red_bg);
				}else{
					commit.setEnabled(false);
					commit.setBackgroundResource(R.drawable.corner_red_bg_false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		timeTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Resend reuses the session saved by the registration callback rather than
				// starting a new one.
				new SendMessageControl(CheckNumActivity.this).commit(tel, MyApplication.Messagesession,new SendMessageControl.IsScuccessCallBack(){

					@Override
					public void isSuccess(boolean result) {
						// Each successful send starts its own countdown thread.
						if(result)
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									ContentUtil.makeLog("ispost", ispost+"");
									for(int i=120 ; i>=0; i--){
										if(ispost){
											try {
												Thread.sleep(1000);
												Message msg = handler.obtainMessage();
												msg.arg1 = i;
												 handler.sendMessage(msg);
												 ContentUtil.makeLog("t1", i+"");
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}).start();
					}});
			}
		});
		
		commit.setOnClickListener(new View.OnClickListener() {
			private String message;

			@Override
			public void onClick(View arg0) {
				message =checkEt.getText().toString(); 
				
				// An empty code shows a toast and sends no request.
				if(message.length()<1){
					ContentUtil.makeToast(CheckNumActivity.this, "请输入验证码");
				}else{
					new CheckMessageControl(CheckNumActivity.this).commit(tel,message,MyApplication.Messagesession,new CheckMessageControl.CheckIsScuccessCallBack(){

						private SharedPreferences pref;

						@Override
						public void checkisSuccess(boolean result, String session,UserInfoBean userinfobean) {
							// On success the username, password, sessionId and userMixId are each
							// committed separately to the default preferences, the session is also
							// set application-wide and as two cookies, and only then is login
							// opened.
							if(result){
								pref = PreferenceManager
										.getDefaultSharedPreferences(CheckNumActivity.this);
								pref.edit().putString("username", tel)
										.commit();
								pref.edit().putString("password", password)
										.commit();
								pref.edit().putString("sessionId", session).commit();
								String userMixId = userinfobean.getUserMixId();
								pref.edit().putString("userMixId", userMixId).commit();
								MyApplication.session = session;
								HttpUtils.setCookie("MAYI_SHOP_MSID", session, GlobalConsts.CookiesKey, "/", CheckNumActivity.this);    //session cookie设置
								HttpUtils.setCookie("USER_MIX_ID", userMixId, GlobalConsts.CookiesKey, "/", CheckNumActivity.this);
								
								Intent intent = new Intent(CheckNumActivity.this, LoginActivity.class);
								startActivity(intent);
								CheckNumActivity.this.finish();
								
								//结束注册页面
								RegisterActivity.instance.finish();
							}
						}});
				}
			}
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//进行隐藏软键盘操作
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any touch that reaches the activity hides the soft keyboard, and whether it was hidden
		// becomes the touch-consumed result.
		return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}
	protected void onDestroy() {
		super.onDestroy();
		HttpUtils.cancel();
		// Stops running countdown loops from sleeping and posting to the handler after the
		// activity is destroyed.
		ispost = false;
	}
	@Override
	protected void onPause() {
		super.onPause();
		//友盟
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//友盟
		MobclickAgent.onResume(this);
	}
	/**
	 * 获取国家代码
	 * @return
	 */
	public String getSimCountry() {
	    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // Takes the first three characters of the SIM operator string as the country code.
	    return telManager.getSimOperator().substring(0,3);
	}
	 
	/**
	 * 获取运营商网络代码
	 * @return
	 */
	public String getSimNum() {
	    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    String countryNum = getSimCountry();
	    String simCode = telManager.getSimOperator();
	    // Returns what follows the country code; for example an operator string of 12345 gives 123
	    // from getSimCountry and 45 here.
	    return simCode.substring(countryNum.length(), simCode.length() );
	}
}
