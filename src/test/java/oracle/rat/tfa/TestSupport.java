package oracle.rat.tfa;

import java.util.HashMap;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.DBTablespace;
import oracle.rat.tfa.util.Properties;

/**
 * Runs the handlers the way the runner does, on the example stand-ins under stubs/.
 */
public class TestSupport {
	static {
		DBTablespace.firstRun = false;
	}

	/**
	 * A record of the given fields and values.
	 */
	public static HashMap<String, String> record(String... fieldsAndValues) {
		HashMap<String, String> record = new HashMap<String, String>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			record.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return record;
	}

	/**
	 * A process named ora_pmon_SID: the stand-in instance SID runs while it lives.
	 */
	public static Process startInstance(String sid) throws Exception {
		Process pmon = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_" + sid + " sleep 600").start();
		while (!TFADbUtlHelper.isDbRunning(sid).equals("RUNNING")) {
			Thread.sleep(20);
		}
		return pmon;
	}

	/**
	 * Runs the handler of type through the runner and waits until no handler of type runs.
	 */
	public static void run(String type) throws InterruptedException {
		do {
			Thread.sleep(20);
		} while ("running".equals(Global.dbUtlHandlerHash.get(type)));
		TFADbUtlRunnerThread.execute(type);
		while ("running".equals(Global.dbUtlHandlerHash.get(type))) {
			Thread.sleep(20);
		}
	}

	/**
	 * Reads the cluster through crsctl and runs the four CRS data types, as the runner does.
	 */
	public static void discoverCrs() throws Exception {
		oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-f");
		oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-v");
		for (String type : new String[] { "crs_resource", "asm_instance", "db_instance", "asm_diskgroup" }) {
			run(type);
		}
	}
}
