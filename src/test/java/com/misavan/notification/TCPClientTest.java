/*
 * Connects TCPClient to a port whose listener was just closed, so the connect fails; the session
 * must stay null and the shared connector be disposed.
 */
package com.misavan.notification;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misavan.utils.Constants;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPClientTest {
	@Test
	public void aFailedConnectDisposesItsConnector() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		TCPClient.connect("localhost", port, "3001=ID");
		assertNull(Constants.SESSION);
		assertTrue(TCPClient.connector.isDisposed());
	}
}
