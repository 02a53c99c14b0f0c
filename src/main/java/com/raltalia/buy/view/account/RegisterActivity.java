/*
 * Handles the first registration step. It shows the same shop image as the login screen, opens the
 * service agreement in the Web activity, and checks the phone and password before passing both to
 * CheckNumActivity for the next step. A static instance field exposes the live activity to other
 * classes. Two text watchers enable the register button only while both fields hold text.
 */
package com.raltalia.buy.view.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalia.buy.main.R;
import com.raltalia.buy.net.LoadImageControl;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.util.HttpUtils;
import com.raltalia.buy.view.web.Web;
import com.umeng.analytics.MobclickAgent;

public class RegisterActivity extends Activity{
	/**
	 * Set to this activity in onCreate and never cleared in this class, so it keeps pointing at
	 * the last one created.
	 */
	public static RegisterActivity instance=null;
	private RelativeLayout backRl;
	private TextView register_tv,user_agreement_tv;
	private EditText register_telephone_et,register_password_et;
	private ImageView backIv,register_iv;
	private String imgString = "";
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		instance=this;
		// Opens the private shop preference file that also supplies the login screen's image URL.
		sp = this.getSharedPreferences(GlobalConsts.SHOPIDFILENAME, MODE_PRIVATE);
		setViews();
		setListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume calls report this screen's timing to the analytics library.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	private void setViews(){
		user_agreement_tv=(TextView) findViewById(R.id.user_agreement_tv);
		backRl=(RelativeLayout) findViewById(R.id.back_rl);
		register_tv=(TextView) findViewById(R.id.register_tv);
		register_telephone_et=(EditText) findViewById(R.id.register_telephone_et);
		register_password_et=(EditText) findViewById(R.id.register_password_et);
		backIv=(ImageView) findViewById(R.id.backIv);
		register_iv=(ImageView) findViewById(R.id.register_iv);
		// The "shopStrokesUrl" entry comes from the same private file the login screen uses. A null value
		// leaves the layout image in place.
		imgString = sp.getString("shopStrokesUrl", null);
		if(imgString!=null)new LoadImageControl(this).loadHeadImage(imgString, register_iv, null);
	}
	
	private void setListeners(){
		backRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// ImageView.setAlpha(int) takes 0 to 255, so 100 dims the back arrow just before
				// the screen closes.
				backIv.setAlpha(100);
				finish();
			}
		});
		
		user_agreement_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Web reads its page title and address from the "title" and "url" extras.
				Intent intent=new Intent(RegisterActivity.this, Web.class);
				intent.putExtra("title", "用户服务协议");
				intent.putExtra("url", GlobalConsts.Service_Agreement_Url);
				startActivity(intent);
			}
		});
		
		register_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String tel=register_telephone_et.getText().toString();
				String password=register_password_et.getText().toString();
				//手机号码须为11位，密码至少6位；验证码在下一步校验
				if (tel.length()!=11) {
					ContentUtil.makeToast(RegisterActivity.this, "请输入11位手机号");
				}else if (password.length()<6) {
					ContentUtil.makeToast(RegisterActivity.this, "请输入6到16位密码");
				}else {
					// The next screen receives the values under the keys "tel" and "password";
					// this activity stays on the back stack beneath it.
					Intent intent=new Intent(RegisterActivity.this, CheckNumActivity.class);
					intent.putExtra("tel", tel);
					intent.putExtra("password", password);
					startActivity(intent);
				}
			}
		});
		
		// Uses s for the phone field's new text and reads the password field directly, so an empty
		// field on either side disables the button.
		register_telephone_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ((register_password_et.getText().length()>0)&&(s.toString().length()>0)) {
					register_tv.setEnabled(true);
					register_tv.setBackgroundResource(R.drawable.corner_red_bg);
				}else {
					register_tv.setEnabled(false);
					register_tv.setBackgroundResource(R.drawable.corner_red_bg_false);
				}
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Mirrors the phone watcher with the two fields swapped.
		register_password_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if ((register_telephone_et.getText().length()>0)&&(s.toString().length()>0)) {
					register_tv.setEnabled(true);
					register_tv.setBackgroundResource(R.drawable.corner_red_bg);
				}else {
					register_tv.setEnabled(false);
					register_tv.setBackgroundResource(R.drawable.corner_red_bg_false);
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
		// Cancels outstanding HTTP work through HttpUtils when the screen is destroyed, as the
		// login screen does.
		HttpUtils.cancel();
	}

}
