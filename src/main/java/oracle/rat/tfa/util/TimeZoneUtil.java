package oracle.rat.tfa.util;

import java.util.TimeZone;

public class TimeZoneUtil {
	/**
	 * The cluster stack runs in this node's time zone; its id, e.g. Europe/Paris.
	 */
	public static String getCRSTimeZone() {
		return TimeZone.getDefault().getID();
	}
}
