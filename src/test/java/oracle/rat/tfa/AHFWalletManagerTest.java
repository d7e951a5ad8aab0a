/*
 * Exercises the wallet command-line tool through its main method and checks what it prints. The
 * tests cover setting a property from the environment, reading it back, upgrading old property
 * names to new ones, and failing in a directory that holds no wallet file. Each test gets its own
 * temporary directory, so wallets never carry over from one test to the next.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.util.TFAWallet;

class AHFWalletManagerTest {
	/** What the tool prints for args (the environment holds MOS_PASSWORD). */
	static String run(String... args) {
		// The real standard output is kept so the finally block can put it back even when main
		// throws; otherwise later output would go into this test's buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AHFWalletManager.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void setGetAndUpgradeAWallet(@TempDir Path dir) throws Exception {
		// A PKCS12 keystore must be loaded, here with a null stream, before it can be stored;
		// writing it as WALLET_FILE makes TFAWallet find an existing wallet.
		KeyStore empty = KeyStore.getInstance("PKCS12");
		empty.load(null, null);
		try (OutputStream file = new FileOutputStream(dir.resolve(TFAWallet.WALLET_FILE).toFile())) {
			empty.store(file, "changeit".toCharArray());
		}
		String wallet = dir.toString();
		assertTrue(run("set", "MOS_PASSWORD", "-wallet", wallet, "-readenv").contains("Successfully added/updated property MOS_PASSWORD"));
		// Added through TFAWallet rather than the tool, so that upgrade has a second old-named key
		// besides MOS_PASSWORD.
		new TFAWallet(wallet).addProperty("db.password", "db-secret");
		assertEquals("mos-secret", run("get", "MOS_PASSWORD", "-wallet", wallet));

		// After upgrade, MOS_PASSWORD moves to mos.https.password and db.password to
		// db.sqlnet.password, and the old names print the string "null".
		run("upgrade", "-wallet", wallet);
		assertEquals("mos-secret", run("get", "mos.https.password", "-wallet", wallet));
		assertEquals("db-secret", run("get", "db.sqlnet.password", "-wallet", wallet));
		assertEquals("null", run("get", "MOS_PASSWORD", "-wallet", wallet));
		assertEquals("null", run("get", "db.password", "-wallet", wallet));
	}

	@Test
	void aDirectoryWithoutAWalletFileFails(@TempDir Path dir) {
		// Each command is expected to print its own failure prefix rather than throw.
		assertTrue(run("set", "MOS_PASSWORD", "-wallet", dir.toString(), "-readenv").startsWith("Failed to add/update property to Wallet"));
		assertTrue(run("upgrade", "-wallet", dir.toString()).startsWith("Failed to upgrade Wallet"));
		assertTrue(run("get", "MOS_PASSWORD", "-wallet", dir.toString()).startsWith("Failed to get/set property"));
	}
}
