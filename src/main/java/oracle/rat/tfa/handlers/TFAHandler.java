/*
 * Holds shared helpers for the telemetry handlers: the fixed set of handler types, date formats,
 * and static methods that push records into the index and cache and track each handler's last
 * healthy run. setHandlerLastHealthyRun writes a last_tfa_health record for a handler and host
 * with a yyyyMMddHHmmssSSS timestamp. getHandlerLastHealthyRun reads that record back by the same
 * three fields, or returns a date one year old when none is found. indexInMem hands a result map
 * to TelemetryHandler and coordinates through a status string kept for each data type.
 */
package oracle.rat.tfa.handlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.TFACLogger;

public interface TFAHandler {
    /**
     * Same pattern as the timestamps written by setHandlerLastHealthyRun, so the default date
     * returned by getHandlerLastHealthyRun parses like a stored one.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    public static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static DateFormat minFormat = new SimpleDateFormat("mm");

    /**
     * In getStackTrace, element 0 is the getStackTrace call and element 1 is the frame running
     * this initializer, so this holds the interface's own name, even when implementers log it.
     */
    public static String className = Thread.currentThread().getStackTrace()[1].getClassName();

    /**
     * TFATelemetryHealthData checks every constant here for a recent healthy run and looks up its
     * type string in Global.dbUtlResTimeCatHash, so a type without an entry there makes that whole
     * health run fail.
     */
    public enum Handler {
        DB_BACKUP("db_backup"),
        DB_RECOVERY_AREA("db_recovery_area"),
        PDB("pdb"),
        DB_TABLESPACE("db_tablespace"),
        TFA_HEALTH("tfa_health"),
        CSTATE("cstate"),
        PDB_BACKUP("pdb_backup");
        // Add the DATA_TYPE here ^.

        private String name;

        private Handler(String name) {
            this.name = name;
        }

        public String type() {
            return name;
        }
    }

    /**
     * Static interface methods are not inherited, so a handler's own static execute is called
     * through its class and never reaches this empty one.
     */
    public static void execute(String type) {
    }

    public static void indexInMem(String id, String dataType, HashMap<String, HashMap<String, String>> resMap) {
        boolean set = false;
        // Makes at most three tries. While the status reads consuming, it waits 100 ms and tries
        // again; otherwise it marks setting, stores the map, then marks populated. If all three
        // tries see consuming, the map is dropped without any error.
        for (int i = 0; i < 3 && !set; i++) {
            TFACLogger.handlerlogger.debug(id + " setting multiListHash, key : " + dataType
                                           + ".TelemetryHandler.getResourceStatusHash(() : "
                                           + TelemetryHandler.getResourceStatusHash(dataType));
            if (TelemetryHandler.getResourceStatusHash(dataType).equalsIgnoreCase("consuming")) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } else {
                TelemetryHandler.setResourceStatusHash(dataType, "setting");
                TelemetryHandler.setCrsResHash(dataType, resMap);
                TFACLogger.handlerlogger.debug(id + " CrsResource for data_type " + dataType + ". " + dataType +
                    " size = " + resMap.size());
                TelemetryHandler.setResourceStatusHash(dataType, "populated");
                TFACLogger.handlerlogger.debug(id + " CrsResource " + dataType + " populated.");
                set = true;
            }
        }
    }

    public static void indexData(List<HashMap<String, String>> recordsList) {
        TFADbUtlHelper.indexRecords(recordsList);
    }

    public static void indexUniqueData(List<HashMap<String, String>> recordsList, List<String> indexFields,
                                       boolean deleteExisting) {
        TFADbUtlHelper.indexUniqueData(recordsList, indexFields, deleteExisting);
    }

    public static void setHandlerLastHealthyRun(final String handler, boolean healthy) {
        // An unhealthy run writes nothing, so the last recorded timestamp for that handler stays
        // as it was.
        if (healthy) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String now = formatter.format(new Date());
            String hostname = new Host().getHostname().trim();
            HashMap<String, String> lastHealthyRunMap = new HashMap<String, String>();
            lastHealthyRunMap.put("data_type", "last_tfa_health");
            lastHealthyRunMap.put("handler", handler);
            lastHealthyRunMap.put("timestamp", now);
            lastHealthyRunMap.put("hostname", hostname);

            LuceneCache.indexUniqueFields(lastHealthyRunMap, null, true);
        }
    }

    public static String getHandlerLastHealthyRun(final String handler) throws Exception {
        IMCache imCache = IMCache.getInstance();
        String hostname = new Host().getHostname().trim();
        String defaultDate;

        // The fallback is one year before now, so a caller that checks the age sees a very old run
        // instead of null.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -1);
        defaultDate = dateFormat.format(cal.getTime());

        List<HashMap<String, String>> lastHealthyRunTS =
            TFADbUtlHelper.getIndexEntry(new String[][] { { "data_type", "last_tfa_health" }, { "handler", handler },
                                                          { "hostname", hostname }, { "timestamp", "" } }, true, 1,
                                         imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);

        // Only the first entry's timestamp is used. A missing or empty value also falls back, so
        // this method never returns null or an empty string.
        if (lastHealthyRunTS != null && lastHealthyRunTS.size() > 0) {
            String dateStr = lastHealthyRunTS.get(0).get("timestamp");
            if (dateStr != null && dateStr.length() > 0) {
                return dateStr;
            } else {
                return defaultDate;
            }
        } else
            return defaultDate;
    }
}
