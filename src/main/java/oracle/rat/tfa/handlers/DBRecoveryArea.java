package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * DBRecoveryArea collects the Recovery Area use data of the databases on this node.
 * The records are indexed and loaded into the memory index.
 */
public class DBRecoveryArea extends TFAQueryLucene implements TFAHandler {
	
	/**
	 * Runs one collection pass for this data_type. With no registered databases it returns before
	 * marking the handler running.
	 */
	public static void execute(String data_type) { 
		// Fetch dbs registered on this node 
		List hdb = DBRecoveryArea.fetchDBs();
		TFACLogger.handlerlogger.debug("Fetched dbs :"+hdb.size()); 
		
		if (hdb.size() == 0) {
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			return;
		}
				
		// Mark this handler as running
		Global.dbUtlHandlerHash.put(data_type, "running");
		boolean healthFlag = true;

		// Columns are separated by " | " so the nine-group pattern below can split each row. Sizes
		// go from bytes to MB: a 10737418240 byte limit gives 10240, and 40 percent used of it
		// gives 4096 MB. The escaped newline and dollar sequences reach runSql exactly as written
		// here.
		String sqlfra="set linesize 1000\\nset colsep ' | '\\n"
				+ "select a.name, (a.space_limit)/(1024*1024)SPACE_LIMIT, "
				+ "b.file_type,((b.PERCENT_SPACE_USED/100)*a.SPACE_LIMIT)/(1024*1024)  TOTAL_SPACE_USED, "
				+ "b.PERCENT_SPACE_USED TOTAL_PERCENT_SPACE_USED, "
				+ "((b.PERCENT_SPACE_RECLAIMABLE/100)*a.SPACE_LIMIT)/(1024*1024) space_reclaimable,"
				+ "b.PERCENT_SPACE_RECLAIMABLE, "
				+ "(((b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE)/100)*a.SPACE_LIMIT)/(1024*1024), "
				+ "b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE "
				+ "PERCENT_SPACE_USED "
				+ "from V\\$RECOVERY_FILE_DEST a, V\\$FLASH_RECOVERY_AREA_USAGE b "
				+ "order by b.file_type;";

		String data_timestamp = DBRecoveryArea.dateFormat.format(new Date());
		List ldatavals = new ArrayList();
		HashMap ldatavalsMap = new HashMap();
		
		List ldatavals1 = new ArrayList();
		HashMap ldatavalsMap1 = new HashMap();
		
		for (Iterator i = hdb.iterator(); i.hasNext();) { 			
			HashMap hvalues = (HashMap)i.next();
	
			String sid = (String)hvalues.get("oracle_sid");
			String ouser = (String)hvalues.get("oracle_owner");
			String oh = (String)hvalues.get("oracle_home");
			String hn = (String)hvalues.get("hostname");
			String dbName = (String)hvalues.get("db_name");
			String dbUniqueName = (String)hvalues.get("db_unique_name");
			String output;
			double used_percentage=0;
			
			try {
							 
				// Execute the sql on the sid/ouser/oh                                                       
				output = TFADbUtlHelper.runSql(oh,sid,sqlfra,"sysdba",ouser);
				TFACLogger.isalogger.debug("Reval: "+output+"handler->"+DBRecoveryArea.className);
				
				// raw getNGroups output format 
				// [[a.name ,  a.space_limit , b.file_type , total_used, PERCENT_SPACE_USED , reclaimable , b.PERCENT_SPACE_RECLAIMABLE , non useable reclaim , non reclaimable pct]]
				List ll = TFADbUtlHelper.getNGroups ("(.+?)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+)",output,9);
				
				for (Iterator j = ll.iterator(); j.hasNext();) { 				   
					ArrayList lrslt = (ArrayList)j.next();
					HashMap ddbhash = new HashMap();
					ddbhash.put("data_type", data_type);
					ddbhash.put("timestamp", data_timestamp);
					ddbhash.put("hostname", hn);
					ddbhash.put("db_name", dbName);
					ddbhash.put("db_unique_name", dbUniqueName);
					ddbhash.put("name", ((String)lrslt.get(0)).trim()); 
					ddbhash.put("space_limit_mb", ((String)lrslt.get(1)).trim()); 
					// Spaces in the file type become underscores, e.g. "ARCHIVED LOG" becomes
					// "ARCHIVED_LOG".
					ddbhash.put("file_type", ((String)lrslt.get(2)).trim().replace(" ", "_")); 
					ddbhash.put("total_used", ((String)lrslt.get(3)).trim());
					ddbhash.put("reclaimable", ((String)lrslt.get(5)).trim());					
					ddbhash.put("used_pct", ((String)lrslt.get(8)).trim());
		
					// The key holds the file_type, so each row of one database keeps its own entry.
					ldatavalsMap.put(ddbhash.get("hostname")+sid+"_INT_"+ddbhash.get("name")+"_INT_"+ddbhash.get("file_type")+"_INT_"+ddbhash.get("db_unique_name")+"_INT_"+ddbhash.get("db_name"),ddbhash);
					ldatavals.add(ddbhash);				
					
					// Adds the per-file-type non-reclaimable percentages, e.g. 12.5 + 30 gives
					// 42.5 for the fra_used record. A non-numeric value throws and sends this
					// database to the catch block.
					used_percentage += Double.valueOf(((String)lrslt.get(8)).trim());
				}
				
				HashMap ddbhash1 = new HashMap();
				ddbhash1.put("data_type", "fra_used");
				ddbhash1.put("timestamp", data_timestamp);
				ddbhash1.put("hostname", hn);
				ddbhash1.put("db_name", dbName);
				ddbhash1.put("db_unique_name", dbUniqueName);
				ddbhash1.put("fra_used_pct", String.valueOf(used_percentage));
				ldatavalsMap1.put(ddbhash1.get("hostname")+sid+"_INT_"+ddbhash1.get("db_unique_name")+"_INT_"+ddbhash1.get("db_name"),ddbhash1);
				ldatavals1.add(ddbhash1);
			} 
			catch (Exception e) { 
				// A failure is logged, marks the run unhealthy, and the loop goes on with the next
				// database.
				TFACLogger.handlerlogger.debug("Exception running "+DBRecoveryArea.className+" handler "+e.getMessage());
				healthFlag = false;
				
				HashMap ddbhash = new HashMap();
				ddbhash.put("data_type", data_type);
				ddbhash.put("timestamp", data_timestamp);
				ddbhash.put("hostname", hn);
				ddbhash.put("db_name", dbName);
				ddbhash.put("db_unique_name", dbUniqueName);
				ddbhash.put("name","-1" ); 
				ddbhash.put("space_limit_mb","-1"); 
				ddbhash.put("file_type", "-1"); 
				ddbhash.put("total_used","-1");
				ddbhash.put("reclaimable","-1");					
				ddbhash.put("used_pct","-1");				
			} 			
		}
		
		List lindxFlds = new ArrayList();
		lindxFlds.add("timestamp");
		
		TFAHandler.indexUniqueData (ldatavals,lindxFlds,false);
		TFAHandler.indexUniqueData (ldatavals1,lindxFlds,false);
		TFAHandler.indexInMem("DBRecoveryArea",data_type,ldatavalsMap);
		TFAHandler.indexInMem("DBRecoveryAreaFraUsed","fra_used",ldatavalsMap1);
		// Failures are caught per database; a run with one is not reported healthy.
		TFAHandler.setHandlerLastHealthyRun(data_type,healthFlag);
		
		// CRS resource availability - assuming if dbs are available, the resource is available 
		Global.dbUtlCrsResourceHash.put(data_type, "true");		
		// Set the dbHandlerhash to "" for the handler indicating that it is completed
		Global.dbUtlHandlerHash.put(data_type, "");		
	}
}
