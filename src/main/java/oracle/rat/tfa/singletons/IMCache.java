package oracle.rat.tfa.singletons;

/**
 * The in-memory index of the latest records (collector and handler health).
 */
public class IMCache extends BaseFSCache {
	private static final IMCache instance = new IMCache();

	private IMCache() {
		super();
	}

	public static IMCache getInstance() {
		return instance;
	}
}
