package oracle.rat.tfa.entity;

import java.util.HashMap;

import oracle.rat.tfa.util.HandlersUtil;

public class Host {
	private static String shortName = null;

	/**
	 * This host's name as the hostname command gives it, up to the first dot.
	 */
	public String getHostname() {
		synchronized (Host.class) {
			if (shortName == null) {
				HashMap<String, String> cmd = new HashMap<String, String>();
				cmd.put("hostname", HandlersUtil.getCommandLocation("hostname"));
				shortName = HandlersUtil.execCmds(cmd).get("hostname").split("\\.")[0];
			}
			return shortName;
		}
	}
}
