/*
 * Resets a password by SMS code. Three text watchers keep the submit button enabled only while the
 * phone, code and new password fields all have text. Tapping the timer label checks for an
 * 11-character number, requests a code with no session, keeps the returned session in sessionId
 * and starts a 120-second countdown shown by the handler. Submitting revalidates the fields,
 * requires a 6 to 15 character password, then sends number, code, password and sessionId for
 * checking and closes the screen on success. onDestroy cancels HTTP work and clears ispost so
 * countdowns stop updating the label.
 */
package com.raltalia.buy.view.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalia.buy.main.R;
import com.raltalia.buy.net.ForgetSendMessageControl;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.ForgetCheckMessageControl;
import com.raltalia.buy.util.HttpUtils;
import com.umeng.analytics.MobclickAgent;

public class ForgetPasswordActivity extends Activity {
	private EditText telEt;
	private EditText messageEt;
	private EditText register_password_et;
	private TextView commitTv;
	private TextView forget_time_tv;
	private RelativeLayout backRl;

	/**
	 * These start empty and are refilled from the fields on each tap.
	 */
	private String tel = "";
	private String message = "";
	private String password = "";
	/**
	 * Gates the countdown threads: ticks sleep and post only while this is true, and onDestroy
	 * sets it false.
	 */
	private boolean ispost = true;
	/**
	 * Set only by a successful code request; until then it is null and is sent as null by the
	 * submit request.
	 */
	private String sessionId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpassword);
		
		setViews();
		setListeners();
	}
	private void setViews() {
		telEt = (EditText) findViewById(R.id.telephone_et);
		messageEt = (EditText) findViewById(R.id.forget_checknum_et);
		register_password_et = (EditText) findViewById(R.id.register_password_et);
		commitTv = (TextView) findViewById(R.id.sure_tv);
		forget_time_tv = (TextView) findViewById(R.id.forget_time_tv);
		backRl = (RelativeLayout) findViewById(R.id.forget_back_rl);
	}

	private void setListeners() {
		
		register_password_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each watcher checks its own new text plus the other two fields, so the button
				// state follows whichever field changed last.
				if(messageEt.getText().length()>0&&telEt.getText().length()>0&&s.toString().length()>0){
					
					commitTv.setEnabled(true);
					commitTv.setBackgroundResource(R.drawable.corner_red_bg);
				}else{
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
		
		telEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(messageEt.getText().length()>0&&register_password_et.getText().length()>0&&s.toString().length()>0){
					
					commitTv.setEnabled(true);
					commitTv.setBackgroundResource(R.drawable.corner_red_bg);
				}else{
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
		
		messageEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(register_password_et.getText().length()>0&&telEt.getText().length()>0&&s.toString().length()>0){
					
					commitTv.setEnabled(true);
					commitTv.setBackgroundResource(R.drawable.corner_red_bg);
				}else{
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
		
		
		forget_time_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tel = telEt.getText().toString();
				// Only the length is checked, so a 10- or 12-character entry shows the toast and
				// sends nothing.
				if(tel.length()!=11){
					ContentUtil.makeToast(ForgetPasswordActivity.this, "请输入11位手机号");
				}else{
					// null goes where a session would, since none exists yet; the session from the
					// reply is kept for the verify step.
					new ForgetSendMessageControl(ForgetPasswordActivity.this).commit(tel,null,new ForgetSendMessageControl.IsScuccessCallBack(){
						
						@Override
						public void isSuccess(boolean result,String session) {
							if(result){
								sessionId = session;
								
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										ContentUtil.makeLog("ispost", ispost+"");
										// Counts 120 down to 0, one message per second, so the
										// last tick carries arg1 == 0 and re-enables the label.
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
			}
		});
		   
		commitTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tel = telEt.getText().toString();
				message = messageEt.getText().toString();
				password = register_password_et.getText().toString();
				
				// Checks run in order and stop at the first failure; for example a 16-character
				// password passes the first three checks and is rejected by the length > 15 branch
				// with the same message as a short one.
				if(tel.length()!=11){
					ContentUtil.makeToast(ForgetPasswordActivity.this, "请输入11位手机号");
				}else if(message.length()<1){
					ContentUtil.makeToast(ForgetPasswordActivity.this, "请输入验证码");
				}else if(password.length()<1){
					ContentUtil.makeToast(ForgetPasswordActivity.this, "请输入密码");
				}else if(password.length()<6){
					ContentUtil.makeToast(ForgetPasswordActivity.this, "密码长度至少六位，小于十六位");
				}else if(password.length()>15){
					ContentUtil.makeToast(ForgetPasswordActivity.this, "密码长度至少六位，小于十六位");
				}else{
					new ForgetCheckMessageControl(ForgetPasswordActivity.this).commit(tel, message, password,sessionId,new ForgetCheckMessageControl.CheckIsScuccessCallBack(){

						@Override
						public void checkisSuccess(boolean result, String seaaion) {
							if(result){
								ForgetPasswordActivity.this.finish();
							}
						}});
				}
			}
		});
		
		backRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ForgetPasswordActivity.this.finish();
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		HttpUtils.cancel();
		// Makes countdown loops skip their sleep and post, so no further label updates reach a
		// destroyed screen.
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
	
	public Handler handler = new Handler(){
		 @Override
        //重写handleMessage来更新UI界面
        public void handleMessage(Message msg) {
			// Zero ends the countdown and restores the label text; other values are the seconds
			// left, shown while the label is disabled.
			if(msg.arg1!=0){
				String time = msg.arg1 + "";
			
				forget_time_tv.setEnabled(false);
				forget_time_tv.setText(time);
			}else{
				forget_time_tv.setText("获取验证码");
				forget_time_tv.setEnabled(true);
			}
		 }
	 };
}
