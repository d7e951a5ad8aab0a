package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.Writer;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonWriter;

public class JSONUtil {
	/**
	 * Writes json to path; false when the file cannot be written.
	 */
	public static boolean writeJson(JsonObject json, String path) {
		try (Writer out = new FileWriter(path); JsonWriter writer = Json.createWriter(out)) {
			writer.writeObject(json);
			return true;
		} catch (Exception e) {
			TFACLogger.isalogger.error("JSONUtil, cannot write " + path + ": " + e.getMessage());
			return false;
		}
	}
}
