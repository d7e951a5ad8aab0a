/*
 * Keeps cluster resource records in step with the cluster, both from live events and from a
 * periodic full sweep. eventHandler takes one notification at a time: server pool changes update
 * the pool server lists, resource state changes upsert in-memory telemetry records and clear stale
 * index entries, and profile add or delete events create or remove records on every known pool
 * server. execute handles one data type: it joins the cached profile and runtime records, indexes
 * each result, purges resources it did not see, and publishes per-type tables in memory. The
 * static fields are shared by both paths and kept across calls. serverPoolsHash is filled by pool
 * events and read by resource events, discoveredInstances carries db_instance SIDs from one sweep
 * to the next, and dgInfo holds ASM disk group figures that are merged into asm_diskgroup records.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Every member is static, so all callers share the fields below across events and sweeps.
 */
public class CrsResource extends TFAQueryLucene implements TFAHandler{

    /**
     * ASM SID taken from the first ora.asm.type profile; it becomes "error" when that lookup fails
     * or yields nothing, and the disk group query and merge depend on it.
     */
    private static String oracleSidAsm = "";
    /**
     * OS owner of the ASM resource, parsed from the ACL's owner entry; set to "error" when the
     * lookup fails.
     */
    private static String oracleOwnerAsm = "";
    /**
     * Disk group name in the query's "ora.<name>.dg" form mapped to its v$asm_diskgroup columns;
     * each query run replaces entries by name, and asm_diskgroup records look values up here by
     * their stripped name.
     */
    private static HashMap<String, HashMap<String, String>> dgInfo = new HashMap<String, HashMap<String, String>>();
    /**
     * Set to true once the CRS home is found to be a directory; nothing here sets it back to
     * false, so one good check holds for the rest of the process.
     */
    private static boolean validCrsHome = false;
    private static long crsResourceDelay = 1000L;
    /**
     * Per-runtime-record flag: reset before each record and set when the record matches every
     * key/value of Global.mimicResDelDataHash, in which case the record is neither indexed nor
     * listed as discovered.
     */
    private static boolean mimickEnabled = false;
    /**
     * SIDs of db_instance records hosted on this server as of the last db_instance sweep; a SID
     * missing here counts as a newly discovered instance.
     */
    private static Set<String> discoveredInstances = new HashSet<String>();

    /**
     * Cluster name mapped to the servers in its pool. Pool state changes replace a list wholesale,
     * and resource state changes append the resource location when it is missing.
     */
    private static HashMap<String, List<String>> serverPoolsHash = new HashMap<String, List<String>>();

  /**
   * Returns the in-memory tables a resource record belongs to, always starting with
   * "crs_resource". For example, "ora.database.type" gives [crs_resource, ora.database.type,
   * db_instance], "ora.listener.type" gives [crs_resource, ora.listener.type], and a null or empty
   * type gives just [crs_resource]. The type is added as given, but the extra table is matched
   * case-insensitively.
   */
  public static List<String> getLoopKeys(String confType) {
    List<String> loopKeys = new ArrayList<String>();
    loopKeys.add("crs_resource");
    if (confType == null || confType.length() == 0)
      return loopKeys;
    loopKeys.add(confType);
    if (confType.equalsIgnoreCase("ora.database.type"))
      loopKeys.add("db_instance");
    else if (confType.equalsIgnoreCase("ora.asm.type"))
      loopKeys.add("asm_instance");
    else if (confType.equalsIgnoreCase("ora.diskgroup.type"))
      loopKeys.add("asm_diskgroup");
    return loopKeys;
  }
  
  /**
   * Dispatches on the event name in cluster: CRS_SERVER_POOL_STATE_CHANGE,
   * CRS_RESOURCE_STATE_CHANGE, or CRS_RESOURCE_PROFILE_CHANGE with operation ADD or DELETE. Any
   * other name is only logged. key supplies NAME, TYPE, CLUSTER_NAME and ACTIVE_SERVERS, and data
   * supplies the event attributes.
   */
  public static void eventHandler(String cluster, Map<String, String> key, Map<String, String> data, String operation) {

    // NAME must be present. The suffix is stripped so that the same resource reported with and
    // without the "(ora.asmgroup)" qualifier maps to one record key.
    String name = key.get("NAME").replace("(ora.asmgroup)", ""); // remove "(ora.asmgroup)" from name
    String type = key.get("TYPE");
    String clusterName = key.get("CLUSTER_NAME");
    String activeServers = key.get("ACTIVE_SERVERS");
    // Event timestamps arrive as yyyy-MM-dd HH:mm:ss and are stored as MM/dd/yyyy HH:mm:ss.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat outFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    String strTimeStamp, strStartDate = "";
    Date dtTime = null;
    // The default for last_restart is the time of handling; only an OFFLINE to ONLINE transition
    // replaces it with the event time.
    strStartDate = outFormatter.format(new Date());
    String oracleOwner = data.get("ACL");
    String oracleSid = data.get("INSTANCE_NAME");

    String recordKey = "";

    try {
      // If the event time fails to parse, the handling time stands in, so last_state_change is
      // never left empty.
      dtTime = formatter.parse(data.get("TIMESTAMP"));
      strTimeStamp = outFormatter.format(dtTime);
    } catch (ParseException pe) {
      strTimeStamp = outFormatter.format(new Date());
    }

    try {
      // Takes the user name from an ACL such as "owner:dbuser:rwx,pgrp:..." → "dbuser". An ACL
      // without an owner entry is kept unchanged, and a null ACL makes matcher throw, which the
      // catch turns into an empty owner.
      Pattern aclPattern = Pattern.compile("owner:(\\w+):.*");
      Matcher aclMatcher = aclPattern.matcher(oracleOwner);
      if (aclMatcher.find()) {
        oracleOwner = aclMatcher.group(1);
      }
    } catch (Exception e) {
      oracleOwner = "";
    }

    TFACLogger.handlerlogger.debug("ATTR CrsResource handler event " + cluster);
    TFACLogger.handlerlogger.debug("ATTR CrsResource handler operation " + operation);
    TFACLogger.handlerlogger.debug("ATTR CrsResource handler lastStateChange " + strTimeStamp);
    TFACLogger.handlerlogger.debug("ATTR Data:");
    for (Map.Entry<String, String> mentry : data.entrySet()) {
      TFACLogger.handlerlogger
          .debug("  " + mentry.getKey() + " = '" + mentry.getValue() + "'");
    }
    /// Event: CRS_SERVER_POOL_STATE_CHANGE
    if (cluster.equals("CRS_SERVER_POOL_STATE_CHANGE")) {
      String[] activeServerStr = activeServers.split(" ");
      List<String> activeServersList = Arrays.asList(activeServerStr);
      if (activeServerStr.length > 0) {
        serverPoolsHash.put(clusterName, activeServersList);
        TFACLogger.handlerlogger
            .debug("ATTR5 CrsResource servers added to clustername  " + clusterName);
        for (String wserver : activeServersList) {
          TFACLogger.handlerlogger.debug("ATTR5 CrsResource server : " + wserver);
        }
      }
    }

    // Resource change
    else if (cluster.equals("CRS_RESOURCE_STATE_CHANGE")) {
      // Maps lowercase record fields to event attribute names, and only attributes present in the
      // event are copied. Two pairs share a source, so last_server and target_server both come
      // from RESOURCE_LOCATION, and instance_name and oracle_sid both come from INSTANCE_NAME.
      HashMap<String, String> dataHash = new HashMap<String, String>();
      HashMap<String, String> attribMap = new HashMap<String, String>();
      attribMap.put("acl", "ACL");
      attribMap.put("state", "CURRENT_STATE");
      attribMap.put("state_details", "STATE_DETAILS");
      attribMap.put("target", "TARGET_STATE");
      attribMap.put("internal_state", "INTERNAL_STATE");
      attribMap.put("last_server", "RESOURCE_LOCATION");
      attribMap.put("target_server", "RESOURCE_LOCATION");
      attribMap.put("id", "RESOURCE_INSTANCE_ID");
      attribMap.put("incarnation", "RESOURCE_INCARNATION_NUMBER");
      // db_unique_name is picked up only for database resources, which keeps the domain stripping
      // below limited to them.
      if (type.equalsIgnoreCase("ora.database.type"))
        attribMap.put("db_unique_name", "DB_UNIQUE_NAME");
      attribMap.put("instance_name", "INSTANCE_NAME");
      attribMap.put("oracle_sid", "INSTANCE_NAME");

      for (String key1 : attribMap.keySet()) {
        if (data.containsKey(attribMap.get(key1))) {
          dataHash.put(key1, data.get(attribMap.get(key1)));
        }
      }
      String prevState = data.get("PREVIOUS_STATE");
      String state = data.get("CURRENT_STATE");
      String resourceLoc = data.get("RESOURCE_LOCATION");
      // The record is hosted on the server where the resource now runs, and that location also
      // forms the first part of recordKey.
      dataHash.put("hostname", data.get("RESOURCE_LOCATION"));
      dataHash.put("res_name", name);
      dataHash.put("name", name);
      dataHash.put("oracle_owner", oracleOwner);
      if (type.equalsIgnoreCase("ora.database.type")) {
        if (dataHash.containsKey("db_unique_name") && dataHash.get("db_unique_name") != null) {
          TFACLogger.handlerlogger
              .debug("ATTR db_unique_name w/domain : " + dataHash.get("db_unique_name"));
          // Keeps only the text before the first dot, so "db1.dom.net" becomes "db1"; a name
          // without a dot is unchanged.
          dataHash.put("db_unique_name", dataHash.get("db_unique_name").split("\\.", 2)[0]);
          TFACLogger.handlerlogger
              .debug("ATTR db_unique_name w/o domain: " + dataHash.get("db_unique_name"));
        }
      }
      // last_restart takes the event time (the current time when TIMESTAMP does not parse) only
      // on an OFFLINE to ONLINE transition; otherwise it keeps the current time set above.
      if (prevState.equals("OFFLINE") && state.equals("ONLINE"))
        strStartDate = strTimeStamp;
      dataHash.put("last_state_change", strTimeStamp);
      dataHash.put("last_restart", strStartDate);

      TFACLogger.handlerlogger
          .debug("ATTR dataHash entrySet() : " + dataHash.entrySet());
      
      // The same dataHash is upserted under each table from getLoopKeys, with a key such as
      // "node1|ora.database.type|ora.db1.db" (location|type|name).
      List<String> loopKeys = getLoopKeys(type);
      for (String loopKey : loopKeys)
      {
        recordKey = resourceLoc + "|" + type + "|" + name;        

        if (TelemetryHandler.upsertInMem(loopKey, recordKey, dataHash))
        {
          TFACLogger.handlerlogger.debug("ATTR MODIFY RESOURCE Record indexed. loopKey = " + loopKey + ". recordKey =  " + recordKey + ".entrySet() : "
              + dataHash.entrySet());
        }
        else
        {
          TFACLogger.handlerlogger.debug("ATTR MODIFY RESOURCE Record not indexed. loopKey = " + loopKey + ". recordKey = " + recordKey + ".entrySet() : "
              + dataHash.entrySet());
        }         
      }

      // Add any additional server that the resource is onlined in to the
      // server pool list.
      if (serverPoolsHash.containsKey(clusterName)) {
        // Copied into an ArrayList because the stored list may be a fixed-size Arrays.asList view,
        // on which add would throw UnsupportedOperationException.
        List<String> serverList = new ArrayList<String>(serverPoolsHash.get(clusterName));
        boolean serverExists = false;
        for (String wserver : serverList) {
          // Server names are compared case-insensitively, so "NODE1" and "node1" count as the same
          // member.
          if (wserver.equalsIgnoreCase(resourceLoc)) {
            serverExists = true;
            break;
          }
        }
        if (!serverExists) {
          serverList.add(resourceLoc);
          serverPoolsHash.put(clusterName, serverList);
          TFACLogger.handlerlogger
              .debug("ATTR resourceLoc " + resourceLoc + " added to cluster " + clusterName);
        }
      }
      else {
        // A cluster with no pool event so far starts with this one server, again as a fixed-size
        // list that the copy above later extends.
        String[] serverStr = { resourceLoc };
        List<String> serverList = Arrays.asList(serverStr);
        serverPoolsHash.put(clusterName, serverList);
        TFACLogger.handlerlogger
            .debug("ATTR resourceLoc " + resourceLoc + " added to cluster " + clusterName);
      }

      // refresh or drop the tablespace/recovery area/backup records of a database
      if (type.equalsIgnoreCase("ora.database.type")) {
        TFACLogger.handlerlogger.debug(
            "ATTR running ora.database.type handlers, resource changed. prevState = " + prevState
                + ", state = " + state);
        // Check if state is offline
        if (state.equalsIgnoreCase("OFFLINE")) {
          // Delete corresponding db_tablespace/db_recovery_area/fra_used/db_backup
          // records
          TelemetryHandler.deleteByPartialKeyInMem("db_tablespace", resourceLoc + oracleSid);
          TelemetryHandler.deleteByPartialKeyInMem("db_recovery_area", resourceLoc + oracleSid);
          TelemetryHandler.deleteByPartialKeyInMem("fra_used", resourceLoc + oracleSid);
          TelemetryHandler.deleteByPartialKeyInMem("db_backup", resourceLoc + oracleSid);

        } else {
          // Any other database state asks the tablespace, recovery area and backup handlers to run
          // again, each with a 60-second argument, so their records reflect the new state.
          TFADbUtlRunnerThread.runHandler("db_tablespace", 60L, TimeUnit.SECONDS);
          TFADbUtlRunnerThread.runHandler("db_recovery_area", 60L, TimeUnit.SECONDS);
          TFADbUtlRunnerThread.runHandler("db_backup", 60L, TimeUnit.SECONDS);
        }
      }

      // Kept only so the catch below can log the last index entry that was fetched.
      HashMap<String, String> runtimeMap = null;

      try {
        List<HashMap<String, String>> indexedList;
        HashMap<String, String> localRuntimeMap = new HashMap<String, String>();

        // CRS_RESOURCE_STATE_CHANGE
        String dataType = "crs_resource";
        localRuntimeMap.put("data_type", dataType);
        localRuntimeMap.put("name", name);
        localRuntimeMap.put("hostname", data.get("RESOURCE_LOCATION"));
        localRuntimeMap.put("type", type);

        TFACLogger.handlerlogger.debug("CrsResource ATTR recordKey = " + recordKey);
        TFACLogger.handlerlogger.debug("CrsResource ATTR query = " + localRuntimeMap.entrySet());
        if (TFADbUtlHelper.existsIndexEntry(localRuntimeMap)) {

          indexedList = TFADbUtlHelper.getIndexEntry(localRuntimeMap, false, 1000, null, null,
              true);
          if (indexedList.size() > 0) {
            runtimeMap = indexedList.get(0);
            TFACLogger.handlerlogger
                .debug("ATTR MODIFY RESOURCE runtimeMap retrieved : " + runtimeMap.entrySet());
          }
          for (HashMap<String, String> document : indexedList) {
            TFADbUtlHelper.deleteDocument(document);
            TFACLogger.handlerlogger
                .debug("ATTR MODIFY RESOURCE deleting record : " + document.entrySet());
          }
        }
        List<String> indexKeys = new ArrayList<String>();
        indexKeys.add("timestamp");

        // Each dependency string has the form "datatype:field,source,field,source...". The lazy
        // match splits at the first colon, so "db_instance:oracle_sid,oracle_sid" gives data type
        // db_instance and one pair. A string with an odd number of comma-separated names, or one
        // without a colon, is skipped.
        if (Global.dbUtlCrsDataTypeDependencies.containsKey(type)) {
          TFACLogger.isalogger.debug(
              "ATTR1 MODIFY RESOURCE CrsResource looping through dbUtlCrsDataTypeDependencies ...");
          for (String dependency : Global.dbUtlCrsDataTypeDependencies.get(type)) {
            String depreDataType = null;
            boolean validChild = false;
            String[] depreAttribMap = null;
            try {
              Pattern p = Pattern.compile("(.*?):(.*)");
              Matcher m = p.matcher(dependency);
              if (m.find()) {
                depreDataType = m.group(1);
                depreAttribMap = m.group(2).split(",");
                TFACLogger.isalogger
                    .debug("ATTR1 MODIFY RESOURCE CrsResource dependency datatype,attribmappings : "
                        + depreDataType + "(" + Arrays.asList(depreAttribMap) + ")");
                if (depreAttribMap.length % 2 == 0)
                  validChild = true;
              }
            } catch (Exception e) {
            }
            if (validChild) {
              // The query map is reused, so it is cleared first. Each pair puts the field at the
              // even index and takes its value from dataHash by the odd-index name, so a source
              // missing from dataHash queries with null.
              localRuntimeMap.clear();
              localRuntimeMap.put("data_type", depreDataType);
              localRuntimeMap.put("hostname", resourceLoc);
              localRuntimeMap.put("res_name", name);
              for (int i = 0; i < depreAttribMap.length; i += 2) {
                localRuntimeMap.put(depreAttribMap[i], dataHash.get(depreAttribMap[i + 1]));
              }
              if (TFADbUtlHelper.existsIndexEntry(localRuntimeMap)) {
                indexedList = TFADbUtlHelper.getIndexEntry(localRuntimeMap, false, 1000, null, null,
                    true);
                if (indexedList.size() > 0) {
                  runtimeMap = indexedList.get(0);
                  TFACLogger.handlerlogger
                      .debug("ATTR1 MODIFY RESOURCE dependency runtimeMap retrieved : "
                          + runtimeMap.entrySet());
                }
                for (HashMap<String, String> document : indexedList) {
                  TFADbUtlHelper.deleteDocument(document);
                  TFACLogger.handlerlogger
                      .debug("ATTR1 MODIFY RESOURCE deleting dependency record : "
                          + document.entrySet());
                }
              }
            }
          }
        }

      } catch (Exception ex) {
        if (runtimeMap != null)
          TFACLogger.handlerlogger.debug("Exception in ATTR while indexing record"
              + runtimeMap.entrySet() + " " + ex.toString(), 1);
        else
          TFACLogger.handlerlogger
              .debug("Exception in ATTR while indexing record, runtimeMap is null.");
      }

      // Resource Profile change
    } else if (cluster.equals("CRS_RESOURCE_PROFILE_CHANGE")) {
      // A new resource gets a placeholder record: OFFLINE with target OFFLINE, STABLE, no last or
      // target server, and "NEVER" as its last change and last restart.
      if (operation.equals("ADD")) {
        TFACLogger.handlerlogger.debug("ATTR2 CrsResource handler resource created ");
        HashMap<String, String> dataHash = new HashMap<String, String>();
        HashMap<String, String> attribMap = new HashMap<String, String>();
        attribMap.put("acl", "ACL");

        attribMap.put("pluggable_database", "PLUGGABLE_DATABASE");
        attribMap.put("dbtimezone", "TIMEZONE");
        attribMap.put("oracle_sid", "INSTANCE_NAME");
        attribMap.put("oracleversion", "VERSION");

        for (String key1 : attribMap.keySet()) {
          if (data.containsKey(attribMap.get(key1))) {
            dataHash.put(key1, data.get(attribMap.get(key1)));
          }
        }

        dataHash.put("hostname", Global.myhostname);
        dataHash.put("data_type", "crs_resource");
        dataHash.put("name", name);
        dataHash.put("last_state_change", "NEVER");
        dataHash.put("last_restart", "NEVER");
        dataHash.put("last_server", "");
        dataHash.put("type", type);
        dataHash.put("target", "OFFLINE");
        dataHash.put("state", "OFFLINE");
        dataHash.put("internal_state", "STABLE");
        dataHash.put("target_server", "");
        dataHash.put("hostname", Global.myhostname);
        dataHash.put("oracle_owner", oracleOwner);


        // When the pool is known, one record per pool server is upserted. The shared dataHash has
        // its hostname rewritten on each pass, so after the loop it holds the last server's name,
        // and that is the value indexed below.
        if (serverPoolsHash.containsKey(clusterName)) {
          List<String> localServerList = serverPoolsHash.get(clusterName);
          for (String wserver : localServerList) {
            List<String> loopKeys = getLoopKeys(type);
            for (String loopKey : loopKeys)
            {
              recordKey = wserver + "|" + type + "|" + name;
              dataHash.put("hostname", wserver);
              if (TelemetryHandler.upsertInMem(loopKey, recordKey, dataHash))
              {
                TFACLogger.handlerlogger.debug("ATTR2 ADD RESOURCE Record indexed cluster. loopKey = " + loopKey + ". recordKey =  " + recordKey + ".entrySet() : "
                    + dataHash.entrySet());
              }
              else
              {
                TFACLogger.handlerlogger.debug("ATTR2 ADD RESOURCE Record not indexed cluster. loopKey = " + loopKey + ". recordKey = " + recordKey + ".entrySet() : "
                    + dataHash.entrySet());
              }
            }
          }
        } else {

          // Without a pool list, the record is kept only for this host.
          List<String> loopKeys = getLoopKeys(type);
          for (String loopKey : loopKeys)
          {
            recordKey = Global.myhostname + "|" + type + "|" + name;
            if (TelemetryHandler.upsertInMem(loopKey, recordKey, dataHash))
            {
              TFACLogger.handlerlogger.debug("ATTR2 ADD RESOURCE Record indexed. loopKey = " + loopKey + ". recordKey =  " + recordKey + ".entrySet() : "
                  + dataHash.entrySet());
            }
            else
            {
              TFACLogger.handlerlogger.debug("ATTR2 ADD RESOURCE Record not indexed. loopKey = " + loopKey + ". recordKey = " + recordKey + ".entrySet() : "
                  + dataHash.entrySet());
            }
          }
        }

        // Replaces the crs_resource index document for this host: any existing match is deleted
        // before dataHash is indexed, so repeated ADD events do not pile up documents.
        try {
          HashMap<String, String> curRecord = new HashMap<String, String>();

          curRecord.put("data_type", "crs_resource");
          curRecord.put("name", name);
          curRecord.put("hostname", Global.myhostname);
          curRecord.put("type", type);

          if (TFADbUtlHelper.existsIndexEntry(curRecord)) {
            // remove record
            TFADbUtlHelper.deleteDocument(curRecord);
            TFACLogger.handlerlogger.debug("ATTR2 ADD RESOURCE previous record deleted.");
          }
          if (TFADbUtlHelper.indexFields(dataHash))
            TFACLogger.handlerlogger
                .debug("ATTR2 ADD RESOURCE Record indexed: " + dataHash.entrySet());
          else
            TFACLogger.handlerlogger
                .debug("ATTR2 ADD RESOURCE Unable to index record : " + dataHash.entrySet());
        } catch (Exception ex) {
          TFACLogger.handlerlogger
              .debug("Exception while indexing record" + dataHash.entrySet() + " " + ex.toString());
        }
      }
      // RESOURCE DELETE
      else if (operation.equals("DELETE")) {
        // On delete only db_unique_name and instance_name are copied; this map feeds the
        // dependency queries and the log lines, and no record is built from it.
        HashMap<String, String> dataHash = new HashMap<String, String>();
        HashMap<String, String> attribMap = new HashMap<String, String>();

        attribMap.put("db_unique_name", "DB_UNIQUE_NAME");
        attribMap.put("instance_name", "INSTANCE_NAME");

        for (String key1 : attribMap.keySet()) {
          if (data.containsKey(attribMap.get(key1))) {
            dataHash.put(key1, data.get(attribMap.get(key1)));
          }
        }

        // Deletes the record from every table on each pool server, or only on this host when the
        // pool is unknown. The key has the same location|type|name shape used when it was added.
        if (serverPoolsHash.containsKey(clusterName)) {
          List<String> localServerList = serverPoolsHash.get(clusterName);
          for (String wserver : localServerList) {
            List<String> loopKeys = getLoopKeys(type);
            for (String loopKey : loopKeys)
            {
              recordKey = wserver + "|" + type + "|" + name;        
  
             if (TelemetryHandler.deleteInMem(loopKey, recordKey))
              {
                TFACLogger.handlerlogger.debug("ATTR3 DROP RESOURCE Record dropped cluster. loopKey = " + loopKey + ". recordKey =  " + recordKey + ".entrySet() : "
                    + dataHash.entrySet());
              }
              else
              {
                TFACLogger.handlerlogger.debug("ATTR3 DROP RESOURCE Record not dropped cluster. loopKey = " + loopKey + ". recordKey = " + recordKey + ".entrySet() : "
                    + dataHash.entrySet());
              }         
            }
          }
        }
        else
        {
          List<String> loopKeys = getLoopKeys(type);
          for (String loopKey : loopKeys)
          {
            recordKey = Global.myhostname + "|" + type + "|" + name;        
            if (TelemetryHandler.deleteInMem(loopKey, recordKey))
            {
              TFACLogger.handlerlogger.debug("ATTR3 DROP RESOURCE Record dropped. loopKey = " + loopKey + ". recordKey =  " + recordKey + ".entrySet() : "
                  + dataHash.entrySet());
            }
            else
            {
              TFACLogger.handlerlogger.debug("ATTR3 DROP RESOURCE Record not dropped. loopKey = " + loopKey + ". recordKey = " + recordKey + ".entrySet() : "
                  + dataHash.entrySet());
            }         
         }
        }

        TFACLogger.handlerlogger.debug("ATTR3 CrsResource handler resource dropped ");
        // Next the index is cleaned for this host: first the resource's own document, then every
        // matching dependent record. For each dependency, the first hit goes to
        // TFADbUtlIndexer.deleteDependencyRecords, and all hits are then deleted.
        HashMap<String, String> curRecord = new HashMap<String, String>();
        try {
          curRecord.put("data_type", "crs_resource");
          curRecord.put("name", name);
          curRecord.put("hostname", Global.myhostname);
          curRecord.put("type", type);
          if (TFADbUtlHelper.existsIndexEntry(curRecord)) {
            // remove record
            TFADbUtlHelper.deleteDocument(curRecord);
            TFACLogger.handlerlogger.debug("ATTR3 DELETE RESOURCE previous record deleted.");
          }
          TFACLogger.isalogger.debug(
              "ATTR3 DELETE RESOURCE CrsResource looping through dbUtlCrsDataTypeDependencies ...");
          if (Global.dbUtlCrsDataTypeDependencies.containsKey(type)) {
            for (String dependency : Global.dbUtlCrsDataTypeDependencies.get(type)) {
              String depreDataType = null;
              boolean validChild = false;
              String[] depreAttribMap = null;
              try {
                Pattern p = Pattern.compile("(.*?):(.*)");
                Matcher m = p.matcher(dependency);
                if (m.find()) {
                  depreDataType = m.group(1);
                  depreAttribMap = m.group(2).split(",");
                  TFACLogger.isalogger.debug(
                      "ATTR3 DELETE RESOURCE CrsResource dependency datatype,attribmappings : "
                          + depreDataType + "(" + Arrays.asList(depreAttribMap) + ")");
                  if (depreAttribMap.length % 2 == 0)
                    validChild = true;
                }
              } catch (Exception e) {
              }
              if (validChild) {
                curRecord.clear();
                curRecord.put("data_type", depreDataType);
                // Unlike the state-change path, which uses the resource location, dependent
                // records here are looked up on this host.
                curRecord.put("hostname", Global.myhostname);
                curRecord.put("res_name", name);
                for (int i = 0; i < depreAttribMap.length; i += 2) {
                  curRecord.put(depreAttribMap[i], dataHash.get(depreAttribMap[i + 1]));
                }
                if (TFADbUtlHelper.existsIndexEntry(curRecord)) {
                  List<HashMap<String, String>> indexedList = TFADbUtlHelper.getIndexEntry(curRecord,
                      false, 1000, null, null, true);
                  if (indexedList.size() > 0) {
                    HashMap<String, String> runtimeMap = indexedList.get(0);
                    TFACLogger.handlerlogger
                        .debug("ATTR3 DELETE RESOURCE dependency runtimeMap retrieved : "
                            + runtimeMap.entrySet());
                    TFADbUtlIndexer.deleteDependencyRecords(depreDataType, Global.myhostname,
                        runtimeMap);
                  }
                  for (HashMap<String, String> document : indexedList) {
                    TFADbUtlHelper.deleteDocument(document);
                    TFACLogger.handlerlogger
                        .debug("ATTR3 DELETE RESOURCE deleting dependency record : "
                            + document.entrySet());
                  }
                }
              }
            }
          }
        } catch (Exception e) {
          TFACLogger.handlerlogger.debug("ATTR3 Exception while removing record" + curRecord.entrySet()
              + " " + e.toString());
        }
      }
    }
  }

  /**
   * Runs one full sweep for dataType. It marks the handler running, optionally gathers ASM disk
   * group figures, and builds one record per profile and runtime pair, indexing and collecting
   * each. It then purges undiscovered resources, publishes the collected tables, and for
   * db_instance triggers follow-up handlers. On return, dbUtlCrsResourceHash holds "true" and
   * dbUtlHandlerHash holds "" for the type.
   */
  public static void execute(String dataType) {

    // With CRS down, the sweep is reported complete without touching the index, so existing
    // records stay as they were.
    if (!Utilities.isCRSRunning()) {
        Global.dbUtlCrsResourceHash.put(dataType, "true");
        Global.dbUtlHandlerHash.put(dataType, "");
        TFACLogger.handlerlogger
        .info("CrsResource for data_type "+dataType+" completed (CRS is not running).");
        return;
    }

    // Reset to "" at the end; any status other than "" means a sweep of this type is in progress.
    Global.dbUtlHandlerHash.put(dataType, "running");

    TFACLogger.handlerlogger.debug("Entering: " + dataType + " handler.");
    
    //Running CRS Resource Handler
    String curQuery = Global.dbUtlDataTypeQryHash.get(dataType);
    // Formatted once, so every record written in this sweep carries the same timestamp.
    String curTime = dateFormat.format(new Date());

    ProfileFSCache pCache = ProfileFSCache.getInstance();
    RuntimeFSCache rCache = RuntimeFSCache.getInstance();
    HashMap<String, HashMap<String, String>> discoveredResList = new HashMap<String, HashMap<String, String>>();

    String crsHome = Properties.getInstance().getCRSHome();
    // records per type, indexed in memory once all profiles are processed
    HashMap<String, Object> crsResidx = new HashMap<String, Object>();
    // for db_instance, instances discovered on this server
    Set<String> localInstances = new HashSet<String>();
    // A one-element array is used because the lambdas below may only capture effectively final
    // locals; the array stays fixed while its element changes.
    final boolean[] updatingPdbBackup = new boolean[1];
    updatingPdbBackup[0] = false;
    // A missing CRS home leaves the ASM owner and SID unset, which also stops the disk group
    // query.
    File cHome = new File(crsHome);
    if (cHome.isDirectory())
      validCrsHome = true;

    TFACLogger.handlerlogger
          .debug("Processing CrsResource handler for data_type " + dataType + " (" + curQuery + ")");

    // Raw CRS attribute names mapped to record field names for this type. When it is null, nothing
    // is assembled, purged or indexed for the type.
    HashMap<String, String> attribsHash = Global.dbUtlAttribsMapHash.get(dataType);

    TFACLogger.handlerlogger
        .debug("Processing CrsResource data_type " + dataType + ", attribsHash : " + attribsHash);

    /* Copy the profile and runtime caches (SrvmHelper fills them with raw Map records) */
    HashMap<String, List<HashMap<String, String>>> localDbUtlCrsProfileList = new HashMap<String, List<HashMap<String, String>>>(
        (Map) Global.dbUtlCrsProfileList);
    HashMap<String, List<HashMap<String, String>>> localDbUtlCrsRuntimeList = new HashMap<String, List<HashMap<String, String>>>(
        (Map) Global.dbUtlCrsRuntimeList);

    // The ASM owner and SID are worked out only on the first asm_diskgroup sweep and stored in
    // Global; later sweeps reuse the stored values.
    if (dataType.equalsIgnoreCase("asm_diskgroup")) {
      // config queries
      if (!Global.dbUtlAsmDiskgroupSetup) {
        // The ASM SID for this host sits under a per-server attribute name, such as
        // "GEN_USR_ORA_INST_NAME@SERVERNAME(node1)".
        String sidKey = "GEN_USR_ORA_INST_NAME@SERVERNAME(" + Global.myhostname + ")";

        // gather asm sid and owner to use in record
        if (validCrsHome) {
          List<HashMap<String, String>> asmRecords = null;
          try {
            asmRecords = localDbUtlCrsProfileList.get("ora.asm.type");
            // Only the first ora.asm.type profile is read. If that list is missing, the exception
            // is caught and both values become "error".
            if (asmRecords.size() > 0) {
              TFACLogger.handlerlogger.debug("Processing CrsResource, asmRecords = "
                  + asmRecords.get(0).entrySet());
              oracleSidAsm = asmRecords.get(0).get(sidKey);
              // A missing or empty SID becomes "error" rather than "", so it can be told apart
              // from "never looked up".
              if (oracleSidAsm == null || (oracleSidAsm != null && oracleSidAsm.length() == 0))
                oracleSidAsm = "error";
              oracleOwnerAsm = asmRecords.get(0).get("ACL");
              try {
                Pattern p = Pattern.compile("owner:(\\w+):.*");
                Matcher m = p.matcher(oracleOwnerAsm);
                if (m.find()) {
                  oracleOwnerAsm = m.group(1);
                }
              } catch (Exception e) {
                oracleOwnerAsm = "error";
              }
            }
          } catch (Exception e) {
            oracleSidAsm = "error";
            oracleOwnerAsm = "error";
          }
          TFACLogger.handlerlogger.debug(
              "Processing CrsResource handler. oracleOwner : " + oracleOwnerAsm + ", oracleSid : " + oracleSidAsm);
        }
        Global.dbUtlOracleOwnerAsm = oracleOwnerAsm;
        Global.dbUtlOracleSidAsm = oracleSidAsm;
        // Marked as set up even when the CRS home was invalid, so an empty owner or SID found now
        // is reused by every later sweep.
        Global.dbUtlAsmDiskgroupSetup = true;
      } else {
        oracleOwnerAsm = Global.dbUtlOracleOwnerAsm;
        oracleSidAsm = Global.dbUtlOracleSidAsm;
      }

      // The SQL*Plus settings produce one comma-separated line per disk group with ten columns.
      // pct_used is round((1 - free/total) * 100, 2), so 1000 MB total with 250 MB free gives 75.
      String asmDgSql = "set heading off;\\nset tab off;\\nset colsep ',';\\nset pagesize 0;\\nset linesize 32767;\n\nset trimout on;\\n"
          + "select group_number, 'ora.' || name || '.dg' , state, type, total_mb, free_mb, required_mirror_free_mb, usable_file_mb, voting_files, round((1- (free_mb / total_mb))*100, 2) pct_used from v\\$asm_diskgroup order by 1;";
      // The query needs both an owner and a SID; with either one empty, dgInfo keeps whatever an
      // earlier run left.
      if (oracleOwnerAsm.length() > 0 && oracleSidAsm.length() > 0) {
        try {
          String retVal = null;
          retVal = TFADbUtlHelper.runSql(crsHome, oracleSidAsm, asmDgSql, "sysasm", oracleOwnerAsm);
          TFACLogger.handlerlogger.debug("Processing CrsResource, retVal = " + retVal);
          // Each line must match all ten groups in order to be read. The name group also accepts
          // dots, as in "ora.DATA.dg", and pct_used may be a whole number or a decimal. Lines that
          // do not match are dropped.
          ArrayList<ArrayList<String>> sqlRes = TFADbUtlHelper.getNGroups(
              "(\\d+)\\s*,\\s*([\\w\\.]+)\\s*,\\s*(\\w+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d*\\.?\\d*)",
              retVal, 10);

          /*
           * 0 - group_number 1 - name 2 - state 3 - type 4 - total_mb 5 - free_mb 6 -
           * required_mirror_free_mb 7 - usable_file_mb 8 - voting_files 9 - pct_used
           */
          for (int i = 0; i < sqlRes.size(); i++) {
            ArrayList<String> dg = sqlRes.get(i);
            HashMap<String, String> dgInfoReformat = new HashMap<String, String>();
            dgInfoReformat.put("group_number", dg.get(0));
            dgInfoReformat.put("state", dg.get(2));
            dgInfoReformat.put("type", dg.get(3));
            dgInfoReformat.put("total_mb", dg.get(4));
            dgInfoReformat.put("free_mb", dg.get(5));
            dgInfoReformat.put("required_mirror_free_mb", dg.get(6));
            dgInfoReformat.put("usable_file_mb", dg.get(7));
            dgInfoReformat.put("voting_files", dg.get(8));
            dgInfoReformat.put("pct_used", dg.get(9));
            TFACLogger.handlerlogger
                .debug("Processing CrsResource, dg " + dg.get(1) + " = " + dgInfoReformat.entrySet());
            // Keyed by the "ora.<name>.dg" column, which is the form asm_diskgroup record names
            // take once their suffix is stripped.
            dgInfo.put(dg.get(1), dgInfoReformat);
          }

        } catch (Exception e) {
          // A failed query is logged and the sweep continues; records are then built without disk
          // group figures or with the ones from an earlier run.
          TFACLogger.handlerlogger.error("Exception in CrsResource running the disk group query : " + e.getMessage());
        }
      }
    }

    TFACLogger.handlerlogger
        .debug("CrsResource, assembling profile/runtime record for data_type " + dataType + ".");

    if (attribsHash != null) {

      HashMap<String, String> curRuntimeMap = new HashMap<String, String>();
      HashMap<String, List<HashMap<String, String>>> curLocalDbUtlCrsProfileList = localDbUtlCrsProfileList;
      HashMap<String, List<HashMap<String, String>>> curLocalDbUtlCrsRuntimeList = localDbUtlCrsRuntimeList;
      try {

        List<HashMap<String, String>> curProfileList;
        // An empty query for the type selects the list of every profile under "all"; otherwise the
        // query text is itself the key into the profile lists.
        if (curQuery.equals("")) {
          curProfileList = curLocalDbUtlCrsProfileList.get("all");
        } else
          curProfileList = curLocalDbUtlCrsProfileList.get(curQuery);

        if (curProfileList != null)
          TFACLogger.handlerlogger.debug("CrsResource localDbUtlCrsProfileList.get()  profile records for data_type " + dataType
              + ". After query, records size : " + curProfileList.size());

        HashMap<String, String> curRuntimeProfileMap = new HashMap<String, String>();
        curRuntimeMap.clear();

        // For each profile, its attributes listed in attribsHash are renamed into
        // curRuntimeProfileMap. That map is cleared per profile, so fields never carry over from
        // one profile to the next.
        if (curProfileList != null) {
        curProfileList.forEach(profile -> {
          curRuntimeProfileMap.clear();
          profile.forEach((pkey, pval) -> {
            if (attribsHash.containsKey(pkey)) {
              curRuntimeProfileMap.put(attribsHash.get(pkey), pval);
            }
            });

          TFACLogger.handlerlogger.debug("Processing CrsResource, record for data_type " + dataType + " : "
              + profile.entrySet());
          TFACLogger.handlerlogger.debug(
              "Processing CrsResource, record profile for data_type " + dataType + " : " + curRuntimeProfileMap.entrySet());
          try{
          String localType = profile.get("TYPE");
          String localName = profile.get("NAME");
          TFACLogger.handlerlogger.debug("CrsResource runtime alive entryset " + profile.entrySet());
          // Runtime records are found by "TYPE|NAME", such as "ora.asm.type|ora.asm". A profile
          // with no runtime records, or an empty list, yields no record.
          String runtimeKey = profile.get("TYPE")+"|"+profile.get("NAME");
          List<HashMap<String, String>> curRuntimeList = curLocalDbUtlCrsRuntimeList.get(runtimeKey);
          if (curRuntimeList != null) {
            if (curRuntimeList.size() != 0) {
              TFACLogger.handlerlogger.debug("CrsResource localDbUtlCrsRuntimeList.get() runtime records. After query, runtimeRecords size : "
            	  + curRuntimeList.size() + ". TYPE|NAME: " +  profile.get("TYPE")+"|"+profile.get("NAME"));
              // Each runtime record of the profile gives one output record: the profile fields are
              // copied in first, and runtime values then override them.
              curRuntimeList.forEach(runtime -> {

                // Cleared per runtime record, so a mimicked record does not suppress the ones
                // after it.
                mimickEnabled = false;
                curRuntimeMap.clear();
                curRuntimeProfileMap.forEach((pkey, pval) -> {
                  curRuntimeMap.put(pkey, pval);
                });
                
                // If server
                String serverName = runtime.get("LAST_SERVER") == null ? "" : runtime.get("LAST_SERVER");
                // Get corresponding oracle_sid
                if (profile
                    .containsKey("GEN_USR_ORA_INST_NAME@SERVERNAME(" + serverName + ")"))
                  curRuntimeMap.put("oracle_sid",
                      profile.get("GEN_USR_ORA_INST_NAME@SERVERNAME(" + serverName + ")"));

                TFACLogger.handlerlogger.debug("CrsResource runtimeEntry " + runtime.entrySet());
                // Of the per-server instance-name attributes, only the one for this record's
                // server is used; it is stored under the field mapped for the generic attribute,
                // with the profile's value. Other runtime attributes in attribsHash override the
                // profile, and a null runtime value falls back to the profile value, then to "".
                runtime.forEach((rkey, rval) -> {
                  String serverName2 = runtime.get("LAST_SERVER") == null ? "" : runtime.get("LAST_SERVER");
                  if (rkey.equalsIgnoreCase("GEN_USR_ORA_INST_NAME@SERVERNAME(" + serverName2 + ")"))
                    curRuntimeMap.put(attribsHash.get("GEN_USR_ORA_INST_NAME@SERVERNAME"),
                        profile.get("GEN_USR_ORA_INST_NAME@SERVERNAME(" + serverName2 + ")"));
                  else if (!rkey.contains("GEN_USR_ORA_INST_NAME@SERVERNAME")
                      && attribsHash.containsKey(rkey)) {
                    if (rval != null)
                      curRuntimeMap.put(attribsHash.get(rkey), rval);
                    else {
                      if (curRuntimeProfileMap.get(attribsHash.get(rkey)) != null)
                        curRuntimeMap.put(attribsHash.get(rkey),
                            curRuntimeProfileMap.get(attribsHash.get(rkey)));
                      else
                        curRuntimeMap.put(attribsHash.get(rkey), "");
                    }
                  }
                });

                // hostname copies the record's last_server field, so a record lands under the
                // server where the resource last ran.
                curRuntimeMap.put("hostname", curRuntimeMap.get("last_server"));
                curRuntimeMap.put("data_type", dataType);
                curRuntimeMap.put("timestamp", curTime);

                // Merge the v$asm_diskgroup details into asm_diskgroup records
                if (dataType.equalsIgnoreCase("asm_diskgroup") && !oracleOwnerAsm.equalsIgnoreCase("error") && !oracleSidAsm.equalsIgnoreCase("error")) {
                  try {
                    // Strips a trailing qualifier so "ora.DATA.dg(ora.asmgroup)" becomes
                    // "ora.DATA.dg" and matches a dgInfo key. A null name throws inside the try
                    // and is ignored.
                    Pattern p = Pattern.compile("(ora\\.\\w+\\.dg)(\\(.*\\))?");
                    Matcher m = p.matcher(curRuntimeMap.get("name"));
                    if (m.find())
                      curRuntimeMap.put("name", m.group(1));                    
                  } catch (Exception e) {
                  }
                  // Every dgInfo column overwrites the record field of the same name, including
                  // state and type, which then carry the disk group's values instead of the CRS
                  // ones.
                  HashMap<String, String> dgInfoLocal = dgInfo.get(curRuntimeMap.get("name"));
                  if (dgInfoLocal != null) {
                    dgInfoLocal.forEach((dgKey, dgVal) -> {
                      if (dgKey != null)
                        curRuntimeMap.put(dgKey, dgVal);
                      });

                  }
                }
                TFACLogger.handlerlogger.debug("Processing CrsResource, record runtime for data_type " + dataType
                    + " : " + curRuntimeMap.entrySet());

                List<String> indexKeys = new ArrayList<String>();
                indexKeys.add("timestamp");

                // These four types go through the tracking path: discovered-resource bookkeeping,
                // updateServerResource and indexFields. Every other type is indexed as a unique
                // record instead.
                if (dataType.equalsIgnoreCase("asm_instance") || dataType.equalsIgnoreCase("db_instance")
                    || dataType.equalsIgnoreCase("mgmtdb_instance")
                    || dataType.equalsIgnoreCase("crs_resource")) {
                  // A resource that has no target server and no last server, and has never changed
                  // state, is skipped. The return leaves only this runtime record's lambda, so the
                  // sweep goes on.
                  if ((curRuntimeMap.get("target_server") == null
                      || curRuntimeMap.get("target_server").length() == 0)
                      && (curRuntimeMap.get("last_server") == null
                          || curRuntimeMap.get("last_server").length() == 0)
                      && (curRuntimeMap.get("last_state_change") == null
                          || curRuntimeMap.get("last_state_change").equalsIgnoreCase("never")))
                    return;
                  // db_name and db_unique_name are cached under a key such as
                  // "db_instance:node1:db11" (type:last_server:SID), or "invalid" when the SID is
                  // missing.
                  if (dataType.equalsIgnoreCase("db_instance")) {
                    // update dbHash
                    String dbHashKey = "invalid";
                    if (curRuntimeMap.get("oracle_sid") != null) {
                      dbHashKey = curRuntimeMap.get("data_type")
                          + ":" + curRuntimeMap.get("last_server") + ":"
                          + curRuntimeMap.get("oracle_sid");
                    }
                    // Derived only when the key is not cached and db_name is present but empty.
                    // The name is the part of db_unique_name before the first underscore, so
                    // "db1_site2" gives "db1", and "db1|db1_site2" is cached.
                    if (!Global.dbUtlDbCacheHash.containsKey(dbHashKey)
                        && curRuntimeMap.get("db_name") != null
                        && curRuntimeMap.get("db_name").length() == 0) {
                      String dbName = "";
                      String dbUniqueName = curRuntimeMap.get("db_unique_name");
                      if (dbUniqueName.indexOf("_") != -1)
                        dbName = dbUniqueName.substring(0, dbUniqueName.indexOf("_"));
                      else
                        dbName = dbUniqueName;

                      TFACLogger.handlerlogger.debug("CrsResource dbName = " + dbName
                          + ", dbUniqueName=" + dbUniqueName + " dbHashKey = " + dbHashKey);
                      curRuntimeMap.put("db_name", dbName);
                      curRuntimeMap.put("db_unique_name", dbUniqueName);
                      Global.dbUtlDbCacheHash.put(dbHashKey, dbName + "|" + dbUniqueName);
                    } else {

                      TFACLogger.handlerlogger.debug("CrsResource looking for key " + dbHashKey);

                      // A cached value restores both names; a value that does not split into
                      // exactly two parts on "|" is ignored and the record keeps its own fields.
                      if (Global.dbUtlDbCacheHash.containsKey(dbHashKey)) {
                        TFACLogger.handlerlogger.debug("CrsResource key " + dbHashKey + " found");
                        String[] dbKeyArr = Global.dbUtlDbCacheHash.get(dbHashKey).split("\\|");
                        if (dbKeyArr.length == 2) {
                          curRuntimeMap.put("db_name", dbKeyArr[0]);
                          curRuntimeMap.put("db_unique_name", dbKeyArr[1]);
                          TFACLogger.handlerlogger
                              .debug("CrsResource name/db_unique_name populated from dbUtlDbCacheHash : key("
                                  + dbHashKey + "), db_name=" + dbKeyArr[0] + ", db_unique_name=" + dbKeyArr[1]);
                        }
                      } else
                        TFACLogger.handlerlogger.debug("CrsResource key " + dbHashKey + " not found");
                    }

                    // Only instances hosted on this server are tracked. Any SID not seen in the
                    // previous db_instance sweep sets the flag that triggers the pdb_backup
                    // handler after the sweep.
                    if (curRuntimeMap.get("hostname") != null
                        && (curRuntimeMap.get("hostname")).equalsIgnoreCase(Global.myhostname)) {
                      localInstances.add(curRuntimeMap.get("oracle_sid"));
                      if (!discoveredInstances.contains(curRuntimeMap.get("oracle_sid"))) {
                        TFACLogger.handlerlogger.debug(
                            "New db_instance discovered - DB:" + curRuntimeMap.get("db_unique_name")
                                + " Instance name: " + curRuntimeMap.get("oracle_sid"));
                        updatingPdbBackup[0] = true;
                      }
                    }
                  }
                  // check if resource deletion is to be mimicked for this record
                  if (Global.mimicResDelDataType != null
                      && Global.mimicResDelDataType.equals(dataType)
                      && Global.mimicResDelDataHash != null
                      && Global.mimicResDelDataHash.size() > 0) {
                    // A record is mimicked only when it holds every key of mimicResDelDataHash
                    // with an equal value; one missing key or different value leaves it handled
                    // normally.
                    boolean val = true;
                    for (String mimicKey : Global.mimicResDelDataHash.keySet()) {
                      if (!curRuntimeMap.containsKey(mimicKey)
                          || !curRuntimeMap.get(mimicKey).equals(Global.mimicResDelDataHash.get(mimicKey))) {
                        val = false;
                        break;
                      }
                    }
                    if (val)
                      mimickEnabled = true;
                    else
                      mimickEnabled = false;
                  }

                  String name = "";
                  String value = "";

                  String dataTypeKey = dataType;
                  String serverKey = curRuntimeMap.get("hostname");

                  // The field that identifies a resource depends on the type: db_unique_name for
                  // database and mgmtdb instances, oracle_sid for ASM instances, and name for
                  // crs_resource.
                  if (dataType.equals("db_instance") || dataType.equals("mgmtdb_instance"))
                    name = "db_unique_name";
                  else if (dataType.equals("asm_instance"))
                    name = "oracle_sid";
                  else if (dataType.equals("crs_resource"))
                    name = "name";

                  value = curRuntimeMap.get(name);

                  if (serverKey == null)
                    serverKey = "";

                  HashMap<String, String> discoveredSubResList = null;
                  if (!discoveredResList.containsKey(dataTypeKey)) {
                    discoveredSubResList = new HashMap<String, String>();
                  } else
                    discoveredSubResList = discoveredResList.get(dataTypeKey);
                  if (!mimickEnabled) {
                    // Records the resource as live with a key such as
                    // "name_SEP_ora.db1.db_SEP_hostname_SEP_node1" under its data type. A mimicked
                    // record is left out, so it is absent from what purgeDeletedResources
                    // receives.
                    discoveredSubResList.put(name + "_SEP_" + value + "_SEP_hostname_SEP_" + serverKey, "T");
                    discoveredResList.put(dataTypeKey, discoveredSubResList);

                    if (TFADbUtlIndexer.updateServerResource(curRuntimeMap, name, value))
                      TFACLogger.handlerlogger.debug("TFADbUtlIndexer, updateServerResource() succeeded.");
                    else
                      TFACLogger.handlerlogger
                          .error("TFADbUtlIndexer, updateServerResource() failed. EntrySet : "
                              + curRuntimeMap.entrySet() + ", keyname: " + name + ", keyvalue: " + value);
                  }
                  if (!mimickEnabled)
                    TFADbUtlIndexer.indexFields(curRuntimeMap, true, indexKeys, true, true,
                        discoveredResList);
                  else {
                    TFACLogger.handlerlogger.debug(
                        "CrsResource mimicking resource deletion. Entryset : " + curRuntimeMap.entrySet());
                  }
                } else {
                  // asm_diskgroup records without target/last server and without a state
                  // change are not indexed
                  if (dataType.equalsIgnoreCase("asm_diskgroup") && (curRuntimeMap.get("target_server") == null
                      || curRuntimeMap.get("target_server").length() == 0)
                      && (curRuntimeMap.get("last_server") == null
                          || curRuntimeMap.get("last_server").length() == 0)
                      && (curRuntimeMap.get("last_state_change") == null
                          || curRuntimeMap.get("last_state_change").equalsIgnoreCase("never")))
                    return;

                  // Non-tracked types replace their entry through indexUniqueFields, with
                  // timestamp as the key field.
                  TFADbUtlHelper.indexUniqueFields(curRuntimeMap, indexKeys, false, null, null);
                  TFACLogger.handlerlogger.debug("CrsResource alive, indexUniqueFields("
                      + curRuntimeMap.entrySet() + ") succeeded.");
                }
                if (!mimickEnabled) {
                  // && binds tighter than ||, so the localType check applies only to crs_resource;
                  // asm_instance, asm_diskgroup and db_instance records are collected even without
                  // a TYPE.
                  if (dataType.equalsIgnoreCase("crs_resource") && localType != null
                      || dataType.equalsIgnoreCase("asm_instance")
                      || dataType.equalsIgnoreCase("asm_diskgroup") || dataType.equalsIgnoreCase("db_instance")) {
                    String type;
                    if (dataType.equalsIgnoreCase("crs_resource"))
                      type = "crs_resource";
                    else
                      type = dataType;
                    HashMap<String, HashMap<String, String>> typeRecords;
                    if (crsResidx.containsKey(type))
                      typeRecords = (HashMap<String, HashMap<String, String>>) crsResidx.get(type);
                    else
                      typeRecords = new HashMap<String, HashMap<String, String>>();
                    // Each record is stored under its data type and again under its resource TYPE,
                    // keyed "host|TYPE|NAME". Separate copies are stored because curRuntimeMap is
                    // cleared and refilled for the next runtime record.
                    typeRecords.put(
                        curRuntimeMap.get("hostname") + "|" + localType + "|" + localName,
                        new HashMap<String, String>(curRuntimeMap));
                    crsResidx.put(type, typeRecords);
                    TFACLogger.handlerlogger.debug("CrsResource added for type "+type+". Entryset : " + curRuntimeMap.entrySet());

                    HashMap<String, HashMap<String, String>> localTypeRecords;
                    if (crsResidx.containsKey(localType))
                      localTypeRecords = (HashMap<String, HashMap<String, String>>) crsResidx.get(localType);
                    else
                      localTypeRecords = new HashMap<String, HashMap<String, String>>();
                    localTypeRecords.put(
                        curRuntimeMap.get("hostname") + "|" + localType + "|" + localName,
                        new HashMap<String, String>(curRuntimeMap));
                    crsResidx.put(localType, localTypeRecords);
                    TFACLogger.handlerlogger.debug("CrsResource added for type "+localType+". Entryset : " + curRuntimeMap.entrySet());                    
                  } else {
                    // Other non-mimicked records, such as mgmtdb_instance, go straight to
                    // LuceneCache instead of the in-memory tables.
                    LuceneCache.indexUniqueFields(curRuntimeMap, indexKeys, false);
                  }
                  TFACLogger.handlerlogger.debug("CrsResource alive, LuceneCache.indexUniqueFields(" + curRuntimeMap.entrySet() + ") succeeded.");
                }
                else
                {
                  TFACLogger.handlerlogger.debug("CrsResource mimicking resource deletion for LuceneCache. Entryset : " + curRuntimeMap.entrySet());  
                }
              }); // end runtime.forEach
            } // end Inner IF
          }
        }
        catch(Exception e) {
          TFACLogger.handlerlogger
            .error("Exception in CrsResource 1 for data_type " + dataType + "." + e.getMessage());
          TFACLogger.handlerlogger.error("Exception in CrsResource 1 runtimeMap : " + curRuntimeMap.entrySet());

          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          String exceptionAsString = sw.toString();
          TFACLogger.handlerlogger.error("CrsResource 1 stacktrace " + exceptionAsString);

        }
        
        });
        }

        // When none of the four tracked types found any record, an empty entry for the type is
        // still passed to the purge, so the type is included in it with nothing marked live.
        if (discoveredResList != null && discoveredResList.size() == 0) {
          if (dataType.equalsIgnoreCase("asm_instance") || dataType.equalsIgnoreCase("db_instance")
                || dataType.equalsIgnoreCase("mgmtdb_instance") || dataType.equalsIgnoreCase("crs_resource"))
                discoveredResList.put(dataType, new HashMap<String, String>());
        }

        // Purging uses the discovered keys gathered above; a failure is logged with the data types
        // it covered and does not stop the sweep.
        if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)) {
          TFACLogger.handlerlogger.debug("CrsResource, purgeDeletedResources() succeeded for data_type " + dataType + ".");
        }

        else {
          TFACLogger.handlerlogger.error("CrsResource, purgeDeletedResources() failed for data_type " + dataType + ". discoveredResList keys : " + discoveredResList.keySet());
        }
      } catch (Exception e) {
        // Catches failures outside the per-profile loop, such as in the purge; the sweep still
        // goes on to publish and mark completion.
        TFACLogger.handlerlogger
            .error("Exception in CrsResource 2 for data_type " + dataType + "." + e.getMessage());
        TFACLogger.handlerlogger.error("Exception in CrsResource 2 runtimeMap : " + curRuntimeMap.entrySet());
        
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();
        TFACLogger.handlerlogger.error("CrsResource 2 stacktrace " + exceptionAsString);
        
      } 
    }

    // Publishes each collected table, keyed by data type or resource TYPE, to memory in one step
    // after all profiles are done. When attribsHash was null the collection is empty and nothing
    // is published.
    if (dataType.equalsIgnoreCase("crs_resource") || dataType.equalsIgnoreCase("asm_instance")
          || dataType.equalsIgnoreCase("asm_diskgroup") || dataType.equalsIgnoreCase("db_instance")) {
            for (String key : crsResidx.keySet()) {
              TFAHandler.indexInMem("CrsResource " + key, key, (HashMap<String, HashMap<String, String>>) crsResidx.get(key));
            }
    }    
    if (dataType.equals("db_instance")) {
      // pdb_backup runs only when this sweep found a local instance missing from the previous
      // sweep's set.
      if (updatingPdbBackup[0]) {
        TFACLogger.handlerlogger.info("New db instances discovered, about to run pdb_backup handler.");
        TFADbUtlRunnerThread.runHandler("pdb_backup");
      }
      PluggableDBBackup.updatingPdbBackup = updatingPdbBackup[0];
      // The previous set is replaced, not merged, so an instance that vanishes for one sweep and
      // then returns counts as new again.
      discoveredInstances = localInstances;
      // The tablespace, recovery area and backup handlers run after every db_instance sweep,
      // whether or not anything changed.
      TFADbUtlRunnerThread.runHandler("db_tablespace");
      TFADbUtlRunnerThread.runHandler("db_recovery_area");
      TFADbUtlRunnerThread.runHandler("db_backup");
    }
    
    // Completion is recorded on every path that gets this far, including sweeps whose steps failed
    // and were only logged.
    Global.dbUtlCrsResourceHash.put(dataType, "true");

    Global.dbUtlHandlerHash.put(dataType, "");

    TFACLogger.handlerlogger.debug("CrsResource for data_type " + dataType + " completed.");
  }
}
