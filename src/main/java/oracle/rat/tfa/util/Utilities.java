package oracle.rat.tfa.util;

import java.util.HashMap;

public class Utilities {
	/**
	 * True when "crsctl check crs" in the CRS home reports Cluster Ready Services online
	 * (CRS-4537).
	 */
	public static boolean isCRSRunning() {
		String crsHome = Properties.getInstance().getCRSHome();
		if (crsHome == null) {
			return false;
		}
		HashMap<String, String> cmd = new HashMap<String, String>();
		cmd.put("crs", crsHome + "/bin/crsctl check crs");
		return HandlersUtil.execCmds(cmd).get("crs").contains("CRS-4537");
	}

	/**
	 * Seconds since startMillis.
	 */
	public static double elapsedTime(long startMillis) {
		return (System.currentTimeMillis() - startMillis) / 1000.0;
	}
}
