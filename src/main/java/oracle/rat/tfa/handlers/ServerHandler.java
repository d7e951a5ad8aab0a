/*
 * Collects the server's domain name, OS name and OS version by running shell commands chosen from
 * the os.name property. It then adds the hostname, a server data_type, the run timestamp and the
 * default time zone ID, and indexes the map in both TFADbUtlHelper and LuceneCache with timestamp
 * as the unique field. Any exception is caught and logged, so a failure only skips this run.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class ServerHandler extends TFAQueryLucene implements TFAHandler
{

	public static void execute(String handlerName)
	{
		try
		{
			String osName = System.getProperty("os.name").toLowerCase();
			HashMap cmds = new HashMap();
			HashMap data = null;
			Date date = new Date();
			String timestamp = dateFormat.format(date);
			String tzone = Calendar.getInstance().getTimeZone().getID();
			// Windows and AIX add no commands to cmds; only other systems get OS-specific
			// commands.
			if (!osName.contains("windows"))
			{
				if (osName.contains("solaris") || osName.contains("sunos"))
				{
					cmds.put("domainname", HandlersUtil.getCommandLocation("domainname"));
					cmds.put("osname", HandlersUtil.getCommandLocation("uname") + " -s");
					cmds.put("down", HandlersUtil.getCommandLocation("last") + " reboot -n 10 | " + HandlersUtil.getCommandLocation("grep") + " down");
					cmds.put("boot", HandlersUtil.getCommandLocation("last") + " reboot -n 10 | " + HandlersUtil.getCommandLocation("grep") + " \"system boot\"");
					cmds.put("osversion", HandlersUtil.getCommandLocation("uname") + " -r");
				}
				else if (osName.contains("aix"))
				{
					// No commands are collected on AIX
				}
				else
				{
					cmds.put("domainname", HandlersUtil.getCommandLocation("hostname") + " -d");
					cmds.put("osname", HandlersUtil.getCommandLocation("uname") + " -o");
					cmds.put("down", HandlersUtil.getCommandLocation("last") + " -x shutdown -n 10 | " + HandlersUtil.getCommandLocation("grep") + " shutdown");
					cmds.put("boot", HandlersUtil.getCommandLocation("last") + " -x reboot -n 10 | " + HandlersUtil.getCommandLocation("grep") + " reboot");
					cmds.put("osversion", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("cat") + " /etc/*-release | " +
							HandlersUtil.getCommandLocation("grep") + " -E " + "\"(^VERSION=|release)\" | " +
							HandlersUtil.getCommandLocation("tail") + " -1"});
				}

			}

			data = HandlersUtil.exec2Cmds(cmds);
			data.put("hostname", Global.myhostname);
			data.put("data_type", "server");
			data.put("timestamp", timestamp);
			data.put("timezone", tzone);
			// The down and boot commands still run, but their output is dropped before indexing.
			data.remove("down");
			data.remove("boot");
			List uniqueFieldList = new ArrayList();
			uniqueFieldList.add("timestamp");
			TFADbUtlHelper.indexUniqueFields(data, uniqueFieldList, false, null, null);
			LuceneCache.indexUniqueFields(data, uniqueFieldList, false);

		}
		catch (Exception ex)
		{
			// The stack trace is written at debug level only when the exception carries a message.
			if (ex.getMessage() != null)
			{
				TFACLogger.handlerlogger.error("Exception in ServerHandler : " + ex.getMessage());
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				TFACLogger.handlerlogger.debug("ServerHandler stacktrace " + exceptionAsString);
			}
			else
			{
				TFACLogger.handlerlogger.error("Exception in ServerHandler.");
			}
		}
	}
}
