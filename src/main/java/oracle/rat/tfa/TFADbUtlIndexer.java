package oracle.rat.tfa;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Keeps a server_resource record in the main index for each resource a handler discovers, keyed
 * "keyFields_SEP_keyValues_SEP_hostname_SEP_host" (several fields or values joined by _INT_), so
 * the resources a later run no longer reports can be purged with their records.
 */
public class TFADbUtlIndexer {
	/**
	 * Data types whose resources indexFields registers itself, with their key field.
	 */
	private static final Map<String, String> RESOURCE_KEYS = Map.of("server_disk", "mountpoint");

	private static String host(Map<String, ?> record) {
		return record.get("hostname") == null ? "" : record.get("hostname").toString();
	}

	private static String resourceKey(Map<String, ?> record, String keyFields, String keyValues) {
		return keyFields + "_SEP_" + keyValues + "_SEP_hostname_SEP_" + host(record);
	}

	public static boolean updateServerResource(Map<String, ?> record, String keyFields, String keyValues) {
		HashMap<String, String> resource = new HashMap<String, String>();
		resource.put("data_type", "server_resource");
		resource.put("resource_type", String.valueOf(record.get("data_type")));
		resource.put("resource", resourceKey(record, keyFields, keyValues));
		resource.put("hostname", host(record));
		resource.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		return TFADbUtlHelper.indexUniqueFields(resource, null, true, null, null);
	}

	/**
	 * For each data type in discovered, deletes the server resources of that type missing from
	 * its keys, and the records of those resources.
	 */
	public static boolean purgeDeletedResources(HashMap<String, HashMap<String, String>> discovered) {
		try {
			for (Map.Entry<String, HashMap<String, String>> type : discovered.entrySet()) {
				HashMap<String, String> filters = new HashMap<String, String>();
				filters.put("data_type", "server_resource");
				filters.put("resource_type", type.getKey());
				for (HashMap<String, String> resource : TFADbUtlHelper.getIndexEntry(filters, false, 100000, null, null, false)) {
					if (type.getValue().containsKey(resource.get("resource"))) {
						continue;
					}
					String[] key = resource.get("resource").split("_SEP_", -1);
					String[] fields = key[0].split("_INT_"), values = key[1].split("_INT_", -1);
					if (key.length == 4 && fields.length == values.length) {
						HashMap<String, String> records = new HashMap<String, String>();
						records.put("data_type", type.getKey());
						records.put("hostname", key[3]);
						for (int i = 0; i < fields.length; i++) {
							records.put(fields[i], values[i]);
						}
						TFADbUtlHelper.deleteDocument(records);
					}
					TFADbUtlHelper.deleteDocument(resource);
					TFACLogger.indexlogger.info("TFADbUtlIndexer, purged " + type.getKey() + " resource " + resource.get("resource"));
				}
			}
			return true;
		} catch (Exception e) {
			TFACLogger.indexlogger.error("TFADbUtlIndexer, purge failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Indexes record into the main index: with unique as TFADbUtlHelper.indexUniqueFields does,
	 * else as a new record. With register, a record of a type in RESOURCE_KEYS also gets its
	 * server resource, and its key goes into discovered under its data type.
	 */
	public static boolean indexFields(Map<String, ?> record, boolean unique, List<String> timestampFields,
			boolean deleteExisting, boolean register, HashMap<String, HashMap<String, String>> discovered) {
		String dataType = String.valueOf(record.get("data_type"));
		String keyField = RESOURCE_KEYS.get(dataType);
		if (register && keyField != null && record.get(keyField) != null) {
			String keyValue = record.get(keyField).toString();
			updateServerResource(record, keyField, keyValue);
			discovered.computeIfAbsent(dataType, k -> new HashMap<String, String>()).put(resourceKey(record, keyField, keyValue), "T");
		}
		return unique ? TFADbUtlHelper.indexUniqueFields(record, timestampFields, deleteExisting, null, null)
				: TFADbUtlHelper.indexFields(record);
	}

	/**
	 * Deletes, on host, the records that depend on record of dataType, as listed for dataType in
	 * Global.dbUtlCrsDataTypeDependencies.
	 */
	public static void deleteDependencyRecords(String dataType, String host, Map<String, String> record) throws Exception {
		Pattern dependency = Pattern.compile("(.*?):(.*)");
		for (String child : Global.dbUtlCrsDataTypeDependencies.getOrDefault(dataType, List.of())) {
			Matcher m = dependency.matcher(child);
			if (!m.find()) {
				continue;
			}
			String[] pairs = m.group(2).split(",");
			HashMap<String, String> filters = new HashMap<String, String>();
			filters.put("data_type", m.group(1));
			filters.put("hostname", host);
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				filters.put(pairs[i], record.get(pairs[i + 1]));
			}
			if (filters.containsValue(null)) {
				continue;
			}
			TFADbUtlHelper.deleteDocument(filters);
		}
	}
}
