package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * CpuHandler samples /proc/stat over one second and reads /proc/loadavg, and indexes one
 * "server_cpu" record for this node with the fields pct_user, pct_sys, pct_wio, pct_idle and
 * pct_util (whole percents), run_queue_size and load_average ("1min, 5min, 15min").
 * The record is also loaded into the memory index.
 */
public class CpuHandler extends TFAQueryLucene implements TFAHandler {
    public static void execute(String data_type) {
        // Mark this handler as running
        Global.dbUtlHandlerHash.put(data_type, "running");
        try {
            HashMap cpuCmds = new HashMap();
            String data_timestamp = CpuHandler.dateFormat.format(new Date());
            HashMap ldatavalsMap = new HashMap();
            String grep = HandlersUtil.getCommandLocation("grep");
            cpuCmds.put("out", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", grep + " -E '^(cpu |procs_running)' /proc/stat; "
                    + HandlersUtil.getCommandLocation("sleep") + " 1; " + grep + " '^cpu ' /proc/stat; " + HandlersUtil.getCommandLocation("cat") + " /proc/loadavg"});
            String[] lines = ((String) HandlersUtil.exec2Cmds(cpuCmds, true).get("out")).split("\\r?\\n");

            // cpu lines: user nice system idle iowait irq softirq steal; the second sample less
            // the first gives the ticks spent in each over the second.
            long[] delta = new long[8];
            String runQueue = "";
            int cpuLine = 0;
            for (String line : lines) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("cpu")) {
                    for (int i = 0; i < delta.length && i + 1 < f.length; i++)
                        delta[i] += (cpuLine == 0 ? -1 : 1) * Long.parseLong(f[i + 1]);
                    cpuLine++;
                } else if (f[0].equals("procs_running")) {
                    runQueue = f[1];
                }
            }
            long user = delta[0] + delta[1], sys = delta[2] + delta[5] + delta[6], wio = delta[4], idle = delta[3];
            long total = user + sys + wio + idle + delta[7];
            String[] load = lines[lines.length - 1].trim().split("\\s+");

            HashMap cpuresult = new HashMap();
            cpuresult.put("hostname", Global.myhostname);
            cpuresult.put("pct_user", Long.toString(Math.round(100.0 * user / total)));
            cpuresult.put("pct_sys", Long.toString(Math.round(100.0 * sys / total)));
            cpuresult.put("pct_wio", Long.toString(Math.round(100.0 * wio / total)));
            cpuresult.put("pct_idle", Long.toString(Math.round(100.0 * idle / total)));
            cpuresult.put("pct_util", Long.toString(Math.round(100.0 * (total - idle - wio) / total)));
            cpuresult.put("run_queue_size", runQueue);
            cpuresult.put("load_average", load[0] + ", " + load[1] + ", " + load[2]);
            cpuresult.put("data_type", "server_cpu");
            cpuresult.put("timestamp", data_timestamp);
            TFACLogger.handlerlogger.debug("CpuHandler server_cpu entry : " + cpuresult.entrySet());
            List lindxFlds = new ArrayList();
            lindxFlds.add("timestamp");
            TFADbUtlHelper.indexUniqueFields(cpuresult, lindxFlds, false, null, null);
            // One entry per host, so each run replaces this node's record.
            ldatavalsMap.put(Global.myhostname, cpuresult);
            TFAHandler.indexInMem("CpuHandler", data_type, ldatavalsMap);
        } catch (Exception exe) {
            if (exe.getMessage() != null) {
                TFACLogger.handlerlogger.error("Exception in CpuHandler : " + exe.getMessage());
                StringWriter errors = new StringWriter();
                exe.printStackTrace(new PrintWriter(errors));
                TFACLogger.handlerlogger.debug("CpuHandler stacktrace " + errors.toString());
            } else
                TFACLogger.handlerlogger.error("Exception in CpuHandler.");
        }

        Global.dbUtlCrsResourceHash.put(data_type, "true");
        // Set the dbHandlerhash to "" for the handler indicating that it is completed
        Global.dbUtlHandlerHash.put(data_type, "");
    }
}
