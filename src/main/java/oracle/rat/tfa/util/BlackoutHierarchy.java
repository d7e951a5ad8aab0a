package oracle.rat.tfa.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Target types and their parents: a blackout on a target covers the targets below it
 * (host: crs, OS; crs: asm, listener, database; asm: asmdg; database: pdb, db_tablespace,
 * dbbackup, service; pdb: pdb_tablespace).
 */
public class BlackoutHierarchy {
	private static final BlackoutHierarchy instance = new BlackoutHierarchy();
	private final Map<String, String> parents = new HashMap<String, String>();
	/** Record fields naming the target of each type, the first present wins. */
	private static final Map<String, String[]> TARGET_FIELDS = Map.of("asmdg", new String[] { "name" },
			"listener", new String[] { "name" }, "service", new String[] { "name" },
			"database", new String[] { "db_unique_name", "container_name", "db_name", "database" },
			"dbbackup", new String[] { "db_unique_name", "db_name" }, "pdb", new String[] { "pdb_name", "name" },
			"db_tablespace", new String[] { "tablespace" }, "pdb_tablespace", new String[] { "tablespace" });
	/** Incident types to the target type their events belong to; others belong to the host. */
	private static final Map<String, String> EVENT_TARGETS = Map.of("CRS", "crs", "ASM", "asm", "DATABASE", "database");

	public static BlackoutHierarchy getInstance() {
		return instance;
	}

	public synchronized void initializeBlackoutHierarchy() {
		String[] childParent = { "crs", "host", "OS", "host", "asm", "crs", "listener", "crs", "database", "crs",
				"asmdg", "asm", "pdb", "database", "db_tablespace", "database", "dbbackup", "database", "service",
				"database", "pdb_tablespace", "pdb" };
		for (int i = 0; i < childParent.length; i += 2) {
			parents.put(childParent[i].toLowerCase(), childParent[i + 1]);
		}
	}

	/**
	 * The first blackout on the record's target of targetType or on one of its parents' targets.
	 */
	public Blackout.BlackoutInformation findCascadeBlackout(String targetType, HashMap<String, String> record) {
		return find(targetType, record, null);
	}

	/**
	 * As findCascadeBlackout for the target of an incident type (CRS, ASM, DATABASE, else the
	 * host), keeping only blackouts whose event is ALL or the event's name.
	 */
	public Blackout.BlackoutInformation findCascadeBlackoutByEvent(String incidentType, HashMap<String, String> record) {
		return find(EVENT_TARGETS.getOrDefault(incidentType, "host"), record, record.get("name"));
	}

	private synchronized Blackout.BlackoutInformation find(String targetType, HashMap<String, String> record, String event) {
		for (String type = targetType.toLowerCase(); type != null; type = parents.get(type)) {
			String target = null;
			for (String field : TARGET_FIELDS.getOrDefault(type, new String[] { "hostname" })) {
				target = target != null ? target : record.get(field);
			}
			for (Blackout.BlackoutInformation info : Blackout.getBlackouts()) {
				if (info.getTargetType().equalsIgnoreCase(type) && info.getTarget().equalsIgnoreCase(target)
						&& (event == null || info.getEvent().equalsIgnoreCase("ALL") || info.getEvent().equalsIgnoreCase(event))) {
					return info;
				}
			}
		}
		return null;
	}
}
