/*
 * Joins every worker thread first, so all files are in place before the JSON is built from
 * collectionId, the formatted date and each metadata entry. It then walks the directory twice,
 * once to fill the zip and once to delete. Any exception, an interrupted join included, skips the
 * remaining steps and is only logged, leaving the directory on disk.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Ends a telemetry run's mini collections: waits for the collectors, writes metadata.json (the
 * collection id and date, the host names and the events), zips the collection directory to
 * zipPath and removes the directory.
 */
public class TFAZipMiniCollection extends Thread {
	/**
	 * Threads that write into dir; each must finish before metadata.json is written or any file is
	 * read.
	 */
	private final List<Thread> workers;
	private final File dir;
	private final String zipPath;
	private final HashMap<String, Object> metadata;
	private final Date collectionDate;
	private final String collectionId;

	public TFAZipMiniCollection(List<Thread> workers, String dir, String zipPath, HashMap<String, Object> metadata,
			Date collectionDate, String collectionId) {
		this.workers = workers;
		this.dir = new File(dir);
		this.zipPath = zipPath;
		this.metadata = metadata;
		this.collectionDate = collectionDate;
		this.collectionId = collectionId;
		setName("TFAZipMiniCollection-" + collectionId);
	}

	@Override
	public void run() {
		try {
			for (Thread worker : workers) {
				worker.join();
			}
			// A metadata entry with the key collectionid or collection_date is added later, so it
			// replaces these values.
			JsonObjectBuilder json = Json.createObjectBuilder().add("collectionid", collectionId);
			ObjectBuilder.add(json, "collection_date",
					collectionDate == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(collectionDate));
			for (Map.Entry<String, Object> entry : metadata.entrySet()) {
				// A List value must hold Maps, one per event; any other element fails the cast and
				// ends the run.
				if (entry.getValue() instanceof List) {
					JsonArrayBuilder events = Json.createArrayBuilder();
					for (Object event : (List<?>) entry.getValue()) {
						JsonObjectBuilder fields = Json.createObjectBuilder();
						((Map<?, ?>) event).forEach((k, v) -> ObjectBuilder.add(fields, String.valueOf(k), v));
						events.add(fields);
					}
					json.add(entry.getKey(), events);
				} else {
					ObjectBuilder.add(json, entry.getKey(), entry.getValue());
				}
			}
			JSONUtil.writeJson(json.build(), new File(dir, "metadata.json").getPath());
			// Entry names are relative to dir's parent, so each starts with the directory's own
			// name: dir /x/c1 holding files/a.log gives the entry c1/files/a.log.
			Path base = dir.getParentFile().toPath();
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
					Stream<Path> files = Files.walk(dir.toPath())) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					zip.putNextEntry(new ZipEntry(base.relativize(file).toString()));
					Files.copy(file, zip);
					zip.closeEntry();
				}
			}
			// Reverse order puts each path after everything inside it, so files go before their
			// directories and dir itself is deleted last.
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		} catch (Exception e) {
			TFACLogger.isalogger.error("TFAZipMiniCollection " + collectionId + " failed: " + e.getMessage());
		}
	}
}
