package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * MemoryHandler collects the memory and swap data of this node from /proc/meminfo
 * and indexes it as one "server_memory" record with the fields
 * total_memory, free_memory, cache_memory, swap_total, swap_free, used_memory and swap_used.
 * The record is also loaded into the memory index.
 */
public class MemoryHandler extends TFAQueryLucene implements TFAHandler {
    /**
     * Builds this node's single memory record. Any failure, including a missing meminfo field, is
     * logged, and the handler still completes.
     */
    public static void execute(String data_type) {
        // Mark this handler as running
        Global.dbUtlHandlerHash.put(data_type, "running");
        try {
            HashMap memCmds = new HashMap();
            HashMap memresult = new HashMap();
            String data_timestamp = MemoryHandler.dateFormat.format(new Date());
            HashMap ldatavalsMap = new HashMap();
            // SwapCached is filtered out because the "Cached" rename would otherwise turn it into
            // an extra key.
            memCmds.put("out", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("egrep") + " \"Mem|Cache|Swap\" /proc/meminfo | " + HandlersUtil.getCommandLocation("grep") + " -v SwapCached"});
            memresult = HandlersUtil.exec2Cmds(memCmds,true);
            // Rename the meminfo fields to the indexed field names
            memresult.put("out", ((String) memresult.get("out")).replaceAll("MemTotal", "total_memory").replaceAll("MemFree", "free_memory").replaceAll("MemAvailable", "free_memory").replaceAll("Cached", "cache_memory").replaceAll("SwapTotal", "swap_total").replaceAll("SwapFree", "swap_free"));
            String s = (String) memresult.get("out");

            for (String line : s.split("\\r?\\n")) {
                 String key = "", value = "";
                 // Matches "name: value kB", e.g. "free_memory: 8123456 kB" gives key free_memory
                 // and value 8123456.
                 Pattern rmrx = Pattern.compile("([\\w|_]+):\\s+(\\d+)\\skB.*");
                 Matcher m = rmrx.matcher(line);
                 if (m.find()) {
                     key = m.group(1);
                     value = m.group(2);
                     memresult.put(key,value+" kB");
                 }
            }
            memresult.remove("out");

            memresult.put("hostname", Global.myhostname);
            // Used is total minus free, e.g. 16000000 - 8000000 gives "8000000 kB". A missing
            // field throws here and sends the run to the catch block.
            memresult.put("used_memory",Long.toString(Long.parseLong(((String)memresult.get("total_memory")).replaceAll(" kB","")) - Long.parseLong(((String)memresult.get("free_memory")).replaceAll(" kB","")))+" kB");
            memresult.put("swap_used",Long.toString(Long.parseLong(((String)memresult.get("swap_total")).replaceAll(" kB","")) - Long.parseLong(((String)memresult.get("swap_free")).replaceAll(" kB","")))+" kB");
            memresult.put("data_type", "server_memory");
            memresult.put("timestamp", data_timestamp);
            TFACLogger.handlerlogger.debug("MemoryHandler server_memory entry : " + memresult.entrySet());
            List lindxFlds = new ArrayList();
            lindxFlds.add("timestamp");
            //MemoryHandler already has few mandatory values, timestamp, hostname etc in memresult. Sending timestampField as "timestamp" - Not adding anything else
            TFADbUtlHelper.indexUniqueFields(memresult, lindxFlds, false, null, null);
            // One entry per host, so each run replaces this node's record.
            ldatavalsMap.put(Global.myhostname, memresult);
            TFAHandler.indexInMem("MemoryHandler", data_type, ldatavalsMap);
        } catch (Exception exe) {
            if (exe.getMessage() != null) {
                TFACLogger.handlerlogger.error("Exception in MemoryHandler : " + exe.getMessage());
                StringWriter errors = new StringWriter();
                exe.printStackTrace(new PrintWriter(errors));
                String stacktrace = errors.toString();
                TFACLogger.handlerlogger.debug("MemoryHandler stacktrace " + stacktrace);
            } else
                TFACLogger.handlerlogger.error("Exception in MemoryHandler.");
        }

        // CRS resource availability
        Global.dbUtlCrsResourceHash.put(data_type, "true");
        // Set the dbHandlerhash to "" for the handler indicating that it is completed
        Global.dbUtlHandlerHash.put(data_type, "");
    }
}
