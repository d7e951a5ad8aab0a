/*
 * Builds a log4j2 setup in code at runtime, routing eleven named loggers to a console appender and
 * five size-rolled files in one log directory, and lets callers change a logger's level
 * afterwards. init() must run first: it fills the short-name map, creates and starts each
 * appender, registers it with the live Configuration, binds LoggerConfigs to it, and then calls
 * updateLoggers. The static Logger fields are fetched at class load but only pick up these configs
 * after init's final updateLoggers. updateLogLevel, getLoggerMap, getLevels and isValidLevel read
 * or change the state that init sets up, and Global.kvStr receives each level change.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import oracle.rat.tfa.analysis.Globals.Global;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.status.StatusLogger;

public class TFACLogger {
	public static final Logger logger = LogManager.getLogger("TFACDefaultLogger");
	public static final Logger console = LogManager.getLogger("TFACConsoleLogger");
	public static final Logger alertlogger = LogManager.getLogger("TFACAlertLogger");
	public static final Logger clientlogger = LogManager.getLogger("TFACClientLogger");
	public static final Logger scanlogger = LogManager.getLogger("TFACScanLogger");
	public static final Logger inventorylogger = LogManager.getLogger("TFACInventoryLogger");
	public static final Logger collectionlogger = LogManager.getLogger("TFACCollectionLogger");
	public static final Logger isalogger = LogManager.getLogger("TFACIsaLogger");
	public static final Logger handlerlogger = LogManager.getLogger("TFACHandlerLogger");
	public static final Logger indexlogger = LogManager.getLogger("TFACIndexLogger");
	public static final Logger statlogger = LogManager.getLogger("TFACStatLogger");
	
	/**
	 * Owner read-write, group read-only, others nothing; passed to the file appenders only on
	 * non-Windows hosts.
	 */
	private final static String posixPerms = "rw-r-----";

	/**
	 * Maps short user-facing names to logger names; MAIN and OTHER both resolve to the default
	 * logger. It is filled only by init, so before that getLoggerMap returns an empty map.
	 */
	private static HashMap<String, String> LoggerMap = new HashMap<String, String>();
	
	/**
	 * Ordered from least to most verbose; the strings match log4j Level names exactly, and
	 * isValidLevel checks against them case-sensitively.
	 */
	private static String[] levels = {"FATAL", "ERROR" , "WARN", "INFO", "DEBUG", "TRACE" };
	
	/**
	 * Each appender is started before it is added, and every LoggerConfig is registered before the
	 * single updateLoggers call at the end. Running this again would build new appenders with the
	 * same names against the same Configuration.
	 */
	public static void init() {
		
		LoggerMap.put("MAIN", "TFACDefaultLogger");
		LoggerMap.put("OTHER", "TFACDefaultLogger");
		LoggerMap.put("CONSOLE", "TFACConsoleLogger");
		LoggerMap.put("CLIENT","TFACClientLogger");
		LoggerMap.put("ALERT","TFACAlertLogger");
		LoggerMap.put("SCAN","TFACScanLogger");
		LoggerMap.put("INVENTORY","TFACInventoryLogger");
		LoggerMap.put("COLLECT","TFACCollectionLogger");
		LoggerMap.put("ISA", "TFACIsaLogger");
		LoggerMap.put("HANDLER", "TFACHandlerLogger");
		LoggerMap.put("INDEX", "TFACIndexLogger");
		LoggerMap.put("ALL", "ALL");
		LoggerMap.put("STAT", "TFACStatLogger");
		
		StatusLogger.getLogger().setLevel(Level.INFO);
		
		// false asks for the caller's context rather than the current one; the cast assumes the
		// log4j2 core implementation is the active backend.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		final Configuration configuration = context.getConfiguration();
		
		// Lines carry millisecond time with zone, a left-padded five-character level,
		// process-thread ids, the simple class name, and any throwable cut to 25 lines.
		String pattern = "[%date{yyyy-MM-dd HH:mm:ss.SSS z}] [%-5level] [%pid-%tid] [%class{1}] %msg%n%throwable{25}";

		PatternLayout layout = PatternLayout.newBuilder()
				.withConfiguration(configuration)
				.withPattern(pattern).build();

		// Alert files roll at 10 MB; main, client, isa and stat roll at 5 MB.
		SizeBasedTriggeringPolicy policyalert = SizeBasedTriggeringPolicy.createPolicy("10 MB");
		SizeBasedTriggeringPolicy policymain = SizeBasedTriggeringPolicy.createPolicy("5 MB");
		SizeBasedTriggeringPolicy policyclient = SizeBasedTriggeringPolicy.createPolicy("5 MB");
		SizeBasedTriggeringPolicy policyisa = SizeBasedTriggeringPolicy.createPolicy("5 MB");
		SizeBasedTriggeringPolicy policystat = SizeBasedTriggeringPolicy.createPolicy("5 MB");
		
		// One strategy instance is shared by all five file appenders; each keeps up to 10
		// archives, numbered through the %i in its file pattern.
		DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
				.withConfig(configuration)
				.withMax("10")
				.build();

		String logDir="";
		// root, or any user in support mode, writes to the base log directory. Anyone else gets a
		// per-user subdirectory: for base D and user u the files land in D/tfactl/user_u.
		if(Properties.getUserName().equals("root") || Properties.isSupportMode())
			logDir=Properties.logDir;
		else
			logDir= Properties.logDir+ File.separator+"tfactl"+File.separator+"user_"+Properties.getUserName();
		
		String mainFile = logDir + File.separator + "tfa_main.trc";
		String clientFile = logDir + File.separator + "tfa_client.trc";
		String alertFile = logDir + File.separator + "tfa_alert.log";
		String isaFile = logDir + File.separator + "tfa_isa.trc";
		String statFile = logDir + File.separator + "tfa_stat.trc";
		
		ConsoleAppender consoleAppender = ConsoleAppender.newBuilder()
        .setConfiguration(configuration)
        .withName("TFACConsoleAppender")
        .withLayout(layout)
        .build();
		
		consoleAppender.start();
		
		configuration.addAppender(consoleAppender);
		
        // The Windows and non-Windows builders for each file appender are identical except that
        // only the non-Windows branch sets POSIX file permissions.
        RollingRandomAccessFileAppender defaultAppender = null;
        
        if(Properties.isWindows())
        {
        	defaultAppender = RollingRandomAccessFileAppender.newBuilder()
    		.setConfiguration(configuration)
    		.withName("TFACDefaultFileAppender")
    		.withLayout(layout)
    		.withFileName(mainFile)
    		.withFilePattern(logDir + File.separator + "tfa_main_%i.trc")
    		.withPolicy(policymain)
    		.withStrategy(strategy)
    		.build();
        }
        else
        {
        	defaultAppender = RollingRandomAccessFileAppender.newBuilder()
    		.setConfiguration(configuration)
    		.withName("TFACDefaultFileAppender")
    		.withLayout(layout)
    		.withFileName(mainFile)
    		.withFilePattern(logDir + File.separator + "tfa_main_%i.trc")
    		.withPolicy(policymain)
    		.withStrategy(strategy)
    		.withFilePermissions(posixPerms)
    		.build();
        }
		
		defaultAppender.start();
		
		configuration.addAppender(defaultAppender);
		
		RollingRandomAccessFileAppender clientFileAppender = null;
		if(Properties.isWindows())
		{
			clientFileAppender = RollingRandomAccessFileAppender.newBuilder()
		    		.setConfiguration(configuration)
		    		.withName("TFACClientFileAppender")
		    		.withLayout(layout)
		    		.withFileName(clientFile)
		    		.withFilePattern(logDir + File.separator + "tfa_client_%i.trc")
		    		.withPolicy(policyclient)
		    		.withStrategy(strategy)
		    		.build();
		}
		else
		{
			clientFileAppender = RollingRandomAccessFileAppender.newBuilder()
		    		.setConfiguration(configuration)
		    		.withName("TFACClientFileAppender")
		    		.withLayout(layout)
		    		.withFileName(clientFile)
		    		.withFilePattern(logDir + File.separator + "tfa_client_%i.trc")
		    		.withPolicy(policyclient)
		    		.withStrategy(strategy)
		    		.withFilePermissions(posixPerms)
		    		.build();
		 }
	    		
		
		clientFileAppender.start();
		
		configuration.addAppender(clientFileAppender);
		
		RollingRandomAccessFileAppender alertFileAppender = null;
		if(Properties.isWindows())
		{
			alertFileAppender = RollingRandomAccessFileAppender.newBuilder()
	    		.setConfiguration(configuration)
	    		.withName("TFACAlertFileAppender")
	    		.withLayout(layout)
	    		.withFileName(alertFile)
	    		.withFilePattern(logDir + File.separator + "tfa_alert_%i.log")
	    		.withPolicy(policyalert)
	    		.withStrategy(strategy)
	    		.build();
		}
		else
		{
			alertFileAppender = RollingRandomAccessFileAppender.newBuilder()
		    		.setConfiguration(configuration)
		    		.withName("TFACAlertFileAppender")
		    		.withLayout(layout)
		    		.withFileName(alertFile)
		    		.withFilePattern(logDir + File.separator + "tfa_alert_%i.log")
		    		.withPolicy(policyalert)
		    		.withStrategy(strategy)
		    		.withFilePermissions(posixPerms)
		    		.build();
		}
			
		
		alertFileAppender.start();
		
		configuration.addAppender(alertFileAppender);
		
		RollingRandomAccessFileAppender isaFileAppender = null;
		if(Properties.isWindows())
		{
			isaFileAppender = RollingRandomAccessFileAppender.newBuilder()
	    		.setConfiguration(configuration)
	    		.withName("TFACIsaFileAppender")
	    		.withLayout(layout)
	    		.withFileName(isaFile)
	    		.withFilePattern(logDir + File.separator + "tfa_isa_%i.trc")
	    		.withPolicy(policyisa)
	    		.withStrategy(strategy)
	    		.build();
		}
		else
		{
			isaFileAppender = RollingRandomAccessFileAppender.newBuilder()
		    		.setConfiguration(configuration)
		    		.withName("TFACIsaFileAppender")
		    		.withLayout(layout)
		    		.withFileName(isaFile)
		    		.withFilePattern(logDir + File.separator + "tfa_isa_%i.trc")
		    		.withPolicy(policyisa)
		    		.withStrategy(strategy)
		    		.withFilePermissions(posixPerms)
		    		.build();
		}
			
		isaFileAppender.start();
		
		configuration.addAppender(isaFileAppender);
		
		RollingRandomAccessFileAppender statFileAppender = null;
		if(Properties.isWindows())
		{
			statFileAppender = RollingRandomAccessFileAppender.newBuilder()
	    		.setConfiguration(configuration)
	    		.withName("TFACStatFileAppender")
	    		.withLayout(layout)
	    		.withFileName(statFile)
	    		.withFilePattern(logDir + File.separator + "tfa_stat_%i.trc")
	    		.withPolicy(policystat)
	    		.withStrategy(strategy)
	    		.build();
		}
		else
		{
			statFileAppender = RollingRandomAccessFileAppender.newBuilder()
		    		.setConfiguration(configuration)
		    		.withName("TFACStatFileAppender")
		    		.withLayout(layout)
		    		.withFileName(statFile)
		    		.withFilePattern(logDir + File.separator + "tfa_stat_%i.trc")
		    		.withPolicy(policystat)
		    		.withStrategy(strategy)
		    		.withFilePermissions(posixPerms)
		    		.build();
		}
			
		statFileAppender.start();
		
		configuration.addAppender(statFileAppender);

		
		//add appender ref
		AppenderRef ref = AppenderRef.createAppenderRef("TFACDefaultFileAppender", null, null);
		// Each single-element ref array names an appender registered above; the string must match
		// the withName value or the ref resolves to nothing.
		AppenderRef[] mainRefArray = new AppenderRef[] { ref };
		
		AppenderRef arefalert = AppenderRef.createAppenderRef("TFACAlertFileAppender", null, null);
		AppenderRef[] alertRefArray = new AppenderRef[] { arefalert };
		
		AppenderRef arefclient = AppenderRef.createAppenderRef("TFACClientFileAppender", null, null);
		AppenderRef[] clientRefArray = new AppenderRef[] { arefclient };	
		
		AppenderRef arefisa = AppenderRef.createAppenderRef("TFACIsaFileAppender", null, null);
		AppenderRef[] isaRefArray = new AppenderRef[] { arefisa };	
		
		AppenderRef arefconsole =  AppenderRef.createAppenderRef("TFACConsoleAppender", null, null);
		AppenderRef[] consoleRefArray =  new AppenderRef[] {arefconsole};
		
		AppenderRef arefstat = AppenderRef.createAppenderRef("TFACStatFileAppender", null, null);
		AppenderRef[] statRefArray = new AppenderRef[] { arefstat };	

		//set Logger config and Logger
		LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.INFO, "TFACDefaultLogger", "true",
				mainRefArray, null, configuration, null);	
		loggerConfig.addAppender(defaultAppender, null, null);
		
		LoggerConfig loggerConfigAlert = LoggerConfig.createLogger(false, Level.INFO, "TFACAlertLogger", "true",
				alertRefArray, null, configuration, null);
		loggerConfigAlert.addAppender(alertFileAppender, null, null);
		
		LoggerConfig loggerConfigClient = LoggerConfig.createLogger(false, Level.INFO, "TFACClientLogger", "true",
				clientRefArray, null, configuration, null);
		loggerConfigClient.addAppender(clientFileAppender, null, null);
		
		// Scan, inventory and collection loggers share the default appender, so their output is
		// interleaved in tfa_main.trc.
		LoggerConfig loggerConfigScan = LoggerConfig.createLogger(false, Level.INFO, "TFACScanLogger", "true",
				mainRefArray, null, configuration, null);
		loggerConfigScan.addAppender(defaultAppender, null, null);
		
		LoggerConfig loggerConfigInventory = LoggerConfig.createLogger(false, Level.INFO, "TFACInventoryLogger", "true",
				mainRefArray, null, configuration, null);
		loggerConfigInventory.addAppender(defaultAppender, null, null);
		
		LoggerConfig loggerConfigCollection = LoggerConfig.createLogger(false, Level.INFO, "TFACCollectionLogger", "true",
				mainRefArray, null, configuration, null);
		loggerConfigCollection.addAppender(defaultAppender, null, null);
		
		LoggerConfig loggerConfigIsa = LoggerConfig
				.createLogger(false, Level.INFO, "TFACIsaLogger", "true", isaRefArray, null, configuration, null);
		loggerConfigIsa.addAppender(isaFileAppender, null, null);
		
		// Handler and index loggers share the isa appender, so their output is written into
		// tfa_isa.trc.
		LoggerConfig loggerConfigHandler = LoggerConfig
				.createLogger(false, Level.INFO, "TFACHandlerLogger", "true", isaRefArray, null, configuration, null);
		loggerConfigHandler.addAppender(isaFileAppender, null, null);
		
		LoggerConfig loggerConfigIndex = LoggerConfig
				.createLogger(false, Level.INFO, "TFACIndexLogger", "true", isaRefArray, null, configuration, null);
		loggerConfigIndex.addAppender(isaFileAppender, null, null);
		
		LoggerConfig loggerConfigConsole = LoggerConfig
				.createLogger(false, Level.INFO, "TFACConsoleLogger", "true", consoleRefArray, null, configuration, null);
		loggerConfigConsole.addAppender(consoleAppender, null, null);
		
		LoggerConfig loggerConfigStat = LoggerConfig
				.createLogger(false, Level.INFO, "TFACStatLogger", "true",statRefArray, null, configuration, null);
		loggerConfigStat.addAppender(statFileAppender, null, null);
		
		//add logger to config
		configuration.addLogger("TFACDefaultLogger", loggerConfig);
		configuration.addLogger("TFACAlertLogger", loggerConfigAlert);
		configuration.addLogger("TFACClientLogger", loggerConfigClient);
		configuration.addLogger("TFACScanLogger", loggerConfigScan);
		configuration.addLogger("TFACInventoryLogger", loggerConfigInventory);
		configuration.addLogger("TFACCollectionLogger", loggerConfigCollection);
		configuration.addLogger("TFACIsaLogger", loggerConfigIsa);
		configuration.addLogger("TFACHandlerLogger", loggerConfigHandler);
		configuration.addLogger("TFACIndexLogger", loggerConfigIndex);
		configuration.addLogger("TFACConsoleLogger", loggerConfigConsole);
		configuration.addLogger("TFACStatLogger", loggerConfigStat);
		
		//update loggers with new configuration
		context.updateLoggers();
		
	}
	
	/**
	 * Changes the level in the live configuration without rebuilding appenders, and records the
	 * new value in Global.kvStr.
	 */
	public static void updateLogLevel(String loggerName, String level) {
		// Upper-casing makes the name case-insensitive here, unlike isValidLevel; an unknown name
		// throws here, before anything is changed.
		Level loglevel = Level.valueOf(level.toUpperCase());
		
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// getLoggerConfig returns the config for that exact name, or the nearest ancestor config
		// when none exists. A name with no config of its own, such as ALL from the map, therefore
		// resolves to the root config, and root's level is the one changed.
		LoggerConfig loggerConfig = ctx.getConfiguration().getLoggerConfig(LogManager.getLogger(loggerName).getName());
		loggerConfig.setLevel(loglevel);
		// The key is the config's string form, which log4j derives from the config's name, so the
		// entry reflects the config actually changed rather than the name passed in.
		Global.kvStr.put(loggerConfig.toString(), loglevel.toString());
		
		// Needed so loggers already handed out re-read the changed level; without it they keep the
		// old one.
		ctx.updateLoggers();
	}
	
	/**
	 * Returns the live map itself, so entries added or removed by callers are seen by every later
	 * caller.
	 */
	public static HashMap<String, String> getLoggerMap(){
		return LoggerMap;
	}
	
	/**
	 * Returns the backing array itself, not a copy.
	 */
	public static String [] getLevels(){
		return levels;
	}
	
	/**
	 * Unlike updateLogLevel this does no upper-casing, so "debug" is rejected while "DEBUG" is
	 * accepted. A null argument throws NullPointerException when the method reference is formed.
	 */
	public static Boolean isValidLevel(String levelname) {
		boolean ret = Arrays.stream(levels).anyMatch(levelname::equals);
		return ret;
	}
}
