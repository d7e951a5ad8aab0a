package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * DiskHandler collects the df data of the mounted ext3, ext4, btrfs and xfs
 * file systems of this node and indexes one "server_disk" record per line of df output
 * with the fields filesystem, size, used, available, used_percent and mountpoint.
 * The records are also loaded into the memory index.
 */
public class DiskHandler extends TFAQueryLucene implements TFAHandler {
    /**
     * Runs one pass. Any exception is logged, and the handler is still marked finished at the end.
     */
    public static void execute(String data_type) {
        // Mark this handler as running
        Global.dbUtlHandlerHash.put(data_type, "running");
        try {
            String os = System.getProperty("os.name").toLowerCase();
            HashMap diskCmds = new HashMap();
            HashMap diskresult = new HashMap();
            HashMap diskdfcmd = new HashMap();
            HashMap output;
            String data_timestamp = DiskHandler.dateFormat.format(new Date());
            HashMap discoveredResList = new HashMap();
            HashMap ldatavalsMap = new HashMap();

            // Lists only the mount points of ext3, ext4, btrfs and xfs. Field 3 of a mount line is
            // the mount point, e.g. "/dev/sda1 on /boot type xfs" gives "/boot".
            diskCmds.put("disk", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("mount") + " -t ext3,ext4,btrfs,xfs" + " | " + HandlersUtil.getCommandLocation("cut") + " -d ' ' -f3"});
            diskresult = HandlersUtil.exec2Cmds(diskCmds,true);

            // One diskresult is reused for every record. Each match overwrites its df fields, and
            // that same instance is passed to the indexer.
            diskresult.put("hostname", Global.myhostname);
            diskresult.put("data_type", "server_disk");
            diskresult.put("timestamp", data_timestamp);

            String s = (String) diskresult.get("disk");

            // Run df for each mount point
            for (String line : s.split("\\r?\\n\\s*")) {
                // "timeout 1" limits each df to one second so a hung mount cannot stall the
                // handler. "grep -iv filesystem" drops the header line. Only the Linux command
                // passes the current mount point to df, as the shell's argument $1, so the shell
                // never reads the path as code; an empty one passes nothing, and df lists all.
                if (os.contains("solaris") || os.contains("sunos")) {
                    diskdfcmd.put("disk", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -h | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"});
                } else if (os.contains("aix")) {
                    diskdfcmd.put("disk", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -Pg | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"});
                } else if (os.contains("linux")) {
                    diskdfcmd.put("disk", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -PH ${1:+\"$1\"} | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem", "sh", line});
                } else {
                    diskdfcmd.put("disk", HandlersUtil.getCommandLocation("echo") + " -1");
                }
                output = HandlersUtil.exec2Cmds(diskdfcmd,true);

                for (String dfoutput : ((String) output.get("disk")).split("\\r?\\n\\s*")) {
                    // filesystem, size, used, available, used percent, mount point
                    Pattern rmrx = Pattern.compile("(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*)");
                    Matcher m = rmrx.matcher(dfoutput);
                    if (m.find()) {
                        diskresult.put("filesystem", m.group(1));
                        diskresult.put("size", m.group(2));
                        diskresult.put("used", m.group(3));
                        diskresult.put("available", m.group(4));
                        diskresult.put("used_percent", m.group(5));
                        diskresult.put("mountpoint", m.group(6));
                        diskresult.remove("disk");
                        TFACLogger.handlerlogger.debug("DiskHandler server_disk entry : " + diskresult.entrySet());
                        List lindxFlds = new ArrayList();
                        lindxFlds.add("timestamp");
                        // discoveredResList collects the resources indexed in this run, and
                        // purgeDeletedResources uses it to drop ones no longer present.
                        TFADbUtlIndexer.indexFields(diskresult, true, lindxFlds, false, true, discoveredResList);
                        // Keyed by host and mount point. A copy is stored because the next line
                        // overwrites diskresult.
                        ldatavalsMap.put((Global.myhostname + "|" + (String) diskresult.get("mountpoint")), new HashMap<>(diskresult));
                    }
                }
            }
            TFAHandler.indexInMem("DiskHandler", data_type, ldatavalsMap);

            if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList))
                TFACLogger.isalogger.debug("DiskHandler, purgeDeletedResources() succeeded.");
            else
                TFACLogger.isalogger.error("DiskHandler, purgeDeletedResources() failed. discoveredResList keys : " + discoveredResList.keySet());
        } catch (Exception exe) {
            // Only exceptions that carry a message get their stack trace logged.
            if (exe.getMessage() != null) {
                TFACLogger.handlerlogger.error("Exception in DiskHandler : " + exe.getMessage());
                StringWriter errors = new StringWriter();
                exe.printStackTrace(new PrintWriter(errors));
                String stacktrace = errors.toString();
                TFACLogger.handlerlogger.debug("DiskHandler stacktrace " + stacktrace);
            } else
                TFACLogger.handlerlogger.error("Exception in DiskHandler.");
        }

        Global.dbUtlHandlerHash.put(data_type, "");
    }
}
