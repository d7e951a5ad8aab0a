/*
 * Keeps resource records in memory, keyed by resource type and then by name, and turns snapshots
 * of them, command output and index lookups into one telemetry JSON file per run. The store is
 * filled through upsertInMem or setCrsResHash. generateJson copies each type out with
 * popLocalList, builds sections for nodes, CRS, ASM, listeners, databases, collector health,
 * services, disks, OS use and incidents, and writes the result. Static maps carry state between
 * runs, so TFAMiniCollector threads start on transitions or sustained breaches and are then handed
 * to one TFAZipMiniCollection thread. Each blackout lookup overwrites the shared blackoutStatus,
 * blackoutComment and doCollectionStatus fields, so callers must read them right after their own
 * lookup.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BlackoutHierarchy;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

/**
 * Handler for telemetry JSON file generation.
 */
public class TelemetryHandler {
  /**
   * Compact stamp down to milliseconds, 17 digits run together. It builds the collection id,
   * formats the from and to bounds of the incident window, and parses each event's timestamp in
   * getIncidents before customFormat rewrites it.
   */
  private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  /**
   * Readable form written as INCIDENT_TIME. It receives the Date parsed by dateFormat, so both
   * work in the JVM default time zone.
   */
  private static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Parses a backup record's end_time, which must carry seconds and no milliseconds. A value that
   * does not match throws ParseException to generateJson's outer catch, which ends the run without
   * a JSON file.
   */
  private static DateFormat bkupFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Two-digit minute only, so file names repeat every hour. A run at minute 07 writes
   * telemetry_07.json and first deletes any file of that name left from an earlier hour.
   */
  private static DateFormat minFormat = new SimpleDateFormat("mm");
  /**
   * Base of the crsctl, olsnodes and cemutlo commands that generateJson runs.
   */
  private static String crsHome = Properties.getInstance().getCRSHome();
  /**
   * Reported as TIMEZONE in the CRS and ASM sections, while the header timezone is the literal
   * UTC.
   */
  private static String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
  /**
   * Read once in the static block. When it is empty, generateJson runs cemutlo -n on every run and
   * does not keep the answer.
   */
  private static String clusterName = null;
  /**
   * Events from the latest getIncidents call that may start a collection. Each section clears the
   * list before it queries and again after handing it to a TFAMiniCollector, so one section's
   * events are not counted in the next.
   */
  private static List<HashMap<String, String>> incidents = null;
  /**
   * Store of records: resource type, then resource name, then field map. popLocalList copies
   * records out and leaves them in place, so a record stays until a delete method removes it or
   * setCrsResHash replaces its whole type.
   */
  private static HashMap<String, HashMap<String, HashMap<String, String>>> crsResHash = new HashMap<>();
  /**
   * Collector threads started during the current run. A fresh list is made at the start of each
   * run and passed to TFAZipMiniCollection when any collection was added.
   */
  private static List<Thread> workers;
  /**
   * Per-run data for the zip: hostname, hostnamelong and, through addEventsToMetadata, the events
   * that triggered collections.
   */
  private static HashMap<String, Object> metadata;
  /**
   * Last seen state per key, kept between runs, where true means available or under threshold.
   * Keys include CRS, ASM, DGUSED:sid_dg, DG:sid_dg, Listener:name, a bare instance SID,
   * db:ONLINE_INSTANCES, db:CONNECTION and SERVICE:name:host. Most checks raise an anomaly only
   * when the stored value shows that the previous run saw the resource available.
   */
  private static HashMap<String, Boolean> availabilityStatus = new HashMap<>();
  /**
   * Last backup level per name:database. checkDbBackupThreshold reads it to decide whether the
   * current sample may count toward its alert.
   */
  private static HashMap<String, Integer> backUpPrevStatus = new HashMap<>();
  /**
   * Holds MetricStatus objects under cpu, memory and disk. They are created on the first
   * generateJson call and kept, so each trigger latch survives between runs.
   */
  private static HashMap<String, MetricStatus> metricStatus = new HashMap<>();
  /**
   * Its one key is CRS_AVAILABILITY, which holds the millisecond time CRS was first seen offline,
   * or -1 once a collection for that outage has started.
   */
  private static HashMap<String, Object> resourcePrevState = new HashMap<>();
  /**
   * Signature of the set of over-threshold mounts that last produced a disk alert. It is reset to
   * 0 when no mount is over the threshold.
   */
  private static int prevDiskSignature = 0;
  /**
   * Signature for the current run: the int sum of the String hash codes of the mount points over
   * the disk threshold, or 0 when there are none.
   */
  private static int currDiskSignature = 0;
  /**
   * Values stored in availabilityStatus. ONLINE is true, so a true entry means the previous run
   * saw the resource available.
   */
  private static final boolean ONLINE = true;
  private static final boolean OFFLINE = false;
  /**
   * Results of the last blackout lookup, shared by all sections. Every setBlackoutStatusFor* call
   * overwrites all three fields; with no matching blackout they become true, false and empty.
   */
  private static boolean doCollectionStatus = true;
  private static boolean blackoutStatus = false;
  private static String blackoutComment = "";

  static {
    // Cluster name from properties, read once when the class loads.
    clusterName = Properties.getInstance().getClusterName();
  }

  /**
   * Hand-off state per resource type: ready, setting or consuming. popLocalList waits while a type
   * is setting, and marks it consuming while it copies.
   */
  private static HashMap<String, String> resourceStatusHash = new HashMap<>();
  /**
   * End of the previous incident window. It is null before the first run, in which case
   * generateJson starts the window one minute back.
   */
  private static Date incidentsLastCheck = null;

  /**
   * An unknown type is stored and returned as ready. The method is synchronized with the other
   * accessors, so a status check does not interleave with a copy.
   */
  public static synchronized String getResourceStatusHash(String key) {
    if (!resourceStatusHash.containsKey(key)) {
      resourceStatusHash.put(key, "ready");
    }
    return resourceStatusHash.get(key);
  }

  /**
   * Accepts any string. popLocalList gives meaning only to setting and treats every other value as
   * free to read.
   */
  public static synchronized void setResourceStatusHash(String key, String value) {
    resourceStatusHash.put(key, value);
  }

  /**
   * Replaces the whole name-to-record map for a type, which drops any record that is not in the
   * new map.
   */
  public static synchronized void setCrsResHash(String key,
      HashMap<String, HashMap<String, String>> value) {
    crsResHash.put(key, value);
  }

  /**
   * Returns the store itself, not a copy.
   */
  public static synchronized HashMap<String, HashMap<String, HashMap<String, String>>> getCrsResHashMap() {
    return crsResHash;
  }

  /**
   * Creates and stores an empty map for an unknown type, so the result is null only when
   * setCrsResHash stored null for that type. The map returned is the live one, and edits through
   * it change the store.
   */
  public static synchronized HashMap<String, HashMap<String, String>> getCrsResHashMap(String key) {
    if (!crsResHash.containsKey(key)) {
      crsResHash.put(key, new HashMap<String, HashMap<String, String>>());
    }
    return crsResHash.get(key);
  }

  /**
   * Copies the type's records into a new list in HashMap order. The field maps in the list are the
   * stored maps, not copies.
   */
  public static synchronized List<HashMap<String, String>> getCrsResHash(String key) {
    List<HashMap<String, String>> valueList = new ArrayList<>();
    HashMap<String, HashMap<String, String>> valueHash = null;
    if (!crsResHash.containsKey(key)) {
      crsResHash.put(key, new HashMap<String, HashMap<String, String>>());
    }

    valueHash = crsResHash.get(key);
    valueList = new ArrayList<>(valueHash.values());
    return valueList;
  }

  /*
   * Return all instances in memory based on resource type.
   */
  public static HashMap<String, HashMap<String, String>> getAllInMem(String key) {
    // A null type returns null. Any other type returns its live map, which is created empty if it
    // is absent.
    if (key == null) {
      return null;
    }
    HashMap<String, HashMap<String, String>> refHash = getCrsResHashMap(key);
    if (refHash != null) {
      return refHash;
    }
    return null;
  }

  /*
   * Return all instances in memory of a resource type whose key contains the given partial key.
   */
  public static HashMap<String, HashMap<String, String>> getByPartialKeyInMem(String resourcetype,
      String resourcename) {
    HashMap<String, HashMap<String, String>> tmp;

    // An empty or missing name returns null rather than every record.
    if (resourcetype == null || resourcename == null || resourcename.length() <= 0) {
      return null;
    }
    // Shallow copy: removing keys from it leaves the store untouched, but the field maps are
    // shared. Matching is a case-sensitive substring test, so with keys ora.db1.inst1 and
    // ora.db2.inst1, the name db1 keeps only the first.
    tmp = new HashMap(getCrsResHashMap(resourcetype));
    if (tmp != null) {
      tmp.keySet().removeIf(e -> !e.contains(resourcename));
      return tmp;
    }
    return null;
  }

  /*
   * Return instance from memory based on resource type and resource name.
   */
  public static HashMap<String, String> getInMem(String resourcetype, String resourcename) {
    // Needs an exact key match. An absent record and a null argument both return null.
    if (resourcetype == null || resourcename == null) {
      return null;
    }

    HashMap<String, HashMap<String, String>> refHash = getCrsResHashMap(resourcetype);
    if (refHash != null) {
      if (refHash.containsKey(resourcename)) {
        return refHash.get(resourcename);
      }
    }
    return null;
  }

  /*
   * Update the record in memory for the existing instance for the resource. If not exists add the
   * instance.
   */
  public static boolean upsertInMem(String resourcetype, String resourcename,
      HashMap<String, String> hm) {
    // Merges into an existing record or stores a new one, and returns true in either case. It
    // returns false for null arguments, an empty map, or a stored null record.
    if (resourcetype == null || resourcename == null || hm == null) {
      return false;
    }

    HashMap<String, HashMap<String, String>> refHash = getCrsResHashMap(resourcetype);
    HashMap<String, String> runtimemap = null;
    TFACLogger.isalogger
        .debug("TelemetryHandler upsertInMem input : " + resourcetype + ",", resourcename + ","
            + hm.entrySet());
    if (refHash != null) {
      // An empty map changes nothing and reports false, even for a type that already exists.
      if (hm.size() <= 0) {
        return false;
      }

      TFACLogger.isalogger
          .debug("TelemetryHandler upsertInMem refHash keySet : " + refHash.keySet());
      if (refHash.containsKey(resourcename)) {
        runtimemap = refHash.get(resourcename);
        if (runtimemap == null) {
          TFACLogger.isalogger.debug("TelemetryHandler runtimemap was null for " + resourcetype);
          return false;
        }
        TFACLogger.isalogger.debug("TelemetryHandler upsertInMem runtimeMap : " + runtimemap.entrySet());
        // Only fields already in the stored record are updated. Fields new to hm are dropped, and
        // db_unique_name keeps its stored value. For stored {state=OFFLINE, db_unique_name=a} and
        // hm {state=ONLINE, db_unique_name=b, extra=1}, the result is {state=ONLINE,
        // db_unique_name=a}.
        for (String hmkey : hm.keySet()) {
          if (hmkey != null && (runtimemap.containsKey(hmkey))) {
            if (hmkey.equalsIgnoreCase("db_unique_name")) {
              continue;
            }
            runtimemap.put(hmkey, hm.get(hmkey));
          }
        }
        TFACLogger.isalogger
            .debug("TelemetryHandler upsertInMem runtimeMap modified : " + runtimemap.entrySet());
      } else {
        // A new record stores hm itself, so later changes the caller makes to hm show up in the
        // store.
        runtimemap = hm;
        TFACLogger.isalogger
            .debug("TelemetryHandler upsertInMem runtimemap ADDED for key " + resourcename
                + ". entrySet() : " + runtimemap.entrySet());
      }
      // The merge above edited the record in place, so these puts store references that are
      // already held; they add something only when the record is new.
      refHash.put(resourcename, runtimemap);
      crsResHash.put(resourcetype, refHash);
      TFACLogger.isalogger
          .debug("TelemetryHandler upsertInMem runtimemap for key " + resourcename + ". entrySet() : "
              + runtimemap.entrySet());

      return true;
    }
    return false;
  }

  /*
   * Remove the instance from the memory.
   */
  public static boolean deleteInMem(String resourcetype, String resourcename) {
    // Removes by exact key only, and returns true only when a record was there.
    if (resourcetype == null || resourcename == null) {
      return false;
    }

    HashMap<String, HashMap<String, String>> refHash = getCrsResHashMap(resourcetype);
    if (refHash != null) {
      if (refHash.containsKey(resourcename)) {
        refHash.remove(resourcename);
        return true;
      }
      return false;
    }
    return false;
  }

  /*
   * Remove all instances of a resource type whose key contains the given partial key.
   */
  public static boolean deleteByPartialKeyInMem(String resourcetype, String resourcename) {
    // Removes every key that contains the name as a substring, and returns true if at least one
    // was removed. With keys ora.db1.inst1, ora.db1.inst2 and ora.db2.inst1, the name db1 removes
    // two.
    if (resourcetype == null || resourcename == null) {
      return false;
    }

    HashMap<String, HashMap<String, String>> refHash = getCrsResHashMap(resourcetype);
    if (refHash != null) {
      int sizeBefore = refHash.size();
      refHash.keySet().removeIf(e -> e.contains(resourcename));
      if (refHash.size() < sizeBefore) {
        return true;
      }
    }
    return false;
  }

  /*
   * Collect all the instances in memory for a resource type and return them. While copying, the
   * type is marked as consuming.
   */
  public static List<HashMap<String, String>> popLocalList(String type) {
    // Takes a snapshot of one type's records for generateJson. While the type is marked setting it
    // sleeps 100 ms and checks again; after three setting checks it returns null instead of a
    // list. An interrupted sleep is ignored and still counts as a try.
    List<HashMap<String, String>> listFromMem = null;
    int collected = 0, curTry = 0, maxTries = 3, readypause = 100;
    while (curTry < maxTries && collected == 0) {
      if (getResourceStatusHash(type).equalsIgnoreCase("setting")) {
        ++curTry;
        try {
          Thread.sleep(readypause);
          TFACLogger.isalogger.debug("TelemetryHandler in setting mode for type " + type);
        } catch (InterruptedException e) {
        }
      } else {
        // consuming is visible to others only during the copy, and then ready is restored. A type
        // never read before starts as ready through getResourceStatusHash.
        setResourceStatusHash(type, "consuming");
        listFromMem = new ArrayList<>(getCrsResHash(type));
        setResourceStatusHash(type, "ready");
        collected = 1;
        TFACLogger.isalogger
            .debug("TelemetryHandler consumed. type : " + type + ", size =  " + listFromMem.size());
        HashMap<String, HashMap<String, String>> refHash = getCrsResHashMap(type);
        if (refHash != null) {
          TFACLogger.isalogger.debug("TelemetryHandler popLocalList keySet   ==>" + refHash.keySet());
        }
        for (HashMap<String, String> hm : listFromMem) {
          if (hm != null) {
            TFACLogger.isalogger.debug("TelemetryHandler popLocalList entrySet ==> " + hm.entrySet());
          }
        }
      }
    }

    return listFromMem;
  }

  // start of generation of the json
  public static String generateJson() {
    // Builds and writes one telemetry file. It returns "JsonFile to generate " followed by the
    // path, or followed by null when the base directory cannot be made or the write fails.
    // Sections run in a fixed order because later ones use earlier results: the CRS online flag
    // gates the ASM, database and service collections, and the listener names go to service
    // collections. An exception escaping any section lands in the outer catch, which logs it and
    // ends the run before the write.
    boolean crsRunning = Utilities.isCRSRunning();
    HashMap<String, String> metrics = new HashMap<>();
    List<HashMap<String, String>> svcCrsStat = null;
    List<HashMap<String, String>> pdbCrsStat = null;
    List<HashMap<String, String>> pdbBackupList = null;
    List<HashMap<String, String>> lsnrCrsStat = null;
    List<HashMap<String, String>> lsnrAsmCrsStat = null;
    List<HashMap<String, String>> lsnrScanCrsStat = null;
    List<HashMap<String, String>> lsnrLeafCrsStat = null;
    List<HashMap<String, String>> asmCrsStat = null;
    List<HashMap<String, String>> asmDgCrsStat = null;
    List<HashMap<String, String>> dbCrsStat = null;
    List<HashMap<String, String>> dbTsCrsStat = null;
    List<HashMap<String, String>> dbFraUsedStat = null;
    List<HashMap<String, String>> dbBackupStat = null;
    List<HashMap<String, String>> dbRecoveryList = null;
    List<HashMap<String, String>> dbConnectionList = null;
    TFACLogger.isalogger.info("Entering TelemetryHandler generateJson");

    // The four OS types are read even when CRS is down, so the disk and OS sections still report.
    // Each popLocalList call can wait about 300 ms while its type is being set.
    List<HashMap<String, String>> crsStat = popLocalList("server_cpu");
    List<HashMap<String, String>> memCrsStat = popLocalList("server_memory");
    List<HashMap<String, String>> diskCrsStat = popLocalList("server_disk");
    List<HashMap<String, String>> netCrsStat = popLocalList("server_network");

    // Without CRS the cluster-resource lists are empty, so the ASM, listener, database and service
    // sections emit empty arrays and start no collections.
    if (crsRunning) {
      svcCrsStat = popLocalList("ora.service.type");
      pdbCrsStat = popLocalList("pdb");
      pdbBackupList = popLocalList("pdb_backup");
      lsnrCrsStat = popLocalList("ora.listener.type");
      lsnrAsmCrsStat = popLocalList("ora.asm_listener.type");
      lsnrScanCrsStat = popLocalList("ora.scan_listener.type");
      lsnrLeafCrsStat = popLocalList("ora.leaf_listener.type");
      asmCrsStat = popLocalList("asm_instance");
      asmDgCrsStat = popLocalList("asm_diskgroup");
      dbCrsStat = popLocalList("db_instance");
      dbTsCrsStat = popLocalList("db_tablespace");
      dbFraUsedStat = popLocalList("fra_used");
      dbBackupStat = popLocalList("db_backup");
      dbRecoveryList = popLocalList("db_recovery_area");
      dbConnectionList = popLocalList("db_connection");
    } else {
      svcCrsStat = new ArrayList<>();
      pdbCrsStat = new ArrayList<>();
      pdbBackupList = new ArrayList<>();
      lsnrCrsStat = new ArrayList<>();
      lsnrAsmCrsStat = new ArrayList<>();
      lsnrScanCrsStat = new ArrayList<>();
      lsnrLeafCrsStat = new ArrayList<>();
      asmCrsStat = new ArrayList<>();
      asmDgCrsStat = new ArrayList<>();
      dbCrsStat = new ArrayList<>();
      dbTsCrsStat = new ArrayList<>();
      dbFraUsedStat = new ArrayList<>();
      dbBackupStat = new ArrayList<>();
      dbRecoveryList = new ArrayList<>();
      dbConnectionList = new ArrayList<>();
    }

    File dir = null;
    String pathToSave = "null";
    long stime;
    long startTime = System.currentTimeMillis();
    String strDate = null;
    // MetricStatus entries are created once and kept, so their latches persist across runs.
    if (!metricStatus.containsKey("cpu")) {
      metricStatus.put("cpu", new MetricStatus());
    }
    if (!metricStatus.containsKey("memory")) {
      metricStatus.put("memory", new MetricStatus());
    }
    if (!metricStatus.containsKey("disk")) {
      metricStatus.put("disk", new MetricStatus());
    }
    try {
      // The same instant as new Date(). The header timestamp is formatted in UTC, the file and
      // collection names in the JVM's default time zone.
      Date currentDate = Date.from(OffsetDateTime.now(ZoneOffset.UTC).toInstant());
      String date = dateFormat.format(currentDate);
      Date lastCheck;
      // First run: the window starts one minute before now.
      if (incidentsLastCheck == null) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, -1);
        incidentsLastCheck = cal.getTime();
      }
      // The window runs from the previous run's end to now, so consecutive runs query adjacent
      // ranges. incidentsLastCheck moves forward here, before any query, so the next run starts
      // from this now even if this run fails later.
      lastCheck = incidentsLastCheck;
      incidentsLastCheck = Calendar.getInstance().getTime();
      Date now = incidentsLastCheck;
      // Both bounds use dateFormat in the default time zone, which matches how getIncidents parses
      // event timestamps.
      String nowStr = dateFormat.format(now);
      String lastCheckStr = dateFormat.format(lastCheck);
      // The minute of this run and the minute of the window start pick the current and previous
      // file names. A run at 10:07 with a window starting at 10:06 gives 07 and 06.
      strDate = minFormat.format(currentDate);
      String lastCheckMinute = minFormat.format(lastCheck);
      incidents = new ArrayList<>();
      workers = new ArrayList();
      metadata = new HashMap<>();
      Set collectorKeys = new HashSet<>();
      // Set by any section that starts a collector. It decides whether the zip thread runs and
      // whether the collection directory is kept.
      boolean miniCollectionAdded = false;
      // Time of the first collector start in this run, set by whichever section starts a collector
      // first.
      Date collectionDate = null;
      String zipCollectionId = "telemetry_" + date;
      // Set when the per-run collection directory cannot be created. Most collection branches then
      // stay off for the rest of the run.
      boolean miniCollectionDisabled = false;
      // Rebuilt on every run, before any setBlackoutStatusFor lookup reads it.
      BlackoutHierarchy.getInstance().initializeBlackoutHierarchy();
      IMCache cache = IMCache.getInstance();
      String directory = RepositoryManager.getInstance().getDirectory();

      // Everything a run writes lives here: the minute-named JSON, its zip and the per-run
      // collection directory.
      String baseDir = directory + File.separator + "suptools" + File.separator + "ddu"
          + File.separator + "user_root" + File.separator;
      File baseDirFile = new File(baseDir);
      pathToSave = baseDir + "telemetry_" + strDate + ".json";
      String pathToPreviousSave = baseDir + "telemetry_" + lastCheckMinute + ".json";
      TFACLogger.isalogger
          .info("Telemetry Current Time: " + nowStr + " One Minute Ago: " + lastCheckStr);
      TFACLogger.isalogger
          .info("Start - Generating Telemetry telemetry_" + strDate + ".json to File: " + pathToSave);

      // Only logs a missing previous-minute file and changes nothing else. The first run in a
      // sequence is expected to find none.
      try {
        File lastFile = new File(pathToPreviousSave);
        if (!lastFile.exists()) {
          TFACLogger.isalogger.info("TelemetryHandler, previous json telemetry_" + lastCheckMinute
              + ".json file is missing (not missing if this is the first json in sequence).");
        }
      } catch (Exception e) {
        TFACLogger.isalogger.error("TelemetryHandler Exception while checking previous json. Message "
            + e.getMessage());
      }

      String pathToSaveZip = baseDir + File.separator + "telemetry_" + strDate + ".zip";
      String miniCollectionDir = baseDir + zipCollectionId;
      String dgStatus = "OFFLINE";
      String dbInstanceState = "ONLINE";
      String nodeStatus = "null";
      String nodeState = "null";
      String schemaVersion = "1.6";
      // osAlerts and fileSystems are filled by the disk and OS checks, and one OS collector
      // receives both.
      Set osAlerts = new HashSet();
      Set fileSystems = new HashSet();
      // Reused for each database; it is cleared before that database's four backup checks.
      Set<String> backupAlerts = new HashSet<>();
      Set listeners = new HashSet();
      // Expired blackouts are dropped before any lookup, so they cannot mark this run's targets.
      Blackout.removeExpired();
      // Defaults before the first lookup: collection allowed and no blackout.
      doCollectionStatus = true;
      blackoutStatus = false;
      blackoutComment = "";
      // Missing parent directories are created too. If that fails, the run ends without a file.
      if (!baseDirFile.exists()) {
        // mkdirs also creates missing parents. If it fails, the method returns at once with null
        // as the path, before any command runs.
        if (!baseDirFile.mkdirs()) {
          TFACLogger.isalogger.error("TelemetryHandler directory " + baseDir + " is not accessible.");
          TFACLogger.isalogger.error("TelemetryHandler execution cancelled.");
          return "JsonFile to generate " + "null";
        } else {
          TFACLogger.isalogger.debug("TelemetryHandler directory " + baseDir + " created.");
        }
      } else {
        TFACLogger.isalogger.debug("TelemetryHandler directory " + baseDir + " available.");
      }
      // Runs hostname and crsctl check crs. The returned map keeps the same keys, with each
      // command's output as the value, as read below.
      HashMap hmHosts = new HashMap<>();
      List<String> allHosts = TFAHost.getHostsInTFA();
      HashMap hmAllHosts = new HashMap<>();
      hmHosts.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
      hmHosts.put("crsonline", crsHome + "/bin/crsctl check crs");
      hmHosts = HandlersUtil.execCmds(hmHosts);
      String hostSt = (String) hmHosts.get("hostnamelong");
      // The short name is the part before the first dot, and the domain is everything after it.
      // db01.corp.local gives db01 and corp.local; a name without dots gives itself and an empty
      // domain.
      String[] arr = hostSt.split("\\.");
      String hostname = arr[0];
      String domain = "";
      if (hostSt.indexOf(".") != -1) {
        domain = hostSt.substring(hostSt.indexOf(".") + 1);
      }
      // The collection id is telemetry_, then the 17-digit stamp, then the short hostname, with no
      // separators. File.mkdir returns false for an existing directory as well as on error, so
      // either case disables collections.
      zipCollectionId = zipCollectionId + hostname;
      miniCollectionDir = baseDir + zipCollectionId;
      dir = new File(miniCollectionDir);
      // Collections are disabled for this run instead of the run failing; the JSON is still
      // written.
      if (!dir.mkdir()) {
        TFACLogger.isalogger
            .info("TelemetryHandler MiniCollection directory " + miniCollectionDir + " is not accessible.");
        TFACLogger.isalogger.info("TelemetryHandler MiniCollection disabled.");
        miniCollectionDisabled = true;
      }

      metadata.put("hostname", hostname);
      metadata.put("hostnamelong", hostSt);
      // long host names of all TFA hosts
      ListIterator<String> iterator = allHosts.listIterator();
      // Each TFA host gets this host's domain appended: with domain corp.local, host db02 maps to
      // db02.corp.local. An empty domain maps each host to itself.
      while (iterator.hasNext()) {
        String eachhost = iterator.next();
        if (domain != null && domain.length() > 0 && !domain.equals("")) {
          hmAllHosts.put(eachhost, eachhost + "." + domain);
        } else {
          hmAllHosts.put(eachhost, eachhost);
        }
      }

      // Passing null yields a factory with default configuration, as the JSON-P API defines.
      JsonBuilderFactory factory = Json.createBuilderFactory(null);
      JsonObjectBuilder telemetryJsonBuilder = factory.createObjectBuilder();
      JsonArrayBuilder StatusArrayBuilder = null;
      //Header Construction
      ObjectBuilder.add(telemetryJsonBuilder, "hostname", hostSt);
      // The header timestamp is the same instant as the file stamp, formatted in UTC.
      ObjectBuilder.add(telemetryJsonBuilder, "timestamp", currentDate.toInstant().atOffset(ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
      ObjectBuilder.add(telemetryJsonBuilder, "tfa_version", Properties.buildVersion);
      ObjectBuilder.add(telemetryJsonBuilder, "tfa_buildid", Properties.buildId);
      ObjectBuilder.add(telemetryJsonBuilder, "json_version", schemaVersion);
      // The cluster name comes from properties when it is set, and otherwise from cemutlo -n, run
      // afresh each time.
      if (clusterName != null && !clusterName.equals("") && clusterName.length() > 0) {
        ObjectBuilder.add(telemetryJsonBuilder, "clustername", clusterName);
      } else {
        HashMap cluCmd = new HashMap<>();
        cluCmd.put("clustername", crsHome + "/bin/cemutlo -n");
        ObjectBuilder.add(telemetryJsonBuilder, "clustername", HandlersUtil.execCmds(cluCmd).get("clustername"));
      }
      ObjectBuilder.add(telemetryJsonBuilder, "timezone", "UTC");
      //Header Construction ends

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"Node_Status\".");
      StatusArrayBuilder = factory.createArrayBuilder();

      HashMap nodeStatusCmd = new HashMap<>();
      // olsnodes -s lists each node with its state. When the local clusterware is unreachable, the
      // text instead holds one of the messages checked below.
      nodeStatusCmd.put("nodestatus", crsHome + "/bin/olsnodes -s");
      nodeStatusCmd = HandlersUtil.execCmds(nodeStatusCmd, true);
      nodeState = (String) nodeStatusCmd.get("nodestatus");
      // Collector health records filtered by data_type collector_health, with status, pid, port,
      // version, buildid and hostname. They are used twice: as the node-status fallback here and
      // as the COLLECTOR objects in the TFA section.
      List<HashMap<String, String>> tfacNodeStatus = TFADbUtlHelper.getIndexEntry(new String[][] {
          new String[] { "data_type", "collector_health" }, new String[] { "status", "" },
          new String[] { "pid", "" }, new String[] { "port", "" }, new String[] { "version", "" },
          new String[] { "buildid", "" }, new String[] { "hostname", "" } }, true, 1000, cache,
          new CaseInsensitiveWhitespaceAnalyzer(), false);

      // When either message appears, olsnodes gave no node list, so every collector record becomes
      // a node entry. Status running gives ONLINE and anything else gives OFFLINE.
      if (nodeState.contains("Unable to communicate with the clusterware")
          || nodeState.contains("Failure retrieving list of nodes")) {
        TFACLogger.isalogger.info(
            "CRS is down locally, reporting the node status by checking the TFAC status.");

        for (HashMap<String, String> hm : tfacNodeStatus) {

          String nodename = hm.get("hostname");
          String crsStatusHere = hm.get("status");

          JsonObjectBuilder StatusJsonBuilder = factory.createObjectBuilder();
          ObjectBuilder.add(StatusJsonBuilder, "node", nodename);
          if (crsStatusHere.equalsIgnoreCase("running")) {
            ObjectBuilder.add(StatusJsonBuilder, "status", "ONLINE");
          } else {
            ObjectBuilder.add(StatusJsonBuilder, "status", "OFFLINE");
          }
          setBlackoutStatusFor("host", new String[][] { new String[] { "hostname", nodename } });
          ObjectBuilder.add(StatusJsonBuilder, "BLACKOUT", blackoutStatus);
          ObjectBuilder.add(StatusJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
          StatusArrayBuilder.add(StatusJsonBuilder);
        }

      } else {
        // Pairs a node name with the next word. Output lines db01 Active and db02 Inactive give
        // [db01, Active] and [db02, Inactive].
        String pttr = "(.+?)\\s+([\\w]+)\\s*";
        List<ArrayList<String>> result = TFADbUtlHelper.getNGroups(pttr, nodeState, 2);

        for (ArrayList<String> val : result) {
          String nodename = val.get(0);
          nodeStatus = val.get(1);
          JsonObjectBuilder StatusJsonBuilder = factory.createObjectBuilder();
          ObjectBuilder.add(StatusJsonBuilder, "node", nodename);

          // A node that olsnodes does not call Active is ONLINE only if its collector record
          // exists and says running. With no matching record it is OFFLINE.
          if (!nodeStatus.equalsIgnoreCase("Active")) {
            TFACLogger.isalogger.info("Node " + nodename
                + " is down apparently. Confirm by checking the TFAC status");
            boolean statusflag = false;
            for (HashMap<String, String> hm : tfacNodeStatus) {
              String hoststmp = hm.get("hostname");
              String crsStatusHere = hm.get("status");
              if (hoststmp.equals(nodename)) {
                if (crsStatusHere.equalsIgnoreCase("running")) {
                  statusflag = true;
                } else {
                  statusflag = false;
                }
                break;
              }
            }
            if (statusflag) {
              ObjectBuilder.add(StatusJsonBuilder, "status", "ONLINE");
            } else {
              ObjectBuilder.add(StatusJsonBuilder, "status", "OFFLINE");
            }
          } else {
            ObjectBuilder.add(StatusJsonBuilder, "status", "ONLINE");
          }
          // Host blackout is looked up per node and read straight into that node's entry, before
          // the next lookup replaces it.
          setBlackoutStatusFor("host", new String[][] { new String[] { "hostname", nodename } });
          ObjectBuilder.add(StatusJsonBuilder, "BLACKOUT", blackoutStatus);
          ObjectBuilder.add(StatusJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
          StatusArrayBuilder.add(StatusJsonBuilder);
        }

      }

      ObjectBuilder.add(telemetryJsonBuilder, "Node_Status", StatusArrayBuilder);

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"Node_Status\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("Node_Status", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));
      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info(
          "TelemetryHandler, processing telemetry_" + strDate + ".json . Starting section \"CRS\".");
      JsonObjectBuilder CRSResourceJsonBuilder = factory.createObjectBuilder();

      // Keyed by this host, and the BLACKOUT fields below take this result. The doCollectionStatus
      // tested after getIncidents is the value left by its last per-event lookup, or this one when
      // no event came back.
      setBlackoutStatusFor("crs", new String[][] { new String[] { "hostname", hostname } });
      boolean isCRSOnline = false;
      boolean crsAnomaly = false;
      JsonArrayBuilder crsAnomalyDesc = factory.createArrayBuilder();

      // CRS is online only when some single line of the crsctl output contains CRS-4638, CRS-4537,
      // CRS-4529 and CRS-4533 in that order.
      String[] split = ((String) hmHosts.get("crsonline")).split("\\r?\\n");

      for (String line : split) {
        Pattern pattern = Pattern.compile("CRS-4638.*CRS-4537.*CRS-4529.*CRS-4533.*");
        Matcher m = pattern.matcher(line);
        if (m.find()) {
          isCRSOnline = true;
          break;
        }
      }
      if (isCRSOnline) {
        ObjectBuilder.add(CRSResourceJsonBuilder, "STATUS", "ONLINE");
      } else {
        ObjectBuilder.add(CRSResourceJsonBuilder, "STATUS", "OFFLINE");
      }
      ObjectBuilder.add(CRSResourceJsonBuilder, "BLACKOUT", blackoutStatus);
      ObjectBuilder.add(CRSResourceJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
      ObjectBuilder.add(CRSResourceJsonBuilder, "TIMEZONE", crsTimeZone);
      incidents.clear();
      JsonArrayBuilder summaryIncidentsArrayBuilder = factory.createArrayBuilder();
      // Queries CRS events for this host in the window. getIncidents puts the collectable ones in
      // incidents and returns the summary array.
      ObjectBuilder.add(CRSResourceJsonBuilder, "INCIDENTS",
          getIncidents(new String[][] { new String[] { "data_type", "event" },
              new String[] { "hostname", hostname }, new String[] { "component", "CRS" },
              new String[] { "from", lastCheckStr }, new String[] { "to", nowStr },
              new String[] { "name", "" }, new String[] { "content", "" },
              new String[] { "source", "" }, new String[] { "timestamp", "" },
              new String[] { "source_path", "" }, new String[] { "alertlevel", "" },
              new String[] { "collectionid", "" }, new String[] { "tracefile", "" } },
              summaryIncidentsArrayBuilder, factory, "CRS"));

      // A CRS outage collection waits until CRS has been offline for Global.getCrsTimeThreshold()
      // minutes. With a threshold of 5, the first offline run at time T stores T. Runs before T
      // plus 5 minutes only log. The first run at or after that point starts the collector and
      // stores -1, which blocks further collections for the same outage.
      if (!miniCollectionDisabled && doCollectionStatus && !isCRSOnline) {
        TFACLogger.isalogger.debug("Possible Mini Collection Required for CRS Availability Issue: ");
        long now1 = System.currentTimeMillis();
        if (!resourcePrevState.containsKey("CRS_AVAILABILITY")) {
          resourcePrevState.put("CRS_AVAILABILITY", now1);
        }
        if ((Long) resourcePrevState.get("CRS_AVAILABILITY") != -1L
            && now1 - (Long) resourcePrevState.get("CRS_AVAILABILITY") >= Global
                .getCrsTimeThreshold() * 60 * 1000) {
          TFACLogger.isalogger.info("Adding Mini Collection for CRS Availability Issue: ");
          TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "CRS",
              collectorKeys);
          if (collectionDate == null) {
            collectionDate = Calendar.getInstance().getTime();
          }
          // setDefaultUncaughtExceptionHandler is a static method of Thread, so this call sets the
          // JVM-wide default handler, not a handler for this thread alone.
          tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
          tfamc.start();
          workers.add(tfamc);
          miniCollectionAdded = true;
          resourcePrevState.put("CRS_AVAILABILITY", -1L);
        } else {
          TFACLogger.isalogger.debug("Mini COllection for CRS not done due to no change in status: ");
        }
      } else {
        // Any run that skips the branch above, because CRS is online, collections are disabled or
        // the blackout forbids them, drops the stored time, so the wait starts over.
        if (resourcePrevState.containsKey("CRS_AVAILABILITY")) {
          resourcePrevState.remove("CRS_AVAILABILITY");
        }
      }
      // An anomaly is raised only on the change from online in the previous run to offline now.
      // The first run ever, or a second offline run in a row, reports none.
      if (!isCRSOnline && availabilityStatus.containsKey("CRS")
          && availabilityStatus.get("CRS")) {
        crsAnomaly = true;
        crsAnomalyDesc.add("CRS AVAILABILITY");
      }
      availabilityStatus.put("CRS", isCRSOnline);
      TFACLogger.isalogger.debug("Availability Status for CRS: " + isCRSOnline);

      // CRS events are collected only while CRS is online; with CRS down they are only reported
      // under INCIDENTS.
      if (!miniCollectionDisabled && incidents.size() > 0 && isCRSOnline) {
        crsAnomaly = true;
        crsAnomalyDesc.add("CRS INCIDENTS");
        TFACLogger.isalogger.info("Adding Mini Collection for CRS Incidents: ");
        TFAMiniCollector tfamc = new TFAMiniCollector(incidents, miniCollectionDir, "CRSERRORS",
            collectorKeys);
        if (collectionDate == null) {
          collectionDate = Calendar.getInstance().getTime();
        }
        tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        tfamc.start();
        workers.add(tfamc);
        addEventsToMetadata(incidents);
        incidents.clear();
        miniCollectionAdded = true;
      }
      ObjectBuilder.add(CRSResourceJsonBuilder, "ANOMALY", crsAnomaly);
      ObjectBuilder.add(CRSResourceJsonBuilder, "ANOMALY_DESC", crsAnomalyDesc);
      ObjectBuilder.add(telemetryJsonBuilder, "CRS", CRSResourceJsonBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"CRS\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("CRS", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"ASM\".");
      JsonArrayBuilder asmArrayBuilder = factory.createArrayBuilder();
      JsonObjectBuilder ASMResourceJsonBuilder = factory.createObjectBuilder();
      boolean asmAnomaly = false;
      JsonArrayBuilder asmAnomalyDesc = factory.createArrayBuilder();
      // ASM is reported from the first asm_instance record whose last_server is this host; the
      // loop ends after that record.
      if (crsRunning) {
        setBlackoutStatusFor("asm", new String[][] { new String[] { "hostname", hostname } });
        for (HashMap<String, String> asmRow : asmCrsStat) {
          if (!asmRow.get("last_server").equals(hostname)) {
            continue;
          }
          String oracleSid = asmRow.get("oracle_sid");
          boolean isASMOnline = true;
          // Status comes from target alone: OFFLINE means down, and any other value counts as up.
          if (asmRow.get("target").equals("OFFLINE")) {
            isASMOnline = false;
          }
          ObjectBuilder.add(ASMResourceJsonBuilder, "INSTANCE", oracleSid);
          ObjectBuilder.add(ASMResourceJsonBuilder, "STATUS", asmRow.get("target"));
          ObjectBuilder.add(ASMResourceJsonBuilder, "STATE_DETAILS", asmRow.get("state_details"));
          ObjectBuilder.add(ASMResourceJsonBuilder, "INTERNAL_STATE", asmRow.get("internal_state"));
          ObjectBuilder.add(ASMResourceJsonBuilder, "BLACKOUT", blackoutStatus);
          ObjectBuilder.add(ASMResourceJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
          ObjectBuilder.add(ASMResourceJsonBuilder, "TIMEZONE", crsTimeZone);
          // An acl such as owner:grid:rwx,pgrp:asm yields grid. Without a match the whole acl
          // string stays, and a null acl makes the matcher throw, which sets error.
          String dbOwner = asmRow.get("acl");
          try {
            Pattern pattern = Pattern.compile("owner:(\\w+):.*");
            Matcher mat = pattern.matcher(dbOwner);
            if (mat.find()) {
              dbOwner = mat.group(1);
            }
          } catch (Exception e) {
            dbOwner = "error";
          }
          // Collects when ASM is down while CRS is up and the previous run did not already record
          // ASM down. The first run that sees ASM down also collects.
          if (doCollectionStatus && !isASMOnline && isCRSOnline) {
            TFACLogger.isalogger.debug("Possible Mini Collection Required for ASM Availability Issue: ");
            if (!miniCollectionDisabled
                && (!availabilityStatus.containsKey("ASM") || availabilityStatus.get("ASM"))) {
              TFACLogger.isalogger.info("Adding Mini Collection for ASM Availability Issue: ");
              TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "ASM",
                  collectorKeys);
              if (collectionDate == null) {
                collectionDate = Calendar.getInstance().getTime();
              }
              tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
              tfamc.start();
              workers.add(tfamc);
              miniCollectionAdded = true;
              asmAnomaly = true;
              asmAnomalyDesc.add("ASM AVAILABILITY");
            }
          }
          availabilityStatus.put("ASM", isASMOnline);
          TFACLogger.isalogger
              .debug("Availability Status for ASM: " + availabilityStatus.get("ASM").toString());
          JsonArrayBuilder asmDGArrayBuilder = factory.createArrayBuilder();
          // The collector receives the full diskgroup list for all hosts, not only this host's
          // rows.
          List<HashMap<String, String>> dgToCheck = asmDgCrsStat;
          HashMap<String, String> dgAdded = new HashMap<>();
          boolean dgspaceissue = false;
          boolean anomalyToCheck1 = false;
          JsonArrayBuilder anomalyDescToCheck1 = factory.createArrayBuilder();
          // Only this host's rows are used, and only the first row for each diskgroup name.
          for (HashMap<String, String> asmDgRow : asmDgCrsStat) {
            if (!asmDgRow.get("hostname").equals(hostname)) {
              continue;
            }
            JsonObjectBuilder ASMDGResourceJsonBuilder;
            String dgName = asmDgRow.get("name");
            double pct;
            setBlackoutStatusFor("asmdg", asmDgRow);
            String key = null;
            // A missing or unparsable pct_used is reported as -1, which is below any positive
            // threshold.
            try {
              pct = Double.parseDouble(asmDgRow.get("pct_used"));
            } catch (Exception e) {
              pct = -1;
            }

            if (!dgAdded.containsKey(dgName)) {
              dgAdded.put(dgName, "inc");
              dgStatus = "OFFLINE";
              Pattern pattern = Pattern.compile("^online", Pattern.CASE_INSENSITIVE);
              if (asmDgRow.containsKey("crsstate")
                  && pattern.matcher(asmDgRow.get("crsstate")).find()) {
                dgStatus = "ONLINE";
              }
              ASMDGResourceJsonBuilder = factory.createObjectBuilder();
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "NAME", dgName);
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "STATUS", dgStatus);
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "INTERNAL_STATE", asmDgRow.get("internal_state"));
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "USED_PERCENT", pct);
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "BLACKOUT", blackoutStatus);
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
              key = "DGUSED:" + oracleSid + "_" + dgName;
              // At or above the threshold counts as over. An anomaly is raised only if the
              // previous run stored this key as under threshold. With a threshold of 85, a first
              // run at 90 records the key silently, while a run at 90 after one at 80 flags it.
              if (pct >= Global.getDgUsedPctThreshold()) {
                if (doCollectionStatus && !miniCollectionDisabled
                    && availabilityStatus.containsKey(key) && availabilityStatus.get(key)) {
                  dgspaceissue = true;
                  anomalyToCheck1 = true;
                  anomalyDescToCheck1.add("ASM DG USED PERCENT");
                }
                availabilityStatus.put(key, OFFLINE);
              } else {
                availabilityStatus.put(key, ONLINE);
              }
              // Diskgroup availability
              key = "DG:" + oracleSid + "_" + dgName;
              // An offline diskgroup starts a DISKGROUP collection only on the change from online
              // in the previous run. The first run that sees it offline only records it.
              if (dgStatus.equalsIgnoreCase("OFFLINE")) {
                if (doCollectionStatus && !miniCollectionDisabled && availabilityStatus.containsKey(key) && availabilityStatus.get(key)) {
                  TFACLogger.isalogger.info("Adding Mini Collection for DISKGROUP Availability Issue: " + dgName);
                  TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "DISKGROUP", collectorKeys);
                  if (collectionDate == null) {
                    collectionDate = Calendar.getInstance().getTime();
                  }
                  tfamc.start();
                  workers.add(tfamc);
                  miniCollectionAdded = true;
                  anomalyToCheck1 = true;
                  anomalyDescToCheck1.add("ASM DG AVAILABILITY");
                }
                availabilityStatus.put(key, OFFLINE);
              } else {
                availabilityStatus.put(key, ONLINE);
              }
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "ANOMALY", anomalyToCheck1);
              ObjectBuilder.add(ASMDGResourceJsonBuilder, "ANOMALY_DESC", anomalyDescToCheck1);
              asmDGArrayBuilder.add(ASMDGResourceJsonBuilder);
            }
          }
          // One DISKGROUP_USED collection covers every diskgroup that crossed the used threshold
          // in this pass.
          if (dgspaceissue) {
            TFACLogger.isalogger.info("Adding Mini Collection for DISKGROUP USED_PCT issue");
            TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "DISKGROUP_USED", collectorKeys);
            if (collectionDate == null) {
              collectionDate = Calendar.getInstance().getTime();
            }
            tfamc.setDbOwner(dbOwner);
            tfamc.setOracleSid(oracleSid);
            tfamc.setDiskgroupsList(dgToCheck);
            tfamc.start();
            workers.add(tfamc);
            miniCollectionAdded = true;
          }
          ObjectBuilder.add(ASMResourceJsonBuilder, "DISKGROUPS", asmDGArrayBuilder);
          incidents.clear();
          summaryIncidentsArrayBuilder = factory.createArrayBuilder();
          // ASM events are narrowed to this instance's SID.
          ObjectBuilder.add(ASMResourceJsonBuilder, "INCIDENTS", getIncidents(
              new String[][] { new String[] { "data_type", "event" },
                  new String[] { "hostname", hostname }, new String[] { "component", "ASM" },
                  new String[] { "instance", oracleSid }, new String[] { "from", lastCheckStr },
                  new String[] { "to", nowStr }, new String[] { "name", "" },
                  new String[] { "content", "" }, new String[] { "source", "" },
                  new String[] { "timestamp", "" }, new String[] { "alertlevel", "" },
                  new String[] { "collectionid", "" }, new String[] { "source_path", "" },
                  new String[] { "tracefile", "" } },
              summaryIncidentsArrayBuilder, factory, "ASM"));

          //Collect incidents
          if (!miniCollectionDisabled && incidents.size() > 0 && isCRSOnline) {
            asmAnomaly = true;
            asmAnomalyDesc.add("ASM INCIDENTS");
            TFACLogger.isalogger.info("Adding Mini Collection for ASM Incidents: ");
            TFAMiniCollector tfamc = new TFAMiniCollector(incidents, miniCollectionDir, "ERRORS",
                collectorKeys);
            if (collectionDate == null) {
              collectionDate = Calendar.getInstance().getTime();
            }
            tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
            tfamc.start();
            workers.add(tfamc);
            addEventsToMetadata(incidents);
            incidents.clear();
            miniCollectionAdded = true;
          }
          ObjectBuilder.add(ASMResourceJsonBuilder, "ANOMALY", asmAnomaly);
          ObjectBuilder.add(ASMResourceJsonBuilder, "ANOMALY_DESC", asmAnomalyDesc);
          asmArrayBuilder.add(ASMResourceJsonBuilder);
          break;
        }
      }
      ObjectBuilder.add(telemetryJsonBuilder, "ASM", asmArrayBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"ASM\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("ASM", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"LISTENER\".");
      JsonArrayBuilder lsnrArrayBuilder = factory.createArrayBuilder();
      JsonObjectBuilder LSNResourceJsonBuilder = factory.createObjectBuilder();
      // Names of node and SCAN listeners, taken as the part after the first dot, so
      // ora.LISTENER.lsnr gives LISTENER. They are added while walking the host whose long name
      // equals Global.myhostname, and are later handed to service collections.
      Set listenerNames = new HashSet<>();
      if (crsRunning) {
        List<HashMap<String, String>> allLsnrs = new ArrayList<>();
        allLsnrs.addAll(lsnrCrsStat);
        allLsnrs.addAll(lsnrAsmCrsStat);
        allLsnrs.addAll(lsnrScanCrsStat);
        allLsnrs.addAll(lsnrLeafCrsStat);
        // Listeners are deduplicated by name. A name seen in an earlier list is skipped, so node
        // listeners take precedence over ASM, SCAN and leaf listeners of the same name.
        HashMap<String, String> added = new HashMap<>();
        for (HashMap<String, String> lsnrRow : allLsnrs) {
          LSNResourceJsonBuilder = factory.createObjectBuilder();
          String lsnrName = lsnrRow.get("name");
          String type = lsnrRow.get("type");
          boolean anomalyToCheck = false;
          JsonArrayBuilder anomalyDescToCheck = factory.createArrayBuilder();
          if (lsnrName == null || type == null || added.containsKey(lsnrName)) {
            continue;
          }
          added.put(lsnrName, "inc");
          blackoutStatus = false;
          ObjectBuilder.add(LSNResourceJsonBuilder, "NAME", lsnrRow.get("name"));
          StatusArrayBuilder = factory.createArrayBuilder();
          for (String tfaHost : allHosts) {
            JsonObjectBuilder StatusJsonBuilder = factory.createObjectBuilder();
            List<HashMap<String, String>> listener = null;
            // The row list that matches the listener's type is searched for this host's row.
            if (type.equals("ora.listener.type")) {
              listener = lsnrCrsStat;
            } else if (type.equals("ora.asm_listener.type")) {
              listener = lsnrAsmCrsStat;
            } else if (type.equals("ora.scan_listener.type")) {
              listener = lsnrScanCrsStat;
            } else if (type.equals("ora.leaf_listener.type")) {
              listener = lsnrLeafCrsStat;
            }
            if (hmAllHosts.get(tfaHost).equals(Global.myhostname)) {
              if (type.equals("ora.listener.type") || type.equals("ora.scan_listener.type")) {
                listenerNames.add(lsnrName.split("\\.")[1]);
              }
            }
            for (HashMap<String, String> lsnrRowsub : listener) {
              // The first row of this listener on the host being walked fills the entry and ends
              // the inner loop; a host with no row adds nothing to STATUS.
              if (lsnrRowsub.get("name").equals(lsnrName) && lsnrRowsub.get("hostname").equals(tfaHost)) {
                setBlackoutStatusFor("listener", lsnrRowsub);
                String targetStateTmp = lsnrRowsub.get("target");
                ObjectBuilder.add(StatusJsonBuilder, "NODE", hmAllHosts.get(tfaHost));
                ObjectBuilder.add(StatusJsonBuilder, "STATUS", targetStateTmp);
                ObjectBuilder.add(StatusJsonBuilder, "BLACKOUT", blackoutStatus);
                ObjectBuilder.add(StatusJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
                // An offline row adds the listener to the collection set when it is first seen or
                // when it changes from available. The key holds no host, so for a listener on
                // several hosts each host's row replaces the last, and the next run compares
                // against the last host walked.
                if (targetStateTmp.equalsIgnoreCase("OFFLINE")) {
                  if ((!availabilityStatus.containsKey("Listener:" + lsnrName) || availabilityStatus.get("Listener:" + lsnrName)) && doCollectionStatus) {
                    listeners.add(lsnrName.split("\\.")[1]);
                    anomalyToCheck = true;
                    anomalyDescToCheck.add("LISTENER AVAILABILITY");
                  }
                  availabilityStatus.put("Listener:" + lsnrName, OFFLINE);
                } else {
                  availabilityStatus.put("Listener:" + lsnrName, ONLINE);
                }
                ObjectBuilder.add(StatusJsonBuilder, "ANOMALY", anomalyToCheck);
                ObjectBuilder.add(StatusJsonBuilder, "ANOMALY_DESC", anomalyDescToCheck);
                StatusArrayBuilder.add(StatusJsonBuilder);
                break;
              }
            }
          }
          ObjectBuilder.add(LSNResourceJsonBuilder, "STATUS", StatusArrayBuilder);
          lsnrArrayBuilder.add(LSNResourceJsonBuilder);
        }
      }
      ObjectBuilder.add(telemetryJsonBuilder, "LSNR", lsnrArrayBuilder);
      // One LISTENER collection covers every listener found newly offline in this run.
      if (crsRunning && !miniCollectionDisabled && listeners.size() > 0) {
        TFACLogger.isalogger.info("Adding Mini Collection for Listeners " + listeners.toString());
        TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "LISTENER",
            collectorKeys);
        tfamc.setListeners(listeners);
        if (collectionDate == null) {
          collectionDate = Calendar.getInstance().getTime();
        }
        tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        tfamc.start();
        workers.add(tfamc);
        miniCollectionAdded = true;
      }
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"LISTENER\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("LISTENER", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));
      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"DATABASE\".");
      JsonArrayBuilder dbArrayBuilder = factory.createArrayBuilder();
      if (crsRunning) {
        // Connection records keyed by db_unique_name; a later record for the same name replaces an
        // earlier one.
        HashMap<Object, HashMap<String, String>> dbConnHash = new HashMap<>();
        for (HashMap<String, String> hmDbConn : dbConnectionList) {
          dbConnHash.put(hmDbConn.get("db_unique_name"), hmDbConn);
        }
        // tablespace records of this host grouped by db_name
        HashMap<Object, List> describeTargetToCheck = new HashMap<>();
        for (HashMap<String, String> asmDgRow : dbTsCrsStat) {
          if (!asmDgRow.get("hostname").equals(hostname)) {
            continue;
          }
          String dbTable = asmDgRow.get("db_name");
          if (describeTargetToCheck.containsKey(dbTable)) {
            List localList = describeTargetToCheck.get(dbTable);
            localList.add(asmDgRow);
            continue;
          }
          describeTargetToCheck.put(dbTable, new ArrayList());
          List<HashMap<String, String>> localList = describeTargetToCheck.get(dbTable);
          localList.add(asmDgRow);
        }
        // PDB records of this host grouped by container name
        HashMap<String, List> describePDBTargetToCheck = new HashMap<>();
        for (HashMap<String, String> pdbTsRow : pdbCrsStat) {
          if (!pdbTsRow.get("hostname").equals(hostname)) {
            continue;
          }
          if ((pdbTsRow.get("container_name") == null
              || pdbTsRow.get("container_name").equals(""))) {
            continue;
          }
          String pdbName = pdbTsRow.get("container_name");
          if (describePDBTargetToCheck.containsKey(pdbName)) {
            List localPDBList = describePDBTargetToCheck.get(pdbName);
            localPDBList.add(pdbTsRow);
            continue;
          }
          describePDBTargetToCheck.put(pdbName, new ArrayList());
          List<HashMap<String, String>> localPDBList = describePDBTargetToCheck.get(pdbName);
          localPDBList.add(pdbTsRow);
        }
        HashMap<Object, HashMap<String, String>> pdbBackupHash = new HashMap<>();
        // Keyed by container_name_INT_pdb_name; the last local record of a PDB wins.
        for (HashMap<String, String> pdbBackupRow : pdbBackupList) {
          if (!pdbBackupRow.get("hostname").equals(hostname)) {
            continue;
          }
          pdbBackupHash.put(pdbBackupRow.get("container_name") + "_INT_" + pdbBackupRow.get("pdb_name"), pdbBackupRow);
        }
        // Tracks which db_unique_name values already have an entry, so each database appears once,
        // built from its first local row.
        HashMap<String, String> dbLevelTmp = new HashMap<>();

        // Only local rows start a database entry. The instance loop inside then walks rows from
        // every host.
        for (HashMap<String, String> dbRow : dbCrsStat) {
          if (!dbRow.get("hostname").equals(hostname)) {
            continue;
          }
          String dbname = dbRow.get("db_name");
          String dbuniname = dbRow.get("db_unique_name");
          String oracleSid = dbRow.get("oracle_sid");
          String oracleOwner = dbRow.get("oracle_owner");
          String lastServer = dbRow.get("last_server");
          String oracleHome = dbRow.get("oracle_home");
          String dbTimeZoneFromDbInstance = dbRow.get("dbtimezone");
          boolean anomalyToCheck = false;
          JsonArrayBuilder anomalyDescToCheck = factory.createArrayBuilder();

          if (dbname == null) {
            dbname = "";
          }
          if (dbuniname == null) {
            dbuniname = "";
          }
          // Backup rows are matched on db_unique_name when it is known, and on db_name otherwise.
          // A database with db_name orcl and unique name orcl_a filters on db_unique_name =
          // orcl_a.
          String db;
          String dbsrc = "db_name";
          db = dbname;
          if (dbuniname.length() > 0) {
            dbsrc = "db_unique_name";
            db = dbuniname;
          }
          // Rows with no db_unique_name all share the empty key, so only the first of them gets an
          // entry.
          if (!dbLevelTmp.containsKey(dbuniname)) {
            dbLevelTmp.put(dbuniname, "inc");
            JsonObjectBuilder DBResourceJsonBuilder = factory.createObjectBuilder();
            setBlackoutStatusFor("database", dbRow);
            ObjectBuilder.add(DBResourceJsonBuilder, "DB_NAME", dbname);
            ObjectBuilder.add(DBResourceJsonBuilder, "DB_UNIQUE_NAME", dbuniname);
            ObjectBuilder.add(DBResourceJsonBuilder, "BLACKOUT", blackoutStatus);
            ObjectBuilder.add(DBResourceJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
            JsonArrayBuilder DBInstanceArrayBuilder = factory.createArrayBuilder();
            HashMap<String, String> tmpdbinsthash = new HashMap<>();
            int onlinedbinstcount = 0;
            int totaldbinst = 0;
            int dbConnected = 0;
            for (HashMap<String, String> dbRowsub : dbCrsStat) {
              // Rows without db_unique_name are logged and left out of every instance list.
              if (dbRowsub.get("db_unique_name") == null) {
                TFACLogger.isalogger
                    .error("db_unique_name is null, localDbList record:" + dbRowsub.entrySet());
                continue;
              }
              if (!dbRowsub.get("db_unique_name").equals(dbuniname)) {
                continue;
              }
              // Instance rows are deduplicated on unique name plus cardinality_id, so an instance
              // reported twice yields one entry.
              String cardIdForHash = dbuniname + "_" + dbRowsub.get("cardinality_id");
              String tmpDbSrvName = dbRowsub.get("oracle_sid");
              String tmpHostName = dbRowsub.get("hostname");
              String lastServerName = dbRowsub.get("last_server");
              String targetStateTmp = dbRowsub.get("target");
              boolean anomalyToCheck1 = false;
              JsonArrayBuilder anomalyDescToCheck1 = factory.createArrayBuilder();
              TFACLogger.isalogger.debug("Host from db_instance record:" + tmpHostName
                  + " Hostname :" + hostname + " Last Server: " + lastServerName);
              if (!tmpdbinsthash.containsKey(cardIdForHash)) {
                tmpdbinsthash.put(cardIdForHash, "inc");
                String dbInstanceStateCKStr = dbRowsub.get("state");
                Pattern pattern = Pattern.compile(Pattern.quote("ONLINE"),
                    Pattern.CASE_INSENSITIVE);
                Pattern intPattern = Pattern.compile(Pattern.quote("INTERMEDIATE"),
                    Pattern.CASE_INSENSITIVE);
                boolean isDbINST = true;
                // && binds tighter than ||. The instance is ONLINE if state contains ONLINE, or if
                // state contains INTERMEDIATE and target contains ONLINE. State INTERMEDIATE with
                // target OFFLINE is therefore OFFLINE.
                if (pattern.matcher(dbInstanceStateCKStr).find()
                    || intPattern.matcher(dbInstanceStateCKStr).find()
                        && pattern.matcher(targetStateTmp).find()) {
                  dbInstanceState = "ONLINE";
                } else {
                  dbInstanceState = "OFFLINE";
                }
                JsonObjectBuilder DBInstanceJsonBuilder = factory.createObjectBuilder();
                ObjectBuilder.add(DBInstanceJsonBuilder, "NAME", tmpDbSrvName);
                ObjectBuilder.add(DBInstanceJsonBuilder, "TARGET", dbRowsub.get("target"));
                ObjectBuilder.add(DBInstanceJsonBuilder, "STATUS", dbInstanceState);
                ObjectBuilder.add(DBInstanceJsonBuilder, "STATE_DETAILS", dbRowsub.get("state_details"));
                ObjectBuilder.add(DBInstanceJsonBuilder, "TARGET_SERVER", dbRowsub.get("target_server"));
                totaldbinst++;
                
                // Online instances get CONNECT 1. For an instance on this host that is also its
                // last_server, the connection record then sets CONNECT again. Only such instances
                // count toward dbConnected.
                if (dbInstanceState.equalsIgnoreCase("ONLINE")) {
                  ObjectBuilder.add(DBInstanceJsonBuilder, "CONNECT", 1);
                  isDbINST = true;
                  onlinedbinstcount++;
                  if (tmpHostName.equals(hostname) && hostname.equals(lastServerName)) {
                    HashMap<String, String> hmDbConnStr = dbConnHash.get(dbuniname);
                    if (hmDbConnStr != null && hmDbConnStr.get("connection").equals("1")) {
                      dbConnected++;
                      isDbINST = true;
                      ObjectBuilder.add(DBInstanceJsonBuilder, "CONNECT", 1);
                    } else {
                      // A local online instance without a connection value of 1 counts as
                      // unavailable, which can start an RDBMS collection below.
                      isDbINST = false;
                      ObjectBuilder.add(DBInstanceJsonBuilder, "CONNECT", 0);
                    }
                  }
                } else {
                  // Offline instances report CONNECT 0 and count as unavailable.
                  ObjectBuilder.add(DBInstanceJsonBuilder, "CONNECT", 0);
                  isDbINST = false;
                }
                // Instance collection applies only to instances recorded on this host. It runs
                // when the instance is first seen unavailable, or when the previous run saw it
                // available, and this instance's blackout allows it.
                setBlackoutStatusFor("database", dbRowsub);
                if (doCollectionStatus && !isDbINST && isCRSOnline && tmpHostName.equals(hostname)) {
                  TFACLogger.isalogger
                      .debug("Possible Mini Collection Required for DB INST" + tmpDbSrvName+" Availability Issue: ");
                  if(availabilityStatus.containsKey(tmpDbSrvName)){
                	  TFACLogger.isalogger.debug("dbOnline: "+isDbINST+ "Availability Status: "+ availabilityStatus.get(tmpDbSrvName).toString());
                  }
                  // An RDBMS collection starts for this SID on first sight or on a change from
                  // available. The key is the SID alone.
                  if (!miniCollectionDisabled && (!availabilityStatus.containsKey(tmpDbSrvName)
                      || availabilityStatus.get(tmpDbSrvName))) {
                    TFACLogger.isalogger
                        .info("Adding Mini Collection  for DB INST " + tmpDbSrvName + " Availability Issue: ");
                    TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir,
                        "RDBMS", collectorKeys);
                    if (collectionDate == null) {
                      collectionDate = Calendar.getInstance().getTime();
                    }
                    tfamc.setDatabase(dbuniname);
                    tfamc.setOracleSidInst(tmpDbSrvName);
                    tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                    tfamc.start();
                    workers.add(tfamc);
                    miniCollectionAdded = true;
                    anomalyToCheck1 = true;
                    anomalyDescToCheck1.add("DB INSTANCE AVAILABILITY");
                  }
                }
                // Recorded for every instance entry, local or not, so the next run compares
                // against this run.
                availabilityStatus.put(tmpDbSrvName, isDbINST);
                TFACLogger.isalogger
                    .debug("Availability Status for DB INST: " + tmpDbSrvName + " ONline: " + isDbINST);
                ObjectBuilder.add(DBInstanceJsonBuilder, "BLACKOUT", blackoutStatus);
                ObjectBuilder.add(DBInstanceJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
                ObjectBuilder.add(DBInstanceJsonBuilder, "ANOMALY", anomalyToCheck1);
                ObjectBuilder.add(DBInstanceJsonBuilder, "ANOMALY_DESC", anomalyDescToCheck1);
                DBInstanceArrayBuilder.add(DBInstanceJsonBuilder);
              }
            }
            // Database-level availability. An anomaly is raised when the online count falls to 0
            // after a run with some online (DATABASE AVAILABILITY), and when it rises from 0
            // (DATABASE AVAILABLE). The first run for a database flags neither, and no collection
            // starts here.
            String checkDBStr = dbuniname + ":ONLINE_INSTANCES";
            if (onlinedbinstcount == 0) {
              if (availabilityStatus.get(checkDBStr) != null && availabilityStatus.get(checkDBStr)) {
                anomalyToCheck = true;
                anomalyDescToCheck.add("DATABASE AVAILABILITY");
              }
              availabilityStatus.put(checkDBStr, false);
            } else {
              if (availabilityStatus.get(checkDBStr) != null && !availabilityStatus.get(checkDBStr)) {
                anomalyToCheck = true;
                anomalyDescToCheck.add("DATABASE AVAILABLE");
              }
              availabilityStatus.put(checkDBStr, true);
            }
            
            ObjectBuilder.add(DBResourceJsonBuilder, "ONLINE_INSTANCES", onlinedbinstcount);
            ObjectBuilder.add(DBResourceJsonBuilder, "TOTAL_INSTANCES", totaldbinst);
            ObjectBuilder.add(DBResourceJsonBuilder, "INSTANCE", DBInstanceArrayBuilder);
            // CONNECTION is 1 when at least one local instance has a connection value of 1. The
            // anomaly fires only when that drops to 0 after a run that had one.
            checkDBStr = dbuniname + ":CONNECTION";
            int dbConnectTmp = 0;
            if (dbConnected == 0) {
              if (availabilityStatus.containsKey(checkDBStr) && availabilityStatus.get(checkDBStr)) {
                anomalyToCheck = true;
                anomalyDescToCheck.add("DATABASE CONNECTION");
              }
              dbConnectTmp = 0;
              availabilityStatus.put(checkDBStr, OFFLINE);
            } else {
              availabilityStatus.put(checkDBStr, ONLINE);
              dbConnectTmp = 1;
            }
            incidents.clear();
            summaryIncidentsArrayBuilder = factory.createArrayBuilder();
            // Database events narrowed by db_unique_name, across all instances.
            ObjectBuilder.add(DBResourceJsonBuilder, "INCIDENTS",
                    getIncidents(
                        new String[][] { new String[] { "data_type", "event" },
                            new String[] { "hostname", hostname },
                            new String[] { "component", "RDBMS" },
                            new String[] { "database", dbuniname },
                            new String[] { "from", lastCheckStr }, new String[] { "to", nowStr },
                            new String[] { "name", "" }, new String[] { "content", "" },
                            new String[] { "source", "" }, new String[] { "timestamp", "" },
                            new String[] { "alertlevel", "" }, new String[] { "instance", "" },
                            new String[] { "collectionid", "" }, new String[] { "source_path", "" },
                            new String[] { "tracefile", "" } },
                        summaryIncidentsArrayBuilder, factory, "DATABASE"));
            // As with CRS and ASM, events are collected only while CRS is online.
            if (!miniCollectionDisabled && incidents.size() > 0 && isCRSOnline) {
              anomalyToCheck = true;
              anomalyDescToCheck.add("DATABASE INCIDENTS");
              TFACLogger.isalogger.info("Adding Mini Collection for DB " + dbuniname + " Incidents ");
              TFAMiniCollector tfamc = new TFAMiniCollector(incidents, miniCollectionDir,
                  "ERRORS", collectorKeys);
              if (collectionDate == null) {
                collectionDate = Calendar.getInstance().getTime();
              }
              tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
              tfamc.start();
              workers.add(tfamc);
              addEventsToMetadata(incidents);
              miniCollectionAdded = true;
              incidents.clear();
            }
            ObjectBuilder.add(DBResourceJsonBuilder, "ANOMALY", anomalyToCheck);
            ObjectBuilder.add(DBResourceJsonBuilder, "ANOMALY_DESC", anomalyDescToCheck);
            JsonArrayBuilder DBTSArrayBuilderCDB = factory.createArrayBuilder();
            JsonObjectBuilder DBTSJsonBuilderPLUGGABLE = factory.createObjectBuilder();
            JsonArrayBuilder DBResourcePDBBuilder = factory.createArrayBuilder();
            // PDB rows were grouped by container_name and are looked up with the unique name.
            List<HashMap<String, String>> describePDBTargetToCheck1 = describePDBTargetToCheck
                .get(dbuniname);
            if (describePDBTargetToCheck1 != null) {
              for (HashMap<String, String> DBPDBEntry : describePDBTargetToCheck1) {
                JsonObjectBuilder DBPDBJsonBuilder = factory.createObjectBuilder();
                // A PDB with no backup record reports -1. The key joins container and PDB, so
                // container CDB1 and PDB PDB1 look up CDB1_INT_PDB1.
                String backupStatus = "-1";
                if (pdbBackupHash.containsKey(dbuniname + "_INT_" + DBPDBEntry.get("name"))) {
                  backupStatus = pdbBackupHash.get(dbuniname + "_INT_" + DBPDBEntry.get("name")).get("backup_status");
                }
                ObjectBuilder.add(DBPDBJsonBuilder, "PDB_NAME", DBPDBEntry.get("name"));
                ObjectBuilder.add(DBPDBJsonBuilder, "STATE", DBPDBEntry.get("state_details"));
                ObjectBuilder.add(DBPDBJsonBuilder, "PDB_BACKUP_STATUS", backupStatus);
                setBlackoutStatusFor("pdb", DBPDBEntry);
                ObjectBuilder.add(DBPDBJsonBuilder, "BLACKOUT", blackoutStatus);
                ObjectBuilder.add(DBPDBJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
                DBResourcePDBBuilder.add(DBPDBJsonBuilder);
              }
            }
            // Tablespace rows were grouped by db_name, so this lookup uses db_name, while PDBs use
            // the unique name.
            List<HashMap<String, String>> describeTargetToCheck1 = describeTargetToCheck
                .get(dbname);
            JsonArrayBuilder DBTSArrayBuilderPDB = factory.createArrayBuilder();
            if (describeTargetToCheck1 != null) {
              describeTargetToCheck1.forEach(targetToCheck -> {
                // A row with type -1 means no tablespace data and is only logged. Type pdb goes to
                // the PDB list named pdb:tablespace, such as PDB1:USERS, or just -1 when pdb_name
                // is -1. Any other type goes to the CDB list.
                if (targetToCheck.get("type").equalsIgnoreCase("-1")) {
                  TFACLogger.isalogger.info(
                      "No DB Tablespace Data Indexed in TFA for DB: " + targetToCheck.get("db_name"));
                } else {
                  String limitType = targetToCheck.get("type");
                  JsonObjectBuilder builder = factory.createObjectBuilder();
                  if (limitType.equalsIgnoreCase("pdb")) {
                    String tsName = targetToCheck.get("pdb_name");
                    if (!tsName.equals("-1")) {
                      tsName += ":" + targetToCheck.get("tablespace");
                    }
                    setBlackoutStatusFor("pdb_tablespace", targetToCheck);
                    ObjectBuilder.add(builder, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(builder, "BLACKOUT_COMMENT", blackoutComment);
                    ObjectBuilder.add(builder, "TBS_NAME", tsName);
                    String tmpFreePt = targetToCheck.get("used_pct");
                    double pctFree = -1;
                    try {
                      // A missing or unparsable used_pct is reported as -1.
                      pctFree = Double.parseDouble(tmpFreePt);
                    } catch (NumberFormatException numEx) {
                      pctFree = -1;
                    }
                    ObjectBuilder.add(builder, "USED_PERCENT", pctFree);
                    DBTSArrayBuilderPDB.add(builder);
                  } else {
                    JsonObjectBuilder builder1 = factory.createObjectBuilder();
                    setBlackoutStatusFor("db_tablespace", targetToCheck);
                    ObjectBuilder.add(builder1, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(builder1, "BLACKOUT_COMMENT", blackoutComment);
                    ObjectBuilder.add(builder1, "TBS_NAME", targetToCheck.get("tablespace"));
                    String tmpFreePt = targetToCheck.get("used_pct");
                    double pctFree = -1;
                    try {
                      pctFree = Double.parseDouble(tmpFreePt);
                    } catch (NumberFormatException numEx) {
                      pctFree = -1;
                    }
                    ObjectBuilder.add(builder1, "USED_PERCENT", pctFree);
                    DBTSArrayBuilderCDB.add(builder1);
                  }
                }
              });
            }

            // INSTANCE here is the SID of the local row that created the database entry.
            ObjectBuilder.add(DBTSJsonBuilderPLUGGABLE, "INSTANCE", oracleSid);
            ObjectBuilder.add(DBTSJsonBuilderPLUGGABLE, "STATUS", DBResourcePDBBuilder);
            ObjectBuilder.add(DBTSJsonBuilderPLUGGABLE, "PDB_TABLESPACES", DBTSArrayBuilderPDB);
            ObjectBuilder.add(DBResourceJsonBuilder, "PLUGGABLE_DBS", DBTSJsonBuilderPLUGGABLE);
            ObjectBuilder.add(DBResourceJsonBuilder, "CDB_TABLESPACES", DBTSArrayBuilderCDB);
            double fraUsedTmp = -1;
            // FRA use is read only when oracle_home exists here as a directory and this host is
            // the database's last_server. The first local fra_used row matching both names then
            // gives the value. Otherwise FRA is -1 and DBTIMEZONE is reported as +00:00.
            if (!oracleHome.equals("") && new File(oracleHome).exists()
                && new File(oracleHome).isDirectory() && hostname.equals(lastServer)) {
              for (HashMap<String, String> fraRow : dbFraUsedStat) {
                if (!fraRow.get("hostname").equals(hostname)) {
                  continue;
                }
                if (!fraRow.get("db_unique_name").equals(dbuniname)
                    || !fraRow.get("db_name").equals(dbname)) {
                  continue;
                }
                TFACLogger.isalogger.debug("Database: "+dbuniname+" FRA result: "+fraRow.entrySet());
                // A non-numeric fra_used_pct throws NumberFormatException to the outer catch,
                // which ends the run without a file.
                fraUsedTmp = Double.parseDouble(fraRow.get("fra_used_pct"));
                break;
              }
            } else {
              fraUsedTmp = -1;
              dbTimeZoneFromDbInstance = "+00:00";
            }
            ObjectBuilder.add(DBResourceJsonBuilder, "FRA_USED_PCT", fraUsedTmp);
            ObjectBuilder.add(DBResourceJsonBuilder, "DBTIMEZONE", dbTimeZoneFromDbInstance);
            //DB Backup Summary Status Process
            String[][] tmpFilters = { { "data_type", "db_backup" }, { "hostname", hostname },
                { dbsrc, db }, { "end_time", "" }, { "status", "" }, { "type", "" } };
            // Levels start at 1 and stay there when no row matches. Backup rows can set 1, 0 or
            // -1, where -1 marks a status this code does not recognize.
            int cdblevel = 1;
            int cdbRunningLevel = 1;
            int cdbMissingLevel = 1;
            int arclevel = 1;
            int arcRunningLevel = 1;
            int arcMissingLevel = 1;
            int isDBBackupAvail = 1;
            TFACLogger.isalogger.debug("Backup Records for DB: " + dbname + " Count: " + dbBackupStat.size());
            // The empty test covers the whole list, across all hosts and databases. A database
            // with no rows, while others have some, keeps CDB_BACKUP_TFA_DATA 1 and all levels at
            // 1.
            if (dbBackupStat.size() == 0) {
              TFACLogger.isalogger.info("No Backup Data Indexed in TFA for DB: " + dbname);
              isDBBackupAvail = 0;
            } else {
              for (HashMap<String, String> backRow : dbBackupStat) {
                if (!backRow.get("hostname").equals(hostname)) {
                  continue;
                }
                // A row is used only when its dbsrc column equals db. Each matching row overwrites
                // the levels set by earlier ones, so the last matching ARCHIVELOG row and the last
                // matching DB row decide the result.
                if (backRow.get(dbsrc).equals(db)) {
                  String startTimeTmp = backRow.get("end_time");
                  String statusTmp = backRow.get("status");
                  String statusLevelTmp = backRow.get("type");
                  // ARCHIVELOG rows count as missing when end_time is more than 20 minutes before
                  // now. RUNNING forces missing to 1, COMPLETED sets status and running to 1,
                  // FAILED sets status to 0, and any other status sets all three to -1. A
                  // COMPLETED row that ended 30 minutes ago gives status 1, running 1 and missing
                  // 0.
                  if (statusLevelTmp.equalsIgnoreCase("ARCHIVELOG")) {
                    TFACLogger.isalogger.debug("Processing ARCHIVELOG Backup Records for DB: " + dbname);
                    // end_time is parsed with bkupFormat in the default time zone, and the
                    // 20-minute bound is taken from the current clock.
                    Date cdbDate = bkupFormat.parse(startTimeTmp);
                    Calendar cdbcal = Calendar.getInstance();
                    cdbcal.add(Calendar.MINUTE, -20);
                    Date minTime = cdbcal.getTime();
                    TFACLogger.isalogger
                        .debug("Backup Check : ARCH : Started : " + cdbDate + " Check : " + minTime +" Status: "+statusTmp.toUpperCase());
                    if (cdbDate.before(minTime)) {
                      arcMissingLevel = 0;
                    } else {
                      arcMissingLevel = 1;
                    }
                    if (statusTmp.toUpperCase().startsWith("RUNNING")) {
                      arclevel = 1;
                      arcRunningLevel = 0;
                      arcMissingLevel = 1;
                    } else if (statusTmp.toUpperCase().startsWith("COMPLETED")) {
                      arclevel = 1;
                      arcRunningLevel = 1;
                    } else if (statusTmp.equalsIgnoreCase("FAILED")) {
                      arclevel = 0;
                      arcRunningLevel = 1;
                    } else {
                      arclevel = -1;
                      arcRunningLevel = -1;
                      arcMissingLevel = -1;
                    }
                  } else if (statusLevelTmp.toUpperCase().contains("DB")) {
                    TFACLogger.isalogger.debug("Processing DB Backup Records for DB: " + dbname);
                    Date cdbDate = bkupFormat.parse(startTimeTmp);
                    Calendar cdbcal = Calendar.getInstance();
                    cdbcal.add(Calendar.HOUR, -27);
                    Date minTime = cdbcal.getTime();
                    TFACLogger.isalogger
                        .debug("Backup Check : DB : Started : " + cdbDate + " Check : " + minTime+" Status: "+statusTmp.toUpperCase());
                    if (cdbDate.before(minTime)) {
                      cdbMissingLevel = 0;
                    } else {
                      cdbMissingLevel = 1;
                    }
                    if (statusTmp.toUpperCase().startsWith("RUNNING")) {
                      cdblevel = 1;
                      cdbRunningLevel = 0;
                      cdbMissingLevel = 1;
                    } else if (statusTmp.toUpperCase().startsWith("COMPLETED")) {
                      cdblevel = 1;
                      cdbRunningLevel = 1;
                    } else if (statusTmp.equalsIgnoreCase("FAILED")) {
                      cdblevel = 0;
                      cdbRunningLevel = 1;
                      cdbMissingLevel = 1;
                    } else {
                      cdblevel = -1;
                      cdbRunningLevel = -1;
                      cdbMissingLevel = -1;
                    }
                  } else {
                    // Rows of any other type are skipped.
                    continue;
                  }
                }
              }
            }

            // Backup threshold checks
            backupAlerts.clear();
            // Each check keeps its own sample counter per database, and adds its name to
            // backupAlerts once enough samples qualify.
            checkDbBackupThreshold(dbuniname, "cdbbackupstatus", cdblevel, backupAlerts);
            checkDbBackupThreshold(dbuniname, "cdbbackupmissing", cdbMissingLevel, backupAlerts);
            checkDbBackupThreshold(dbuniname, "arcbackupstatus", arclevel, backupAlerts);
            checkDbBackupThreshold(dbuniname, "arcbackupmissing", arcMissingLevel, backupAlerts);
            boolean dbBackupAnomaly = false;
            JsonArrayBuilder dbBackupAnomalyDesc = factory.createArrayBuilder();
            // The DB_BACKUP blackout fields and the collection decision come from this lookup,
            // keyed by the backup filters.
            setBlackoutStatusFor("dbbackup", tmpFilters);
            // A backup collection also needs CRS online. It takes db_name, oracle_home, owner and
            // SID from the local row that created the entry.
            if (!miniCollectionDisabled && doCollectionStatus && backupAlerts.size() > 0 && isCRSOnline) {
              TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "DBBACKUP",
                  collectorKeys);
              if (collectionDate == null) {
                collectionDate = Calendar.getInstance().getTime();
              }
              tfamc.setBackupAlerts(backupAlerts);
              tfamc.setDatabase(dbname);
              tfamc.setOracleHome(oracleHome);
              tfamc.setDbOwner(oracleOwner);
              tfamc.setOracleSid(oracleSid);
              tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
              tfamc.start();
              workers.add(tfamc);
              miniCollectionAdded = true;
              dbBackupAnomaly = true;
              // Each alert name becomes an ANOMALY_DESC entry, so cdbbackupmissing becomes ALERT
              // CDBBACKUPMISSING.
              for (String tmpStr : backupAlerts) {
                dbBackupAnomalyDesc.add("ALERT " + tmpStr.toUpperCase());
              }
            }
            JsonObjectBuilder DBBackupJsonBuilder = factory.createObjectBuilder();
            ObjectBuilder.add(DBBackupJsonBuilder, "CDB_BACKUP_STATUS", cdblevel);
            ObjectBuilder.add(DBBackupJsonBuilder, "CDB_BACKUP_RUNNING", cdbRunningLevel);
            ObjectBuilder.add(DBBackupJsonBuilder, "CDB_BACKUP_MISSING", cdbMissingLevel);
            ObjectBuilder.add(DBBackupJsonBuilder, "ARC_BACKUP_STATUS", arclevel);
            ObjectBuilder.add(DBBackupJsonBuilder, "ARC_BACKUP_RUNNING", arcRunningLevel);
            ObjectBuilder.add(DBBackupJsonBuilder, "ARC_BACKUP_MISSING", arcMissingLevel);
            ObjectBuilder.add(DBBackupJsonBuilder, "CDB_BACKUP_TFA_DATA", isDBBackupAvail);
            ObjectBuilder.add(DBBackupJsonBuilder, "BLACKOUT", blackoutStatus);
            ObjectBuilder.add(DBBackupJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
            ObjectBuilder.add(DBBackupJsonBuilder, "ANOMALY", dbBackupAnomaly);
            ObjectBuilder.add(DBBackupJsonBuilder, "ANOMALY_DESC", dbBackupAnomalyDesc);
            ObjectBuilder.add(DBResourceJsonBuilder, "DB_BACKUP", DBBackupJsonBuilder);
            ObjectBuilder.add(DBResourceJsonBuilder, "CONNECTION", dbConnectTmp);
            dbArrayBuilder.add(DBResourceJsonBuilder);
          }

        }
      }
      ObjectBuilder.add(telemetryJsonBuilder, "DATABASE", dbArrayBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"DATABASE\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("DATABASE", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));
      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"TFA HEALTH\".");
      JsonArrayBuilder tfaHealthArrayBuilder = factory.createArrayBuilder();
      JsonObjectBuilder TFAHealthJsonBuilder = factory.createObjectBuilder();
      HashMap<Object, JsonObjectBuilder> TfaHealthCollectorJsonMap = new HashMap<>();
      // Collector objects keyed by hostname. A running collector reports pid, port, version and
      // build id; any other status reports only the status.
      for (HashMap<String, String> lmCollector : tfacNodeStatus) {
        JsonObjectBuilder TfaCollectorJsonBuilder = factory.createObjectBuilder();
        if (lmCollector.get("status").equalsIgnoreCase("running")) {
          ObjectBuilder.add(TfaCollectorJsonBuilder, "STATUS", lmCollector.get("status"));
          ObjectBuilder.add(TfaCollectorJsonBuilder, "PID", lmCollector.get("pid"));
          ObjectBuilder.add(TfaCollectorJsonBuilder, "PORT", lmCollector.get("port"));
          ObjectBuilder.add(TfaCollectorJsonBuilder, "VERSION", lmCollector.get("version"));
          ObjectBuilder.add(TfaCollectorJsonBuilder, "BUILDID", lmCollector.get("buildid"));
        } else {
          ObjectBuilder.add(TfaCollectorJsonBuilder, "STATUS", lmCollector.get("status"));
        }
        TfaHealthCollectorJsonMap.put(lmCollector.get("hostname"), TfaCollectorJsonBuilder);
      }
      // Health values are parsed with Integer.parseInt, so a missing or non-numeric field throws
      // to the outer catch and the run writes no file.
      List<HashMap<String, String>> tfaHealthList = TFADbUtlHelper.getIndexEntry(
          new String[][] { new String[] { "data_type", "tfa_health" } }, true, 1000, cache,
          new CaseInsensitiveWhitespaceAnalyzer(), true);
      if (tfaHealthList != null) {
        for (HashMap<String, String> lmHealth : tfaHealthList) {
          JsonObjectBuilder TFAHealthListJsonBuilder = factory.createObjectBuilder();
          ObjectBuilder.add(TFAHealthListJsonBuilder, "HOSTNAME", lmHealth.get("hostname"));
          ObjectBuilder.add(TFAHealthListJsonBuilder, "REPOSITORY_STATUS",
              Integer.parseInt(lmHealth.get("repository_status")));
          ObjectBuilder.add(TFAHealthListJsonBuilder, "REPOSITORY_PCT_USED",
              Integer.parseInt(lmHealth.get("repository_pct_used")));
          ObjectBuilder.add(TFAHealthListJsonBuilder, "HANDLER_STATUS",
              Integer.parseInt(lmHealth.get("dduHandler")));
          ObjectBuilder.add(TFAHealthListJsonBuilder, "EXCEPTIONS_STATUS",
              Integer.parseInt(lmHealth.get("exceptions_status")));
          ObjectBuilder.add(TFAHealthListJsonBuilder, "SCANNER_STATUS",
              Integer.parseInt(lmHealth.get("scanner_status")));
          // Joined to the collector map above by hostname.
          ObjectBuilder.add(TFAHealthListJsonBuilder, "COLLECTOR", TfaHealthCollectorJsonMap.get(lmHealth.get("hostname")));
          tfaHealthArrayBuilder.add(TFAHealthListJsonBuilder);
        }
      }
      TFAHealthJsonBuilder.add("HEALTH", tfaHealthArrayBuilder);
      ObjectBuilder.add(telemetryJsonBuilder, "TFA", TFAHealthJsonBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"TFAHEALTH\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("TFA HEALTH", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"SERVICE\".");
      JsonArrayBuilder serviceArrayBuilder = factory.createArrayBuilder();
      JsonObjectBuilder SERVICEResourceJsonBuilder = null;
      // One object and one STATUS array per service name, filled across rows, so a service running
      // on several nodes gets one node entry per row.
      HashMap<String, JsonObjectBuilder> allObjects = new HashMap<>();
      HashMap<String, JsonArrayBuilder> allStatus = new HashMap<>();
      if (crsRunning) {
        for (HashMap<String, String> svcRow : svcCrsStat) {
          String svcname = svcRow.get("name");
          // The database name is the word after ora., so ora.orcl.sales.svc gives orcl.
          String dbnametmp = TFADbUtlHelper.getFirstGroup("ora\\.(\\w+)\\..*", svcname);
          boolean anomalyToCheck = false;
          JsonArrayBuilder anomalyDescToCheck = factory.createArrayBuilder();
          if (allObjects.containsKey(svcname)) {
            SERVICEResourceJsonBuilder = allObjects.get(svcname);
            StatusArrayBuilder = allStatus.get(svcname);
          } else {
            StatusArrayBuilder = factory.createArrayBuilder();
            SERVICEResourceJsonBuilder = factory.createObjectBuilder();
            allObjects.put(svcname, SERVICEResourceJsonBuilder);
            allStatus.put(svcname, StatusArrayBuilder);
            ObjectBuilder.add(SERVICEResourceJsonBuilder, "NAME", svcname);
            ObjectBuilder.add(SERVICEResourceJsonBuilder, "DATABASE", dbnametmp);
          }
          String statetmp = svcRow.get("state");
          boolean isSvcOnline = true;
          String tmpSrvcStatus = "ONLINE";
          // Any state containing ONLINE, case-insensitively, counts as online; everything else is
          // OFFLINE.
          Pattern pattern = Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE);
          if (pattern.matcher(statetmp).find()) {
            isSvcOnline = true;
          } else {
            tmpSrvcStatus = "OFFLINE";
            isSvcOnline = false;
          }

          setBlackoutStatusFor("service", svcRow);
          String hostnameTmp = svcRow.get("hostname");
          String key = "SERVICE:" + svcname + ":" + hostnameTmp;
          // Collects only for this host's rows, and only on a change from a recorded online state.
          // Unlike ASM and instances, a service first seen offline is only recorded.
          if (doCollectionStatus && tmpSrvcStatus.equalsIgnoreCase("OFFLINE") && hostnameTmp.equals(Global.myhostname)) {
            TFACLogger.isalogger.debug("Possible Mini Collection Required for Service: " + key);
            if (!miniCollectionDisabled && availabilityStatus.containsKey(key)
                && availabilityStatus.get(key)) {
              TFACLogger.isalogger.info("Adding Mini Collection for Service: " + key);
              TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "SERVICE",
                  collectorKeys);
              if (collectionDate == null) {
                collectionDate = Calendar.getInstance().getTime();
              }
              String dbSidTmp = "";
              for (HashMap<String, String> lmDb : dbCrsStat) {
                if (!lmDb.get("last_server").equals(hostnameTmp)) {
                  continue;
                }
                // This picks the SID of the first instance on this host whose db_unique_name
                // equals the service's database name; if none matches, the SID stays empty.
                if (lmDb.get("db_unique_name").equals(dbnametmp)) {
                  dbSidTmp = lmDb.get("oracle_sid");
                  break;
                }
              }
              // The listener names gathered in the listener section travel with the service
              // collection.
              tfamc.setListeners(listenerNames);
              tfamc.setOracleSidInst(dbSidTmp);
              tfamc.setDatabase(dbnametmp);
              tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
              tfamc.start();
              workers.add(tfamc);
              miniCollectionAdded = true;
              anomalyToCheck = true;
              anomalyDescToCheck.add("SERVICE AVAILABILITY");
            }
          }
          // Recorded for every row, so the next run compares against this one.
          availabilityStatus.put(key, isSvcOnline);
          TFACLogger.isalogger.debug("Availability Status for Service: " + key + " state: " + isSvcOnline);
          JsonObjectBuilder SERVICEResourceJsonBuilder1 = factory.createObjectBuilder();
          ObjectBuilder.add(SERVICEResourceJsonBuilder1, "BLACKOUT", blackoutStatus);
          ObjectBuilder.add(SERVICEResourceJsonBuilder1, "BLACKOUT_COMMENT", blackoutComment);
          ObjectBuilder.add(SERVICEResourceJsonBuilder1, "NODE", hostnameTmp);
          ObjectBuilder.add(SERVICEResourceJsonBuilder1, "STATE", tmpSrvcStatus);
          ObjectBuilder.add(SERVICEResourceJsonBuilder1, "ANOMALY", anomalyToCheck);
          ObjectBuilder.add(SERVICEResourceJsonBuilder1, "ANOMALY_DESC", anomalyDescToCheck);
          StatusArrayBuilder.add(SERVICEResourceJsonBuilder1);
        }
        // STATUS arrays are attached after all rows are read, and services are emitted in HashMap
        // order of their names.
        for (String object : allObjects.keySet()) {
          SERVICEResourceJsonBuilder = allObjects.get(object);
          ObjectBuilder.add(SERVICEResourceJsonBuilder, "STATUS", allStatus.get(object));
          serviceArrayBuilder.add(allObjects.get(object));
        }
      }

      ObjectBuilder.add(telemetryJsonBuilder, "SERVICE", serviceArrayBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"SERVICE\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("SERVICE", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"Disk_Status\".");
      JsonArrayBuilder DiskArrayBuilder = factory.createArrayBuilder();
      JsonObjectBuilder DiskResourceJsonBuilder = null;
      boolean diskAnomaly = false;
      currDiskSignature = 0;
      for (HashMap<String, String> diskArr : diskCrsStat) {
        // A row counts if its hostname matches either the short or the long name.
        if (!(diskArr.get("hostname")).equals(hostname)
            && !(diskArr.get("hostname")).equals(hostSt)) {
          continue;
        }
        String mountNamecheck = diskArr.get("mountpoint");
        DiskResourceJsonBuilder = factory.createObjectBuilder();
        setBlackoutStatusFor("OS", diskArr);
        long usedPct = -1;
        try {
          // 87% becomes 87, and anything unparsable becomes -1.
          usedPct = Long.parseLong(diskArr.get("used_percent").replace("%", ""));
        } catch (NumberFormatException numEx) {
          usedPct = -1;
        }
        // Only values strictly above Global.getDiskThreshold() count, so 90 is not over a
        // threshold of 90. Each such mount point goes into fileSystems and its String hash code
        // is added to the signature.
        if (Long.compare(usedPct, Global.getDiskThreshold()) > 0) {
          diskAnomaly = true;
          fileSystems.add(mountNamecheck);
          //Compute signature
          if (currDiskSignature == 0) {
            currDiskSignature = mountNamecheck.hashCode();
          } else {
            currDiskSignature = currDiskSignature + mountNamecheck.hashCode();
          }
        }
        ObjectBuilder.add(DiskResourceJsonBuilder, "Disk_Name", diskArr.get("filesystem"));
        ObjectBuilder.add(DiskResourceJsonBuilder, "MOUNT_POINT", mountNamecheck);
        ObjectBuilder.add(DiskResourceJsonBuilder, "USED_PERCENT", usedPct);
        ObjectBuilder.add(DiskResourceJsonBuilder, "BLACKOUT", blackoutStatus);
        ObjectBuilder.add(DiskResourceJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
        DiskArrayBuilder.add(DiskResourceJsonBuilder);
      }
      // Counts consecutive runs with a disk breach, where doCollectionStatus comes from the last
      // local disk row's lookup. With getDiskSamples() of 3, the third such run in a row sets the
      // disk metric and restarts the count at 0. Any other run clears the count, the metric and
      // the latch.
      if (diskAnomaly && doCollectionStatus) {
        int diskGetCount = Global.thresholdCounters.get("disk");
        diskGetCount++;
        if (diskGetCount >= Global.getDiskSamples()) {
          metricStatus.get("disk").setMetricStatus("disk", true);
          diskGetCount = 0;
        }
        Global.thresholdCounters.put("disk", diskGetCount);
      } else {
        Global.thresholdCounters.put("disk", 0);
        metricStatus.get("disk").setMetricStatus("disk", false);
        metricStatus.get("disk").resetStatus();
      }
      // Reset the previous signature when no filesystem is over the threshold.
      TFACLogger.isalogger.debug("TelemetryHandler prevDiskSignature = " + prevDiskSignature);
      TFACLogger.isalogger.debug("TelemetryHandler currDiskSignature = " + currDiskSignature);
      if (currDiskSignature == 0) {
        prevDiskSignature = 0;
      }
      // isTriggering runs first and can set its latch even when the signature is unchanged. Disk
      // joins osAlerts only when the latch was clear and the set over threshold differs from the
      // one that last alerted; the latch is then cleared and the signature saved.
      if (metricStatus.get("disk").isTriggering() && prevDiskSignature != currDiskSignature) {
        TFACLogger.isalogger.debug("Adding disk to minicollection");
        osAlerts.add("disk");
        metricStatus.get("disk").resetStatus();
        prevDiskSignature = currDiskSignature;
      }
      ObjectBuilder.add(telemetryJsonBuilder, "Disk_Status", DiskArrayBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"Disk_Status\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("Disk_Status", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"OS_UTILIZATION\".");
      JsonObjectBuilder OSResourceJsonBuilder = factory.createObjectBuilder();
      boolean OSResourceJsonBuilderanomaly = false;
      JsonArrayBuilder anomalyDescToCheck = factory.createArrayBuilder();
      // Maps metric keys to the JSON field names used in ANOMALY_DESC, so cpuidle appears as CPU
      // FIELD CPU_IDLE.
      HashMap<Object, String> fieldNames = new HashMap<>();
      // Each local row is one sample for the threshold counters, so two local rows in one run
      // count twice.
      for (HashMap<String, String> lm : crsStat) {
        if (!(lm.get("hostname")).equals(hostname) && !(lm.get("hostname")).equals(hostSt)) {
          continue;
        }
        String loadAvg = lm.get("load_average");
        TFACLogger.isalogger.debug("LoadAvg Record From Lucene:" + loadAvg);
        double loadAvgOneMin = -1;
        double loadAvgFiveMin = -1;
        double loadAvgFifteenMin = -1;
        // Expects three comma-separated values: 1.52, 0.80, 0.33 becomes 1.52, 0.8 and 0.33. Any
        // other count leaves all three at -1.
        if (loadAvg != null && loadAvg.length() > 0) {
          loadAvg = loadAvg.replace(" ", "");
          TFACLogger.isalogger.debug("LoadAvg Record From Lucene Spaces Removed:" + loadAvg);
          String[] tmpLoadtArr = loadAvg.split(",");
          TFACLogger.isalogger.debug("Split " + tmpLoadtArr.length + " Records from loadAvg:" + loadAvg);
          if (tmpLoadtArr.length == 3) {
            try {
              loadAvgOneMin = Double.parseDouble(tmpLoadtArr[0]);
            } catch (NumberFormatException e) {
              loadAvgOneMin = -1;
            }
            TFACLogger.isalogger.debug("loadAvgOneMin: " + loadAvgOneMin);
            try {
              loadAvgFiveMin = Double.parseDouble(tmpLoadtArr[1]);
            } catch (NumberFormatException e) {
              loadAvgFiveMin = -1;
            }
            TFACLogger.isalogger.debug("loadAvgFiveMin: " + loadAvgFiveMin);
            try {
              loadAvgFifteenMin = Double.parseDouble(tmpLoadtArr[2]);
            } catch (NumberFormatException e) {
              loadAvgFifteenMin = -1;
            }
            TFACLogger.isalogger.debug("loadAvgFifteenMin: " + loadAvgFifteenMin);
          }
        }
        long usr = -1;
        try {
          // Whole numbers only: 12.5 or a missing field gives -1.
          usr = Long.parseLong(lm.get("pct_user"));
        } catch (NumberFormatException numEx) {
          usr = -1;
        }

        long sys = -1;
        try {
          sys = Long.parseLong(lm.get("pct_sys"));
        } catch (NumberFormatException numEx) {
          sys = -1;
        }
        long iowait = -1;
        try {
          iowait = Long.parseLong(lm.get("pct_wio"));
        } catch (NumberFormatException numEx) {
          iowait = -1;
        }
        long idle = -1;
        try {
          idle = Long.parseLong(lm.get("pct_idle"));
        } catch (NumberFormatException numEx) {
          idle = -1;
        }
        long pct_util = -1;
        try {
          pct_util = Long.parseLong(lm.get("pct_util"));
        } catch (NumberFormatException numEx) {
          pct_util = -1;
        }

        // Idle is checked for falling below its threshold, and the other three for rising above
        // theirs.
        checkCpuThreshold(usr, "cpuusr", osAlerts, "gt");
        checkCpuThreshold(sys, "cpusys", osAlerts, "gt");
        checkCpuThreshold(iowait, "cpuio", osAlerts, "gt");
        checkCpuThreshold(idle, "cpuidle", osAlerts, "lt");
        String walkStr = null;
        fieldNames.put("cpuusr", "CPU_USR");
        fieldNames.put("cpusys", "CPU_SYS");
        fieldNames.put("cpuio", "CPU_IOWAIT");
        fieldNames.put("cpuidle", "CPU_IDLE");
        TFACLogger.isalogger.debug(metricStatus.get("cpu").toString());
        // Returns true once per episode, the first time any CPU metric is flagged after all were
        // clear. The description lists every CPU metric flagged at that moment.
        if (metricStatus.get("cpu").isTriggering()) {
          osAlerts.add("cpu");
          OSResourceJsonBuilderanomaly = true;
          List<String> list = metricStatus.get("cpu").getTriggeredMetrics();
          for (String metric : list) {
            walkStr = metric;
            if (fieldNames.containsKey(metric)) {
              walkStr = fieldNames.get(metric);
            }
            anomalyDescToCheck.add("CPU FIELD " + walkStr);
          }
          TFACLogger.isalogger.debug("Adding cpu to miniCollection");
        }
        ObjectBuilder.add(OSResourceJsonBuilder, "CPU_USR", usr);
        ObjectBuilder.add(OSResourceJsonBuilder, "CPU_SYS", sys);
        ObjectBuilder.add(OSResourceJsonBuilder, "CPU_IOWAIT", iowait);
        ObjectBuilder.add(OSResourceJsonBuilder, "CPU_IDLE", idle);
        ObjectBuilder.add(OSResourceJsonBuilder, "CPU_UTIL", pct_util);
        long queueSize = -1;
        try {
          queueSize = Long.parseLong(lm.get("run_queue_size"));
        } catch (NumberFormatException numEx) {
          queueSize = -1;
        }
        ObjectBuilder.add(OSResourceJsonBuilder, "RUN_QUEUE_SIZE", queueSize);
        ObjectBuilder.add(OSResourceJsonBuilder, "LOAD_AVG_1MIN", loadAvgOneMin);
        ObjectBuilder.add(OSResourceJsonBuilder, "LOAD_AVG_5MIN", loadAvgFiveMin);
        ObjectBuilder.add(OSResourceJsonBuilder, "LOAD_AVG_15MIN", loadAvgFifteenMin);
      }
      HashMap<String, String> memLm = new HashMap<>();
      for (HashMap<String, String> lmMem : memCrsStat) {
        if (!(lmMem.get("hostname")).equals(hostname) && !(lmMem.get("hostname")).equals(hostSt)) {
          continue;
        }
        // The last local memory row is kept for the OS blackout lookup after the loop.
        memLm = new HashMap<>(lmMem);
        double totalMemValue = -1;
        try {
          // Strips a kB suffix, so 16318436 kB parses as 16318436.
          totalMemValue = Double.parseDouble(lmMem.get("total_memory").replace(" kB", ""));
        } catch (NumberFormatException numEx) {
          totalMemValue = -1;
        }
        double freeMemValue = -1;
        try {
          freeMemValue = Double.parseDouble(lmMem.get("free_memory").replace(" kB", ""));
        } catch (NumberFormatException numEx) {
          freeMemValue = -1;
        }
        double swapTotalValue = -1;
        try {
          swapTotalValue = Double.parseDouble(lmMem.get("swap_total").replace(" kB", ""));
        } catch (NumberFormatException numEx) {
          swapTotalValue = -1;
        }
        double swapFreeValue = -1;
        try {
          swapFreeValue = Double.parseDouble(lmMem.get("swap_free").replace(" kB", ""));
        } catch (NumberFormatException numEx) {
          swapFreeValue = -1;
        }
        // Percentages are rounded to two decimals: total 16000000 and free 4000000 give 75.0. With
        // no swap, 0/0 is NaN, which Math.round turns into 0, so swap use reports 0.0.
        double memUtl = (double) Math
            .round(((totalMemValue - freeMemValue) / totalMemValue * 10000)) / 100;
        double swapUtl = (double) Math
            .round(((swapTotalValue - swapFreeValue) / swapTotalValue * 10000)) / 100;
        // Free memory and both swap amounts alert when low, and the two percentages alert when
        // high. A -1 from a failed parse is below any positive threshold, so it counts as low.
        checkMemThreshold(memUtl, "memutl", osAlerts, "gt");
        checkMemThreshold(freeMemValue, "memfree", osAlerts, "lt");
        checkMemThreshold(swapTotalValue, "memswaptotal", osAlerts, "lt");
        checkMemThreshold(swapFreeValue, "memswapfree", osAlerts, "lt");
        checkMemThreshold(swapUtl, "memswaputl", osAlerts, "gt");
        String walkStr = null;
        fieldNames.put("memutl", "MEM_USED_PERCENT");
        fieldNames.put("memfree", "MEM_FREE_KB");
        fieldNames.put("memswaptotal", "MEM_SWAP_TOTAL_KB");
        fieldNames.put("memswapfree", "MEM_SWAP_FREE_KB");
        fieldNames.put("memswaputl", "MEM_SWAP_USED_PERCENT");
        TFACLogger.isalogger.debug(metricStatus.get("memory").toString());
        if (metricStatus.get("memory").isTriggering()) {
          osAlerts.add("memory");
          OSResourceJsonBuilderanomaly = true;
          List<String> list = metricStatus.get("memory").getTriggeredMetrics();
          for (String metric : list) {
            walkStr = metric;
            if (fieldNames.containsKey(metric)) {
              walkStr = fieldNames.get(metric);
            }
            anomalyDescToCheck.add("MEMORY FIELD " + walkStr);
          }
          TFACLogger.isalogger.debug("Adding memory to miniCollection");
        }
        ObjectBuilder.add(OSResourceJsonBuilder, "MEM_TOTAL_KB", totalMemValue);
        ObjectBuilder.add(OSResourceJsonBuilder, "MEM_FREE_KB", freeMemValue);
        ObjectBuilder.add(OSResourceJsonBuilder, "MEM_USED_PERCENT", memUtl);
        ObjectBuilder.add(OSResourceJsonBuilder, "MEM_SWAP_TOTAL_KB", swapTotalValue);
        ObjectBuilder.add(OSResourceJsonBuilder, "MEM_SWAP_FREE_KB", swapFreeValue);
        ObjectBuilder.add(OSResourceJsonBuilder, "MEM_SWAP_USED_PERCENT", swapUtl);
      }
      // OS blackout is looked up with the last local memory row, or with an empty record when
      // there is none; the collection test below reads its doCollectionStatus.
      setBlackoutStatusFor("OS", memLm);
      ObjectBuilder.add(OSResourceJsonBuilder, "BLACKOUT", blackoutStatus);
      ObjectBuilder.add(OSResourceJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
      ObjectBuilder.add(OSResourceJsonBuilder, "ANOMALY", OSResourceJsonBuilderanomaly);
      ObjectBuilder.add(OSResourceJsonBuilder, "ANOMALY_DESC", anomalyDescToCheck);
      ObjectBuilder.add(telemetryJsonBuilder, "OS_UTILIZATION", OSResourceJsonBuilder);
      // One OS collection per run covers every alert in osAlerts, which may hold disk, cpu and
      // memory, plus the filesystems over threshold.
      if (!miniCollectionDisabled && doCollectionStatus && osAlerts.size() > 0) {
        TFAMiniCollector tfamc = new TFAMiniCollector(null, miniCollectionDir, "OS", collectorKeys);
        if (collectionDate == null) {
          collectionDate = Calendar.getInstance().getTime();
        }
        if (osAlerts.size() > 0) {
          tfamc.setOsAlerts(osAlerts);
        }
        if (fileSystems.size() > 0) {
          tfamc.setFileSystems(fileSystems);
        }
        tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        tfamc.start();
        workers.add(tfamc);
        miniCollectionAdded = true;
      }
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"OS_SECTION\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("OS_UTILIZATION", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"Dynamic Incidents\".");
      incidents.clear();
      summaryIncidentsArrayBuilder = factory.createArrayBuilder();
      // Four component names are queried over the same window, and their events share one summary
      // array and the incidents list.
      List<String> dynComponent = new ArrayList<>();
      dynComponent.add("dbaasapi");
      dynComponent.add("CHA");
      dynComponent.add("ATP");
      dynComponent.add("RHPFPE");
      for (String component : dynComponent) {
        TFACLogger.isalogger.debug("Checking for Dynamic incidents for component: " + component);
        summaryIncidentsArrayBuilder = getIncidents(
            new String[][] { new String[] { "data_type", "event" },
                new String[] { "hostname", "" }, new String[] { "component", component },
                new String[] { "from", lastCheckStr }, new String[] { "to", nowStr },
                new String[] { "name", "" }, new String[] { "chaincidentstate", "" },
                new String[] { "content", "" }, new String[] { "source", "" },
                new String[] { "timestamp", "" }, new String[] { "source_path", "" },
                new String[] { "source_type", "" }, new String[] { "alertlevel", "" },
                new String[] { "database", "" }, new String[] { "instance", "" },
                new String[] { "pdbname", "" }, new String[] { "t2target", "" },
                new String[] { "t2value", "" }, new String[] { "t2tag", "" },
                new String[] { "collectionid", "" } },
            summaryIncidentsArrayBuilder, factory, "DYN");
      }
      // Any collectable dynamic event starts one DYNAMIC collection that covers all of them.
      if (incidents.size() > 0) {
        TFACLogger.isalogger.debug("Dynamic Incidents requiring Mini Collection Found: " + incidents.size());
        TFAMiniCollector tfamc = new TFAMiniCollector(incidents, miniCollectionDir, "DYNAMIC",
            collectorKeys);
        if (collectionDate == null) {
          collectionDate = Calendar.getInstance().getTime();
        }
        tfamc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        tfamc.start();
        workers.add(tfamc);
        addEventsToMetadata(incidents);
        incidents.clear();
        miniCollectionAdded = true;
      } else {
        TFACLogger.isalogger.debug("No Dynamic Incidents requiring Mini Collection Found");
      }
      ObjectBuilder.add(telemetryJsonBuilder, "INCIDENTS", summaryIncidentsArrayBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"Dynamic Incidents\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("Dynamic Incidents", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"Build Cstate\".");
      // CSTATE is written as an empty array.
      JsonArrayBuilder cstateArrayBuilder = factory.createArrayBuilder();

      ObjectBuilder.add(telemetryJsonBuilder, "CSTATE", cstateArrayBuilder);
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"Build Cstate\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("Build Cstate", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      stime = System.currentTimeMillis();

      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Starting section \"Mini Collection\".");
      File zipFile = null;
      // When any collector started, the header names the collection id and the zip thread receives
      // all workers. Otherwise the collection directory is removed, which File.delete does only
      // when the directory is empty.
      if (miniCollectionAdded) {
        ObjectBuilder.add(telemetryJsonBuilder, "telemetrycollectionid", zipCollectionId);
        try {
          zipFile = new File(pathToSaveZip);
          // An earlier zip with the same minute name is removed before the zip thread starts. A
          // failure here is printed and does not stop the JSON write.
          Files.deleteIfExists(zipFile.toPath());
          TFAZipMiniCollection tfazmc = new TFAZipMiniCollection(workers, miniCollectionDir, pathToSaveZip, metadata,
              collectionDate, zipCollectionId);
          tfazmc.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
          tfazmc.start();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        ObjectBuilder.add(telemetryJsonBuilder, "telemetrycollectionid", "");
        dir.delete();
      }
      TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + strDate
          + ".json . Completed section \"Mini Collection\". Accumulated elapsed time : "
          + Utilities.elapsedTime(startTime) + " seconds.");
      metrics.put("Mini Collection", String.valueOf(Utilities.elapsedTime(stime)) + "->"
          + String.valueOf(Utilities.elapsedTime(startTime)));

      TFACLogger.isalogger.info("TelemetryHandler processing completed for telemetry_" + strDate
          + ".json .  Total time= " + Utilities.elapsedTime(startTime) + ", entries => "
          + metrics.entrySet());
      JsonObject jsonMessage = telemetryJsonBuilder.build();
      try {
        // Removes a file with the same minute name left from an earlier hour before writing.
        Files.deleteIfExists(new File(pathToSave).toPath());
      } catch (Exception e) {
        TFACLogger.isalogger
            .info("TelemetryHandler Exception new file, delete if exists ... " + e.getMessage());
        e.printStackTrace();
      }
      // On a failed write the returned path becomes null. On success the file's modified time is
      // set to the run's start instant.
      boolean jsonStatus = JSONUtil.writeJson(jsonMessage, pathToSave);
      if (!jsonStatus) {
        pathToSave = "null";
      } else {
        new File(pathToSave).setLastModified(currentDate.getTime());
      }
    } catch (Exception e) {
      TFACLogger.isalogger.info("TelemetryHandler Exception ... " + e.getMessage());
      e.printStackTrace();
      // Tries to remove the collection directory; File.delete removes only an empty directory.
      if (dir != null) {
        dir.delete();
      }
    }
    TFACLogger.isalogger
        .info("End - Generating Telemetry telemetry_" + strDate + ".json (" + new Date() + ") to "
            + pathToSave + ".Total time taken : " + Utilities.elapsedTime(startTime) + " seconds.");
    return "JsonFile to generate " + pathToSave;
  }
  /**
   * Set the blackout status for the target
   * @param targetType - Target type
   * @param record - Record having target info
   */
  private static void setBlackoutStatusFor(String targetType, HashMap<String, String> record) {
	// Sets all three shared blackout fields from the cascading lookup for this target. A match
	// gives true, a comment such as Target T : EVENT - REASON with a trailing space, and the
	// blackout's collection setting. No match resets them to false, empty and true.
	Blackout.BlackoutInformation info = BlackoutHierarchy.getInstance().findCascadeBlackout(targetType, record);
	if (info != null) {
      blackoutStatus = true;
      blackoutComment = "Target " + info.getTarget() + " : ";
      blackoutComment += (info.getEvent() + " - " + info.getReason()) + " ";
      doCollectionStatus = info.doCollection();
    } else {
      blackoutStatus = false;
      blackoutComment = "";
      doCollectionStatus = true;
	}
  }
  /** 
   * Find the blackout for a certain incident type.
   * @param incidentType - incident type (CRS/ASM/DATABASE/DYN)
   * @param recordInfo - record info of the incident
   */
  private static void setBlackoutStatusForIncidents(String incidentType,HashMap<String,String> recordInfo) {
	// Sets the same three fields as setBlackoutStatusFor, but matches the blackout by event
	// against the incident record. getIncidents calls it once per reported event.
	Blackout.BlackoutInformation info = 
			BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent(incidentType,recordInfo);
	if (info != null) {
	  TFACLogger.handlerlogger.debug("Telemetry: For Incident Type - " + incidentType + " RecordInfo: " + recordInfo.toString() + " a Blackout Event was found - Type: " + info.getTargetType() + " Target: " + info.getTarget() +" Event: " + info.getEvent() + ".");
      blackoutStatus = true;
      blackoutComment = "Target " + info.getTarget() + " : ";
      blackoutComment += (info.getEvent() + " - " + info.getReason()) + " ";
      doCollectionStatus = info.doCollection();
    } else  {
      TFACLogger.handlerlogger.debug("Telemetry: For Incident Type - " +incidentType+ " RecordInfo: " + recordInfo.toString() + " no Blackout was found.");
 	  blackoutStatus = false;
      blackoutComment = "";
      doCollectionStatus = true;
	}
  }
  /**
   * Set the blackout status for the target
   * @param targetType - Target type
   * @param filters - Key/value pairs having target info
   */
  private static void setBlackoutStatusFor(String targetType, String[][] filters) {
	  // Turns key/value pairs into a record; a repeated key keeps its last value.
	  HashMap<String, String> record = new HashMap<String, String>();
	  for (String[] pair : filters) {
	    record.put(pair[0], pair[1]);
	  }
	  setBlackoutStatusFor(targetType, record);
  }
  
  /*
  *Get incidents from the index entry and fill in with relevant details
  */
  private static JsonArrayBuilder getIncidents(String[][] dynFilters, JsonArrayBuilder dynamicIncidentsArrayBuilder, JsonBuilderFactory factory, String function) {
    // Queries events with the given filters and appends one JSON object per reportable event to
    // the builder passed in, which it then returns. Each event gets a type, a severity and a
    // blackout, and the collectable ones go into incidents. function selects the typing: DYN uses
    // the record's own fields, and every other value uses Global.dbUtlIncidentTypeList.
    String name, content, timestamp, alertlevel;
    String dyncomp, dynerror;
    String dynType;
    String incidentstate;
    String incCollectionId;
    String source_path, source_type, t2target, t2value, t2tag;
    List<HashMap<String, String>> dbQueryList = TFADbUtlHelper.getIndexEntry(dynFilters, true, 1000);
    // The last reported event, so that a following details line can be attached to it.
    HashMap<String, String> previous = null;
    for (HashMap<String, String> dberr : dbQueryList) {

      TFACLogger.isalogger.debug("Processing returned event Fields: " + dberr);
      JsonObjectBuilder dynJsonBuilder = factory.createObjectBuilder();
      name = dberr.get("name").toUpperCase();
      String component = dberr.get("component");
      content = dberr.get("content");
      String hostname = dberr.get("hostname");
      String databaseTruth = dberr.get("database");
      String instanceTruth = dberr.get("instance");
      String pdbname = dberr.get("pdbname");
      t2target = dberr.get("t2target");
      t2value = dberr.get("t2value");
      t2tag = dberr.get("t2tag");
      source_path = dberr.get("source_path");
      source_type = dberr.get("source_type");
      alertlevel = dberr.get("alertlevel");
      timestamp = dberr.get("timestamp");
      incCollectionId = dberr.get("collectionid");
      incidentstate = dberr.get("chaincidentstate");
      // Instance start and reconfiguration messages are dropped entirely.
      if (content.startsWith("Starting ORACLE instance") || content.startsWith("Reconfiguration started")) {
        continue;
      }
      // A details line belongs to the previous reported event when timestamp, component and
      // instance all match. The path after "Incident details in: " is trimmed and stored as
      // incidentfile on that event's record, which may already be in incidents. Either way, the
      // details line itself is not reported.
      Pattern pattern = Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE);
      if (pattern.matcher(content).find()) {
        if (previous != null && previous.get("timestamp").equals(timestamp) && previous.get("component").equals(component) && previous.get("instance").equals(dberr.get("instance"))) {
          // Attach the incident file to the previous event
          Pattern p = Pattern.compile("Incident details in: (.*)");
          Matcher m = p.matcher(content);
          if (m.find()) {
            String incidentfile = m.group(1);
            TFACLogger.isalogger.debug("Adding incident file to previous event " + incidentfile);
            previous.put("incidentfile", incidentfile.trim());
          }
        }
        continue;
      }
      // A missing component is treated as UNK for typing and for the CHA and RHPFPE tests, while
      // the record keeps its own value.
      if (component == null || component != null && component.length() == 0) {
        component = "UNK";
      }
      if (component != null && component.equalsIgnoreCase("RDBMS") && dberr.get("instance") != null) {
        ObjectBuilder.add(dynJsonBuilder, "INSTANCE", dberr.get("instance"));
      }
      ObjectBuilder.add(dynJsonBuilder, "INCIDENT", content);
      if (null != incCollectionId) {
        ObjectBuilder.add(dynJsonBuilder, "COLLECTION_ID", incCollectionId);
      }
      try {
        // A 17-digit dateFormat stamp is rewritten as yyyy-MM-dd HH:mm:ss.SSS. An unparsable stamp
        // is logged and the field is left out.
        ObjectBuilder.add(dynJsonBuilder, "INCIDENT_TIME", customFormat.format(dateFormat.parse(timestamp)));
      } catch (ParseException bkEx) {
        TFACLogger.isalogger.info("TelemetryHandler Exception INCIDENT TIME ... " + bkEx.getMessage());
        bkEx.printStackTrace();
      }
      dynType = null;
      dyncomp = null;
      dynerror = null;
      Integer alert;
      if (function.equals("DYN")) {
        TFACLogger.isalogger.debug("Processing Dynamic Incident: ");
        dyncomp = component;
        dynerror = content;
        dynType = null;
        // Without t2tag, the type is built from the component and the upper-cased name, with
        // colons turned to dots: component CHA and name DISK:FULL give ERRORS.CHA.DISK.FULL.
        if (null == t2tag){
      	  dynType = "ERRORS."+component.toUpperCase()+"."+name.replaceAll(":",".").toUpperCase();
        }else{
          dynType = t2tag;
        }
        // alertlevel must be an integer string; any other value throws NumberFormatException,
        // which reaches generateJson's outer catch.
        alert = Integer.valueOf(alertlevel);
        
        if (null != t2target) {
          ObjectBuilder.add(dynJsonBuilder, "T2TARGET", t2target);
        }
        if (null != t2value) {
          ObjectBuilder.add(dynJsonBuilder, "T2VALUE", t2value);
        }
        JsonObjectBuilder targetJsonBuilder = factory.createObjectBuilder();
        // A missing hostname falls back to this host.
        if (null == hostname) {
          ObjectBuilder.add(targetJsonBuilder, "hostname", Global.myhostname);
        } else {
          ObjectBuilder.add(targetJsonBuilder, "hostname", hostname);
        }
        if (null != databaseTruth) {
          ObjectBuilder.add(targetJsonBuilder, "dbname", databaseTruth);
        }
        if (null != instanceTruth) {
          ObjectBuilder.add(targetJsonBuilder, "instance", instanceTruth);
        }
        if (null != pdbname) {
          ObjectBuilder.add(targetJsonBuilder, "pdbname", pdbname);
        }
        //add path and type to target
        if (component.equalsIgnoreCase("RHPFPE")) {
          if (null != source_path) {
            ObjectBuilder.add(targetJsonBuilder, "homepath", source_path);
          }
          if (null != source_type) {
            ObjectBuilder.add(targetJsonBuilder, "home_type", source_type);
          }
        }
        ObjectBuilder.add(dynJsonBuilder, "TARGET", targetJsonBuilder);
        TFACLogger.isalogger.debug("Component: " + dyncomp + " Error: " + dynerror + " Type: "
            + dynType + " Severity: " + alert);
      } else {
        TFACLogger.isalogger.debug("Processing Mapped Incident: ");
        // The mapping lookup falls back from component:name to component:component, and then to
        // UNK:UNK.
        TFADbUtlIncidentTypeList incidentTypes = Global.dbUtlIncidentTypeList
            .get(component + ":" + name);
        if (incidentTypes == null) {
          incidentTypes = Global.dbUtlIncidentTypeList
              .get(component + ":" + component);
          if (incidentTypes == null) {
            incidentTypes = Global.dbUtlIncidentTypeList
                .get("UNK:UNK");
          }
        }
        dyncomp = incidentTypes.getIncComponent();
        dynerror = incidentTypes.getIncError();
        dynType = incidentTypes.getIncType();
        alert = incidentTypes.getIncSeverity();
      }
      //Check if we are going to be able to collect for this condition
      setBlackoutStatusForIncidents(function,dberr);
      
      // ACTION is written as the fixed string <action_tag>.
      ObjectBuilder.add(dynJsonBuilder, "INCIDENT_TYPE", dynType);
      ObjectBuilder.add(dynJsonBuilder, "SEVERITY", alert.intValue());
      ObjectBuilder.add(dynJsonBuilder, "ACTION", "<action_tag>");
      // STATE is added only for CHA events that carry a chaincidentstate.
      if (component.equalsIgnoreCase("CHA")) {
    	if(null != incidentstate){
          ObjectBuilder.add(dynJsonBuilder, "STATE", incidentstate);
    	}
      }
      ObjectBuilder.add(dynJsonBuilder, "BLACKOUT", blackoutStatus);
      ObjectBuilder.add(dynJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
      // CHA and RHPFPE events are reported but never queued for collection, and neither is any
      // event whose blackout forbids collection.
      if (doCollectionStatus && !dyncomp.equalsIgnoreCase("CHA") && !dyncomp.equalsIgnoreCase("RHPFPE")) {
        incidents.add(dberr);
      }
      // previous moves only over reported events, so a details line is matched against the last
      // event that was reported.
      previous = dberr;
      dynamicIncidentsArrayBuilder.add(dynJsonBuilder);
    }
    return dynamicIncidentsArrayBuilder;
  }

  /**
   * Appends to the events list in metadata, creating the list on the first call of a run. metadata
   * is replaced at the start of each run, so events do not carry over between runs.
   */
  @SuppressWarnings("unchecked")
  private static void addEventsToMetadata(List<HashMap<String, String>> newEvents) {
    List<HashMap<String, String>> events = null;
    if (metadata.containsKey("events")) {
      events = (List<HashMap<String, String>>) metadata.get("events");
      events.addAll(newEvents);
    } else {
      events = new ArrayList<>();
      events.addAll(newEvents);
    }
    metadata.put("events", events);
  }

  /**
   * Keeps one counter per check in Global.thresholdCounters, under name:database. The counter
   * resets to 0 when the level is -1, equals the configured level, or the previous level blocks
   * counting. Otherwise it rises by one. When it reaches the sample count, the name joins the
   * alert set and -1 is stored, which stops counting until a reset.
   */
  private static void checkDbBackupThreshold(String database, String name, int statustemp, Set<String> osAlert) {
    int threshSamples;
    int threshLevel;
    int threshCount = 0;
    boolean backUpPrevStatusOkay = false;
    if (null != name) {
      TFACLogger.isalogger.debug("Checking Backup Thresholds DB: " + database + " for :" + name + " status: " + statustemp);
    }
    if (name.equals("cdbbackupstatus")) {
      threshSamples = Global.getCdbBackupSamples();
      threshLevel = Global.getCdbBackupStatus();
    } else if (name.equals("cdbbackupmissing")) {
      threshSamples = Global.getCdbBackupMissingSamples();
      threshLevel = Global.getCdbBackupMissing();
    } else if (name.equals("arcbackupstatus")) {
      threshSamples = Global.getArcBackupSamples();
      threshLevel = Global.getArcBackupStatus();
    } else if (name.equals("arcbackupmissing")) {
      threshSamples = Global.getArcBackupMissingSamples();
      threshLevel = Global.getArcBackupMissing();
    } else {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + name + "'");
      return;
    }
    // Status checks count only after a previous level of 1 or none. Missing checks count only
    // after a previous level other than 1, or none.
    if (name.equals("cdbbackupstatus") || name.equals("arcbackupstatus")) {
      if (backUpPrevStatus.containsKey(name + ":" + database) && backUpPrevStatus.get(name + ":" + database).intValue() != 1) {
        backUpPrevStatusOkay = false;
      } else {
        backUpPrevStatusOkay = true;
      }
    } else if (name.equals("arcbackupmissing") || name.equals("cdbbackupmissing")) {
      if (backUpPrevStatus.containsKey(name + ":" + database) && backUpPrevStatus.get(name + ":" + database).intValue() == 1) {
        backUpPrevStatusOkay = false;
      } else {
        backUpPrevStatusOkay = true;
      }
    }
    TFACLogger.isalogger.debug("samples: " + threshSamples);
    TFACLogger.isalogger.debug("threshold: " + threshLevel);
    // For cdbbackupmissing with a configured level of 1 and 2 samples, levels 1, 0, 0, 0 over four
    // runs give counts 0, 0, 1 and 2, and the alert comes on the fourth run.
    if (statustemp == -1 || statustemp == threshLevel || !backUpPrevStatusOkay) {
      Global.thresholdCounters.put(name + ":" + database, 0);
    } else {
      if (Global.thresholdCounters.get(name + ":" + database) != null) {
        threshCount = Global.thresholdCounters.get(name + ":" + database).intValue();
      }
      if (threshCount != -1) {
        threshCount++;
      }
      TFACLogger.isalogger.debug("Threshold hit for " + name + " : " + statustemp + " Times: " + threshCount
          + " Samples: " + threshSamples);
      if (threshCount != -1 && threshCount >= threshSamples) {
        osAlert.add(name);
        threshCount = -1;
      }
      Global.thresholdCounters.put(name + ":" + database, threshCount);
    }
    // The level is stored on every valid call, including resets, for the next run's previous-level
    // test.
    backUpPrevStatus.put(name + ":" + database, statustemp);
    TFACLogger.isalogger.debug("Backup Prev Status set to name: " + name + " dbunq: " + database + " status" + statustemp);
  }

  /**
   * Keeps a counter per CPU metric name in Global.thresholdCounters, which must already hold that
   * name because the value is unboxed directly. A breach raises the counter; reaching the sample
   * count flags the metric in the cpu MetricStatus and restarts the count at 0. A non-breach
   * clears both. With threshold 90, 3 samples and gt, values 95, 96 and 97 flag on the third, and
   * 80 then clears it.
   */
  private static void checkCpuThreshold(long metricValue, String name, Set<String> osAlert, String condition) {
    int threshSamples;
    int threshLevel;
    if (name.equals("cpuusr")) {
      threshLevel = Global.getCpuUsrThreshold();
      threshSamples = Global.getCpuUsrSamples();
    } else if (name.equals("cpusys")) {
      threshLevel = Global.getCpuSysThreshold();
      threshSamples = Global.getCpuSysSamples();
    } else if (name.equals("cpuio")) {
      threshLevel = Global.getCpuIoThreshold();
      threshSamples = Global.getCpuIoSamples();
    } else if (name.equals("cpuidle")) {
      threshLevel = Global.getCpuIdleThreshold();
      threshSamples = Global.getCpuIdleSamples();
    } else {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + name + "'");
      return;
    }
    if (compareThreshold(metricValue, threshLevel, condition)) {
      int count = Global.thresholdCounters.get(name);
      count++;
      TFACLogger.isalogger
          .debug(
              "Threshold hit for " + name + " : " + threshLevel + " MetricValue: " + metricValue + " Times: " + count + " Samples: "
                  + threshSamples + " Compare: " + condition);
      if (count >= threshSamples) {
        count = 0;
        metricStatus.get("cpu").setMetricStatus(name, true);
      }
      Global.thresholdCounters.put(name, count);
    } else {
      Global.thresholdCounters.put(name, 0);
      metricStatus.get("cpu").setMetricStatus(name, false);
    }
  }

  /**
   * Counts the same way as checkCpuThreshold, for the five memory metrics, and flags them in the
   * memory MetricStatus. The integer threshold is compared as a double.
   */
  private static void checkMemThreshold(double metricValue, String name, Set<String> osAlert, String condition) {
    int threshSamples;
    int threshLevel;
    if (name.equals("memutl")) {
      threshLevel = Global.getMemoryUtlThreshold();
      threshSamples = Global.getMemoryUtlSamples();
    } else if (name.equals("memfree")) {
      threshLevel = Global.getMemFreeThreshold();
      threshSamples = Global.getMemFreeSamples();
    } else if (name.equals("memswaptotal")) {
      threshLevel = Global.getMemSwapTtlThreshold();
      threshSamples = Global.getMemSwapTtlSamples();
    } else if (name.equals("memswapfree")) {
      threshLevel = Global.getMemSwapFreeThreshold();
      threshSamples = Global.getMemSwapFreeSamples();
    } else if (name.equals("memswaputl")) {
      threshLevel = Global.getMemSwapUtlThreshold();
      threshSamples = Global.getMemSwapUtlSamples();
    } else {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + name + "'");
      return;
    }
    if (compareThreshold(metricValue, threshLevel, condition)) {
      int count = Global.thresholdCounters.get(name);
      count++;
      TFACLogger.isalogger
          .debug(
              "Threshold hit for " + name + " : " + threshLevel + " MetricValue: " + metricValue + " Times: " + count + " Samples: "
                  + threshSamples + " Compare: " + condition);
      if (count >= threshSamples) {
        metricStatus.get("memory").setMetricStatus(name, true);
        count = 0;
      }
      Global.thresholdCounters.put(name, count);
    } else {
      Global.thresholdCounters.put(name, 0);
      metricStatus.get("memory").setMetricStatus(name, false);
    }
  }

  /**
   * Holds one flag per metric plus a latch, so an alert fires once per episode rather than on
   * every run.
   */
  private static class MetricStatus {
    private Boolean status;
    private HashMap<String, Boolean> metrics = new HashMap<>();

    public MetricStatus() {
      status = false;
    }

    /**
     * Clears only the latch; the metric flags stay until their own checks clear them.
     */
    public void resetStatus() {
      status = false;
    }

    public void setMetricStatus(String metric, Boolean value) {
      metrics.put(metric, value);
    }

    /**
     * Returns true only when some metric is flagged and the latch was clear, and it then sets the
     * latch. With all flags false, it clears the latch and returns false. With {cpuusr=true}, the
     * first call returns true, and later calls return false until all flags are false at a call or
     * resetStatus runs.
     */
    public boolean isTriggering() {
      boolean hasTriggered = false;
      for (String key : metrics.keySet()) {
        hasTriggered |= metrics.get(key);
      }
      if (!hasTriggered) {
        status = false;
        TFACLogger.isalogger.debug("Metric Status- setting status to false");
      } else {
        hasTriggered = (hasTriggered && !status);
        if (hasTriggered) {
          TFACLogger.isalogger.debug("Metric Status- setting status to true");
          status = true;
        }
      }
      return hasTriggered;
    }

    /**
     * Flagged metric names, in HashMap order.
     */
    public List<String> getTriggeredMetrics() {
      List<String> list = new ArrayList<>();
      for (String key : metrics.keySet()) {
        if (metrics.get(key)) {
          list.add(key);
        }
      }
      return list;
    }

    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Status: " + status);
      for (String key : metrics.keySet()) {
        sb.append("\n" + key + ": " + metrics.get(key));
      }
      return sb.toString();
    }
  }

  private static final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Logs the failing thread's name and message, then prints the stack trace.
     */
    public void uncaughtException(final Thread t, final Throwable e) {
      TFACLogger.isalogger.error("Exception in Thread " + t.getName() + ". Message : " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Compare given metricValue with threshold. The comparison is done for compare string.
   * @param metricValue - Metric Value collected
   * @param threshold - The threshold to compare with
   * @param compare - lt - lesser, gt - greater, eq - equals
   * @return true if metricValue satisfies the comparison with threshold
   */
  private static boolean compareThreshold(double metricValue, int threshold, String compare) {
    // An unknown compare string gives false. Double.compare orders NaN above every number, so a
    // NaN value passes gt and fails lt.
    boolean status = false;
    if (compare.equalsIgnoreCase("lt")) {
      status = Double.compare(metricValue, threshold) < 0;
    } else if (compare.equalsIgnoreCase("gt")) {
      status = Double.compare(metricValue, threshold) > 0;
    } else if (compare.equalsIgnoreCase("eq")) {
      status = Double.compare(metricValue, threshold) == 0;
    }
    return status;
  }

  /**
   * Compare given metricValue with threshold. The comparison is done for compare string.
   * @param metricValue - Metric Value collected
   * @param threshold - The threshold to compare with
   * @param compare - lt - lesser, gt - greater, eq - equals
   * @return true if metricValue satisfies the comparison with threshold
   */
  private static boolean compareThreshold(long metricValue, int threshold, String compare) {
    // Long version used for the CPU metrics, where a failed parse leaves -1. That is below any
    // positive threshold, so an lt check such as cpuidle counts it as a breach.
    boolean status = false;
    if (compare.equalsIgnoreCase("lt")) {
      status = Long.compare(metricValue, threshold) < 0;
    } else if (compare.equalsIgnoreCase("gt")) {
      status = Long.compare(metricValue, threshold) > 0;
    } else if (compare.equalsIgnoreCase("eq")) {
      status = Long.compare(metricValue, threshold) == 0;
    }
    return status;
  }
}
