/*
 * Checks that a request sent through a TFAMessageHandler reaches a remote node over TLS as a
 * single line. The first test makes a short-lived PKCS12 key pair with the JDK keytool and serves
 * it from a loopback SSL server socket on the configured socket port. It also points Properties at
 * the same file as the trust store, so the client can verify the self-signed certificate. A
 * background task reads one line from the first accepted connection. The second test only requires
 * that an unreachable node doesn't make the call throw.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class TFAMessageHandlerTest {
	@Test
	void aRequestReachesTheOtherNodeAsOneLine(@TempDir Path dir) throws Exception {
		File keys = new File(dir.toFile(), "node.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "node",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keys.getPath(), "-storepass", "changeit").inheritIO().start();
		// A non-zero keytool exit means no keystore was written, and the load below would fail
		// with a less clear error.
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		Properties.trustStore = keys.getPath();
		Properties.trustStorePassword = "changeit";

		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(Global.getSocketPort(), 5,
				InetAddress.getLoopbackAddress())) {
			// The 3 second timeout bounds both the background accept and the final accept that
			// must find no second connection.
			server.setSoTimeout(3000);
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket peer = server.accept()) {
					return new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
				} catch (Exception e) {
					// Returning the exception text instead of throwing makes a failed accept show
					// up as a mismatch in the assertEquals on received.
					return e.toString();
				}
			});
			// Two host names are passed, but the check at the end allows only one connection, so
			// the call must contact just one of them.
			new TFAMessageHandler() {}.sendRequestToRemoteNode("collect:orcl_site1", List.of(Global.myhostname, "localhost"));
			assertEquals("collect:orcl_site1", received.get());
			assertThrows(SocketTimeoutException.class, server::accept);
		}
	}

	@Test
	void aNodeWhereNothingListensIsSkipped() {
		// Nothing listens on the port here, so the test passes only if no exception escapes the
		// call.
		new TFAMessageHandler() {}.sendRequestToRemoteNode("collect:orcl_site1", "localhost");
	}
}
