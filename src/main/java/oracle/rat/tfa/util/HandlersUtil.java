package oracle.rat.tfa.util;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the OS commands of the handlers. A String command is split on whitespace and run without
 * a shell; a String[] command is run as given, so pipes and globs need an explicit "sh -c".
 */
public class HandlersUtil {
	private static final String[] PATH = { "/bin", "/usr/bin", "/sbin", "/usr/sbin", "/usr/local/bin" };

	/**
	 * Full path of a system command, or the bare name when it is in none of the usual directories.
	 */
	public static String getCommandLocation(String name) {
		for (String dir : PATH) {
			File f = new File(dir, name);
			if (f.canExecute()) {
				return f.getPath();
			}
		}
		return name;
	}

	public static HashMap<String, String> execCmds(HashMap<String, String> cmds) {
		return exec2Cmds(cmds, false);
	}

	public static HashMap<String, String> execCmds(HashMap<String, String> cmds, boolean keepLines) {
		return exec2Cmds(cmds, keepLines);
	}

	public static HashMap<String, String> exec2Cmds(HashMap<String, ?> cmds) {
		return exec2Cmds(cmds, false);
	}

	/**
	 * Runs each command and maps its name to its output (standard error included), trimmed. With
	 * keepLines false the output lines are joined by single spaces into one line. A command that
	 * cannot start maps to the error text.
	 */
	public static HashMap<String, String> exec2Cmds(HashMap<String, ?> cmds, boolean keepLines) {
		HashMap<String, String> out = new HashMap<String, String>();
		for (Map.Entry<String, ?> cmd : cmds.entrySet()) {
			String result;
			try {
				Object c = cmd.getValue();
				String[] args = c instanceof String[] ? (String[]) c : ((String) c).trim().split("\\s+");
				Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
				try (InputStream in = p.getInputStream()) {
					result = new String(in.readAllBytes());
				}
				p.waitFor();
			} catch (Exception e) {
				result = e.getMessage();
			}
			result = result.trim();
			out.put(cmd.getKey(), keepLines ? result : result.replaceAll("\\s*\\r?\\n\\s*", " "));
		}
		return out;
	}
}
