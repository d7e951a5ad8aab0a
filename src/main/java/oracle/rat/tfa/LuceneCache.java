/*
 * Each record goes to the IMCache singleton through TFADbUtlHelper.indexUniqueFields with no
 * analyzer, so duplicates are found by exact term match.
 */
package oracle.rat.tfa;

import java.util.List;
import java.util.Map;

import oracle.rat.tfa.singletons.IMCache;

/**
 * Writes records into the in-memory index, IMCache.
 */
public class LuceneCache {
	public static boolean indexUniqueFields(Map<String, ?> record, List<String> timestampFields, boolean deleteExisting) {
		return TFADbUtlHelper.indexUniqueFields(record, timestampFields, deleteExisting, IMCache.getInstance(), null);
	}

	/**
	 * Records are indexed one by one; a failed one is logged and skipped.
	 */
	public static void addRecords(List<? extends Map<String, ?>> records, List<String> timestampFields,
			boolean deleteExisting) {
		for (Map<String, ?> record : records) {
			indexUniqueFields(record, timestampFields, deleteExisting);
		}
	}
}
