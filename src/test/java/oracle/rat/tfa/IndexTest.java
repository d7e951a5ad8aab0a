/*
 * Checks the index helpers: each handler's last healthy run, filter queries with case-insensitive
 * matching, from/to bounds, exclusion and ordering, unique indexing that ignores the timestamp,
 * and the purge of resources a run no longer finds. Data types and hosts get a System.nanoTime
 * suffix, so records left by earlier runs or other tests in the shared index don't change the
 * counts.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.rat.tfa.TestSupport.record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.handlers.TFAHandler;

class IndexTest {
	@Test
	void lastHealthyRunIsTheLatestRecordedOrAYearOld() throws Exception {
		// A handler that was never recorded is expected to report a last healthy run about one
		// year back; the 60000 ms tolerance covers the time between the two clock reads.
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		long never = TFAHandler.dateFormat.parse(TFAHandler.getHandlerLastHealthyRun("index_test")).getTime();
		assertTrue(Math.abs(never - yearAgo.getTimeInMillis()) < 60000);

		// After a true call and then a false call, the reported run is expected to be within a
		// minute of now, not the year-old default.
		TFAHandler.setHandlerLastHealthyRun("index_test", true);
		TFAHandler.setHandlerLastHealthyRun("index_test", false);
		long last = TFAHandler.dateFormat.parse(TFAHandler.getHandlerLastHealthyRun("index_test")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - last) < 60000);
	}

	@Test
	void filtersMatchBoundTimestampAndExclude() {
		String type = "filter_test" + System.nanoTime();
		TFADbUtlHelper.indexFields(record("data_type", type, "hostname", "NodeA", "timestamp", "20260101000000000"));
		TFADbUtlHelper.indexFields(record("data_type", type, "hostname", "nodeB", "timestamp", "20260102000000000"));
		TFADbUtlHelper.indexFields(record("data_type", type, "hostname", "nodeB", "timestamp", "20260103000000000"));

		// The filter value "nodea" finds the stored "NodeA", so matching ignores case; with the
		// second argument false the same filter returns nothing.
		assertEquals(1, TFADbUtlHelper.getIndexEntry(new String[][] { { "data_type", type }, { "hostname", "nodea" } }, true, 10).size());
		assertEquals(0, TFADbUtlHelper.getIndexEntry(new String[][] { { "data_type", type }, { "hostname", "nodea" } }, false, 10).size());
		// With from and to at the second and third timestamps, exactly one nodeB record comes
		// back, so one of the bounds leaves out its own timestamp. The empty hostname value is
		// expected not to narrow the result.
		List<HashMap<String, String>> window = TFADbUtlHelper.getIndexEntry(new String[][] { { "data_type", type },
				{ "from", "20260102000000000" }, { "to", "20260103000000000" }, { "hostname", "" } }, true, 10);
		assertEquals(1, window.size());
		assertEquals("nodeB", window.get(0).get("hostname"));
		// A leading "!" excludes records with that field value: leaving out NodeA keeps the two
		// nodeB records, and the first one returned carries the latest timestamp, so this call
		// lists newest first.
		List<HashMap<String, String>> others = TFADbUtlHelper.getIndexEntry(
				record("data_type", type, "!hostname", "NodeA"), false, 10, null, null, true);
		assertEquals("20260103000000000", others.get(0).get("timestamp"));
		assertEquals(2, others.size());
	}

	@Test
	void uniqueIndexingSkipsOrReplacesARecordEqualButForItsTimestamp() {
		String type = "unique_test" + System.nanoTime();
		HashMap<String, String> first = record("data_type", type, "value", "1", "timestamp", "1");
		HashMap<String, String> again = record("data_type", type, "value", "1", "timestamp", "2");
		// Records that differ only in timestamp count as equal. The second record is refused when
		// the third argument is false and accepted when it is true, and the single record kept
		// then has timestamp "2", so true replaces the old record instead of adding one.
		assertTrue(TFADbUtlHelper.indexUniqueFields(first, null, false, null, null));
		assertFalse(TFADbUtlHelper.indexUniqueFields(again, null, false, null, null));
		assertTrue(TFADbUtlHelper.indexUniqueFields(again, null, true, null, null));
		List<HashMap<String, String>> kept = TFADbUtlHelper.getIndexEntry(record("data_type", type), false, 10, null, null, true);
		assertEquals(1, kept.size());
		assertEquals("2", kept.get(0).get("timestamp"));
	}

	@Test
	void purgeAfterARunThatDropsADiskRemovesItsRecords() {
		String host = "purgehost" + System.nanoTime();
		// There are two discovery runs: the first finds /u01 and /u02, the second only /u01. Each
		// run fills its own discovered map and hands it to purgeDeletedResources, which should
		// drop the /u02 record after the second run.
		for (String[] mounts : new String[][] { { "/u01", "/u02" }, { "/u01" } }) {
			HashMap<String, HashMap<String, String>> discovered = new HashMap<String, HashMap<String, String>>();
			for (String mount : mounts) {
				List<String> timestamp = new ArrayList<String>(List.of("timestamp"));
				TFADbUtlIndexer.indexFields(record("data_type", "server_disk", "hostname", host, "mountpoint", mount,
						"timestamp", String.valueOf(System.nanoTime())), true, timestamp, false, true, discovered);
			}
			assertTrue(TFADbUtlIndexer.purgeDeletedResources(discovered));
		}
		assertTrue(TFADbUtlHelper.existsIndexEntry(record("data_type", "server_disk", "hostname", host, "mountpoint", "/u01")));
		assertFalse(TFADbUtlHelper.existsIndexEntry(record("data_type", "server_disk", "hostname", host, "mountpoint", "/u02")));
	}
}
