/*
 * Stand-in for the push server (Constants.PUSH_HOST, port 6666): a MINA acceptor on this machine that
 * speaks what TCPClient speaks, UTF-8 text frames ended by a NUL byte. A session's first frame is its
 * login USER_ID=UNIQUE_ID; later frames (the heartbeat "h") are ignored.
 */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class PushServer {
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

	public PushServer(int port) throws IOException {
		acceptor.setReuseAddress(true);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(
				new TextLineCodecFactory(Charset.forName("UTF-8"), LineDelimiter.NUL, LineDelimiter.NUL)));
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				if (session.getAttribute("login") == null) {
					session.setAttribute("login", message.toString());
				}
			}
		});
		acceptor.bind(new InetSocketAddress("localhost", port));
	}

	/** The logins of the sessions that are open now. */
	public List<String> getLogins() {
		List<String> logins = new ArrayList<String>();
		for (IoSession session : acceptor.getManagedSessions()) {
			if (session.getAttribute("login") != null) {
				logins.add((String) session.getAttribute("login"));
			}
		}
		return logins;
	}

	/** Sends one message frame to every connected session. */
	public void send(String message) {
		for (IoSession session : acceptor.getManagedSessions()) {
			session.write(message);
		}
	}

	/** Closes every session, as a restarting server would. */
	public void closeSessions() {
		for (IoSession session : acceptor.getManagedSessions()) {
			session.close(true);
		}
	}

	public void stop() {
		closeSessions();
		acceptor.unbind();
		acceptor.dispose();
	}
}
