/*
 * Runs the TFA self-health check. It reads the repository summary, scanner file flags and crash
 * counts, each handler's last healthy run, and the lines added to the system error log since the
 * last check. It turns these into one health record with a timestamp and writes it to both the
 * index and the cache. Global state is shared across runs: crash counts are reset, the log read
 * offset is saved for the next call, and dbUtlHandlerHash marks the type as running until the run
 * ends.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class TFATelemetryHealthData extends TFAQueryLucene implements TFAHandler {
    /**
     * Writes one health record per run. Any failure in the checks writes the record with every
     * status set to -1, and the run is not recorded as healthy. Status fields use "1" for good and
     * "0" for bad. The in-progress mark in dbUtlHandlerHash is cleared at the end.
     */
    public static void execute(String type) {
        Global.dbUtlHandlerHash.put(type, "running");
        boolean healthyRun = true;
        List<HashMap<String, String>> recordsList = new ArrayList<HashMap<String, String>>();
        // Uses the same pattern as the handler-run timestamps. This value is the record's
        // timestamp, which is indexed as its unique field.
        String now = dateFormat.format(new Date());
        String hostname = new Host().getHostname().trim();
        // Must match the format that setHandlerLastHealthyRun writes, or parsing the stored run
        // times throws and the run falls into the -1 record.
        DateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        StringWriter stringWriter;
        PrintWriter printWriter;

        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            RepositoryManager.getInstance().printRepository(printWriter);
            TFACLogger.handlerlogger.debug("REPOSITORY STATUS: " + stringWriter.toString());

            // Field 1 is read as the total size, field 2 as the allocated size and field 4 as the
            // open state. Fewer fields or non-numeric sizes throw, which leads to the -1 record.
            String[] txt = stringWriter.toString().split("!");

            String repoStatus = "1";
            if (txt[4].equals("CLOSED")) {
                repoStatus = "0";
            }

            String repoPctUsed = "0";
            int allocatedRepoSize = Integer.parseInt(txt[2]);
            int totalRepoSize = Integer.parseInt(txt[1]);

            // Multiplying as a long avoids overflow before the division. For example, 9800
            // allocated of 10000 total gives 98, which is over 95 and marks the repository bad. A
            // total of 0 throws ArithmeticException.
            int repoPercentUsed = (int) (((long) allocatedRepoSize * 100) / totalRepoSize);

            if (repoPercentUsed > 95) {
                repoStatus = "0";
            }
            repoPctUsed = Integer.toString(repoPercentUsed);

            String scannerStatus = "1";
            // Any scanner file whose flag is 0 marks the scanner bad.
            for (String key : Global.rtScannerFileHash.keySet()) {
                if (Global.rtScannerFileHash.get(key).intValue() == 0) {
                    scannerStatus = "0";
                    break;
                }
            }

            // Crash counts are checked only if the flags were all good; three or more crashes for
            // any file mark the scanner bad.
            if (scannerStatus.equals("1")) {
                for (String key : Global.rtScannerFileCrashCountHash.keySet()) {
                    if (Global.rtScannerFileCrashCountHash.get(key).intValue() >= 3) {
                        scannerStatus = "0";
                        break;
                    }
                }
            }
            // Every count is reset on each run that gets this far, so the limit of three applies
            // to crashes since the previous health run.
            for (String key : Global.rtScannerFileCrashCountHash.keySet()) {
                Global.rtScannerFileCrashCountHash.put(key, 0);
            }

            String dduHandler = "1";

            // Check that every handler has had a recent healthy run.
            // Each handler must have a healthy run within 1.5 times its own interval. The first
            // stale handler stops the loop.
            Handler[] handlers = Handler.values();
            for (Handler h : handlers) {
                String dtype = h.type();
                // A handler with no recorded run gets the one-year-old default date and then fails
                // the age test below.
                String last_healthy_run = TFAHandler.getHandlerLastHealthyRun(dtype);
                TFACLogger.handlerlogger.debug("DDU HANDLER: Datatype : " + dtype +
                                               " LastRun: " + last_healthy_run);
                if (last_healthy_run == null) {
                    TFACLogger.handlerlogger.debug("DDUHANDLERSTATUS3: ");
                    dduHandler = "0";
                    break;
                }
                Date lastRunTS = null;
                if (last_healthy_run.length() == 0) {
                    TFACLogger.handlerlogger.debug("DDUHANDLERSTATUS1: ");
                    dduHandler = "0";
                    break;
                } else {
                    lastRunTS = sdf2.parse(last_healthy_run);
                }
                // The cutoff goes back 1.5 times the handler's interval, with integer division.
                // For example, 600 seconds gives -900, which is 15 minutes back, and 301 gives
                // -451. A type missing from the hash throws a NullPointerException.
                Integer seconds = Global.dbUtlResTimeCatHash.get(dtype).getSeconds();
                Integer multiplier = ((seconds * -3) / 2);

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.SECOND, multiplier);
                Date creationDate = cal.getTime();

                // The handler counts as stale when its last healthy run is older than the cutoff.
                if (creationDate.after(lastRunTS)) {
                    TFACLogger.handlerlogger.debug("DDUHANDLERSTATUS2: ");
                    dduHandler = "0";
                    break;
                }

            }

            String exceptions_status = "1";

            String sysErrFilePathName = Properties.logDir + File.separator + Properties.getSysLogFile();
            TFACLogger.handlerlogger.debug("sysErrFile : " + sysErrFilePathName);

            RandomAccessFile file = null;
            String nextLine = "";
            long offset = 0;

            // The saved read offset applies only while the log path is unchanged; a new path
            // starts again at offset 0.
            if (Global.currentSYSErrorFile == null) {
                Global.currentSYSErrorFile = sysErrFilePathName;
            } else {
                if (Global.currentSYSErrorFile.equals(sysErrFilePathName)) {
                    offset = Global.sysErrorFileReadPosition;
                } else {
                    Global.currentSYSErrorFile = sysErrFilePathName;
                }
            }
            try {
                file = new RandomAccessFile(new File(sysErrFilePathName), "r");
                // start reading the file from last read offset position, or from its start when
                // the file is now shorter (truncated or rotated)
                file.seek(offset <= file.length() ? offset : 0);
                while ((nextLine=file.readLine())!= null) {
                    // Only lines written since the last saved offset are scanned, so the status
                    // turns 0 only for exceptions logged since the previous check.
                    if (nextLine.contains("Exception")) {
                        exceptions_status = "0";
                    }
                }
                Global.sysErrorFileReadPosition = file.getFilePointer(); // Update the new offset to a variable
            } catch (java.lang.Exception e) {
                // A read failure leaves exceptions_status at 1 and keeps the old offset, so those
                // lines are read again on the next run.
                TFACLogger.handlerlogger.error( "TFATelemetryHealthData : Exception found while scanning the line - " + nextLine);
                e.printStackTrace();
            } finally {
                if(null != file) {
                    file.close();
                }
            }

            HashMap<String, String> healthDetails = new HashMap<String, String>();
            healthDetails.put("data_type", type);
            healthDetails.put("timestamp", now);
            healthDetails.put("hostname", hostname);
            healthDetails.put("repository_status", repoStatus);
            healthDetails.put("repository_pct_used", repoPctUsed);
            healthDetails.put("scanner_status", scannerStatus);
            healthDetails.put("dduHandler", dduHandler);
            healthDetails.put("exceptions_status", exceptions_status);
            recordsList.add(healthDetails);
        } catch (Exception e) {
            TFACLogger.handlerlogger.error("Exception running " + className + " handler " + e.getMessage());
            healthyRun = false;
            HashMap<String, String> healthDetails = new HashMap<String, String>();
            healthDetails.put("data_type", type);
            healthDetails.put("timestamp", now);
            healthDetails.put("hostname", hostname);
            healthDetails.put("repository_status", "-1");
            healthDetails.put("repository_pct_used", "-1");
            healthDetails.put("scanner_status", "-1");
            healthDetails.put("dduHandler", "-1");
            healthDetails.put("exceptions_status", "-1");
            recordsList.add(healthDetails);
            e.printStackTrace();
        }

        // The timestamp is the unique key for both the index and the cache, so each run adds one
        // record rather than replacing the last one.
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("timestamp");

        TFAHandler.indexUniqueData(recordsList, fieldNames, false); // Index in DB
        LuceneCache.addRecords(recordsList, fieldNames, false); // Index in Cache
        // Statuses of 0 still count as a healthy run; only a run that reached the catch block
        // above is left unrecorded.
        TFAHandler.setHandlerLastHealthyRun(type, healthyRun); // Index in Handler last healthy run
        // Clears the in-progress mark set at the start, even after a failed run, because the catch
        // block above does not rethrow.
        Global.dbUtlHandlerHash.put(type, "");
    }

}
