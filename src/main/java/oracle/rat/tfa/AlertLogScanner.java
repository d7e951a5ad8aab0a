package oracle.rat.tfa;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

/**
 * Turns the new error lines of the alert logs named in the settings into "event" records of the
 * main index. Each log is a setting alert.log.N = component|instance|database|path (N from 1 up,
 * instance and database may be empty). A log is read from where the previous scan stopped, at
 * first sight from its end. A line holding an error code (ORA-00600, CRS-1019, ...) gives an event
 * named by the code; an "Incident details in" line after it gives one more, with the same name
 * and timestamp, which the telemetry attaches to the error.
 */
public class AlertLogScanner {
	private static final Pattern ERROR = Pattern.compile("\\b([A-Z]{3,6}-\\d{4,5})\\b");
	private static final Map<String, Long> offsets = new HashMap<String, Long>();

	public static synchronized void scan() {
		String setting;
		for (int n = 1; !(setting = Properties.get("alert.log." + n, "")).isEmpty(); n++) {
			String[] log = setting.split("\\|", -1);
			if (log.length != 4) {
				continue;
			}
			String path = log[3];
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			List<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
			try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
				long offset = offsets.getOrDefault(path, file.length());
				file.seek(offset > file.length() ? 0 : offset);
				String lastError = null;
				for (String line; (line = file.readLine()) != null;) {
					Matcher m = ERROR.matcher(line);
					String name = line.contains("Incident details in") ? lastError : m.find() ? m.group(1) : null;
					if (name == null) {
						continue;
					}
					lastError = name;
					HashMap<String, String> event = new HashMap<String, String>();
					event.put("data_type", "event");
					event.put("component", log[0]);
					event.put("instance", log[1]);
					event.put("database", log[2]);
					event.put("name", name);
					event.put("content", line.trim());
					event.put("timestamp", timestamp);
					event.put("hostname", Global.myhostname);
					event.put("source", "alert");
					event.put("source_path", path);
					event.put("alertlevel", "1");
					events.add(event);
				}
				offsets.put(path, file.getFilePointer());
				Global.rtScannerFileHash.put(path, 1);
			} catch (IOException e) {
				Global.rtScannerFileHash.put(path, 0);
				Global.rtScannerFileCrashCountHash.merge(path, 1, Integer::sum);
			}
			TFADbUtlHelper.indexRecords(events);
		}
	}
}
