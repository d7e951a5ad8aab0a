package oracle.rat.tfa.singletons;

import java.io.File;

import oracle.rat.tfa.RepositoryManager;

/**
 * The index on disk that marks the CRS profile queries (crsctl -f).
 */
public class ProfileFSCache extends BaseFSCache {
	private static ProfileFSCache instance = null;

	private ProfileFSCache() {
		super(RepositoryManager.getInstance().getDirectory() + File.separator + "profile_cache");
	}

	public static synchronized ProfileFSCache getInstance() {
		if (instance == null) {
			instance = new ProfileFSCache();
		}
		return instance;
	}
}
