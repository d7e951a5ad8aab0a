package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The agent's settings: one plain key=value file, named by the system property tfa.settings
 * (default conf/tfa.properties), read once when this class loads. Missing keys take defaults.
 */
public class Properties {
	private static final java.util.Properties settings = new java.util.Properties();
	private static final Properties instance = new Properties();

	static {
		try (InputStream in = new FileInputStream(System.getProperty("tfa.settings", "conf/tfa.properties"))) {
			settings.load(in);
		} catch (Exception e) {
			System.err.println("TFA settings not read, using defaults: " + e.getMessage());
		}
	}

	public static String envType = get("env.type", "");
	public static String buildVersion = get("build.version", "1.0");
	public static String buildId = get("build.id", "0");
	public static String logDir = new File(get("log.dir", "log")).getAbsolutePath();
	public static String trustStore = get("trust.store", "");
	public static String trustStorePassword = get("trust.store.password", "");

	public static Properties getInstance() {
		return instance;
	}

	/**
	 * The value of a settings key, trimmed, or def when the key is missing.
	 */
	public static String get(String key, String def) {
		return settings.getProperty(key, def).trim();
	}

	/**
	 * Absolute path of the cluster stack's home, or null when none is set.
	 */
	public String getCRSHome() {
		String home = get("crs.home", "");
		return home.isEmpty() ? null : new File(home).getAbsolutePath();
	}

	public String getClusterName() {
		return get("cluster.name", "");
	}

	/**
	 * Name, under logDir, of the file that receives the agent's standard error.
	 */
	public static String getSysLogFile() {
		return get("syslog.file", "tfa_sys.log");
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static boolean isSupportMode() {
		return Boolean.parseBoolean(get("support.mode", "false"));
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}
}
