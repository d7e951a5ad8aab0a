/*
 * Collects the pluggable databases of every database returned by fetchDBs by running a sysdba
 * query of v$pdbs with a 10-second timeout. It builds one db_connection record per database and
 * one record per PDB with its open mode and last open time. Each PDB record updates its server
 * resource and adds a key to resource_map, which reaches purgeDeletedResources only when every
 * database query succeeded. The static discoveredPdbs set carries the previous run's PDB keys, and
 * any key absent from it starts the pdb_backup handler.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

public class PluggableDB extends TFAQueryLucene implements TFAHandler
{
	/**
	 * Keys of the form db_unique_name_pdbname seen on the last run; it is empty at class load, so
	 * on the first run every PDB found counts as new and pdb_backup is started.
	 */
	private static Set<String> discoveredPdbs = new HashSet<String>();

	public static void execute(String handlerName)
	{

		List dbs = fetchDBs();
		TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());
		if (dbs.size() == 0)
		{
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			return;
		}

		String sql_to_run = "";
		Object result = null;
		// Marked running here and cleared to an empty string at the end; the early return above
		// never sets it.
		Global.dbUtlHandlerHash.put(handlerName, "running");
		Date date = new Date();
		boolean healthy = true;
		HashMap record;
		HashMap resource;
		HashMap resource_map = new HashMap();
		Set new_pdbs = new HashSet();
		TFACLogger.handlerlogger.debug("Entering pdb Handler");
		// One timestamp is shared by every record of this run, and it is the unique field used
		// when indexing at the end.
		String timestamp = dateFormat.format(date);

		List records = new ArrayList();
		HashMap in_mem_results = new HashMap();
		HashMap in_mem_db_connection = new HashMap();
		boolean foundNewPDB = false;

		for (HashMap db : (List<HashMap>) dbs)
		{
			String sid = (String) db.get("oracle_sid");
			String owner = (String) db.get("oracle_owner");
			String oracleHome = (String) db.get("oracle_home");
			String db_name = (String) db.get("db_name");

			record = new HashMap();
			// Flag to check if the db connection worked
			record.put("data_type", "db_connection");
			record.put("db_unique_name", db.get("db_unique_name"));
			record.put("timestamp", timestamp);
			record.put("hostname", db.get("hostname"));
			// Starts as "0" and becomes "1" only when the query returns any text; if the
			// ORACLE_HOME check or the query throws, this record is never stored.
			record.put("connection", "0");
			try
			{
				// An empty or non-directory ORACLE_HOME sends this database to the catch block
				// like a query failure, which marks the run unhealthy.
				if ( oracleHome.equals("") || ! new File(oracleHome).isDirectory()) {
					throw new Exception("ORACLE_HOME " + oracleHome + " does not exist!");
				}
				sql_to_run = "set linesize 200;\\ncolumn name format a30;\\ncolumn open_mode format a30;\\ncolumn open_time format a50;\\nselect name,open_mode, open_time from v\\$pdbs;";
				result = TFADbUtlHelper.runSql(oracleHome, sid, sql_to_run, "sysdba", owner, 10L, TimeUnit.SECONDS);
				TFACLogger.handlerlogger.debug("Retval for PDBSs General Info: " + (String)result + " DB: " + (String)db.get("db_unique_name"));
				// Any output means the connection worked
				if(!((String)result).isEmpty())
					record.put("connection", "1");
				in_mem_db_connection.put((String) db.get("hostname") + "_INT_" + (String) db.get("db_unique_name"), record);
				// Now parsing the Pdb informations..
				for (ArrayList n : TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+)", (String)result, 3))
				{
					// Each row splits into three fields on runs of two or more whitespace
					// characters, so an open mode such as READ WRITE, with a single space, stays
					// one field; field 0 is the PDB name.
					String name = (String) n.get(0);
					// Open times are reported as UTC
					String dbtimezone = "+00:00";
					TFACLogger.handlerlogger.debug("Processing pdbName " + name);
					record = new HashMap();
					record.put("data_type",handlerName);
					record.put("timestamp", timestamp);
					record.put("hostname", db.get("hostname"));
					record.put("name", name);
					record.put("db_name", db_name);
					record.put("container_name", db.get("db_unique_name"));
					// When the open mode, the second field, reads MOUNTED there is no open time, and
					// last_open is stored as the text "NULL".
					if(((String)n.get(1)).contentEquals("MOUNTED"))
					{
						record.put("state_details", "MOUNTED");
						record.put("last_open", "NULL");
					}
					else
					{
						record.put("state_details", n.get(1));	
						record.put("last_open", n.get(2));
					}
					record.put("dbtimezone", dbtimezone);
					
					// Update the server resource configuration
					String resource_type = "container_name" + "_INT_" + "name";
					// For container CDB1 and PDB PDB1 the id is CDB1_INT_PDB1, while the type is
					// the literal text container_name_INT_name.
					String resource_id = record.get("container_name") + "_INT_" + (String) record.get("name");
					String handler = handlerName;
					String hostname = (String) record.get("hostname");
					if (!resource_map.containsKey(handler))
					{
						resource = new HashMap();
					}
					else
					{
						resource = (HashMap) resource_map.get(handler);
					}

					// A missing hostname becomes an empty string so the resource key below can
					// still be built.
					if (hostname == null)
					{

						hostname = "";
					}

					// All keys go into one inner map under handlerName, e.g.
					// container_name_INT_name_SEP_CDB1_INT_PDB1_SEP_hostname_SEP_host1; this map
					// lists the resources seen this run and is what purgeDeletedResources
					// receives.
					resource.put(resource_type + "_SEP_" + resource_id + "_SEP_hostname" + "_SEP_" + hostname, "T");
					resource_map.put(handler, resource);
					if (TFADbUtlIndexer.updateServerResource(record, resource_type, resource_id))
					{
						TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() succeeded.");
					}
					else
					{
						TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() failed.");
					}
					String db_pdb = (String)db.get("db_unique_name") + "_" + name;
					// Every PDB seen this run is collected, new or not, so the set can replace
					// discoveredPdbs at the end.
					new_pdbs.add(db_pdb);
					if (!discoveredPdbs.contains(db_pdb))
					{
						TFACLogger.handlerlogger.debug("New pdb discovered - DB:" + (String)db.get("db_unique_name") + " pdb name: " + name);
						foundNewPDB = true;
					}
					// Keyed hostname_INT_resource_id, e.g. host1_INT_CDB1_INT_PDB1; a repeated key
					// overwrites the earlier record.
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
				record.put("hostname", db.get("hostname"));
				record.put("name", "-1");
				record.put("db_name", db.get("db_name"));
				record.put("container_name", db.get("db_unique_name"));
				record.put("state_details", "-1");
				record.put("last_open","-1");
				TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage() + ". record : " + record.entrySet());

			}

		}
		// A database whose query failed reported none of its PDBs, so nothing is purged this run.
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
			TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() failed.");
		}

		List uniqueFieldList = new ArrayList();
		uniqueFieldList.add("timestamp");
		TFAHandler.indexUniqueData(records, uniqueFieldList, false);
		TFAHandler.indexInMem("PluggableDB", handlerName, in_mem_results);
		TFAHandler.indexInMem("PluggableDB", "db_connection", in_mem_db_connection);
		// While PluggableDBBackup.updatingPdbBackup is true nothing is started, and since the new
		// PDB still enters discoveredPdbs below, it will not trigger pdb_backup on a later run.
		if (!PluggableDBBackup.updatingPdbBackup && foundNewPDB)
		{
			TFACLogger.handlerlogger.info("New pdbs discovered, about to run pdb_backup handler.");
			TFADbUtlRunnerThread.runHandler("pdb_backup");
		}
		// Replace the old hashset with the new one
		discoveredPdbs = new_pdbs;
		TFAHandler.setHandlerLastHealthyRun(handlerName, healthy);
		Global.dbUtlCrsResourceHash.put(handlerName, "true");
		Global.dbUtlHandlerHash.put(handlerName, "");
	}

}
