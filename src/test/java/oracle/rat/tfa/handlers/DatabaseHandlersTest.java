/*
 * Runs the database handlers against an instance that counts as running while a process named
 * ora_pmon_ORCL1 lives. That process is started once for the class, after cluster discovery, and
 * destroyed at the end. Results are read from in-memory records of the orcl_site1 database and
 * from the index. All tests share the process, so a test that stops it must start it again before
 * it returns.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TestSupport;
import oracle.rat.tfa.analysis.Globals.Global;

class DatabaseHandlersTest {
	private static Process orcl;

	@BeforeAll
	static void startDatabase() throws Exception {
		orcl = TestSupport.startInstance("ORCL1");
		TestSupport.discoverCrs();
	}

	@AfterAll
	static void stopDatabase() throws Exception {
		orcl.destroy();
		orcl.waitFor();
	}

	/** The in-memory records of type for the example database, by field value. */
	static HashMap<String, HashMap<String, String>> inMem(String type, String field) {
		// A record belongs to the example database when db_unique_name or container_name is
		// orcl_site1. When two records share a key value the later one wins, and HashMap::new
		// makes the result a HashMap.
		return TelemetryHandler.getCrsResHash(type).stream().filter(r -> "orcl_site1".equals(r.get("db_unique_name"))
				|| "orcl_site1".equals(r.get("container_name"))).collect(Collectors.toMap(r -> r.get(field), r -> r, (a, b) -> b, HashMap::new));
	}

	@Test
	void recoveryAreaKeepsEveryFileTypeAndTheirSum() throws Exception {
		TestSupport.run("db_recovery_area");
		HashMap<String, HashMap<String, String>> fra = inMem("db_recovery_area", "file_type");
		// All three file types of the recovery area are kept; the separate fra_used record, keyed
		// by db_name, holds the overall used percent.
		assertEquals(3, fra.size());
		assertEquals("30", fra.get("BACKUP_PIECE").get("used_pct"));
		assertEquals("40.2", inMem("fra_used", "db_name").get("orcl").get("fra_used_pct"));
		assertTrue(TFADbUtlHelper.existsIndexEntry(TestSupport.record("data_type", "db_recovery_area", "file_type", "ARCHIVED_LOG")));
	}

	@Test
	void tablespacesGiveTheirCurrentSize() throws Exception {
		TestSupport.run("db_tablespace");
		HashMap<String, String> sysaux = inMem("db_tablespace", "tablespace").get("SYSAUX");
		// size_gb is expected with two decimals and used_pct with three. type is cdb for the
		// container's tablespaces and pdb for those that carry a pdb_name.
		assertEquals("1.10", sysaux.get("size_gb"));
		assertEquals("2.969", sysaux.get("used_pct"));
		assertEquals("cdb", sysaux.get("type"));
		assertEquals("pdb", inMem("db_tablespace", "pdb_name").get("PDB1").get("type"));
	}

	@Test
	void tablespacesOfEveryDatabaseOnTheHostAreKept() throws Exception {
		String host = Global.myhostname;
		// A copy of the discovered database record, renamed orcl2 and added under the key orcl2,
		// shows that the tablespace handler covers every db_instance record on the host. The
		// finally block removes it so that other tests see only one database.
		HashMap<String, String> db2 = new HashMap<String, String>(TelemetryHandler.getInMem("db_instance", host + "|ora.database.type|ora.orcl_site1.db"));
		db2.put("db_name", "orcl2");
		db2.put("db_unique_name", "orcl2");
		TelemetryHandler.upsertInMem("db_instance", "orcl2", db2);
		try {
			TestSupport.run("db_tablespace");
			for (String db : new String[] { "orcl", "orcl2" }) {
				assertTrue(TFADbUtlHelper.existsIndexEntry(TestSupport.record("data_type", "db_tablespace", "hostname", host, "db_name", db)), db);
			}
		} finally {
			TelemetryHandler.deleteInMem("db_instance", "orcl2");
		}
	}

	@Test
	void pdbsAndTheirBackupsAndTheConnection() throws Exception {
		// After both handlers have run, the pdb, pdb_backup and db_connection records are checked;
		// the connection record is expected to hold "1".
		TestSupport.run("pdb");
		TestSupport.run("pdb_backup");
		assertEquals("READ WRITE", inMem("pdb", "name").get("PDB1").get("state_details"));
		assertEquals("1", inMem("pdb_backup", "pdb_name").get("PDB1").get("backup_status"));
		assertEquals("1", inMem("db_connection", "hostname").values().iterator().next().get("connection"));
	}

	@Test
	void backupsGiveTheLastJobOfEachType() throws Exception {
		TestSupport.run("db_backup");
		HashMap<String, HashMap<String, String>> backups = inMem("db_backup", "type");
		// Only the last job of each backup type is kept, so each type maps to a single end time
		// and status.
		assertEquals("2026-12-16 09:40:00", backups.get("ARCHIVELOG").get("end_time"));
		assertEquals("COMPLETED", backups.get("DB INCR").get("status"));
	}

	@Test
	void aDatabaseThatIsNotRunningIsSkipped() throws Exception {
		// fetchDBs lists one database while the process lives and none once it is destroyed. The
		// finally block starts it again for the rest of the class, and startInstance waits until
		// isDbRunning reports RUNNING.
		assertEquals(1, TFAQueryLucene.fetchDBs().size());
		orcl.destroy();
		orcl.waitFor();
		try {
			assertEquals(List.of(), TFAQueryLucene.fetchDBs());
		} finally {
			orcl = TestSupport.startInstance("ORCL1");
		}
	}

	@Test
	void aHungQueryEndsAtItsTimeout(@TempDir Path home) throws Exception {
		// The script at bin/sqlplus prints one line and then sleeps 60 seconds. With a one-second
		// timeout, runSql is expected to return within 10 seconds, holding only what was printed
		// before the timeout.
		File sqlplus = new File(home.toFile(), "bin/sqlplus");
		sqlplus.getParentFile().mkdirs();
		Files.writeString(sqlplus.toPath(), "#!/bin/sh\necho started\nsleep 60\n");
		sqlplus.setExecutable(true);
		long start = System.currentTimeMillis();
		String out = TFADbUtlHelper.runSql(home.toString(), "ORCL1", "select 1 from dual;", "sysdba", "", 1, TimeUnit.SECONDS);
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals("started", out.trim());
	}
}
