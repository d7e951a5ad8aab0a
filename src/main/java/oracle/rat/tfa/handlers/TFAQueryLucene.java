/*
 * Builds the list of running database instances from the in-memory db_instance entries, for use by
 * its subclasses. An entry is kept only if its SID reports as running and the SID is not empty,
 * and the owner name is taken out of its acl string.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class TFAQueryLucene {
    public static List<HashMap<String, String>> fetchDBs() {
        List<HashMap<String,String>> dbsList = new ArrayList<HashMap<String,String>>();

        try {
            HashMap<String, HashMap<String, String>> dbListHash = TelemetryHandler.getAllInMem("db_instance");
            Set<String> instances = dbListHash.keySet();
            Iterator<String> instancesIter = instances.iterator();
            while (instancesIter.hasNext()) {
                String instance = instancesIter.next();
                HashMap<String, String> instanceDetails = dbListHash.get(instance);
                TFACLogger.handlerlogger.debug("Fetching dbs, entry : " + instanceDetails.entrySet());
                String sid = instanceDetails.get("oracle_sid");
                String acl = instanceDetails.get("acl");
                // The status is compared without regard to case; only NOTRUNNING and UNKNOWN skip
                // the instance, and any other value keeps it.
                String dbStatus = TFADbUtlHelper.isDbRunning(sid);
                if (dbStatus.equalsIgnoreCase("NOTRUNNING") || dbStatus.equalsIgnoreCase("UNKNOWN")) {
                    TFACLogger.handlerlogger.debug("Fetching dbs, ignoring oracle_sid : " + sid +
                                                   " as DB is not running.");
                    continue;
                }
                try {
                    // For example, an acl of owner:oracle:rwx gives oracle. With no match the
                    // whole acl string is kept, and a null acl throws here and becomes an empty
                    // string.
                    Pattern pattern = Pattern.compile("owner:(\\w+):.*");
                    Matcher matcher = pattern.matcher(acl);
                    if (matcher.find()) {
                        acl = matcher.group(1);
                    }
                } catch (Exception ex) {
                    acl = "";
                }
                // The details map from the in-memory hash gets oracle_owner added and is returned
                // as it is, not rebuilt.
                if (sid != null && !sid.equals("")) {
                    instanceDetails.put("oracle_sid", sid);
                    instanceDetails.put("oracle_owner", acl);
                    TFACLogger.handlerlogger.debug("Fetching dbs, added db for oracle_sid: " + sid);
                    dbsList.add(instanceDetails);
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan, and the instances gathered so far are returned; the list
            // may be empty but is never null.
            TFACLogger.handlerlogger.error("Exception while fetching dbs");
        }
        return dbsList;
    }
}
