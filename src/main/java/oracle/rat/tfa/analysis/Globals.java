/*
 * Global is a single static holder. Its initializer reads the host name, crs.profile.delay and an
 * interval.<type> setting for each of 15 data types, and it fills the CRS query, attribute,
 * dependency and incident tables, which are plain HashMaps. The maps declared as ConcurrentHashMap
 * are the ones updated at run time from several threads. The CRS progress flags are reached only
 * through synchronized accessors, and each threshold getter re-reads its setting through
 * Properties.get on every call instead of caching it.
 */
package oracle.rat.tfa.analysis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;

/**
 * State shared by the handlers, and the thresholds and intervals read from the settings.
 */
public class Globals {

	/**
	 * A handler's run interval.
	 */
	public static class ResTimeCat {
		/**
		 * Whole seconds; the scheduler multiplies this by 1000 to set the next due time, so 60
		 * means once a minute.
		 */
		private final Integer seconds;

		public ResTimeCat(Integer seconds) {
			this.seconds = seconds;
		}

		public Integer getSeconds() {
			return seconds;
		}
	}

	public static class Global {
		/**
		 * Resolved once, when Global is first used; it is stamped as hostname on alert events and
		 * on the collector_health record.
		 */
		public static String myhostname = new Host().getHostname();

		/** Handler type to "running" while it runs, "" when done. */
		public static Map<String, String> dbUtlHandlerHash = new ConcurrentHashMap<String, String>();
		public static Map<String, String> dbUtlCrsResourceHash = new ConcurrentHashMap<String, String>();
		public static Map<String, String> kvStr = new ConcurrentHashMap<String, String>();

		/** Latest crsctl profile (-f) records: by TYPE|NAME, and by TYPE and "all"; runtime (-v) by TYPE|NAME. */
		public static HashMap<String, HashMap<String, Object>> dbUtlCrsProfileHash = new HashMap<String, HashMap<String, Object>>();
		public static HashMap<String, List<Map>> dbUtlCrsProfileList = new HashMap<String, List<Map>>();
		public static HashMap<String, List<Map>> dbUtlCrsRuntimeList = new HashMap<String, List<Map>>();

		/** CRS data type to the CRS TYPE its profiles are read from; "" reads all. */
		public static HashMap<String, String> dbUtlDataTypeQryHash = new HashMap<String, String>();
		/** CRS data type to (CRS attribute to record field). */
		public static HashMap<String, HashMap<String, String>> dbUtlAttribsMapHash = new HashMap<String, HashMap<String, String>>();
		/**
		 * Dependencies "datatype:field,key,...": under a CRS TYPE the data types a resource of
		 * that type is indexed as, under a data type the records that depend on one of its
		 * records. Each field is matched with the value of key in the parent.
		 */
		public static HashMap<String, List<String>> dbUtlCrsDataTypeDependencies = new HashMap<String, List<String>>();

		public static boolean dbUtlAsmDiskgroupSetup = false;
		public static String dbUtlOracleOwnerAsm = "";
		public static String dbUtlOracleSidAsm = "";
		/** "db_instance:server:sid" to "db_name|db_unique_name". */
		public static Map<String, String> dbUtlDbCacheHash = new ConcurrentHashMap<String, String>();
		public static String mimicResDelDataType = null;
		public static HashMap<String, String> mimicResDelDataHash = new HashMap<String, String>();

		/** Alert log path to 1 while it is scanned, 0 when it cannot be; and its read failures. */
		public static Map<String, Integer> rtScannerFileHash = new ConcurrentHashMap<String, Integer>();
		/**
		 * Grows by one for each failed read of a path, through merge with Integer::sum; a path
		 * that has never failed has no entry.
		 */
		public static Map<String, Integer> rtScannerFileCrashCountHash = new ConcurrentHashMap<String, Integer>();
		/**
		 * Filled in the static block and read by the scheduler for each handler type; cstate gets
		 * an interval, but TFADbUtlRunnerThread registers no handler for it.
		 */
		public static HashMap<String, ResTimeCat> dbUtlResTimeCatHash = new HashMap<String, ResTimeCat>();
		public static String currentSYSErrorFile = null;
		public static long sysErrorFileReadPosition = 0;
		public static Map<String, Integer> thresholdCounters = new ConcurrentHashMap<String, Integer>();
		/** "component:name" to its incident type; UNK:UNK is the fallback. */
		public static HashMap<String, TFADbUtlIncidentTypeList> dbUtlIncidentTypeList = new HashMap<String, TFADbUtlIncidentTypeList>();

		/** The CRS profile query runs on every tfaDbUtlCrsProfileDelay-th SrvmHelper cycle. */
		public static int tfaDbUtlCrsProfileDelay = setting("crs.profile.delay", 5);
		private static int tfaDbUtlCrsProfileCycle = 0;
		private static boolean tfaDbUtlCrsProfileRan = false;
		/**
		 * Gates the CRS handler types in the scheduler; it stays false until set, so those types
		 * do not run before then.
		 */
		private static boolean tfaDbUtlCrsRuntimeRan = false;
		private static boolean dbUtlProfileDone = false;
		private static boolean dbUtlRuntimeDone = false;

		static {
			// Each counter starts at 0, so every key exists from class initialization.
			for (String counter : new String[] { "disk", "cpuusr", "cpusys", "cpuio", "cpuidle", "memutl", "memfree",
					"memswaptotal", "memswapfree", "memswaputl" }) {
				thresholdCounters.put(counter, 0);
			}
			for (String type : new String[] { "crs_resource", "asm_instance", "db_instance", "asm_diskgroup",
					"db_tablespace", "db_recovery_area", "db_backup", "pdb", "pdb_backup", "tfa_health", "cstate",
					"server_disk", "server_memory", "server_cpu", "server" }) {
				// Each key is interval.<type>, default 60; for instance, interval.db_backup=300
				// runs db_backup every five minutes.
				dbUtlResTimeCatHash.put(type, new ResTimeCat(setting("interval." + type, 60)));
			}
			// The other three types select profiles by their crsctl TYPE value.
			dbUtlDataTypeQryHash.put("crs_resource", "");
			dbUtlDataTypeQryHash.put("asm_instance", "ora.asm.type");
			dbUtlDataTypeQryHash.put("db_instance", "ora.database.type");
			dbUtlDataTypeQryHash.put("asm_diskgroup", "ora.diskgroup.type");
			// Pairs are ATTRIBUTE=field and are shared by all four CRS data types; each type
			// appends its own name and identity attributes.
			String common = "LAST_SERVER=last_server,TARGET_SERVER=target_server,LAST_STATE_CHANGE=last_state_change,"
					+ "STATE=state,TARGET=target,STATE_DETAILS=state_details,INTERNAL_STATE=internal_state";
			attribs("crs_resource", common + ",NAME=name,TYPE=type");
			// The map key is the whole left side, @SERVERNAME included.
			attribs("asm_instance", common + ",NAME=res_name,ACL=acl,GEN_USR_ORA_INST_NAME@SERVERNAME=oracle_sid");
			attribs("db_instance", common + ",NAME=res_name,ACL=acl,GEN_USR_ORA_INST_NAME@SERVERNAME=oracle_sid,"
					+ "DB_UNIQUE_NAME=db_unique_name,USR_ORA_DB_NAME=db_name,ORACLE_HOME=oracle_home,"
					+ "TIMEZONE=dbtimezone,CARDINALITY_ID=cardinality_id");
			// The replace hits only the standalone STATE pair, because LAST_STATE_CHANGE and
			// INTERNAL_STATE are followed by other text; diskgroups therefore store the CRS state
			// as crsstate.
			attribs("asm_diskgroup", common.replace("STATE=state", "STATE=crsstate") + ",NAME=name");
			dbUtlCrsDataTypeDependencies.put("ora.database.type", Arrays.asList("db_instance:db_unique_name,db_unique_name"));
			// Here field and key differ: an asm_instance record's oracle_sid is matched with
			// instance_name of the parent.
			dbUtlCrsDataTypeDependencies.put("ora.asm.type", Arrays.asList("asm_instance:oracle_sid,instance_name"));
			List<String> dbDependents = Arrays.asList("db_tablespace:db_unique_name,db_unique_name",
					"db_recovery_area:db_unique_name,db_unique_name", "fra_used:db_unique_name,db_unique_name",
					"db_backup:db_unique_name,db_unique_name", "db_connection:db_unique_name,db_unique_name",
					"pdb:container_name,db_unique_name", "pdb_backup:container_name,db_unique_name");
			// deleteDependencyRecords for a db_instance record whose db_unique_name is db1
			// deletes, on that host, the records of each type here whose field holds db1; pdb and
			// pdb_backup match db1 in container_name.
			dbUtlCrsDataTypeDependencies.put("db_instance", dbDependents);
			incidentType("CRS", "CRS", "ERRORS.CRS", 1);
			incidentType("ASM", "ASM", "ERRORS.ASM", 1);
			incidentType("RDBMS", "RDBMS", "ERRORS.RDBMS", 1);
			// UNK:UNK is the only entry with severity 2; the three named components get 1.
			incidentType("UNK", "UNK", "ERRORS.UNK", 2);
		}

		private static void attribs(String dataType, String pairs) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (String pair : pairs.split(",")) {
				// The pair is split on =, taking the text before the first = and the text between
				// the first and second; a pair with no = throws ArrayIndexOutOfBoundsException
				// during class initialization.
				map.put(pair.split("=")[0], pair.split("=")[1]);
			}
			dbUtlAttribsMapHash.put(dataType, map);
		}

		private static void incidentType(String component, String name, String type, int severity) {
			dbUtlIncidentTypeList.put(component + ":" + name,
					new TFADbUtlIncidentTypeList(component, name, type, severity));
		}

		/**
		 * An absent setting gives the default; a non-numeric value throws NumberFormatException,
		 * and when that happens in the static initializer, Global fails with
		 * ExceptionInInitializerError.
		 */
		private static int setting(String key, int def) {
			return Integer.parseInt(Properties.get(key, String.valueOf(def)));
		}

		/**
		 * Every accessor synchronizes on Global.class, so a flag set on a worker thread is seen by
		 * the scheduler thread.
		 */
		public static synchronized int getTfaDbUtlCrsProfileCycle() { return tfaDbUtlCrsProfileCycle; }
		public static synchronized void setTfaDbUtlCrsProfileCycle(int cycle) { tfaDbUtlCrsProfileCycle = cycle; }
		public static synchronized boolean getTfaDbUtlCrsProfileRan() { return tfaDbUtlCrsProfileRan; }
		public static synchronized void setTfaDbUtlCrsProfileRan(boolean ran) { tfaDbUtlCrsProfileRan = ran; }
		public static synchronized boolean getTfaDbUtlCrsRuntimeRan() { return tfaDbUtlCrsRuntimeRan; }
		public static synchronized void setTfaDbUtlCrsRuntimeRan(boolean ran) { tfaDbUtlCrsRuntimeRan = ran; }
		public static synchronized void setDbUtProfilelDone(boolean done) { dbUtlProfileDone = done; }
		public static synchronized void setDbUtlRuntimeDone(boolean done) { dbUtlRuntimeDone = done; }

		/**
		 * Read on each call, default 5000; the startup record stores it as port.
		 */
		public static int getSocketPort() { return setting("socket.port", 5000); }

		// Levels are percent unless named KB; samples are the consecutive runs a level must hold.
		public static int getCpuUsrThreshold() { return setting("threshold.cpu.usr", 90); }
		/**
		 * The sample getters default to 3 consecutive runs, except the backup ones below, which
		 * default to 1.
		 */
		public static int getCpuUsrSamples() { return setting("samples.cpu.usr", 3); }
		public static int getCpuSysThreshold() { return setting("threshold.cpu.sys", 90); }
		public static int getCpuSysSamples() { return setting("samples.cpu.sys", 3); }
		public static int getCpuIoThreshold() { return setting("threshold.cpu.io", 50); }
		public static int getCpuIoSamples() { return setting("samples.cpu.io", 3); }
		public static int getCpuIdleThreshold() { return setting("threshold.cpu.idle", 5); }
		public static int getCpuIdleSamples() { return setting("samples.cpu.idle", 3); }
		public static int getMemoryUtlThreshold() { return setting("threshold.mem.used", 95); }
		public static int getMemoryUtlSamples() { return setting("samples.mem.used", 3); }
		public static int getMemFreeThreshold() { return setting("threshold.mem.free.kb", 0); }
		public static int getMemFreeSamples() { return setting("samples.mem.free", 3); }
		public static int getMemSwapTtlThreshold() { return setting("threshold.swap.total.kb", 0); }
		public static int getMemSwapTtlSamples() { return setting("samples.swap.total", 3); }
		public static int getMemSwapFreeThreshold() { return setting("threshold.swap.free.kb", 0); }
		public static int getMemSwapFreeSamples() { return setting("samples.swap.free", 3); }
		public static int getMemSwapUtlThreshold() { return setting("threshold.swap.used", 90); }
		public static int getMemSwapUtlSamples() { return setting("samples.swap.used", 3); }
		public static int getDiskThreshold() { return setting("threshold.disk.used", 90); }
		public static int getDiskSamples() { return setting("samples.disk.used", 3); }
		public static int getDgUsedPctThreshold() { return setting("threshold.diskgroup.used", 90); }
		/** Minutes CRS must stay down before its collection starts. */
		public static int getCrsTimeThreshold() { return setting("threshold.crs.down.minutes", 5); }
		// Backup levels are the healthy value: 1 for a status (not failed) and for missing (not missing).
		public static int getCdbBackupStatus() { return setting("threshold.cdb.backup.status", 1); }
		public static int getCdbBackupSamples() { return setting("samples.cdb.backup.status", 1); }
		public static int getCdbBackupMissing() { return setting("threshold.cdb.backup.missing", 1); }
		public static int getCdbBackupMissingSamples() { return setting("samples.cdb.backup.missing", 1); }
		public static int getArcBackupStatus() { return setting("threshold.arc.backup.status", 1); }
		public static int getArcBackupSamples() { return setting("samples.arc.backup.status", 1); }
		public static int getArcBackupMissing() { return setting("threshold.arc.backup.missing", 1); }
		/**
		 * Like every getter here, it re-reads its setting on each call rather than holding a
		 * cached value.
		 */
		public static int getArcBackupMissingSamples() { return setting("samples.arc.backup.missing", 1); }
	}
}
