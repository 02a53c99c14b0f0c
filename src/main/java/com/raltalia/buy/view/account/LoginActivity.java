/*
 * Runs the login screen. On creation it closes any web socket still open in Myservice, pre-fills
 * the phone field with the last saved username and shows a shop image whose URL comes from a
 * private preference file. The submit button checks the phone and password lengths, then hands
 * both to LoginControl; its success callback saves the session and user details to default
 * preferences and MyApplication, sets two cookies and updates FlagBean flags. FlagBean.loginflag
 * then decides whether MainActivity opens or the screen simply closes. Two text watchers keep the
 * submit button enabled only while both fields hold text.
 */
package com.raltalia.buy.view.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.FlagBean;
import com.raltalia.buy.bean.UserInfoBean;
import com.raltalia.buy.main.MainActivity;
import com.raltalia.buy.main.R;
import com.raltalia.buy.net.LoadImageControl;
import com.raltalia.buy.net.LoginControl;
import com.raltalia.buy.service.Myservice;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends Activity{

	private RelativeLayout registerRl;
	private TextView close_tv,forgetTv,commitTv;
	private EditText telEt,passwordEt;
	/**
	 * sp reads the shop file named by GlobalConsts.SHOPIDFILENAME; pref is the default preference
	 * file that holds the saved login details.
	 */
	private SharedPreferences sp,pref;
	private ImageView login_iv;
	/**
	 * Holds the shop image URL; it becomes null when the preference entry is absent.
	 */
	private String imgString = "";
	private String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		sp = this.getSharedPreferences(GlobalConsts.SHOPIDFILENAME, MODE_PRIVATE);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when no login has been saved yet; setText(null) then leaves the phone field empty.
		username = pref.getString("username", null);
		
		// The static socket is disconnected and cleared on entering this screen, so no connection
		// from an earlier session stays open during login.
		if(Myservice.mWebSocket!=null&&Myservice.mWebSocket.isConnected()){
			Myservice.mWebSocket.disconnect();
			Myservice.mWebSocket=null;
		}
		
		// setViews must run first, because the listeners read the view fields it assigns.
		setViews();
		setListeners();
		
	}
	
	private void setViews()
	{
		registerRl=(RelativeLayout) findViewById(R.id.Login_register_rl);
		telEt=(EditText) findViewById(R.id.login_telephone_et);
		passwordEt=(EditText) findViewById(R.id.login_password_et);
		commitTv=(TextView) findViewById(R.id.login_tv);
		close_tv=(TextView) findViewById(R.id.close_tv);
		forgetTv=(TextView) findViewById(R.id.login_forget_tv);
		login_iv=(ImageView) findViewById(R.id.login_iv);
		
		// A null URL skips loading and keeps the image from the layout.
		imgString = sp.getString("shopStrokesUrl", null);
		if(imgString!=null)new LoadImageControl(this).loadHeadImage(imgString, login_iv, null);
		
		telEt.setText(username);
	}
	
	private void setListeners()
	{
		close_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		registerRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);	
			}
		});
		
		commitTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String tel=telEt.getText().toString();
				String password=passwordEt.getText().toString();
				// Checks run in order and only the first failure shows a toast; a 10-digit number
				// such as 1380013800 stops here.
				if (tel.length()!=11) {
					ContentUtil.makeToast(LoginActivity.this, "请输入11位手机号");
				}else if (password.length()<1) {
					ContentUtil.makeToast(LoginActivity.this, "请输入密码");
				}else if (password.length()<6) {
					ContentUtil.makeToast(LoginActivity.this, "密码长度至少六位，小于十六位");
				}else if (password.length()>15) {
					ContentUtil.makeToast(LoginActivity.this, "密码长度至少六位，小于十六位");
				}else {
					LoginControl lc=new LoginControl(LoginActivity.this);
					// Only a true result is handled; on false the callback does nothing and the
					// screen stays open.
					lc.Login(tel, password, new LoginControl.IsScuccessCallBack() {
						// This field shadows the activity's pref field and is assigned inside the
						// callback before use.
						private SharedPreferences pref;
						
						@Override
						public void isSuccess(boolean result,String sessionid,String isSetShop,UserInfoBean userinfobean) {
							if (result) {
								// Records the sign-in with the analytics library, keyed by the
								// phone number.
								MobclickAgent.onProfileSignIn(tel);
								// Stored statically so other classes can read the session without
								// going through preferences.
								MyApplication.session=sessionid;
								
								pref=PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
								
								// Each entry uses its own edit and a synchronous commit;
								// "username" is the key onCreate reads back to pre-fill the phone
								// field.
								pref.edit().putString("username", tel).commit();
								pref.edit().putString("sessionId", sessionid).commit();
								
								// The user bean is dereferenced without a null check, so a
								// successful result must come with one.
								String headUrl=userinfobean.getHeadIvUrl();
								pref.edit().putString("headUrl", headUrl).commit();
								
								String nickname=userinfobean.getNickName();
								pref.edit().putString("nickname", nickname).commit();
								
								String userId=userinfobean.getUserId();
								pref.edit().putString("userId", userId).commit();
								
								String userMixId=userinfobean.getUserMixId();
								// The mixed id is kept both in MyApplication and in preferences,
								// like the session id.
								MyApplication.userMixId=userMixId;
								pref.edit().putString("userMixId", userMixId).commit();

								// The session id and mixed id are also set as cookies for the
								// GlobalConsts.CookiesKey domain at path "/".
								HttpUtils.setCookie("MAYI_SHOP_MSID", sessionid, GlobalConsts.CookiesKey, "/", LoginActivity.this);
								HttpUtils.setCookie("USER_MIX_ID", userMixId, GlobalConsts.CookiesKey, "/", LoginActivity.this);
								
								// For each pair, a set first flag is cleared and its second flag
								// set; pairs whose first flag is unset stay unchanged.
								if (FlagBean.maidaodeflag1) {
									FlagBean.maidaodeflag1 = false;
									FlagBean.maidaodeflag2 =true;
								}
								
								if(FlagBean.couponflag1){
									FlagBean.couponflag1 = false;
									FlagBean.couponflag2 = true;
								}
								
								// With loginflag false, MainActivity is started and this screen
								// closes; with it true, the flag is reset and the screen just
								// closes, returning to the activity below.
								if (!FlagBean.loginflag) {
									Intent intent=new Intent(LoginActivity.this, MainActivity.class);
									startActivity(intent);									
									finish();
								}else {
									FlagBean.loginflag = false;
									finish();
								}
							}
						}
					});
				}
			}
		});
		
		forgetTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(LoginActivity.this, ForgetPasswordActivity.class);
				startActivity(intent);
			}
		});
		
		
		// Uses s for this field's new text and reads the other field directly, so clearing either
		// field disables the button.
		telEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ((passwordEt.getText().length()>0)&&(s.toString().length()>0)) {
					commitTv.setEnabled(true);
					commitTv.setBackgroundResource(R.drawable.corner_red_bg);
				}else {
					commitTv.setEnabled(false);
					commitTv.setBackgroundResource(R.drawable.corner_red_bg_false);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Mirrors the phone watcher with the roles of the two fields swapped.
		passwordEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ((telEt.getText().length()>0)&&(s.toString().length()>0)) {
					commitTv.setEnabled(true);
					commitTv.setBackgroundResource(R.drawable.corner_red_bg);
				}else {
					commitTv.setEnabled(false);
					commitTv.setBackgroundResource(R.drawable.corner_red_bg_false);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels outstanding HTTP work through HttpUtils when the screen is destroyed.
		HttpUtils.cancel();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume calls keep the analytics session timing for this screen.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onRestart() {
		// Only calls the superclass; there is no extra restart handling.
		super.onRestart();
	}

}
