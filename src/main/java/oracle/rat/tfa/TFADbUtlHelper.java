package oracle.rat.tfa;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.QueryBuilder;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.BaseFSCache;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The record index, the database queries and the text parsing shared by the handlers.
 *
 * Index: a null cache means the main index, kept on disk under the repository. Filters map a
 * field to a value the record must hold; "" (or null) only names a field and matches anything;
 * "from" and "to" bound timestamp (from included, to not); a field written "!field" must not hold
 * the value. Analyzed filters match case-insensitively through the analyzer (by default the
 * CaseInsensitiveWhitespaceAnalyzer), others match exactly. Results hold every stored field.
 */
public class TFADbUtlHelper {
	private static BaseFSCache mainIndex = null;

	private static synchronized BaseFSCache index(BaseFSCache cache) {
		if (cache != null) {
			return cache;
		}
		if (mainIndex == null) {
			mainIndex = new BaseFSCache(RepositoryManager.getInstance().getDirectory() + File.separator + "index");
		}
		return mainIndex;
	}

	static Query query(Map<String, ?> filters, Analyzer analyzer) {
		BooleanQuery.Builder query = new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.FILTER);
		Object from = filters.get("from"), to = filters.get("to");
		if (from != null || to != null) {
			query.add(TermRangeQuery.newStringRange("timestamp", blankToNull(from), blankToNull(to), true, false), Occur.FILTER);
		}
		for (Map.Entry<String, ?> filter : filters.entrySet()) {
			String field = filter.getKey(), value = blankToNull(filter.getValue());
			if (value == null || field.equals("from") || field.equals("to")) {
				continue;
			}
			boolean negated = field.startsWith("!");
			field = negated ? field.substring(1) : field;
			Query match = analyzer == null ? null : new QueryBuilder(analyzer).createPhraseQuery(BaseFSCache.ANALYZED + field, value);
			query.add(match != null ? match : new TermQuery(new Term(field, value)), negated ? Occur.MUST_NOT : Occur.FILTER);
		}
		return query.build();
	}

	private static String blankToNull(Object value) {
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}

	private static Analyzer analyzer(boolean analyzed, Analyzer analyzer) {
		return !analyzed ? null : analyzer != null ? analyzer : new CaseInsensitiveWhitespaceAnalyzer();
	}

	public static boolean indexFields(Map<String, ?> record) {
		return indexFields(record, null);
	}

	public static boolean indexFields(Map<String, ?> record, BaseFSCache cache) {
		try {
			index(cache).add(record);
			return true;
		} catch (Exception e) {
			TFACLogger.indexlogger.error("TFADbUtlHelper, cannot index " + record + ": " + e.getMessage());
			return false;
		}
	}

	public static void indexRecords(List<? extends Map<String, ?>> records) {
		for (Map<String, ?> record : records) {
			indexFields(record);
		}
	}

	public static void indexUniqueData(List<? extends Map<String, ?>> records, List<String> timestampFields,
			boolean deleteExisting) {
		for (Map<String, ?> record : records) {
			indexUniqueFields(record, timestampFields, deleteExisting, null, null);
		}
	}

	/**
	 * Indexes record unless an indexed record has the same values in all its fields but the
	 * timestamp fields (null: timestamp); with deleteExisting such records are replaced instead.
	 * Returns whether record was indexed.
	 */
	public static boolean indexUniqueFields(Map<String, ?> record, List<String> timestampFields, boolean deleteExisting,
			BaseFSCache cache, Analyzer analyzer) {
		HashMap<String, Object> same = new HashMap<String, Object>(record);
		same.keySet().removeAll(timestampFields == null ? Arrays.asList("timestamp") : timestampFields);
		try {
			return index(cache).addUnique(record, query(same, analyzer), deleteExisting);
		} catch (Exception e) {
			TFACLogger.indexlogger.error("TFADbUtlHelper, cannot index " + record + ": " + e.getMessage());
			return false;
		}
	}

	public static List<HashMap<String, String>> getIndexEntry(String[][] filters, boolean analyzed, int max) {
		return getIndexEntry(filters, analyzed, max, null, null, false);
	}

	public static List<HashMap<String, String>> getIndexEntry(String[][] filters, boolean analyzed, int max,
			BaseFSCache cache, Analyzer analyzer, boolean newestFirst) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String[] filter : filters) {
			map.put(filter[0], filter[1]);
		}
		return getIndexEntry(map, analyzed, max, cache, analyzer, newestFirst);
	}

	public static List<HashMap<String, String>> getIndexEntry(Map<String, String> filters, boolean analyzed, int max,
			BaseFSCache cache, Analyzer analyzer, boolean newestFirst) {
		try {
			return index(cache).search(query(filters, analyzer(analyzed, analyzer)), max, newestFirst);
		} catch (Exception e) {
			TFACLogger.indexlogger.error("TFADbUtlHelper, query " + filters + " failed: " + e.getMessage());
			return new ArrayList<HashMap<String, String>>();
		}
	}

	public static boolean existsIndexEntry(Map<String, String> filters) {
		return !getIndexEntry(filters, false, 1, null, null, false).isEmpty();
	}

	/**
	 * Deletes from the main index every record that matches filters exactly.
	 */
	public static void deleteDocument(Map<String, String> filters) throws Exception {
		index(null).delete(query(filters, null));
	}

	public static String runSql(String oracleHome, String sid, String sql, String role, String owner) throws Exception {
		return runSql(oracleHome, sid, sql, role, owner, Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs sql through ORACLE_HOME/bin/sqlplus connected "/ as role" to the instance sid, as owner
	 * when this process runs as root, with headings, page breaks and feedback off. In sql, "\n"
	 * stands for a line break and "\$" for "$". Returns the output; a query still running after
	 * the timeout is killed and its output so far returned.
	 */
	public static String runSql(String oracleHome, String sid, String sql, String role, String owner, long timeout,
			TimeUnit unit) throws Exception {
		String sqlplus = oracleHome + File.separator + "bin" + File.separator + "sqlplus";
		List<String> cmd = Arrays.asList(sqlplus, "-s", "/ as " + role);
		if (owner != null && !owner.isEmpty() && !owner.equals(Properties.getUserName())
				&& Properties.getUserName().equals("root")) {
			cmd = Arrays.asList("su", owner, "-s", "/bin/sh", "-c", "exec \"$0\" -s \"/ as " + role + "\"", sqlplus);
		}
		File out = File.createTempFile("tfa_sql", ".out");
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
			pb.environment().put("ORACLE_HOME", oracleHome);
			pb.environment().put("ORACLE_SID", sid);
			Process p = pb.start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(("set heading off\nset pagesize 0\nset feedback off\n"
						+ sql.replace("\\n", "\n").replace("\\$", "$") + "\nexit\n").getBytes());
			} catch (Exception e) {
				// sqlplus stopped reading; its output tells why.
			}
			if (!p.waitFor(timeout, unit)) {
				TFACLogger.handlerlogger.info("TFADbUtlHelper, query on " + sid + " timed out after " + timeout + " " + unit);
				List<ProcessHandle> children = p.descendants().toList();
				p.destroyForcibly().waitFor();
				children.forEach(ProcessHandle::destroyForcibly);
			}
			return new String(Files.readAllBytes(out.toPath()));
		} finally {
			out.delete();
		}
	}

	/**
	 * RUNNING while a process named ora_pmon_<sid> runs, NOTRUNNING when none does, UNKNOWN when
	 * sid is empty or the processes cannot be listed.
	 */
	public static String isDbRunning(String sid) {
		if (sid == null || sid.isEmpty()) {
			return "UNKNOWN";
		}
		try {
			Process p = new ProcessBuilder(HandlersUtil.getCommandLocation("ps"), "-eo", "args").start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) {
				return "UNKNOWN";
			}
			for (String line : out.split("\\r?\\n")) {
				if (line.trim().split("\\s+")[0].equals("ora_pmon_" + sid)) {
					return "RUNNING";
				}
			}
			return "NOTRUNNING";
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	/**
	 * The first n groups of regex in each line of text where it is found.
	 */
	public static ArrayList<ArrayList<String>> getNGroups(String regex, String text, int n) {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		Pattern pattern = Pattern.compile(regex);
		for (String line : text == null ? new String[0] : text.split("\\r?\\n")) {
			Matcher m = pattern.matcher(line);
			if (m.find() && m.groupCount() >= n) {
				ArrayList<String> groups = new ArrayList<String>();
				for (int i = 1; i <= n; i++) {
					groups.add(m.group(i));
				}
				rows.add(groups);
			}
		}
		return rows;
	}

	/**
	 * Group 1 of the first match of regex in text, or null.
	 */
	public static String getFirstGroup(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
		return m.find() ? m.group(1) : null;
	}
}
