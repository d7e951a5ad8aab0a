package oracle.rat.tfa.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.util.Properties;

public class TFAHost {
	/**
	 * The short names of the hosts in the settings' comma-separated "hosts", or this host alone.
	 */
	public static List<String> getHostsInTFA() {
		String hosts = Properties.get("hosts", "");
		if (hosts.isEmpty()) {
			return new ArrayList<String>(Arrays.asList(new Host().getHostname()));
		}
		return new ArrayList<String>(Arrays.asList(hosts.split("\\s*,\\s*")));
	}
}
