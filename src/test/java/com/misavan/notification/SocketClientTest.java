package com.misavan.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.misavan.brand.Start;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
	@Test
	public void connectLogsInBroadcastsEachLineAndCloseSendsClose() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (ServerSocket server = new ServerSocket(0)) {
			SocketClient client = new SocketClient(app, "3001", "localhost", server.getLocalPort(), "task");
			assertTrue(client.connectServer());
			Socket socket = server.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			assertTrue(in.readLine().matches("3001@[0-9.:a-f]+@task"));
			assertEquals("ok", in.readLine());
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println("Sale@All 20% off@http://shop.example/GuanJia/sale");
			Start.waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
			Intent pushed = shadowOf(app).getBroadcastIntents().get(0);
			assertEquals("PushMessage", pushed.getAction());
			assertEquals("Sale", pushed.getStringExtra("title"));
			assertEquals("All 20% off", pushed.getStringExtra("content"));
			assertEquals("http://shop.example/GuanJia/sale", pushed.getStringExtra("url"));
			assertTrue(client.closeConnection());
			assertEquals("CLOSE", in.readLine());
			assertNull(in.readLine());
		}
	}
}
