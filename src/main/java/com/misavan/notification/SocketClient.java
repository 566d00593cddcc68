package com.misavan.notification;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Plain-socket push client. It sends one login line, then a heartbeat thread and a reader thread
 * share the single connection.
 */
public class SocketClient {
	private Socket socket;
	private String hostIp;
	private int port;
	private String appId;
	private String userId;
	private BufferedReader reader;
	private PrintWriter writer;
	private MessageThread messageThread;

	private int sendTimeout = 20000;
	private int waitTimeout = 30000;
	private Context context;

	public SocketClient(Context context, String aid, String ip, int port,
			String userId) {
		this.context = context;
		this.appId = aid;
		this.hostIp = ip;
		this.port = port;
		this.userId = userId;
	}

	/*
	 * 连接服务器
	 */

	public boolean connectServer() {
		boolean flag = true;
		try {
			socket = new Socket(hostIp, port);

			// readLine waits at most 30000 ms. On timeout, MessageThread calls connectServer
			// again.
			socket.setSoTimeout(waitTimeout);
			writer = new PrintWriter(socket.getOutputStream());
			reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			String ip = socket.getLocalAddress().toString()
					.substring(1,
							socket.getLocalAddress().toString().length());
			// The login line is appId@localIp@userId. It is sent before either thread starts, so it
			// is the first line the server reads.
			sendMessage(appId + "@" + ip + "@" + userId);
			new HeartbeatThread(writer).start();

			messageThread = new MessageThread(reader);
			messageThread.start();

			System.out.println("与端口号为：" + port + "    IP地址为：" + hostIp
					+ "   的服务器连接成功!\r\n");
		} catch (Exception e) {
			System.out.println("与端口号为：" + port + "    IP地址为：" + hostIp
					+ "   的服务器连接失败!\r\n");
			flag = false;
		}
		return flag;
	}

	/*
	 * 发送消息
	 */

	public void sendMessage(String message) {
		writer.println(message);
		writer.flush();
	}

	/*
	 * 定时向服务器发送心跳
	 */
	class HeartbeatThread extends Thread {
		private PrintWriter myWriter;

		public HeartbeatThread(PrintWriter writer) {
			this.myWriter = writer;
		}

		/**
		 * Sends "ok" every 20000 ms, which is less than the 30000 ms read timeout. The loop ends
		 * once the writer has failed or been closed, or on an interrupt during sleep.
		 */
		public void run() {
			try {
				while (!myWriter.checkError()) {
					myWriter.println("ok");
					myWriter.flush();
					Thread.sleep(sendTimeout);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class MessageThread extends Thread {
		private BufferedReader reader;

		public MessageThread(BufferedReader reader) {
			this.reader = reader;
		}

		public synchronized void closeCon() throws Exception {
			if (reader != null) {
				reader.close(); // 关闭Socket输入流
			}
			if (writer != null) {
				writer.close(); // 关闭Socket输出流
			}
			if (socket != null) {
				socket.close(); // 关闭Socket连接
			}
		}

		public void run() {
			try {
				while (true) {
					String message = reader.readLine();
					if (message == null) {
						// The connection has ended: release the socket and stop reading.
						closeCon();
						return;
					}

					// 消息格式: 标题@内容@链接
					if (!message.equals("ok")) {
						// Empty fields keep their place; missing ones are null.
						String[] fields = message.split("@", -1);
						String title = fields[0];
						String content = fields.length > 1 ? fields[1] : null;
						String url = fields.length > 2 ? fields[2] : null;
						Intent i = new Intent();
						i.setAction("PushMessage");
						i.setPackage(context.getPackageName());
						i.putExtra("title", title);
						i.putExtra("content", content);
						i.putExtra("url", url);
						context.sendBroadcast(i);

					} else {
						System.out.println("server " + message);
					}
				}
			} catch (SocketTimeoutException e) {

				e.printStackTrace();
				// Closes this connection, then opens a new socket and new threads; this thread then finishes.
				try {
					closeCon();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				connectServer();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/*
	 * 关闭客户端连接
	 */

	public synchronized boolean closeConnection() {
		boolean flag = true;
		try {
			// "CLOSE" goes out before the streams are closed, so the server can still read it.
			sendMessage("CLOSE");

			// Ends MessageThread's blocked readLine, which holds the reader's lock that close() needs.
			socket.shutdownInput();
			if (reader != null) {
				reader.close(); // 关闭Socket输入流
			}
			if (writer != null) {
				writer.close(); // 关闭Socket输出流
			}
			if (socket != null) {
				socket.close(); // 关闭Socket连接
			}
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

}
