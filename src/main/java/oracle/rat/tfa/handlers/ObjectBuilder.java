/*
 * Overloads that put one keyed value into a JsonObjectBuilder; the Object form turns its value
 * into text and hands it to the String form, so both share one null rule, while the primitive and
 * array forms pass straight through.
 */
package oracle.rat.tfa.handlers;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

/**
 * Adds a value to a JSON object; a null String or object is written as JSON null.
 */
public class ObjectBuilder {
	public static void add(JsonObjectBuilder builder, String key, String value) {
		if (value == null) {
			builder.addNull(key);
		} else {
			builder.add(key, value);
		}
	}

	/**
	 * Any non-null object is stored as its toString text, so boxed numbers and booleans become
	 * JSON strings; for example an Integer 5 is written as "5", not 5.
	 */
	public static void add(JsonObjectBuilder builder, String key, Object value) {
		add(builder, key, value == null ? null : value.toString());
	}

	public static void add(JsonObjectBuilder builder, String key, boolean value) {
		builder.add(key, value);
	}

	public static void add(JsonObjectBuilder builder, String key, int value) {
		builder.add(key, value);
	}

	public static void add(JsonObjectBuilder builder, String key, long value) {
		builder.add(key, value);
	}

	public static void add(JsonObjectBuilder builder, String key, double value) {
		builder.add(key, value);
	}

	public static void add(JsonObjectBuilder builder, String key, JsonArrayBuilder value) {
		builder.add(key, value);
	}

	public static void add(JsonObjectBuilder builder, String key, JsonObjectBuilder value) {
		if (value == null) {
			builder.addNull(key);
		} else {
			builder.add(key, value);
		}
	}
}
