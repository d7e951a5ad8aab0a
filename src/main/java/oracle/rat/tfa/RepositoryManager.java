package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import oracle.rat.tfa.util.Properties;

/**
 * The repository directory (settings: repository.dir) that holds the indexes and the telemetry
 * files, and its size limit in MB (repository.max.mb).
 */
public class RepositoryManager {
	private static final RepositoryManager instance = new RepositoryManager();
	private final File directory = new File(Properties.get("repository.dir", "repository")).getAbsoluteFile();

	public static RepositoryManager getInstance() {
		return instance;
	}

	/**
	 * The repository's absolute path; the directory is created when missing.
	 */
	public String getDirectory() {
		directory.mkdirs();
		return directory.getPath();
	}

	/**
	 * Prints "directory!maxMB!usedMB!freeMB!state": state is CLOSED once the used size reaches
	 * the limit, OPEN before.
	 */
	public void printRepository(PrintWriter pw) throws IOException {
		long max = Long.parseLong(Properties.get("repository.max.mb", "10240"));
		long[] bytes = new long[1];
		Files.walkFileTree(new File(getDirectory()).toPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				bytes[0] += attrs.size();
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) {
				return FileVisitResult.CONTINUE;
			}
		});
		long used = bytes[0] / (1024 * 1024);
		pw.print(directory + "!" + max + "!" + used + "!" + Math.max(max - used, 0) + "!" + (used >= max ? "CLOSED" : "OPEN"));
		pw.flush();
	}
}
