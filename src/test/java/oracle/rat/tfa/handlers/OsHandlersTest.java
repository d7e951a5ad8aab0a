/*
 * Runs the OS handlers on the local host and checks their records: disks by mount point, memory in
 * kB, CPU percentages and load, the server record, and the agent's own health record. Records are
 * read either from memory by hostname or as the newest index entry through the in-memory cache.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TestSupport;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Properties;

class OsHandlersTest {
	private static HashMap<String, String> local(String type) {
		return TelemetryHandler.getInMem(type, Global.myhostname);
	}

	/**
	 * Asks the cache for at most one record of type on this host, newest first, and takes it; when
	 * nothing is found, get(0) throws.
	 */
	private static HashMap<String, String> newestInCache(String type) {
		return TFADbUtlHelper.getIndexEntry(new String[][] { { "data_type", type }, { "hostname", Global.myhostname } },
				true, 1, IMCache.getInstance(), new CaseInsensitiveWhitespaceAnalyzer(), true).get(0);
	}

	@Test
	void diskRecordsForEachMountedFileSystem() throws Exception {
		TestSupport.run("server_disk");
		// Disk records are keyed by hostname and mount point joined with "|"; the root mount's
		// record must show a whole-number percent.
		HashMap<String, String> root = TelemetryHandler.getInMem("server_disk", Global.myhostname + "|/");
		assertTrue(root.get("used_percent").matches("\\d+%"));
		assertTrue(TFADbUtlHelper.existsIndexEntry(TestSupport.record("data_type", "server_disk", "mountpoint", "/",
				"hostname", Global.myhostname, "filesystem", root.get("filesystem"))));
	}

	@Test
	void memoryRecordFromMeminfo() throws Exception {
		TestSupport.run("server_memory");
		HashMap<String, String> mem = local("server_memory");
		long total = Long.parseLong(mem.get("total_memory").replace(" kB", ""));
		long free = Long.parseLong(mem.get("free_memory").replace(" kB", ""));
		// used_memory must equal total minus free in kB: for example, a total of 16000 kB and 4000
		// kB free give "12000 kB".
		assertEquals((total - free) + " kB", mem.get("used_memory"));
		assertTrue(TFADbUtlHelper.existsIndexEntry(TestSupport.record("data_type", "server_memory", "total_memory", mem.get("total_memory"))));
	}

	@Test
	void cpuRecordInWholePercents() throws Exception {
		TestSupport.run("server_cpu");
		HashMap<String, String> cpu = local("server_cpu");
		for (String field : new String[] { "pct_user", "pct_sys", "pct_wio", "pct_idle" }) {
			assertTrue(Integer.parseInt(cpu.get(field)) >= 0 && Integer.parseInt(cpu.get(field)) <= 100, field);
		}
		// pct_util should equal 100 minus idle minus I/O wait, within 2, which allows for each
		// value being rounded to a whole percent.
		assertEquals(100 - Integer.parseInt(cpu.get("pct_idle")) - Integer.parseInt(cpu.get("pct_wio")), Integer.parseInt(cpu.get("pct_util")), 2);
		assertTrue(cpu.get("load_average").matches("[\\d.]+, [\\d.]+, [\\d.]+"));
		assertTrue(cpu.get("run_queue_size").matches("\\d+"));
	}

	@Test
	void serverRecordNamesTheSystem() throws Exception {
		TestSupport.run("server");
		HashMap<String, String> server = newestInCache("server");
		assertEquals("GNU/Linux", server.get("osname"));
		// The server record names the system and carries no boot field.
		assertFalse(server.containsKey("boot"));
	}

	@Test
	void healthReadsAFullRepositoryAndNewExceptionsAsBad() throws Exception {
		// A first health run with an empty log sets the baseline. Then a 6 MB filler file fills
		// the repository and an exception line is appended to the agent's error log.
		File big = new File(RepositoryManager.getInstance().getDirectory(), "filler");
		File sysLog = new File(Properties.logDir, Properties.getSysLogFile());
		sysLog.getParentFile().mkdirs();
		// Creates the log if it is missing, appending nothing, so the baseline run has a file to
		// read.
		Files.writeString(sysLog.toPath(), "", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		TestSupport.run("tfa_health");
		try (RandomAccessFile filler = new RandomAccessFile(big, "rw")) {
			// 6L << 20 is 6 × 1048576 = 6291456 bytes.
			filler.setLength(6L << 20);
		}
		Files.writeString(sysLog.toPath(), "java.lang.IllegalStateException: test\n", StandardOpenOption.APPEND);
		try {
			// The first run after the changes reports both statuses as 0. A further run, with no
			// new exception lines, gives exceptions_status 1 while the filler keeps
			// repository_status at 0, so only lines added since the previous run count.
			TestSupport.run("tfa_health");
			HashMap<String, String> health = newestInCache("tfa_health");
			assertEquals("0", health.get("repository_status"));
			assertEquals("0", health.get("exceptions_status"));
			TestSupport.run("tfa_health");
			health = newestInCache("tfa_health");
			assertEquals("0", health.get("repository_status"));
			assertEquals("1", health.get("exceptions_status"));
		} finally {
			// The filler is deleted even when an assertion fails, so the repository is not left
			// full for later tests.
			big.delete();
		}
	}
}
