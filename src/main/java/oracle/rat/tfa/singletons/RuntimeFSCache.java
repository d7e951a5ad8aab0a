package oracle.rat.tfa.singletons;

import java.io.File;

import oracle.rat.tfa.RepositoryManager;

/**
 * The index on disk that marks the CRS runtime queries (crsctl -v).
 */
public class RuntimeFSCache extends BaseFSCache {
	private static RuntimeFSCache instance = null;

	private RuntimeFSCache() {
		super(RepositoryManager.getInstance().getDirectory() + File.separator + "runtime_cache");
	}

	public static synchronized RuntimeFSCache getInstance() {
		if (instance == null) {
			instance = new RuntimeFSCache();
		}
		return instance;
	}
}
