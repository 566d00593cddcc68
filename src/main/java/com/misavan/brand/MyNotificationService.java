/*
 * Background service that registers the device for push messages and turns them into status bar
 * notifications. On creation it registers a receiver, hashes device identifiers into
 * Constants.UNIQUE_ID, and requests a user id unless Constants.USER_ID is already set. The id then
 * feeds connectService, which opens a TCPClient connection on a worker thread when no session
 * exists. The receiver repeats that request on screen-on after clearing the session, and for
 * PushMessage broadcasts posts a notification when the appid extra equals the user id.
 */
package com.misavan.brand;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misavan.http.MyHttp;
import com.misavan.notification.TCPClient;
import com.misavan.utils.Constants;
import com.misavan.utils.GetDeviceUUID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送
 *
 */
public class MyNotificationService extends Service {
	private String TAG = MyNotificationService.class.getSimpleName();
	/**
	 * Incremented per notification and used as both the notification id and the PendingIntent
	 * request code, so each notification stays separate and keeps its own url.
	 */
	private int count = 0;

    private BroadcastReceiver mReceiver;			//注册广播
	
    /**
     * Set true when a broadcast arrives while a network is available.
     */
    boolean status = false;

	/**
	 * Parses the user-id reply, stores userId in Constants.USER_ID, then calls connectService.
	 */
	private AsyncHttpResponseHandler userIdResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Map<String,Object> map = new HashMap<String, Object>();
			String response = new String(data);
			// Keeps the text from the first { to the last }, so wrapping characters are dropped,
			// e.g. cb({...}); becomes {...}; with no { the cut starts at 0.
			String jsonText = response.substring(Math.max(0, response.indexOf("{")), response.lastIndexOf("}")+1);
			
			try{
				JSONObject json = new JSONObject(jsonText);
				String keyName = json.optString("keyName");
				String status = json.optString("status");
				// Stored even when empty, since optString gives an empty string for a missing key;
				// any non-null value makes later requestUserId calls skip the request.
				Constants.USER_ID = json.optString("userId");
				String keyUrl = json.optString("keyUrl");
				
				map.put("keyName", keyName);
				map.put("status", status);
				map.put("keyUrl", keyUrl);

				list.add(map);
				connectService();
			}catch(JSONException e){
				e.printStackTrace();
			}
			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data,
				Throwable arg3) {

		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before requestUserId because connectService reads the UNIQUE_ID it sets.
		initBroadcastReceiver();
		getDeviceNumber();
		
		//去服务器获取关键字
		requestUserId();
	}
	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in onCreate; the service then starts itself again.
		unregisterReceiver(mReceiver);//注销广播
		
		Intent service = new Intent(getApplicationContext(), MyNotificationService.class);
		startService(service);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	private void initBroadcastReceiver() {

        final IntentFilter filter = new IntentFilter();
        // Connectivity changes only pass through the network check; no branch below handles them.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 网络改变
        // Notification
        filter.addAction("PushMessage");//收到广播
        filter.addAction(Intent.ACTION_SCREEN_ON);//亮屏幕
        filter.addAction(Intent.ACTION_SCREEN_OFF);//黑屏幕

        // 注册广播
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = null;
                try {
                    action = intent.getAction();
                    // Every action is dropped with a toast when neither an active network nor
                    // Wi-Fi is available.
                    if(!isNetworkConnected() && !isWifiConnected()){
                    	Toast.makeText(context, "世界上最遥远的距离就是没有网络", Toast.LENGTH_LONG).show();
                    	return;
                    }else{
                    	status = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    System.out.println("亮屏------------------");
                    // Clearing the session makes connectService open a new connection.
                    if(Constants.SESSION != null){
                    	Constants.SESSION = null;
                    }
                    
                    requestUserId();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    System.out.println("黑屏------------------");
                } else if (action.equals("PushMessage")) {
                	String msg = intent.getStringExtra("title");
                	String url = intent.getStringExtra("url");
                	String content = intent.getStringExtra("content");
                	String appid = intent.getStringExtra("appid");
                	System.out.println("appid===="+appid);
                	System.out.println("contentsid=="+Constants.USER_ID);

                	// Notifies when at least one of title, url or content is non-empty and the
                	// appid extra matches the user id.
                	if(!TextUtils.isEmpty(msg) || !TextUtils.isEmpty(url) || !TextUtils.isEmpty(content) ){
                		if(appid.equals(Constants.USER_ID)){
                			sendNotificationMessage(msg, content, url);
                		}
                	}

                }
            }

        };
        // Only senders that hold the app's signature permission (the app itself, and the system) reach it.
        registerReceiver(mReceiver, filter, "com.misavan.brand.permission.PUSH", null);
    }
	
	/*
	 * 发送通知栏消息
	 */
	public void sendNotificationMessage(String title, String content, String url){
        // Incremented first, so ids start at 1.
        count++;
        //1.获取通知管理器
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        
        //2.创建跳转Intent
        Intent intent = new Intent(getApplicationContext(),NotificationDetailsActivity.class);
        //给Intent携带一些值
        intent.putExtra("url", url);
        //3.为Intent封装一个PendingIntent
        PendingIntent pi =
                PendingIntent.getActivity(getApplicationContext(), count, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
        .setContentTitle(title)							// 通知标题
        .setContentText(content)						// 通知内容
        .setAutoCancel(true)							// 点击之后自动取消
        .setTicker("您有一条新的消息,请注意查看...")			// 通知到来的时候,手机的顶部状态栏显示的内容.
        .setContentIntent(pi)						//在用户点击通知后,将Pending指向intent
        .setSmallIcon(R.drawable.icon)
        .setWhen(System.currentTimeMillis())		//设置当前时间
        .setLargeIcon(
        BitmapFactory.decodeResource(
        getResources(), R.drawable.icon))			//设置通知图标
        .setDefaults(Notification.DEFAULT_ALL);		//设置通知默认的声音、振动、闪光灯

        //4.通知管理器把通知对象发送出去
        Notification notification = builder.build();
        // A new count each time means a later notification never replaces an earlier one from this
        // service instance.
        nm.notify(count, notification);
	}
	
	/**
	 * 判断网络
	 * @return
	 */
    private boolean isNetworkConnected() {
    	boolean flag = false;
      try {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; any exception yields false.
        if (info != null && info.isConnectedOrConnecting()) {
        	flag = true;
        }
      } catch (Exception e) {
      }
      	return flag;
    }
    
    /**
     * 检查WIFI是否可用
     * @return
     */
    public boolean isWifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                // Reports whether Wi-Fi is available, which can be true without an active
                // connection.
                return networkInfo.isAvailable();
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 获取用户ID并连接推送服务
     */
	public void requestUserId(){
		System.out.println("getUserId===="+Constants.USER_ID);
		// An id from an earlier reply skips the HTTP request and connects directly.
		if(Constants.USER_ID == null){
			// Built as the fixed front part, the shop parameter set by MainActivity, and the fixed
			// end part, e.g. front + shopsid=3 + end.
			String info_url = Constants.GET_USER_ID_FOREPART+Constants.BUSINESS_NAME+Constants.GET_USER_ID_END;
			MyHttp.get(info_url, null, userIdResponseHandler);
		}else{
			connectService();
		}
		
	}
	
	/**
	 * 连接服务器
	 */
	private void connectService(){
		// Runs on a new thread because the TCP connect blocks; each call starts a fresh thread.
		new Thread(){
			@Override
			public void run(){
				try{
					// Identity sent to the push server: user id and device hash joined by =, e.g.
					// 42=0A1B....
					String appid = Constants.USER_ID +"="+Constants.UNIQUE_ID;
					System.out.println("connectService_Constants.SESSION======================" + Constants.SESSION);
					TCPClient.setContext(getApplicationContext());
					// Connects only when no session exists; screen-on clears SESSION before
					// calling requestUserId, which forces a reconnect.
					if(Constants.SESSION == null){
						System.out.println("TCPClient.connect1======================");
						TCPClient.connect(Constants.PUSH_HOST, 6666, appid);
						System.out.println("TCPClient.connect2======================");
					}
				}catch(Exception e){
					e.printStackTrace();
					System.out.println("连接TCPService失败..." + e.getMessage());
					Log.e(TAG, "连接TCPService失败...");
				}
			}
		}.start();
	}
	
	/**
	 * 获取唯一性标识(生成32位md5码)（用户手机）
	 */
	private void getDeviceNumber() {
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		//手机国际身份
		String imei = GetDeviceUUID.getPhoneImei(telephonyMgr);
		String deviceid = GetDeviceUUID.getDeviceId();
		ContentResolver contentResolver = getContentResolver();
		String androidID = GetDeviceUUID.getAndroidId(contentResolver);
		//无线网卡mac地址
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String mac = GetDeviceUUID.getWlanMacAddress(wm);
		//蓝牙mac地址
		String btMac = GetDeviceUUID.getBtMacAddress();
		// Concatenates all identifiers, so a change in any of them yields a different hash.
		String id = imei + deviceid + androidID + mac + btMac;

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(id.getBytes(), 0, id.length());
		byte[] digest_md5 = md.digest();
		String uuid = new String();
		// Each digest byte becomes two hex digits, zero-padded below 0x10, e.g. 0x0a gives 0a; 16
		// bytes give 32 characters.
		for (int i = 0, length = digest_md5.length; i < length; i++) {
			int b = digest_md5[i] & 0xFF;
			if (b <= 0xF) {
				uuid += "0";
			}
			uuid += Integer.toHexString(b);
		}
		// Stored in upper case, e.g. 0a becomes 0A, for connectService to read.
		Constants.UNIQUE_ID = uuid.toUpperCase();
	}
}
