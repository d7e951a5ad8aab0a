/*
 * Reports a backup status per pluggable database by running, for every database returned by
 * fetchDBs, a sysdba RMAN query whose rows carry a metric name, the PDB name and a 0 or 1 status.
 * Each parsed row becomes a record that updates its server resource, adds a key to resource_map
 * and an entry to the in-memory results. After the loop, deleted resources are purged only if
 * every query succeeded, the records are indexed with timestamp as the unique field and the
 * in-memory index is refreshed. Nothing runs in an FA environment or when no database is found.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class PluggableDBBackup extends TFAQueryLucene implements TFAHandler
{
	/**
	 * Read by PluggableDB, which does not start this handler for newly found PDBs while it is
	 * true.
	 */
	public static boolean updatingPdbBackup = false;

	public static void execute(String handlerName)
	{
            // The null check keeps a missing envType from throwing; only the exact value FA stops
            // the run.
            if (Properties.envType != null && Properties.envType.equals("FA")) 
            {
                TFACLogger.handlerlogger.debug("Exiting as Environment is FA");
                return;
            } 
        
                    List dbs = fetchDBs();
                    TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size() + " list: " + dbs.toString());
                    if (dbs.size() == 0)
                    {
                            TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
                            return;
                    }

                    String sql_to_run = "";
                    Object result = null;
                    // Marked running here and reset to an empty string at the end; the two early
                    // returns above leave it untouched.
                    Global.dbUtlHandlerHash.put(handlerName, "running");
                    Date date = new Date();
                    boolean healthy = true;
                    HashMap record;
                    HashMap resource;
                    HashMap resource_map = new HashMap();
                    TFACLogger.handlerlogger.debug("Entering pdb_backup Handler");
                    // All records of this run share this timestamp, which is the unique field
                    // given to indexUniqueData.
                    String timestamp = dateFormat.format(date);

                    List records = new ArrayList();
                    HashMap in_mem_results = new HashMap();
 
                    for (HashMap db : (List<HashMap>) dbs)
                    {
                            String sid = (String) db.get("oracle_sid");
                            String owner = (String) db.get("oracle_owner");
                            String oracleHome = (String) db.get("oracle_home");
                            String db_unique_name = (String) db.get("db_unique_name");
                            String hostname = (String) db.get("hostname");

                            try
                            {
				// A blank or missing ORACLE_HOME directory throws into the catch block, so this
				// database reports no rows and the run is unhealthy.
				if ( oracleHome.equals("") || ! new File(oracleHome).isDirectory()) {
					throw new Exception("ORACLE_HOME " + oracleHome + " does not exist!");
				}
           // The first branch takes, per PDB, the latest session_recid of a BACKUP PLUGGABLE
           // DATABASE operation with PDB-level backup pieces and reads the status of that
           // session's RMAN row: only FAILED gives 0, while COMPLETED and anything else give 1.
           // The second branch gives 1 to every PDB the first branch does not cover, so a PDB with
           // no such backup reads as 1. Each ',' column puts a comma between the fields for
           // parsing.
           sql_to_run = "set linesize 200;\\ncolumn metric format a50;\\ncolumn pdb_name format a50;\\n"+
                         "column status format a5;\\nselect 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',',\\n"+
                         "       f.pdb_name pdb_name,',',\\n"+
                         "       case\\n"+
                         "         when a.status like 'COMPLETED%' then '1'\\n"+
                         "         when a.status like 'FAILED'     then '0'\\n"+
                         "         else '1'\\n"+
                         "       end status\\n"+
                         "       from v\\$rman_status a,\\n"+
                         "            dba_pdbs f,\\n"+
                         "            (select max(d.session_recid) session_recid, c.con_id\\n"+
                         "                    from v\\$backup_piece b,\\n"+
                         "                         v\\$backup_datafile c,\\n"+
                         "                         v\\$rman_status d\\n"+
                         "                    where b.set_stamp = c.set_stamp\\n"+
                         "                          and b.set_count = c.set_count\\n"+
                         "                          and c.backed_by_pdb = 'YES'\\n"+
                         "                          and b.rman_status_recid = d.recid\\n"+
                         "                          and b.rman_status_stamp = d.stamp\\n"+
                         "                          and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n"+
                         "                    group by c.con_id) e\\n"+
                         "       where a.session_recid = e.session_recid\\n"+
                         "             and e.con_id = f.pdb_id\\n"+
                         "             and operation = 'RMAN'\\n"+
                         "union\\n"+
           "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',', pdb_name,',', '1' status\\n"+
                         "       from dba_pdbs\\n"+
                         "       where pdb_name not in\\n"+
                         "       (\\n"+
                         "        select f.pdb_name pdb_name\\n"+
                         "               from v\\$rman_status a,\\n"+
                         "                    dba_pdbs f,\\n"+
                         "                    (select max(d.session_recid) session_recid, c.con_id\\n"+
                         "                            from v\\$backup_piece b,\\n"+
                         "                                 v\\$backup_datafile c,\\n"+
                         "                                 v\\$rman_status d\\n"+
                         "                            where b.set_stamp = c.set_stamp\\n"+
                         "                                  and b.set_count = c.set_count\\n"+
                         "                                  and c.backed_by_pdb = 'YES'\\n"+
                         "                                  and b.rman_status_recid = d.recid\\n"+
                         "                                  and b.rman_status_stamp = d.stamp\\n"+
                         "                                  and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n"+
                         "                            group by c.con_id) e\\n"+
                         "               where a.session_recid = e.session_recid\\n"+
                         "                     and e.con_id = f.pdb_id\\n"+
                         "                     and operation = 'RMAN'\\n"+
                         "       );";

	
				// Unlike the v$pdbs query in PluggableDB, no timeout arguments are passed here.
				result = TFADbUtlHelper.runSql(oracleHome, sid, sql_to_run, "sysdba", owner);
				TFACLogger.handlerlogger.debug("Retval for PDBSs Backup Status: " + (String)result + " for DB: " + db_unique_name);
				// Each row needs three tokens of word characters, $ or dots separated by
				// whitespace, a comma and whitespace; e.g. HEALTH.DB.PDB_BACKUP_STATUS , PDB1 , 0
				// yields PDB1 as field 1 and 0 as field 2.
				for (ArrayList n : TFADbUtlHelper.getNGroups("([\\w\\$\\.]+)\\s+,\\s+([\\w\\$\\.]+)\\s+,\\s+(\\d+)\\s*", (String)result, 3))
				{
					record = new HashMap();
					record.put("data_type", handlerName);
					record.put("timestamp", timestamp);
					record.put("hostname", hostname);
					// Field 0, the metric name, is not stored; only the PDB name and the status
					// are kept.
					record.put("pdb_name" , n.get(1));
					record.put("container_name",db_unique_name);
					record.put("backup_status", n.get(2));

					// Update the server resource configuration
					String resource_type = "container_name" + "_INT_" + "pdb_name";
					// For container CDB1 and PDB PDB1 the id is CDB1_INT_PDB1, under the literal
					// type container_name_INT_pdb_name.
					String resource_id = record.get("container_name") + "_INT_" + (String) record.get("pdb_name");
					String handler = handlerName;
					String hostname1 = (String) record.get("hostname");
					if (!resource_map.containsKey(handler))
					{
						resource = new HashMap();
					}
					else
					{
						resource = (HashMap) resource_map.get(handler);
					}

					// A null hostname becomes an empty string so the key below is still well
					// formed.
					if (hostname1 == null)
					{

						hostname1 = "";
					}

					// One inner map under handlerName collects every resource seen this run, e.g.
					// container_name_INT_pdb_name_SEP_CDB1_INT_PDB1_SEP_hostname_SEP_host1, and it
					// is the only map given to purgeDeletedResources.
					resource.put(resource_type + "_SEP_" + resource_id + "_SEP_hostname" + "_SEP_" + hostname1, "T");
					resource_map.put(handler, resource);
					if (TFADbUtlIndexer.updateServerResource(record, resource_type, resource_id))
					{
						TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() succeeded.");
					}
					else
					{
						TFACLogger.handlerlogger.error("PluggableDB, updateServerResource() failed.");
					}


					// Keyed hostname_INT_resource_id, e.g. host1_INT_CDB1_INT_PDB1; a repeated key
					// keeps the last record.
					in_mem_results.put((String) record.get("hostname") + "_INT_" + resource_id, record);
					records.add(record);
				}
			}
			catch (Exception e)
			{
				// Log the failure, mark the run unhealthy and continue with the other databases.
				healthy = false;
				record = new HashMap();
				record.put("data_type",handlerName);
				record.put("timestamp", timestamp);
				record.put("hostname", hostname);
				record.put("pdb_name" , "-1");
				record.put("container_name",db_unique_name);
				record.put("backup_status", "-1");
				TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage() + ". record : " + record.entrySet());
			}

		}
		// Receives only the keys gathered from databases whose query succeeded in this run, so
		// nothing is purged when a query failed.
		if (!healthy)
		{
			TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() skipped, a database query failed.");
		}
		else if (TFADbUtlIndexer.purgeDeletedResources(resource_map))
		{
			TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() succeeded.");
		}
		else
		{
			TFACLogger.handlerlogger.error("PluggableDB, purgeDeletedResources() failed.");
		}

		List uniqueFieldList = new ArrayList();
		uniqueFieldList.add("timestamp");
		TFAHandler.indexUniqueData(records, uniqueFieldList, false);
		TFAHandler.indexInMem("PluggableDBBackup", handlerName, in_mem_results);

                // A failed database query leaves healthy false, and no healthy run is recorded.
                TFAHandler.setHandlerLastHealthyRun(handlerName, healthy);
                Global.dbUtlCrsResourceHash.put(handlerName, "true");
                Global.dbUtlHandlerHash.put(handlerName, "");
   }

}
