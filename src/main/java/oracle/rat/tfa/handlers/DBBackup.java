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
 * DBBackup collects the latest RMAN backup job of each input type (ARCHIVELOG, DB FULL, DB INCR,
 * ...) of the databases on this node, with its status and end time. The records are indexed and
 * loaded into the memory index.
 */
public class DBBackup extends TFAQueryLucene implements TFAHandler {

	/**
	 * Runs one collection pass for this data_type. With no registered databases it returns before
	 * marking the handler running.
	 */
	public static void execute(String data_type) {
		// Fetch dbs registered on this node
		List hdb = DBBackup.fetchDBs();
		TFACLogger.handlerlogger.debug("Fetched dbs :"+hdb.size());

		if (hdb.size() == 0) {
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			return;
		}

		// Mark this handler as running
		Global.dbUtlHandlerHash.put(data_type, "running");
		boolean healthFlag = true;

		// The last job of each input type; a job still running reports the current time as its
		// end time.
		String sqlbkp="set linesize 1000\\nset colsep ' | '\\n"
				+ "select input_type, status, to_char(nvl(end_time, sysdate), 'YYYY-MM-DD HH24:MI:SS') end_time "
				+ "from V\\$RMAN_BACKUP_JOB_DETAILS "
				+ "where session_key in (select max(session_key) from V\\$RMAN_BACKUP_JOB_DETAILS group by input_type) "
				+ "order by input_type;";

		String data_timestamp = DBBackup.dateFormat.format(new Date());
		List ldatavals = new ArrayList();
		HashMap ldatavalsMap = new HashMap();

		for (Iterator i = hdb.iterator(); i.hasNext();) {
			HashMap hvalues = (HashMap)i.next();

			String sid = (String)hvalues.get("oracle_sid");
			String ouser = (String)hvalues.get("oracle_owner");
			String oh = (String)hvalues.get("oracle_home");
			String hn = (String)hvalues.get("hostname");
			String dbName = (String)hvalues.get("db_name");
			String dbUniqueName = (String)hvalues.get("db_unique_name");

			try {
				String output = TFADbUtlHelper.runSql(oh,sid,sqlbkp,"sysdba",ouser);
				TFACLogger.handlerlogger.debug("Retval: "+output+"handler->"+DBBackup.className);

				// [[input_type, status, end_time]]
				List ll = TFADbUtlHelper.getNGroups("(.+?)\\s+\\|\\s*(.+?)\\s+\\|\\s*(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)",output,3);

				for (Iterator j = ll.iterator(); j.hasNext();) {
					ArrayList lrslt = (ArrayList)j.next();
					HashMap ddbhash = new HashMap();
					ddbhash.put("data_type", data_type);
					ddbhash.put("timestamp", data_timestamp);
					ddbhash.put("hostname", hn);
					ddbhash.put("db_name", dbName);
					ddbhash.put("db_unique_name", dbUniqueName);
					ddbhash.put("type", ((String)lrslt.get(0)).trim());
					ddbhash.put("status", ((String)lrslt.get(1)).trim());
					ddbhash.put("end_time", lrslt.get(2));

					ldatavalsMap.put(ddbhash.get("hostname")+sid+"_INT_"+ddbhash.get("type")+"_INT_"+ddbhash.get("db_unique_name")+"_INT_"+ddbhash.get("db_name"),ddbhash);
					ldatavals.add(ddbhash);
				}
			}
			catch (Exception e) {
				// A failure is logged, marks the run unhealthy, and the loop goes on with the next
				// database.
				TFACLogger.handlerlogger.debug("Exception running "+DBBackup.className+" handler "+e.getMessage());
				healthFlag = false;
			}
		}

		List lindxFlds = new ArrayList();
		lindxFlds.add("timestamp");

		TFAHandler.indexUniqueData (ldatavals,lindxFlds,false);
		TFAHandler.indexInMem("DBBackup",data_type,ldatavalsMap);
		TFAHandler.setHandlerLastHealthyRun(data_type,healthFlag);

		Global.dbUtlCrsResourceHash.put(data_type, "true");
		// Set the dbHandlerhash to "" for the handler indicating that it is completed
		Global.dbUtlHandlerHash.put(data_type, "");
	}
}
