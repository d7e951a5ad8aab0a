/*
 * Runs the CRS profile (-f) and runtime (-v) queries through the cluster SrvmHelper once CRS is
 * up. After both have run, it starts the crs_resource, asm_instance, db_instance and asm_diskgroup
 * handlers. Shared Global flags and a cycle counter pace the profile query, and calls in seconds
 * 31 to 59 of a minute do nothing but clear the running marker.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class SrvmHelper extends TFAQueryLucene implements TFAHandler
{

	/**
	 * Set only once both queries have run with CRS up and the dependent handlers have started.
	 * From then on every call returns at once, and a failure or CRS being down leaves it false so
	 * a later call retries.
	 */
	private static boolean ranOneTime = false;

	public static void execute(String handlerName)
	{
		if (ranOneTime)
			return;

		// run only between 0 and 30 seconds in a minute
		DateFormat dateFormat = new SimpleDateFormat("ss");
		Date date = new Date();
		// The "ss" pattern yields 00 to 59, so the window below spans 31 of the 60 seconds.
		int seconds = Integer.parseInt(dateFormat.format(date));
		try
		{

			if (seconds >= 0 && seconds <= 30)
			{
				Global.dbUtlHandlerHash.put(handlerName, "running");
				if (Properties.getInstance().getCRSHome() != null && Utilities.isCRSRunning())
				{
					TFACLogger.logger.debug("SrvmHelper querycrs, crsHome = " + Properties.getInstance().getCRSHome());

					// With a delay of 5, cycle 5 runs the profile query and resets the counter to
					// 1, and cycles 1 to 4 only increment it, so the query runs on every fifth
					// call with CRS up.
					if ((Global.getTfaDbUtlCrsProfileCycle() % Global.tfaDbUtlCrsProfileDelay) == 0)
					{
						if (Global.getTfaDbUtlCrsProfileCycle() == Global.tfaDbUtlCrsProfileDelay)
						{
							Global.setTfaDbUtlCrsProfileCycle(1);
						}
						else
						{
							Global.setTfaDbUtlCrsProfileCycle(Global.getTfaDbUtlCrsProfileCycle() + 1);
						}
						oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-f");
						Global.setTfaDbUtlCrsProfileRan(true);

						TFACLogger.logger.debug("SrvmHelper Handler querycrs, CRSCTL_PROFILE_FLAG");

					}
					else
					{
						Global.setTfaDbUtlCrsProfileCycle(Global.getTfaDbUtlCrsProfileCycle() + 1);
					}

					oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-v");
					Global.setTfaDbUtlCrsRuntimeRan(true);
					TFACLogger.logger.debug("SrvmHelper Handler querycrs, CRSCTL_RUNTIME_FLAG");

					// If the counter skipped the profile query and no earlier call set the flag,
					// both queries run now, so the first call with CRS up can finish the one-time
					// work.
					if (!Global.getTfaDbUtlCrsProfileRan() && Utilities.isCRSRunning())
					{
						oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-f");
						Global.setTfaDbUtlCrsProfileRan(true);

						TFACLogger.logger.debug("SrvmHelper Handler querycrs, CRSCTL_PROFILE_FLAG 1");
						oracle.cluster.cmdtools.SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-v");
						Global.setTfaDbUtlCrsRuntimeRan(true);
						TFACLogger.logger.debug("SrvmHelper Handler querycrs, CRSCTL_RUNTIME_FLAG 1");


					}

					// ranOneTime is set before the dependent handlers start, so a later call
					// cannot start them a second time.
					if (Global.getTfaDbUtlCrsProfileRan() && Global.getTfaDbUtlCrsRuntimeRan())
					{
						ranOneTime = true;
						TFADbUtlRunnerThread.runHandler("crs_resource");
						
						TFADbUtlRunnerThread.runHandler("asm_instance");
						
						TFADbUtlRunnerThread.runHandler("db_instance");
						TFADbUtlRunnerThread.runHandler("asm_diskgroup");
					}
					else
					{
						TFACLogger.logger.info("SrvmHelper skipping handlers, CRS profile/runtime not ready.");
					}

				}
				else
				{
					TFACLogger.handlerlogger.info("SrvmHelper completed, CRS is down.");
					// Clearing both flags means the next call with CRS up redoes both queries
					// before the handlers start.
					Global.setTfaDbUtlCrsProfileRan(false);
					Global.setTfaDbUtlCrsRuntimeRan(false);
				}

			}
		}
		catch (Exception ex)
		{
			if (ex.getMessage() != null)
			{
				TFACLogger.handlerlogger.error("Exception in SrvmHelper : " + ex.getMessage());
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				TFACLogger.handlerlogger.debug("SrvmHelper stacktrace " + exceptionAsString);
			}
			else
			{
				TFACLogger.handlerlogger.error("Exception in SrvmHelper.");
				ex.printStackTrace();
			}

		}
		finally
		{
			// Runs on every path past the ranOneTime check, including calls outside the time
			// window that never set the running marker.
			Global.dbUtlHandlerHash.put(handlerName, "");
		}
	}
}
