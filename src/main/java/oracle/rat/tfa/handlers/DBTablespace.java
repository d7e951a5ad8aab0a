/*
 * Collects tablespace usage for every database registered on this node by running one query per
 * database as sysdba, parsing each output row into a record, indexing the records and loading them
 * into the memory index. Each parsed row also updates a server resource and adds its key to a
 * per-run resource list, which is then handed to the purge step. After indexing, stored records of
 * this data type and host are deleted when their db_name is not among the databases that returned
 * rows. The global handler hash reads "running" during the work and "" at the end, and the static
 * firstRun flag delays only the first call.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * DBTablespace collects the Tablespace data of the databases on this node.
 * The records are indexed and loaded into the memory index.
 */
public class DBTablespace extends TFAQueryLucene implements TFAHandler {
	
	// True until the first run, which waits before querying
	public static boolean firstRun = true;
	
	public static void execute(String data_type) { 
		// Fetch dbs registered on this node 
		List hdb = DBTablespace.fetchDBs();    
		TFACLogger.handlerlogger.debug("Fetched dbs :"+hdb.size()); 
		
		// Returning here skips the "running" mark, the health update and the CRS flag, so none of
		// them changes on a node with no databases.
		if (hdb.size() == 0) {
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			return;
		}
		
		// Mark this handler as running
		Global.dbUtlHandlerHash.put(data_type, "running");
		// Set to false when the query or parsing of any database throws; the value is passed to
		// setHandlerLastHealthyRun after indexing.
		boolean healthFlag = true;
				
		String output;						
		// Maps the handler's data_type to a map of the resource keys seen in this run, each with
		// the value "T"; purgeDeletedResources receives it.
		HashMap dbList = new HashMap();
		// Maps db_name to hostname only for databases that returned at least one row; two
		// databases with the same db_name share one entry, and the last host wins.
		HashMap hostToDBMap = new HashMap();
		
		TFACLogger.handlerlogger.debug("Entering db_tablespace Handler");

		// Wait on the first run
		if (firstRun) {
			try {
				// Only the first call waits ten seconds; an interrupt restores the thread's flag,
				// and firstRun is cleared either way.
				TimeUnit.SECONDS.sleep(10);
			} catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
			}
			firstRun=false;
		}	
			
		// With headings off the output holds only data rows. Sizes go from blocks to GB, for
		// example 131072 used blocks × 8192 bytes = 1 GB, and against a 4 GB max_size that gives
		// pct 25. Files with maxbytes 0 count their current bytes, UNDO tablespaces are left out,
		// and TYPE is 'pdb' when the container name appears in v$pdbs.
		String sql="set linesize 1000\\nset heading off\\ncol max_size format 999,999 heading 'MAX SIZE(GB)'\\ncol pct format 999.999 heading 'TOTAL|PCT USED'\\ncol used_space format 999,999.99 heading 'USED|SPACE(GB)'\\ncol current_size format 999,999.99 heading 'CURRENT|SIZE(GB)'\\ncol name format a30\\nselect a.name, b.tablespace_name, (b.tablespace_size*d.block_size)/(1024*1024*1024) CURRENT_SIZE, (b.used_space*d.block_size)/(1024*1024*1024) used_space,c.max_size/(1024*1024*1024) max_size, 100*(b.used_space*d.block_size/c.max_size) pct, (case when a.name in (select name from v\\$pdbs) then 'pdb' else 'cdb' END) TYPE from v\\$containers a,cdb_tablespace_usage_metrics b, (select con_id, tablespace_name, sum(decode(maxbytes,0,bytes,maxbytes)) max_size  from cdb_data_files group by con_id, tablespace_name) c,  cdb_tablespaces d  where a.con_id = b.con_id and b.con_id = c.con_id  and b.con_id = d.con_id  and b.tablespace_name = c.tablespace_name  and b.tablespace_name = d.tablespace_name  and d.contents != 'UNDO'  order by a.name, b.tablespace_name;";

		String data_timestamp = null;        
		data_timestamp = dateFormat.format(new Date());
		
		List ldatavals = new ArrayList();
		HashMap ldatavalsMap = new HashMap();
		
		for (Iterator i = hdb.iterator(); i.hasNext();) { 
			HashMap hvalues = (HashMap)i.next();
			if (firstRun) firstRun=false;
			String sid = (String)hvalues.get("oracle_sid");
			String ouser = (String)hvalues.get("oracle_owner");
			String oh = (String)hvalues.get("oracle_home");
			String hn = (String)hvalues.get("hostname");
			String dbName = (String)hvalues.get("db_name"); 
			String dbUniqueName = (String)hvalues.get("db_unique_name"); 			
			// Missing names become "" so the keys and records do not carry "null".
			if (dbName == null)dbName="";
			if (dbUniqueName == null)dbUniqueName="";
			
			try {
				File f = new File(oh);
				// The home must be a non-empty existing directory, or the database takes the
				// failure path below without running the query.
				if (oh.equals("") || !f.isDirectory()) throw new Exception ("ORACLE_HOME "+oh+" does not exist!");
				// Execute the sql on the sid/ouser/oh  
				output = TFADbUtlHelper.runSql(oh,sid,sql,"sysdba",ouser);
				TFACLogger.handlerlogger.debug("Query for oracle_sid " + sid + " => " + sql); 
				TFACLogger.handlerlogger.debug("Retval: "+output+"handler->"+DBTablespace.className+dbName);
				
				//output format - name,tablespace_name,tablespace_size,used_space,max_size,pct,type
				List ll = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s+(.+)",output,7);
				
				// Parse and add to list 
				for (Iterator j = ll.iterator(); j.hasNext();) { 				
					ArrayList lrslt = (ArrayList)j.next();
					HashMap ddbhash = new HashMap();
					ddbhash.put("data_type", data_type);
					ddbhash.put("timestamp", data_timestamp);
					ddbhash.put("hostname", hn);
					ddbhash.put("db_name", dbName);
					ddbhash.put("db_unique_name", dbUniqueName);
					// Group 0 is the container name and 6 the TYPE column; groups 3 and 4, used
					// space and max size, are not stored.
					ddbhash.put("pdb_name", lrslt.get(0)); 
					ddbhash.put("tablespace", lrslt.get(1));
					// size_gb takes index 2, the CURRENT_SIZE column.
					ddbhash.put("size_gb", lrslt.get(2));
					ddbhash.put("used_pct",lrslt.get(5));
					ddbhash.put("type", lrslt.get(6));
					
					// Server resource
					String currentResKeyFields = "db_name_INT_pdb_name";
					// For example, "ORCL_INT_PDB1" for database ORCL and container PDB1.
					String currentResKeyVals = ddbhash.get("db_name")+"_INT_"+ddbhash.get("pdb_name");
					String currentResHandler = data_type;
					String currHostName = (String)ddbhash.get("hostname");
					HashMap ltemp = null;
					if ( !dbList.containsKey(currentResHandler) ) {
						ltemp = new HashMap();
					} else {
						ltemp = (HashMap)dbList.get(currentResHandler);
					}
					
					currHostName = (currHostName!=null) ? currHostName:"";
					// Gives keys such as
					// "db_name_INT_pdb_name_SEP_ORCL_INT_PDB1_SEP_hostname_SEP_node1".
					ltemp.put(currentResKeyFields+"_SEP_"+currentResKeyVals+"_SEP_hostname_SEP_"+currHostName,"T");
					hostToDBMap.put(dbName, hn);
					
					
					dbList.put(currentResHandler,ltemp);
							
					// The result is only logged; the row is still indexed when the update fails.
					if (TFADbUtlIndexer.updateServerResource(ddbhash,currentResKeyFields,currentResKeyVals))
						TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() succeeded.");
					else
						TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() failed.");
					//End server resource 
					
					ldatavalsMap.put(ddbhash.get("hostname")+sid+"_INT_"+ddbhash.get("tablespace")+"_INT_"+currentResKeyVals,ddbhash);
					TFACLogger.handlerlogger.debug("DBTablespace, recordsMap added key = "+ddbhash.get("hostname")+"_INT_"+ddbhash.get("tablespace")+"_INT_"+currentResKeyVals+". entrySet => "+ddbhash.entrySet());
					ldatavals.add(ddbhash);
					
				}		
			} catch (Exception e) { 
				// The loop goes on with the next database, and the rows already parsed for other
				// databases stay in the lists.
				TFACLogger.handlerlogger.debug("Exception running "+DBTablespace.className+" db_name "+dbName+" handler "+e.getMessage());
				healthFlag = false;
				HashMap ddbhash = new HashMap();
				ddbhash.put("data_type", data_type);
				ddbhash.put("timestamp", data_timestamp);
				ddbhash.put("hostname", hn);
				ddbhash.put("db_name", dbName); 	
				ddbhash.put("db_unique_name", dbUniqueName); 	
				ddbhash.put("pdb_name","-1" ); 
				ddbhash.put("tablespace","-1");
				ddbhash.put("size_gb","-1");
				ddbhash.put("used_pct","-1");
				ddbhash.put("type", "-1");						
			}
		}
		
		// Remove server resources that were not reported in this run
		if (TFADbUtlIndexer.purgeDeletedResources(dbList))
			TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() succeeded.");
		else
			TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() failed.");
		
		List lindxFlds = new ArrayList();
		lindxFlds.add("timestamp");
		// Each record is indexed with timestamp as its index field.
		TFAHandler.indexUniqueData (ldatavals,lindxFlds,false);
		TFAHandler.indexInMem("DBTablespace",data_type,ldatavalsMap);
		TFACLogger.handlerlogger.debug("DBTablespace, total recordsMap  => "+ldatavalsMap.size());
		
		TFAHandler.setHandlerLastHealthyRun(data_type,healthFlag);

		
		// Delete records of this host that belong to databases not reported in this run
		for (Iterator itr = hostToDBMap.keySet().iterator(); itr.hasNext();) {
			String dbname = (String)itr.next();
			String hostname = (String)hostToDBMap.get(dbname);
			HashMap params = new HashMap();
			params.put("data_type", data_type);
			params.put("hostname", hostname);
			params.put("!db_name",dbname);
			// Errors from the check or the delete are swallowed so the other databases are still
			// processed. Records of the other databases of this run are kept.
			try{
				// Each pass fetches up to 100000 entries of this data type and host, so a record
				// of an unreported database can turn up in more than one pass of the outer loop.
				for (HashMap<String, String> record : TFADbUtlHelper.getIndexEntry((HashMap<String, String>) params, false, 100000, null, null, false)) {
					if (!hostToDBMap.containsKey(record.get("db_name"))) {
						TFADbUtlHelper.deleteDocument(record);
						TFACLogger.handlerlogger.debug("DBBackUp, deleted records w/o a parent.");
					}
				}
			}catch(Exception e){
			}
		}
		
		// CRS resource availability - assuming if dbs are available, the resource is available 
		Global.dbUtlCrsResourceHash.put(data_type, "true");		
		// Set the dbHandlerhash to "" for the handler indicating that it is completed
		Global.dbUtlHandlerHash.put(data_type, ""); 	
	}
}
