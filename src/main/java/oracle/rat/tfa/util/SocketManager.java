package oracle.rat.tfa.util;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SocketManager {
	/**
	 * A TLS connection to host:port, handshaken, trusting the certificates in the trust store file;
	 * null when the trust store cannot be read or the connection or handshake fails.
	 */
	public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String trustStorePassword) {
		SSLSocket socket = null;
		try {
			KeyStore trusted = KeyStore.getInstance(new File(trustStore), trustStorePassword.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			socket = (SSLSocket) context.getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(host, port), 10000);
			socket.startHandshake();
			return socket;
		} catch (Exception e) {
			TFACLogger.logger.debug("SocketManager, no connection to " + host + ":" + port + ": " + e.getMessage());
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ignored) {
			}
			return null;
		}
	}
}
