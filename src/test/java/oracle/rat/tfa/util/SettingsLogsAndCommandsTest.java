/*
 * Tests settings loading, logger level changes and shell command helpers. The first test reads
 * values through Properties and Global. The second raises the handler logger to debug at run time,
 * checks that only the message logged after the change reaches tfa_isa.trc, and then checks the
 * trace files that TFACLogger.init creates. The third runs commands through
 * HandlersUtil.exec2Cmds, which joins output lines with a space unless asked to keep them.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;

class SettingsLogsAndCommandsTest {

	@Test
	void settingsFileValuesOverrideDefaults() {
		assertEquals(new File("stubs/crs").getAbsolutePath(), Properties.getInstance().getCRSHome());
		assertEquals(15731, Global.getSocketPort());
		assertEquals("tfa_sys.log", Properties.getSysLogFile());
		assertEquals(90, Global.getDiskThreshold());
	}

	@Test
	void aHandlerMessageAtTheLevelSetLandsInTheIsaTrace() throws Exception {
		TFACLogger.init();
		// Root logs straight into logDir; any other user logs into a per-user folder under tfactl.
		String dir = Properties.getUserName().equals("root") ? Properties.logDir
				: Properties.logDir + "/tfactl/user_" + Properties.getUserName();
		Path isa = Path.of(dir, "tfa_isa.trc");
		// The nanoTime suffix keeps lines from earlier runs in the same trace file from matching.
		String marker = "level-" + System.nanoTime();
		TFACLogger.handlerlogger.debug(marker + " before");
		TFACLogger.updateLogLevel("TFACHandlerLogger", "debug");
		TFACLogger.handlerlogger.debug(marker + " after");
		// Setting the level back to INFO keeps debug output from other tests out of the trace.
		TFACLogger.updateLogLevel("TFACHandlerLogger", "INFO");
		String trace = Files.readString(isa);
		assertFalse(trace.contains(marker + " before"));
		assertTrue(trace.contains(marker + " after"));
		assertEquals("INFO", Global.kvStr.get("TFACHandlerLogger"));
		for (String name : new String[] { "tfa_main.trc", "tfa_alert.log", "tfa_client.trc", "tfa_stat.trc" }) {
			assertTrue(new File(dir, name).exists(), name);
		}
	}

	@Test
	void commandOutputIsJoinedIntoOneLineUnlessLinesAreKept() {
		HashMap<String, Object> cmds = new HashMap<String, Object>();
		cmds.put("two", new String[] { "sh", "-c", "echo one; echo two" });
		// A command that can't run must still yield a result that names the command, rather than
		// throwing.
		cmds.put("missing", "/no/such/command -x");
		assertEquals("one two", HandlersUtil.exec2Cmds(cmds).get("two"));
		assertEquals("one\ntwo", HandlersUtil.exec2Cmds(cmds, true).get("two"));
		assertTrue(HandlersUtil.exec2Cmds(cmds).get("missing").contains("/no/such/command"));
	}
}
