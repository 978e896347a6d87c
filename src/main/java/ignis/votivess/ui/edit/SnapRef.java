package ignis.votivess.ui.edit;

/**
 * Reference to a numbered snapshot of a base, with its wall time and log session id.
 */
public record SnapRef(String base, int n, long wall, String logSid) {
	/** Sibling map key: base + "/" + n. */
	public String key() {
		// The key repeats whenever base and n repeat, so two refs with different wall times share
		// one key.
		return base + "/" + n;
	}
}
