/*
 * Drives the cluster resource handler through discovery, state and profile events, and a simulated
 * deletion. It then checks the in-memory records, keyed by hostname, resource type and resource
 * name joined with "|", and the index entries. discover runs before every test, so each test
 * starts right after a fresh discovery run.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.rat.tfa.TestSupport.record;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.cluster.cmdtools.SrvmHelper;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TestSupport;
import oracle.rat.tfa.analysis.Globals.Global;

class CrsResourceTest {
	private static final String HOST = Global.myhostname;

	@BeforeEach
	void discover() throws Exception {
		TestSupport.discoverCrs();
	}

	@Test
	void crsctlOutputBecomesDbInstanceRecords() {
		// The database resource is expected to yield db_name, db_unique_name, SID, home, state and
		// hostname, each taken from the discovered cluster data.
		HashMap<String, String> db = TelemetryHandler.getInMem("db_instance", HOST + "|ora.database.type|ora.orcl_site1.db");
		assertEquals("orcl", db.get("db_name"));
		assertEquals("orcl_site1", db.get("db_unique_name"));
		assertEquals("ORCL1", db.get("oracle_sid"));
		assertEquals("stubs/dbhome", db.get("oracle_home"));
		assertEquals("ONLINE", db.get("state"));
		assertEquals(HOST, db.get("hostname"));
		assertTrue(TFADbUtlHelper.existsIndexEntry(record("data_type", "db_instance", "hostname", HOST, "db_unique_name", "orcl_site1")));
		// The listener resource is kept in memory under its own type, ora.listener.type, and not
		// under db_instance.
		assertEquals("ora.LISTENER.lsnr", TelemetryHandler.getInMem("ora.listener.type", HOST + "|ora.listener.type|ora.LISTENER.lsnr").get("name"));
	}

	@Test
	void stateChangeEventUpdatesTheResource() {
		// A MODIFY state change updates the listener record: state comes from CURRENT_STATE and
		// target from TARGET_STATE, and the timestamp is rewritten from year-month-day to
		// month/day/year form.
		CrsResource.eventHandler("CRS_RESOURCE_STATE_CHANGE",
				record("NAME", "ora.LISTENER.lsnr", "TYPE", "ora.listener.type", "CLUSTER_NAME", "Generic"),
				record("CURRENT_STATE", "OFFLINE", "PREVIOUS_STATE", "ONLINE", "TARGET_STATE", "OFFLINE",
						"RESOURCE_LOCATION", HOST, "TIMESTAMP", "2026-12-16 10:00:00"), "MODIFY");

		HashMap<String, String> listener = TelemetryHandler.getInMem("ora.listener.type", HOST + "|ora.listener.type|ora.LISTENER.lsnr");
		assertEquals("OFFLINE", listener.get("state"));
		assertEquals("OFFLINE", listener.get("target"));
		assertEquals("12/16/2026 10:00:00", listener.get("last_state_change"));
		// After this event no crs_resource index entry for the listener on this host is expected.
		assertFalse(TFADbUtlHelper.existsIndexEntry(record("data_type", "crs_resource", "name", "ora.LISTENER.lsnr", "hostname", HOST)));

		// A timestamp that cannot be parsed must not stop the update. The map fetched before this
		// event shows ONLINE afterwards, so the in-memory record is changed in place, not
		// replaced.
		CrsResource.eventHandler("CRS_RESOURCE_STATE_CHANGE",
				record("NAME", "ora.LISTENER.lsnr", "TYPE", "ora.listener.type", "CLUSTER_NAME", "Generic"),
				record("CURRENT_STATE", "ONLINE", "PREVIOUS_STATE", "OFFLINE", "TARGET_STATE", "ONLINE",
						"RESOURCE_LOCATION", HOST, "TIMESTAMP", "not a time"), "MODIFY");
		assertEquals("ONLINE", listener.get("state"));
	}

	@Test
	void aMimickedDeletionIsPurgedLikeARemovedResource() throws Exception {
		// Setting mimicResDelDataType and mimicResDelDataHash makes the crs_resource run treat the
		// named listener as gone. The finally block clears both so that later runs see the
		// resources as they are.
		Global.mimicResDelDataType = "crs_resource";
		Global.mimicResDelDataHash.put("name", "ora.LISTENER.lsnr");
		try {
			TestSupport.run("crs_resource");
		} finally {
			Global.mimicResDelDataType = null;
			Global.mimicResDelDataHash.clear();
		}
		// Only the named resource is purged; the database resource on the same host keeps its
		// entry.
		assertFalse(TFADbUtlHelper.existsIndexEntry(record("data_type", "crs_resource", "name", "ora.LISTENER.lsnr", "hostname", HOST)));
		assertTrue(TFADbUtlHelper.existsIndexEntry(record("data_type", "crs_resource", "name", "ora.orcl_site1.db", "hostname", HOST)));
	}

	@Test
	void profileDeleteEventDropsTheDatabaseAndItsRecords() {
		// A tablespace record is indexed first to show that deleting the database profile also
		// removes records of other data types that carry its db_unique_name.
		TFADbUtlHelper.indexFields(record("data_type", "db_tablespace", "hostname", HOST, "db_unique_name", "orcl_site1", "tablespace", "USERS"));
		CrsResource.eventHandler("CRS_RESOURCE_PROFILE_CHANGE",
				record("NAME", "ora.orcl_site1.db", "TYPE", "ora.database.type", "CLUSTER_NAME", "orcl_pool"),
				record("DB_UNIQUE_NAME", "orcl_site1", "INSTANCE_NAME", "ORCL1", "TIMESTAMP", "2026-12-16 10:00:00"), "DELETE");

		assertNull(TelemetryHandler.getInMem("db_instance", HOST + "|ora.database.type|ora.orcl_site1.db"));
		assertFalse(TFADbUtlHelper.existsIndexEntry(record("data_type", "db_instance", "hostname", HOST, "db_unique_name", "orcl_site1")));
		assertFalse(TFADbUtlHelper.existsIndexEntry(record("data_type", "db_tablespace", "hostname", HOST, "db_unique_name", "orcl_site1")));
	}

	@Test
	void resourceParamValueKeepsEverythingAfterTheFirstEquals() throws Exception {
		// The value keeps all the text after the first "=", so an embedded "=" survives. A missing
		// parameter gives an empty string, not null.
		assertEquals("TNS_ADMIN=stubs/dbhome/network/admin", SrvmHelper.getResourceParamValue(null, "ora.orcl_site1.db", "USR_ORA_ENV", "-f"));
		assertEquals("", SrvmHelper.getResourceParamValue(null, "ora.orcl_site1.db", "NO_SUCH_PARAM", "-f"));
	}
}
