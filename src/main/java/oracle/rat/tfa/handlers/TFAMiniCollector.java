package oracle.rat.tfa.handlers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.util.TFACLogger;

/**
 * One mini collection of a telemetry run. It writes KEY.txt in the run's collection directory
 * (KEY is the type, numbered when the run has several of one type) with what triggered it, what
 * it was given and its events, and copies into files/ the readable files its events name
 * (source_path, incidentfile), each file once per run.
 */
public class TFAMiniCollector extends Thread {
	private final List<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
	private final String dir;
	private final String type;
	private final Set<String> collectorKeys;
	private final Map<String, String> given = new LinkedHashMap<String, String>();

	/**
	 * events is copied, so the caller may clear it once the collector is made.
	 */
	public TFAMiniCollector(List<HashMap<String, String>> events, String dir, String type, Set<String> collectorKeys) {
		if (events != null) {
			for (HashMap<String, String> event : events) {
				this.events.add(new HashMap<String, String>(event));
			}
		}
		this.dir = dir;
		this.type = type;
		this.collectorKeys = collectorKeys;
		setName("TFAMiniCollector-" + type);
	}

	public void setDbOwner(String dbOwner) { given.put("db_owner", dbOwner); }
	public void setOracleSid(String oracleSid) { given.put("oracle_sid", oracleSid); }
	public void setOracleSidInst(String oracleSidInst) { given.put("oracle_sid_instance", oracleSidInst); }
	public void setOracleHome(String oracleHome) { given.put("oracle_home", oracleHome); }
	public void setDatabase(String database) { given.put("database", database); }
	public void setDiskgroupsList(Collection<?> diskgroups) { given.put("diskgroups", String.valueOf(new ArrayList<Object>(diskgroups))); }
	public void setListeners(Collection<?> listeners) { given.put("listeners", String.valueOf(new ArrayList<Object>(listeners))); }
	public void setBackupAlerts(Collection<?> alerts) { given.put("backup_alerts", String.valueOf(new ArrayList<Object>(alerts))); }
	public void setOsAlerts(Collection<?> alerts) { given.put("os_alerts", String.valueOf(new ArrayList<Object>(alerts))); }
	public void setFileSystems(Collection<?> fileSystems) { given.put("file_systems", String.valueOf(new ArrayList<Object>(fileSystems))); }

	@Override
	public void run() {
		String key = type;
		synchronized (collectorKeys) {
			for (int i = 2; !collectorKeys.add(key); i++) {
				key = type + "_" + i;
			}
		}
		StringBuilder report = new StringBuilder("trigger: " + type + "\n");
		given.forEach((name, value) -> report.append(name).append(": ").append(value).append("\n"));
		try {
			for (HashMap<String, String> event : events) {
				report.append("event: ").append(event).append("\n");
				for (String path : new String[] { event.get("source_path"), event.get("incidentfile") }) {
					boolean first;
					synchronized (collectorKeys) {
						first = path != null && collectorKeys.add("file:" + path);
					}
					File source = path == null ? null : new File(path);
					if (first && source.isFile() && source.canRead()) {
						File copy = new File(dir + File.separator + "files", source.getName());
						copy.getParentFile().mkdirs();
						Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
						report.append("copied: ").append(path).append("\n");
					}
				}
			}
			Files.write(new File(dir, key + ".txt").toPath(), report.toString().getBytes());
		} catch (Exception e) {
			TFACLogger.isalogger.error("TFAMiniCollector " + key + " failed: " + e.getMessage());
		}
	}
}
