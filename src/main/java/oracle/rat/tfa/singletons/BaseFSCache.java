package oracle.rat.tfa.singletons;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;

/**
 * A Lucene index of records, each a map of field names to values. Every value is stored and
 * indexed as one exact term, and again under ANALYZED + name through the
 * CaseInsensitiveWhitespaceAnalyzer; timestamp also orders results. An index on disk is
 * committed after each change, so it outlives the process.
 */
public class BaseFSCache {
	public static final String ANALYZED = "~";
	private final IndexWriter writer;
	private final boolean onDisk;

	/**
	 * An index on disk in dir, opened or created.
	 */
	public BaseFSCache(String dir) {
		this(open(dir), true);
	}

	/**
	 * An index in memory.
	 */
	protected BaseFSCache() {
		this(new ByteBuffersDirectory(), false);
	}

	private BaseFSCache(Directory directory, boolean onDisk) {
		try {
			// Log merges join neighbouring segments only, so documents keep the order they were added in.
			writer = new IndexWriter(directory, new IndexWriterConfig(new CaseInsensitiveWhitespaceAnalyzer())
					.setMergePolicy(new LogByteSizeMergePolicy()));
			this.onDisk = onDisk;
			commit();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Directory open(String dir) {
		try {
			return FSDirectory.open(Paths.get(dir));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized void add(Map<String, ?> record) throws IOException {
		Document doc = new Document();
		for (Map.Entry<String, ?> e : record.entrySet()) {
			if (e.getKey() == null || e.getValue() == null) {
				continue;
			}
			String value = String.valueOf(e.getValue());
			doc.add(new StringField(e.getKey(), value, Field.Store.YES));
			doc.add(new TextField(ANALYZED + e.getKey(), value, Field.Store.NO));
			if (e.getKey().equals("timestamp")) {
				doc.add(new SortedDocValuesField("timestamp", new BytesRef(value)));
			}
		}
		writer.addDocument(doc);
		commit();
	}

	/**
	 * Adds record unless a document matches existing; with replace the matches are deleted and
	 * record is added. Returns whether record was added.
	 */
	public synchronized boolean addUnique(Map<String, ?> record, Query existing, boolean replace) throws IOException {
		if (!search(existing, 1, false).isEmpty()) {
			if (!replace) {
				return false;
			}
			writer.deleteDocuments(existing);
		}
		add(record);
		return true;
	}

	/**
	 * The stored fields of at most max matching documents, ordered by timestamp (newest first when
	 * asked), then in the order they were added.
	 */
	public synchronized List<HashMap<String, String>> search(Query query, int max, boolean newestFirst)
			throws IOException {
		List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		try (DirectoryReader reader = DirectoryReader.open(writer)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			Sort sort = new Sort(new SortField("timestamp", SortField.Type.STRING, newestFirst), SortField.FIELD_DOC);
			for (ScoreDoc hit : searcher.search(query, Math.max(max, 1), sort).scoreDocs) {
				HashMap<String, String> record = new HashMap<String, String>();
				for (IndexableField field : searcher.storedFields().document(hit.doc)) {
					record.put(field.name(), field.stringValue());
				}
				records.add(record);
			}
		}
		return records;
	}

	public synchronized void delete(Query query) throws IOException {
		writer.deleteDocuments(query);
		commit();
	}

	private void commit() throws IOException {
		if (onDisk) {
			writer.commit();
		}
	}
}
