/*
 * Keeps one WebSocket chat connection open in the background and turns incoming messages into
 * broadcasts or a status-bar notification. onStartCommand builds the connection when there is none
 * or the current one is down. It also starts a Timer whose task retries the connection at an
 * interval held by the application object, and each failed reconnect lengthens that interval by
 * ten seconds. sendMessage writes text straight to an open socket, or queues it in a static list
 * that onOpen replays. The socket, timer, queue and context are static, so every caller shares
 * them until onDestroy cancels the timer and disconnects.
 */
package com.raltalia.buy.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.ChatBean;
import com.raltalia.buy.bean.FlagBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.view.message.MessageActivity;
import com.raltalia.buy.view.message.MessageListActivity;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Myservice extends Service{

	private static final String TAG = "MyService";
	/**
	 * Public and static so sendMessage can reach the live connection. initWebSocket replaces it
	 * with a new object rather than reusing it.
	 */
	public static WebSocketConnection mWebSocket;
	/**
	 * Null means no retry timer is running. onStartCommand only creates one in that case, and
	 * onDestroy sets it back to null.
	 */
	private static Timer checkConnectionTimer = null;
	private static final String PUSH_TYPE = "PUSH";
	private static final String CHAT_TYPE = "CHAT";
	private static final String SYSTEM_TYPE = "SYSTEM";
	/**
	 * Messages sent while disconnected wait here in send order until onOpen copies, clears and
	 * resends them.
	 */
	private static ArrayList<String> senddelayList =new ArrayList<String>();
	private WebSocketOptions websocketoption;
	private NotificationManager mNotificationManager;
	private MyApplication mayiApp;
	/**
	 * Set on every onStartCommand. The timer task, the message handler and isTopActivity read it,
	 * so they depend on the service having been started at least once.
	 */
	public static Context allContext;

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Service onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ContentUtil.makeLog("service启动", "onCreat");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "Service onStartCommand");
		allContext = this.getApplicationContext();
		mayiApp=(MyApplication)getApplication();
		// A connection is rebuilt only when it is absent or not connected, so repeated start
		// commands don't open a second socket while one is up.
		if(mWebSocket == null){
			initWebSocket(mWebSocket);
		}else{
			if(!mWebSocket.isConnected()){
				initWebSocket(mWebSocket);
			}
		}
		if(checkConnectionTimer == null){
			// timeReconnection is in seconds; getTimer multiplies it by 1000 for Timer's
			// milliseconds.
			checkConnectionTimer= getTimer(mayiApp.timeReconnection);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "Service onStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "Service onDestory");
		// Nulling the field lets the next onStartCommand start a fresh timer.
		if(checkConnectionTimer!=null){
			checkConnectionTimer.cancel();
			checkConnectionTimer=null;
		}
		if(mWebSocket!=null){
			mWebSocket.disconnect();
		}
	}

	/**
	 * The first run and the period both equal time seconds. For example, time 10 runs at 10 s, 20
	 * s, 30 s and so on.
	 */
	public Timer getTimer(int time){
		Timer timer=new Timer();
		timer.schedule(new checkConnectionAction(), 1000*time,1000*time);
		return timer;
	}

	/**
	 * Runs on the Timer's own thread, not the main thread.
	 */
	class checkConnectionAction extends TimerTask{
		private SharedPreferences pref;
		private String session;

		@Override
		public void run() {
			pref=PreferenceManager.getDefaultSharedPreferences(allContext);
			session=pref.getString("sessionId", null);
			// Reconnects only when a session id is stored and a socket exists but is down. With no
			// saved session, nothing happens.
			if((session != null) && (mWebSocket !=null)  && !mWebSocket.isConnected()){
				ContentUtil.makeLog("InteractiveService", "WebSocket 重连");
				// On success the application's interval is reset, but the running timer keeps the
				// period it was created with.
				if(mWebSocket.reconnect()){
					mayiApp.reSetTimeReconnection();
				}else{
					// On failure this timer is cancelled and replaced by one ten seconds slower,
					// so 10 s becomes 20 s, then 30 s. Calling cancel from inside run still lets
					// the current run finish.
					checkConnectionTimer.cancel();
					mayiApp.timeReconnection=mayiApp.timeReconnection+10;
					checkConnectionTimer= getTimer(mayiApp.timeReconnection);
				}
			}
		}

	}

	/**
	 * The argument is used only to disconnect an old connection; a fresh connection is always
	 * assigned to the static field. The URL is WebSocket_Url followed by the user mix id, then the
	 * session as MAYI_SELLER_MSID. MyApplication.userinfobean must be non-null, or this throws.
	 */
	private void initWebSocket(WebSocketConnection mWebSocketConnection) {
		if(mWebSocketConnection!=null){
			mWebSocketConnection.disconnect();
		}
		mWebSocket = new WebSocketConnection();
		String url = GlobalConsts.WebSocket_Url+MyApplication.userinfobean.getUserMixId()+"&MAYI_SELLER_MSID="+MyApplication.session;
		try {
			ContentUtil.makeLog("mWebSocket链接URL", url);
			mWebSocket.connect(url,new WebSocket.ConnectionHandler(){
				@Override
				public void onOpen() {
					ContentUtil.makeLog("mWebSocket", "connect start...");
					// send the queued messages once and drop them from the queue
					ArrayList<String> pending = new ArrayList<String>(senddelayList);
					senddelayList.clear();
					for (String send :pending) {
						sendMessage(send);
					}
				}

				@Override
				public void onClose(int arg0, String arg1) {
					try{
						ContentUtil.makeLog("mWebSocket", "connect close...");
						ContentUtil.makeLog("mWebSocket", arg1);
					}catch(Exception e){
						e.printStackTrace();
					}

				}
				@Override
				public void onTextMessage(String payload) {
					// getString throws at the first missing field. The bean keeps whatever was set
					// before that field, and the checks below still run.
					ChatBean bean=new ChatBean();
					try {
						JSONObject jo=new JSONObject(payload);
						bean.setSendUserKey(jo.getString("sendUserKey"));
						bean.setReceiveUserKey(jo.getString("receiveUserKey"));
						bean.setType(jo.getString("type"));
						bean.setSendDateTime(jo.getString("sendDateTime"));
						bean.setData(jo.getString("data"));
						bean.setDestinationCode(jo.getString("destinationCode"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ContentUtil.makeLog("收到消息", payload);
					ContentUtil.makeLog("bean.getDestinationCode()", bean.getDestinationCode());
					// Data counts as empty when it is null, zero-length or the text null. When the
					// app is in front and chat receiving is on, the raw payload is broadcast in
					// the message extra. Otherwise, non-empty data whose destination is the text
					// null or BUYER becomes a notification.
					if(isRunningForeground(allContext)&&(bean.getData()!=null)&&(bean.getData().length()>0)&&(!"null".equals(bean.getData()))&&MyApplication.isReceverChatMsg){
						Intent intent = new Intent();
						intent.setAction(GlobalConsts.ReceiveMessageAaction);
						intent.putExtra("message", payload);
						allContext.sendBroadcast(intent);
					}else if((bean.getData()!=null)&&(bean.getData().length()>0)&&(!"null".equals(bean.getData()))
							&&("null".equals(bean.getDestinationCode())||"BUYER".equals(bean.getDestinationCode()))){
						// Any open message screens are finished before the notification is built.
						Intent intent=new Intent(allContext,MessageListActivity.class);
						if(MessageListActivity.messagelistactivity!=null){
							MessageListActivity.messagelistactivity.finish();
						}
						if(MessageActivity.messageactivity!=null){
							MessageActivity.messageactivity.finish();
						}
						int icon=R.drawable.icon;
						// notifyHead uses the data as the title and the send time as the body
						// text.
						notifyHead(icon, "蚂蚁手店:"+bean.getData(), intent, bean.getData(),bean.getSendDateTime());
					}
					// This check is independent of the branches above. When isReceverChatMsg and
					// FlagBean.broadcastflag both hold, the same payload is broadcast twice.
					if(isRunningForeground(allContext)&&(bean.getData()!=null)&&(bean.getData().length()>0)&&(!"null".equals(bean.getData()))&&FlagBean.broadcastflag){
						Intent intent = new Intent();
						intent.setAction(GlobalConsts.ReceiveMessageAaction);
						intent.putExtra("message", payload);
						allContext.sendBroadcast(intent);
					}
				}
				@Override
				public void onRawTextMessage(byte[] arg0) {}
				@Override
				public void onBinaryMessage(byte[] arg0) {}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * cancelAll and the fixed id 0 mean each new message replaces the previous notification.
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
	 * The notification cancels itself when tapped and uses the default sound and vibration.
	 */
	@SuppressWarnings("deprecation")
	private void notifyHead(int icon,String tickerText,Intent intent,String title,String value){
		if(mNotificationManager==null){
			mNotificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
		}
		mNotificationManager.cancelAll();
		Notification notification=new Notification(icon,tickerText,System.currentTimeMillis());
		PendingIntent contentIntent=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, value, contentIntent);
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;	
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotificationManager.notify(0, notification);
	}

	/**
	 * Can be called without a service instance. Messages sent before any connection exists are
	 * queued and go out only when onOpen fires.
	 */
	public static void sendMessage(String sendBody){
		if(mWebSocket != null && mWebSocket.isConnected()) {
			mWebSocket.sendTextMessage(sendBody);
			ContentUtil.makeLog("send Msg...", sendBody);
		} else {
			senddelayList.add(sendBody);
		}
	}

	public static void sendError(Throwable ex) {

	}

	/**
	 * Compares this app's package with the package of the top activity of the most recent task.
	 * The passed activity only supplies the system service, and allContext must already be set.
	 */
	protected static boolean isTopActivity(Activity activity){  
		String packageName = allContext.getPackageName();  
		ActivityManager activityManager = (ActivityManager) activity   
				.getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);  
		if (tasksInfo.size() > 0) {  
			System.out.println("---------------包名-----------"+tasksInfo.get(0).topActivity.getPackageName());  
			//应用程序位于堆栈的顶层  
			if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {  
				return true;  
			}  
		}  
		return false;  
	}  


	/**
	 * An empty package name counts as not in front.
	 */
	private boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(this.getPackageName())) {
			return true;
		}
		return false;
	}

}
