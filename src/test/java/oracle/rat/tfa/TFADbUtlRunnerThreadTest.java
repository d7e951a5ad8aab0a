/*
 * Checks that execute skips a data type whose entry in Global.dbUtlHandlerHash is "running", so no
 * server_memory record appears, and that it runs the type once the entry is empty. After that run
 * the entry is expected to be empty again.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.TelemetryHandler;

class TFADbUtlRunnerThreadTest {
	@Test
	void aTypeAlreadyRunningIsNotStartedTwice() {
		// The record is deleted first so that the null check can show the handler did not run.
		TelemetryHandler.deleteInMem("server_memory", Global.myhostname);
		Global.dbUtlHandlerHash.put("server_memory", "running");
		TFADbUtlRunnerThread.execute("server_memory");
		assertNull(TelemetryHandler.getInMem("server_memory", Global.myhostname));
		assertEquals("running", Global.dbUtlHandlerHash.get("server_memory"));

		Global.dbUtlHandlerHash.put("server_memory", "");
		TFADbUtlRunnerThread.execute("server_memory");
		assertNotNull(TelemetryHandler.getInMem("server_memory", Global.myhostname));
		assertEquals("", Global.dbUtlHandlerHash.get("server_memory"));
	}
}
