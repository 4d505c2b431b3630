package com.calvilin.radserver3.auth;

import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.LogImplFactory;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSServer;

import java.net.DatagramSocket;
import java.net.InetAddress;

/** A RADIUS server on a free loopback port answering with the given AccessImpl, for NAS 127.0.0.1; logs go nowhere. */
public final class LoopbackServer {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final byte[] SECRET = "testing123".getBytes();
	/** Makes logs that write nowhere. */
	public static final LogImplFactory QUIET = () -> new LogImpl() {
		public void open() {}
		public void close() {}
		public void write(String line) {}
	};
	public final RADIUSServer server = new RADIUSServer();
	public final int port;

	public LoopbackServer(AccessImpl impl) throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) { port = s.getLocalPort(); }
		server.setServerLogImplFactory(QUIET);
		server.setDebugLogImplFactory(QUIET);
		server.setServerInfo(LOOPBACK, "test", port, 0);
		server.startSNMP();
		server.setAccessImplFactory(() -> impl);
		server.addNAS(new NAS(LOOPBACK, new String(SECRET)));
		server.startAuthenticationServer();
	}

	/** A client of this server whose every call waits at most 3 seconds. */
	public RADIUSClient client() throws Exception {
		return new RADIUSClient(LOOPBACK, port, SECRET, 3000);
	}
}
