package oracle.rat.tfa.util;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Blackouts: the settings' blackout.file holds one a line,
 * "targettype|target|event|reason|end|collect", where end is "yyyy-MM-dd HH:mm:ss" or "never"
 * and collect says whether collections go on for the target. Lines starting with # are comments.
 */
public class Blackout {
	private static List<BlackoutInformation> blackouts = new ArrayList<BlackoutInformation>();

	public static class BlackoutInformation {
		private final String targetType, target, event, reason;
		private final Date end;
		private final boolean collection;

		BlackoutInformation(String[] fields, Date end) {
			targetType = fields[0];
			target = fields[1];
			event = fields[2];
			reason = fields[3];
			this.end = end;
			collection = Boolean.parseBoolean(fields[5]);
		}

		public String getTargetType() {
			return targetType;
		}

		public String getTarget() {
			return target;
		}

		public String getEvent() {
			return event;
		}

		public String getReason() {
			return reason;
		}

		public boolean doCollection() {
			return collection;
		}
	}

	static synchronized List<BlackoutInformation> getBlackouts() {
		return blackouts;
	}

	/**
	 * Reads the blackout file again and keeps the blackouts that have not ended; ended ones are
	 * removed from the file too. A line that does not parse is logged and kept in the file.
	 */
	public static synchronized void removeExpired() {
		File file = new File(Properties.get("blackout.file", "blackouts.txt"));
		List<BlackoutInformation> current = new ArrayList<BlackoutInformation>();
		List<String> kept = new ArrayList<String>();
		try {
			List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
			for (String line : lines) {
				String[] fields = line.split("\\|", -1);
				Date end = null;
				try {
					if (fields.length == 6 && !fields[4].trim().equalsIgnoreCase("never")) {
						end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fields[4].trim());
					}
				} catch (ParseException e) {
					fields = new String[0];
				}
				if (line.trim().isEmpty() || line.startsWith("#")) {
					kept.add(line);
				} else if (fields.length != 6) {
					TFACLogger.logger.error("Blackout, line not understood: " + line);
					kept.add(line);
				} else if (end == null || end.after(new Date())) {
					current.add(new BlackoutInformation(fields, end));
					kept.add(line);
				}
			}
			if (kept.size() < lines.size()) {
				Files.write(file.toPath(), kept);
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Blackout, cannot read " + file + ": " + e.getMessage());
		}
		blackouts = current;
	}
}
