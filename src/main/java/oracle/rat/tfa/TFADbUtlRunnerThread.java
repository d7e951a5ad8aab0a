/*
 * At startup a collector_health record is indexed; then the scheduler thread loops on ten-second
 * boundaries and hands due work to a pool of eight daemon workers. Each handler run is guarded
 * through Global.dbUtlHandlerHash, so a type whose previous run has not finished is skipped rather
 * than stacked. Due times live only in the loop's local map, so after a restart every type is due
 * on the first cycle.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.CpuHandler;
import oracle.rat.tfa.handlers.CrsResource;
import oracle.rat.tfa.handlers.DBBackup;
import oracle.rat.tfa.handlers.DBRecoveryArea;
import oracle.rat.tfa.handlers.DBTablespace;
import oracle.rat.tfa.handlers.DiskHandler;
import oracle.rat.tfa.handlers.MemoryHandler;
import oracle.rat.tfa.handlers.PluggableDB;
import oracle.rat.tfa.handlers.PluggableDBBackup;
import oracle.rat.tfa.handlers.ServerHandler;
import oracle.rat.tfa.handlers.SrvmHelper;
import oracle.rat.tfa.handlers.TFATelemetryHealthData;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The agent's start and scheduler. Every ten seconds it scans the alert logs and runs each
 * handler type whose interval (Global.dbUtlResTimeCatHash) has passed; the CRS types wait for
 * SrvmHelper's first discovery and re-read crsctl before they run. In the first ten seconds of a
 * minute it runs SrvmHelper, and at second 30 it writes the telemetry file.
 */
public class TFADbUtlRunnerThread extends Thread {
	/**
	 * Filled once in the static block and only read afterwards; its keys are exactly the types the
	 * loop schedules.
	 */
	private static final Map<String, Consumer<String>> HANDLERS = new HashMap<String, Consumer<String>>();
	/**
	 * These four share CrsResource::execute, which receives the type string to tell them apart;
	 * only they wait for the first CRS runtime read.
	 */
	private static final List<String> CRS_TYPES = List.of("crs_resource", "asm_instance", "db_instance", "asm_diskgroup");
	/**
	 * Daemon threads keep the pool from holding the JVM open; with eight threads, further due
	 * tasks queue until one is free.
	 */
	private static final ScheduledExecutorService workers = Executors.newScheduledThreadPool(8, r -> {
		Thread t = new Thread(r, "TFADbUtlWorker");
		t.setDaemon(true);
		return t;
	});

	static {
		for (String type : CRS_TYPES) {
			HANDLERS.put(type, CrsResource::execute);
		}
		HANDLERS.put("db_tablespace", DBTablespace::execute);
		HANDLERS.put("db_recovery_area", DBRecoveryArea::execute);
		HANDLERS.put("db_backup", DBBackup::execute);
		HANDLERS.put("pdb", PluggableDB::execute);
		HANDLERS.put("pdb_backup", PluggableDBBackup::execute);
		HANDLERS.put("tfa_health", TFATelemetryHealthData::execute);
		HANDLERS.put("server_disk", DiskHandler::execute);
		HANDLERS.put("server_memory", MemoryHandler::execute);
		HANDLERS.put("server_cpu", CpuHandler::execute);
		HANDLERS.put("server", ServerHandler::execute);
	}

	/**
	 * Loads the settings, sets up the logs, sends standard error to logDir/getSysLogFile(),
	 * records this collector as running and runs the scheduler until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		Properties.getInstance();
		TFACLogger.init();
		new File(Properties.logDir).mkdirs();
		System.setErr(new PrintStream(new FileOutputStream(new File(Properties.logDir, Properties.getSysLogFile()), true), true));
		HashMap<String, String> health = new HashMap<String, String>();
		health.put("data_type", "collector_health");
		health.put("hostname", Global.myhostname);
		health.put("status", "running");
		health.put("pid", String.valueOf(ProcessHandle.current().pid()));
		health.put("port", String.valueOf(Global.getSocketPort()));
		health.put("version", Properties.buildVersion);
		health.put("buildid", Properties.buildId);
		// Written to IMCache; with no timestamp field, the duplicate check compares every field,
		// pid and port included.
		LuceneCache.indexUniqueFields(health, null, true);
		TFACLogger.logger.info("TFA collector started on " + Global.myhostname + ", pid " + health.get("pid"));
		TFADbUtlRunnerThread runner = new TFADbUtlRunnerThread();
		runner.start();
		runner.join();
	}

	public static void runHandler(String type) {
		runHandler(type, 0L, TimeUnit.SECONDS);
	}

	public static void runHandler(String type, long delay, TimeUnit unit) {
		workers.schedule(() -> execute(type), delay, unit);
	}

	/**
	 * Runs the handler of type now on this thread, unless one of that type is running.
	 */
	static void execute(String type) {
		Consumer<String> handler = HANDLERS.get(type);
		// put returns the previous value atomically, so of two callers only the first sees
		// something other than running; an unknown type returns before anything is marked.
		if (handler == null || "running".equals(Global.dbUtlHandlerHash.put(type, "running"))) {
			return;
		}
		try {
			handler.accept(type);
		} catch (Throwable t) {
			TFACLogger.handlerlogger.error("Handler " + type + " failed: " + t);
		} finally {
			// Cleared even after a Throwable, so a failing handler runs again at its next due
			// time.
			Global.dbUtlHandlerHash.put(type, "");
		}
	}

	@Override
	public void run() {
		HashMap<String, Long> next = new HashMap<String, Long>();
		while (!isInterrupted()) {
			long now = System.currentTimeMillis();
			// Which ten-second slot of the minute this is, 0 to 5; at 12:00:37 it is 37000 / 10000
			// = 3.
			long tick = now / 10000 % 6;
			try {
				AlertLogScanner.scan();
				if (tick == 0) {
					workers.execute(() -> SrvmHelper.execute("srvm_helper"));
				}
				List<String> due = new ArrayList<String>();
				for (String type : HANDLERS.keySet()) {
					// A missing entry reads as 0, so every type is due on the first pass; CRS
					// types also wait until the CRS runtime flag is set.
					if (now >= next.getOrDefault(type, 0L) && (!CRS_TYPES.contains(type) || Global.getTfaDbUtlCrsRuntimeRan())) {
						due.add(type);
						// The next due time counts from this check, not from when the handler
						// ends; an interval of 60 gives now + 60000 ms.
						next.put(type, now + 1000L * Global.dbUtlResTimeCatHash.get(type).getSeconds());
					}
				}
				// crsctl is queried on this thread before any CRS handler is scheduled; a failure
				// is only logged, and they still run.
				if (due.stream().anyMatch(CRS_TYPES::contains)) {
					try {
						oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-f");
						oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-v");
					} catch (Exception e) {
						TFACLogger.logger.info("TFADbUtlRunnerThread, CRS not read: " + e.getMessage());
					}
				}
				due.forEach(TFADbUtlRunnerThread::runHandler);
				if (tick == 3) {
					workers.execute(TelemetryHandler::generateJson);
				}
			} catch (Exception e) {
				TFACLogger.logger.error("TFADbUtlRunnerThread cycle failed: " + e);
			}
			try {
				// Sleeps to the next multiple of ten seconds: at 4200 ms past one it waits 5800
				// ms, which keeps the slots aligned after a slow cycle.
				Thread.sleep(10000 - System.currentTimeMillis() % 10000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
