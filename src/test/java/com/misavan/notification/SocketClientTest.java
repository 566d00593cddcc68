/*
 * Tests SocketClient against a plain ServerSocket on a free port: the login line and ok it sends,
 * how each received line becomes a PushMessage broadcast, the CLOSE it sends when closed, and that
 * a silent connection is replaced. The server side reads line by line, so every check depends on
 * the exact order the client writes.
 */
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
import java.lang.reflect.Field;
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
			SocketClient client = new SocketClient(app, "3001", "localhost", server.getLocalPort(), "user");
			assertTrue(client.connectServer());
			Socket socket = server.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The login is appid@address@name, the address made of digits, dots, colons or hex
			// letters.
			assertTrue(in.readLine().matches("3001@[0-9.:a-f]+@user"));
			assertEquals("ok", in.readLine());
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			// Lines split on @ into title, content and url: an empty middle part gives content "",
			// and a line without @ gives only a title, with no url extra.
			out.println("Sale@All 20% off@http://shop.example/GuanJia/sale");
			out.println("Notice@@http://shop.example/GuanJia/notice");
			out.println("Hello");
			Start.waitFor(() -> shadowOf(app).getBroadcastIntents().size() == 3);
			Intent pushed = shadowOf(app).getBroadcastIntents().get(0);
			assertEquals("PushMessage", pushed.getAction());
			assertEquals("Sale", pushed.getStringExtra("title"));
			assertEquals("All 20% off", pushed.getStringExtra("content"));
			assertEquals("http://shop.example/GuanJia/sale", pushed.getStringExtra("url"));
			Intent emptyContent = shadowOf(app).getBroadcastIntents().get(1);
			assertEquals("", emptyContent.getStringExtra("content"));
			assertEquals("http://shop.example/GuanJia/notice", emptyContent.getStringExtra("url"));
			Intent titleOnly = shadowOf(app).getBroadcastIntents().get(2);
			assertEquals("Hello", titleOnly.getStringExtra("title"));
			assertNull(titleOnly.getStringExtra("url"));
			// After CLOSE the client must shut the socket, so the next read sees end of stream.
			assertTrue(client.closeConnection());
			assertEquals("CLOSE", in.readLine());
			assertNull(in.readLine());
		}
	}

	@Test
	public void aSilentServerGetsANewConnectionAndAClosedOneIsReleased() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// A 5000 ms timeout makes a hung client fail the test rather than block it.
			server.setSoTimeout(5000);
			SocketClient client = new SocketClient(RuntimeEnvironment.getApplication(), "3001", "localhost", server.getLocalPort(), "user");
			Field waitTimeout = SocketClient.class.getDeclaredField("waitTimeout");
			waitTimeout.setAccessible(true);
			// Shortened by reflection so the client gives up on a silent server quickly.
			waitTimeout.setInt(client, 1000);
			assertTrue(client.connectServer());
			Socket silent = server.accept();
			silent.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(silent.getInputStream()));
			assertTrue(in.readLine().startsWith("3001@"));
			assertEquals("ok", in.readLine());
			// The server never writes; the client must drop this connection, seen here as end of
			// stream, and open another.
			assertNull(in.readLine());
			Socket closing = server.accept();
			closing.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(closing.getInputStream()));
			assertTrue(in.readLine().startsWith("3001@"));
			assertEquals("ok", in.readLine());
			// When the server shuts its output, the client must close its side too, so the read
			// gets end of stream.
			closing.shutdownOutput();
			assertNull(in.readLine());
		}
	}
}
