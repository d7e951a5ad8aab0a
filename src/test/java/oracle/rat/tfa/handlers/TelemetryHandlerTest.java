/*
 * Integration tests for TelemetryHandler.generateJson. Setup starts a database instance and an ASM
 * instance, discovers the cluster stack and runs nine collectors once for all tests. Each test
 * then regenerates the telemetry JSON file and reads back the sections it cares about. The tests
 * share the handler's static in-memory records through getInMem, upsertInMem and deleteInMem. Any
 * test that alters those records, or writes the blackout file, undoes it in a finally block by
 * deleting entries or rerunning the affected collector, so later tests see the collected state
 * again.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.AlertLogScanner;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TestSupport;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class TelemetryHandlerTest {
	private static final String HOST = Global.myhostname;
	private static Process orcl, asm;

	@BeforeAll
	static void collect() throws Exception {
		orcl = TestSupport.startInstance("ORCL1");
		asm = TestSupport.startInstance("+ASM1");
		TestSupport.discoverCrs();
		// These collections are run only once here; tests that change their records rerun the
		// collector themselves.
		for (String type : new String[] { "db_tablespace", "db_recovery_area", "db_backup", "pdb", "pdb_backup",
				"server_disk", "server_memory", "server_cpu", "tfa_health" }) {
			TestSupport.run(type);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		orcl.destroy();
		asm.destroy();
		// Waiting after destroy makes sure both processes have exited before the test run ends.
		orcl.waitFor();
		asm.waitFor();
	}

	static JsonObject generate() throws Exception {
		// generateJson returns a message made of a fixed prefix and the file path, and the
		// substring removes exactly that prefix; any change to the wording would yield a wrong
		// path.
		String path = TelemetryHandler.generateJson().substring("JsonFile to generate ".length());
		try (JsonReader reader = Json.createReader(new FileReader(path))) {
			return reader.readObject();
		}
	}

	static JsonObject database(JsonObject telemetry, String uniqueName) {
		// findFirst().get() throws NoSuchElementException when no entry has that unique name,
		// which fails the calling test.
		return telemetry.getJsonArray("DATABASE").getValuesAs(JsonObject.class).stream()
				.filter(db -> db.getString("DB_UNIQUE_NAME").equals(uniqueName)).findFirst().get();
	}

	static void deleteTree(File dir) throws Exception {
		try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			// Reverse order visits children before their parent directories, because File.delete
			// can't remove a directory that still has entries.
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	@Test
	void aFreshRepositoryGetsAFileWithEverySection() throws Exception {
		// Removing the repository's suptools directory makes generation start as if on a fresh
		// repository.
		File suptools = new File(RepositoryManager.getInstance().getDirectory(), "suptools");
		if (suptools.exists()) {
			deleteTree(suptools);
		}
		JsonObject telemetry = generate();

		LocalDateTime stamp = LocalDateTime.parse(telemetry.getString("timestamp"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
		// The stamp must lie within two minutes of the current UTC time in either direction, so it
		// has to be written in UTC.
		assertTrue(Duration.between(stamp, LocalDateTime.now(ZoneOffset.UTC)).abs().toMinutes() < 2);
		assertEquals("ONLINE", telemetry.getJsonArray("Node_Status").getJsonObject(0).getString("status"));
		assertEquals("ONLINE", telemetry.getJsonObject("CRS").getString("STATUS"));
		JsonObject asmSection = telemetry.getJsonArray("ASM").getJsonObject(0);
		assertEquals("+ASM1", asmSection.getString("INSTANCE"));
		assertEquals(60.0, asmSection.getJsonArray("DISKGROUPS").getJsonObject(0).getJsonNumber("USED_PERCENT").doubleValue());
		assertEquals("ora.LISTENER.lsnr", telemetry.getJsonArray("LSNR").getJsonObject(0).getString("NAME"));
		JsonObject db = database(telemetry, "orcl_site1");
		assertEquals("orcl", db.getString("DB_NAME"));
		assertEquals("ORCL1", db.getJsonArray("INSTANCE").getJsonObject(0).getString("NAME"));
		assertEquals(1, db.getInt("CONNECTION"));
		assertEquals(2, db.getJsonObject("PLUGGABLE_DBS").getJsonArray("PDB_TABLESPACES").size());
		assertEquals(3, db.getJsonArray("CDB_TABLESPACES").size());
		assertEquals(40.2, db.getJsonNumber("FRA_USED_PCT").doubleValue());
		assertEquals(1, db.getJsonObject("DB_BACKUP").getInt("CDB_BACKUP_STATUS"));
		assertEquals(HOST, telemetry.getJsonObject("TFA").getJsonArray("HEALTH").getJsonObject(0).getString("HOSTNAME"));
		assertEquals("ONLINE", telemetry.getJsonArray("SERVICE").getJsonObject(0).getJsonArray("STATUS").getJsonObject(0).getString("STATE"));
		assertFalse(telemetry.getJsonArray("Disk_Status").isEmpty());
		assertTrue(telemetry.getJsonObject("OS_UTILIZATION").getJsonNumber("MEM_TOTAL_KB").doubleValue() > 0);
	}

	@Test
	void aListenerGoingOfflineRaisesItsAnomaly() throws Exception {
		JsonObject online = generate().getJsonArray("LSNR").getJsonObject(0).getJsonArray("STATUS").getJsonObject(0);
		assertFalse(online.getBoolean("ANOMALY"));
		// Feeds a MODIFY state change as if the cluster stack had reported the listener going
		// OFFLINE on this host.
		CrsResource.eventHandler("CRS_RESOURCE_STATE_CHANGE",
				TestSupport.record("NAME", "ora.LISTENER.lsnr", "TYPE", "ora.listener.type", "CLUSTER_NAME", "Generic"),
				TestSupport.record("CURRENT_STATE", "OFFLINE", "PREVIOUS_STATE", "ONLINE", "TARGET_STATE", "OFFLINE",
						"RESOURCE_LOCATION", HOST, "TIMESTAMP", "2026-12-16 10:00:00"), "MODIFY");
		try {
			JsonObject offline = generate().getJsonArray("LSNR").getJsonObject(0).getJsonArray("STATUS").getJsonObject(0);
			assertEquals("OFFLINE", offline.getString("STATUS"));
			assertTrue(offline.getBoolean("ANOMALY"));
			assertEquals("LISTENER AVAILABILITY", offline.getJsonArray("ANOMALY_DESC").getString(0));
		} finally {
			// Rerunning the crs_resource collector restores the listener's real state for the
			// other tests.
			TestSupport.run("crs_resource");
		}
	}

	@Test
	void aHostBlackoutCoversItsDatabaseUntilItEnds() throws Exception {
		File blackouts = new File(Properties.get("blackout.file", ""));
		// The host entry has "never" in its fifth field, while the database entry names an end
		// time and has true as its last field.
		Files.write(blackouts.toPath(), List.of("host|" + HOST + "|ALL|patching|never|false",
				"database|orcl_site1|ALL|ended|2020-01-01 00:00:00|true"));
		try {
			JsonObject db = database(generate(), "orcl_site1");
			assertTrue(db.getBoolean("BLACKOUT"));
			assertEquals("Target " + HOST + " : ALL - patching ", db.getString("BLACKOUT_COMMENT"));
			// Generation must rewrite the blackout file with only the host entry, dropping the
			// database entry that has ended.
			assertEquals(List.of("host|" + HOST + "|ALL|patching|never|false"), Files.readAllLines(blackouts.toPath()));
		} finally {
			blackouts.delete();
		}
		// With the file gone, the next generation must report no blackout.
		assertFalse(database(generate(), "orcl_site1").getBoolean("BLACKOUT"));
	}

	@Test
	void eachTargetsOwnBlackoutDecidesItsCollection() throws Exception {
		File blackouts = new File(Properties.get("blackout.file", ""));
		// The host blackout covers only node2, and the dbbackup entry covers only the backup of
		// orcl_site1.
		Files.write(blackouts.toPath(), List.of("host|node2|ALL|maintenance|never|false", "dbbackup|orcl_site1|ALL|maintenance|never|false"));
		String localKey = HOST + "|ora.database.type|ora.orcl_site1.db";
		// The local instance record is copied and relabelled as a second instance on node2, so the
		// stored local record isn't changed by the edits.
		HashMap<String, String> remote = new HashMap<String, String>(TelemetryHandler.getInMem("db_instance", localKey));
		remote.putAll(TestSupport.record("hostname", "node2", "last_server", "node2", "target_server", "node2", "oracle_sid", "ORCL2", "cardinality_id", "2"));
		TelemetryHandler.upsertInMem("db_instance", "node2|ora.database.type|ora.orcl_site1.db", remote);
		// getInMem returns the stored map, so this put changes the state that generation reads.
		TelemetryHandler.getInMem("db_instance", localKey).put("state", "OFFLINE");
		TelemetryHandler.getByPartialKeyInMem("db_backup", "DB INCR").values().forEach(backup -> backup.put("status", "FAILED"));
		try {
			JsonObject db = database(generate(), "orcl_site1");
			JsonObject local = db.getJsonArray("INSTANCE").getValuesAs(JsonObject.class).stream()
					.filter(instance -> instance.getString("NAME").equals("ORCL1")).findFirst().get();
			// The local instance still raises its anomaly, because node2's host blackout doesn't
			// cover an instance on this host.
			assertEquals("DB INSTANCE AVAILABILITY", local.getJsonArray("ANOMALY_DESC").getString(0));
			assertTrue(db.getJsonObject("DB_BACKUP").getBoolean("BLACKOUT"));
			// The dbbackup blackout suppresses the anomaly for the failed incremental backups set
			// above.
			assertFalse(db.getJsonObject("DB_BACKUP").getBoolean("ANOMALY"));
		} finally {
			blackouts.delete();
			// Deleting the node2 record and rerunning both collectors restores the state that
			// other tests expect.
			TelemetryHandler.deleteInMem("db_instance", "node2|ora.database.type|ora.orcl_site1.db");
			TestSupport.run("db_instance");
			TestSupport.run("db_backup");
		}
	}

	@Test
	void anAlertLogErrorBecomesAnIncidentAndACollection() throws Exception {
		File alertLog = new File("target/test-alert_ORCL1.log");
		File trace = new File("target/test-orcl1_ora_1_i1.trc");
		// The trace must exist before the alert log refers to it, because it is expected inside
		// the collection zip.
		Files.writeString(trace.toPath(), "incident trace\n");
		Files.writeString(alertLog.toPath(), "Starting ORACLE instance (normal)\n");
		// The first scan sees only a startup line, so the ORA error appears only in the lines
		// appended before the second scan.
		AlertLogScanner.scan();
		Files.writeString(alertLog.toPath(), "ORA-00600: internal error code, arguments: [1]\nIncident details in: "
				+ trace.getAbsolutePath() + "\n", StandardOpenOption.APPEND);
		AlertLogScanner.scan();

		JsonObject telemetry = generate();
		JsonObject incident = database(telemetry, "orcl_site1").getJsonArray("INCIDENTS").getJsonObject(0);
		assertEquals("ORA-00600: internal error code, arguments: [1]", incident.getString("INCIDENT"));
		assertEquals("ERRORS.RDBMS", incident.getString("INCIDENT_TYPE"));
		String collection = telemetry.getString("telemetrycollectionid");
		File zip = new File(RepositoryManager.getInstance().getDirectory() + "/suptools/ddu/user_root/telemetry_"
				+ TFAHandler.minFormat.format(TFAHandler.dateFormat.parse(collection.substring(10, 27))) + ".zip");
		// Waits at most 100 times 100 ms, which is 10 seconds, while the unpacked collection
		// directory still exists.
		for (int i = 0; i < 100 && new File(zip.getParentFile(), collection).exists(); i++) {
			Thread.sleep(100);
		}
		try (ZipFile entries = new ZipFile(zip)) {
			assertTrue(entries.getEntry(collection + "/metadata.json") != null);
			assertTrue(entries.getEntry(collection + "/files/" + trace.getName()) != null);
		}
	}

	@Test
	void pdbBackupStatusIsReadPerContainer() throws Exception {
		// A second database, orcl2, is cloned from the orcl_site1 record, with its own SID and an
		// empty oracle home.
		HashMap<String, String> db2 = new HashMap<String, String>(TelemetryHandler.getInMem("db_instance", HOST + "|ora.database.type|ora.orcl_site1.db"));
		db2.put("db_unique_name", "orcl2");
		db2.put("oracle_sid", "ORCL2");
		db2.put("oracle_home", "");
		TelemetryHandler.upsertInMem("db_instance", "orcl2", db2);
		TelemetryHandler.upsertInMem("pdb", "orcl2", TestSupport.record("hostname", HOST,
				"container_name", "orcl2", "name", "PDB1", "state_details", "READ WRITE"));
		TelemetryHandler.upsertInMem("pdb_backup", "orcl2", TestSupport.record("hostname", HOST,
				"container_name", "orcl2", "pdb_name", "PDB1", "backup_status", "0"));
		try {
			JsonObject telemetry = generate();
			// Both databases have a PDB named PDB1. The expected statuses differ ("1" for
			// orcl_site1, "0" from the record added for orcl2), so the backup status must be
			// matched by container as well as by PDB name.
			for (String[] expected : new String[][] { { "orcl_site1", "1" }, { "orcl2", "0" } }) {
				JsonObject pdbs = database(telemetry, expected[0]).getJsonObject("PLUGGABLE_DBS");
				assertEquals(expected[1], pdbs.getJsonArray("STATUS").getValuesAs(JsonObject.class).stream()
						.filter(pdb -> pdb.getString("PDB_NAME").equals("PDB1")).findFirst().get().getString("PDB_BACKUP_STATUS"));
			}
		} finally {
			// All three records added above were stored under the key orcl2, so deleting that key
			// in each type removes them.
			for (String type : new String[] { "db_instance", "pdb", "pdb_backup" }) {
				TelemetryHandler.deleteInMem(type, "orcl2");
			}
		}
	}
}
