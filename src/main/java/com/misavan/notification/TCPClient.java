/*
 * Connects to a push server with Apache MINA and turns each received JSON message into an in-app
 * broadcast. connect builds an NIO connector whose codec reads and writes UTF-8 lines that end in
 * NUL, and installs a handler. It then connects, stores the session in Constants.SESSION and sends
 * connMsg. It blocks the calling thread until the session closes and disposes the connector
 * afterwards. setContext must be called first, because the handler reads context when a message
 * arrives. Errors and closes reset Constants.SESSION to null.
 */
package com.misavan.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.misavan.utils.Constants;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;

public class TCPClient {
	/**
	 * Replaced on every connect call and disposed when that call returns.
	 */
	public static IoConnector connector;
	private static Context context=null;
	private static String TAG = TCPClient.class.getSimpleName();
	public static void setContext(Context c){
		context=c;
	}
	
	/**
	 * 连接推送服务器，阻塞直到会话关闭
	 */
	public static void connect(final String tcpHost,final  int tcpPort,String connMsg) {
		// 创建一个非阻塞的客户端程序
		connector = new NioSocketConnector();
		// 设置链接超时时间
			connector.setConnectTimeout(30000);
		// 添加过滤器
		connector.getFilterChain().addLast("logger", new LoggingFilter());

		// 设置编码过滤器
		connector
				.getFilterChain()
				.addLast(
						"codec",
						new ProtocolCodecFilter(
								new TextLineCodecFactory(Charset.forName("UTF-8"),LineDelimiter.NUL,LineDelimiter.NUL)));
		// MINA calls these handler methods on its I/O threads, not on the thread that called
		// connect.
		connector.setHandler(new IoHandlerAdapter(){
			@Override
			public void messageReceived(IoSession session, Object message)
					throws Exception {
				System.out.println("-----------=============messageReceived");
				String returnMessage = message.toString();
				// Each message is one NUL-terminated line. Text that is not valid JSON throws
				// here, and MINA passes that exception to exceptionCaught, which closes the
				// session.
				JSONObject returnJson=new JSONObject(returnMessage);
				// optString returns "" for a missing key, so a message without appid matches only
				// when USER_ID is "". While USER_ID is null, equals is always false.
				String appid=returnJson.optString("appid");
				System.out.println("appid="+appid);
				System.out.println("Constants.USER_ID="+Constants.USER_ID);
				if(appid.equals(Constants.USER_ID)){
					String title=returnJson.optString("title");
					String content=returnJson.optString("content");
					String url=returnJson.optString("url");
					// A missing or non-numeric id becomes 0.
					int id=returnJson.optInt("id");
					Intent i = new Intent();
					i.setAction("PushMessage");
					// Limits delivery to receivers inside this app's package.
					i.setPackage(context.getPackageName());
					i.putExtra("title", title);
					i.putExtra("content", content);
					i.putExtra("url", url);
					i.putExtra("id", id);
					i.putExtra("appid", appid);
					context.sendBroadcast(i);
				}else{
					System.out.println("appid="+appid);
					System.out.println("Constants.USER_ID="+Constants.USER_ID);
					// MINA's I/O thread has no Looper: the toast is shown on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run(){
					Toast.makeText(context, Constants.USER_ID+"********"+appid, 5000).show();
						}
					});
				}
			}
			@Override
			public void exceptionCaught(IoSession session, Throwable cause)
					throws Exception {
			
				System.out.println(cause.getMessage());
				try {
					// Cleared before closing, so code that reads SESSION no longer sees this
					// session.
					Constants.SESSION=null;
					session.close(true);
					System.out.println("sessionclose========================");
				} catch (Exception e) {
					
				}
			
				
			}
			
			@Override
			public void sessionCreated(IoSession session) throws Exception {
				super.sessionCreated(session);
				// The idle time is in seconds: 60 s with no reads and no writes raises BOTH_IDLE.
				session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
			}
			
			@Override
			public void sessionIdle(IoSession session, IdleStatus status)
					throws Exception {
				super.sessionIdle(session, status);
				// 空闲时发送心跳
				if(status==IdleStatus.BOTH_IDLE){
				// The write resets the idle timer, so a quiet link sends one heartbeat every 60 s.
				session.write("h");
				}
			}
			
			@Override
			public void sessionOpened(IoSession session) throws Exception {
				super.sessionOpened(session);
			}
			
			@Override
			public void sessionClosed(IoSession session) throws Exception {
				try{
				super.sessionClosed(session);
				System.out.println("session关闭....................");
				Constants.SESSION=null;
		}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		// If the connect fails, getSession throws, and the catch below resets SESSION to null and
		// disposes the connector.
		try {

			// 向服务器发起链接
			ConnectFuture future = connector.connect(new InetSocketAddress(
					tcpHost, tcpPort));
			// 等待
			future.awaitUninterruptibly();
			
			// A failed connect ends up in the catch below, which resets SESSION to null and disposes the connector.
			Constants.SESSION = future.getSession();  
			//向服务器发送连接消息
		  Constants.SESSION.write(connMsg);

			// 等待服务器关闭链接
			Constants.SESSION.getCloseFuture().awaitUninterruptibly();

			// 关闭连接
			connector.dispose();
		} catch (Exception e) {
			System.out.println("e................."+e.getMessage());
			Constants.SESSION=null;
			connector.dispose();
			Log.e(TAG, "客户端链接异常..." + e.getMessage());
		}
	}
}
