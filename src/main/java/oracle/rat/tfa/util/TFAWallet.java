package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A wallet: the PKCS12 keystore WALLET_FILE in a directory, opened with the settings'
 * wallet.password, that keeps each property as a secret entry named by its key. Every change is
 * written back to the file.
 */
public class TFAWallet {
	public static final String WALLET_FILE = "tfa_wallet.p12";
	private final File file;
	private final KeyStore.PasswordProtection protection =
			new KeyStore.PasswordProtection(Properties.get("wallet.password", "").toCharArray());
	private KeyStore store = null;

	public TFAWallet(String dir) throws Exception {
		file = new File(dir, WALLET_FILE);
		if (file.isFile()) {
			store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, protection.getPassword());
			}
		}
	}

	public boolean isWalletExists() {
		return store != null;
	}

	/**
	 * The value of key, or null when the wallet does not hold it.
	 */
	public String getProperty(String key) {
		try {
			KeyStore.Entry entry = wallet().getEntry(key, protection);
			return entry == null ? null : new String(((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void addProperty(String key, String value) {
		try {
			PBEKeySpec secret = new PBEKeySpec(value.toCharArray());
			wallet().setEntry(key, new KeyStore.SecretKeyEntry(SecretKeyFactory.getInstance("PBE").generateSecret(secret)), protection);
			save();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeProperty(String key) {
		try {
			wallet().deleteEntry(key);
			save();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private KeyStore wallet() {
		if (store == null) {
			throw new IllegalStateException("No wallet " + file);
		}
		return store;
	}

	private void save() throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, protection.getPassword());
		}
	}
}
