package ignis.votivess.logs;

/**
 * Link to the source line of a log entry. "sid#n" keys of jsonl lines and "txt:...#n" keys
 * of txt-only lines are kept apart by the "txt:" prefix.
 */
public record LogRef(String value) {
    public static LogRef jsonl(String sid, int n) {
        // No escaping is done, so a sid containing "#" makes the split point ambiguous; only
        // equality of whole values is relied on.
        return new LogRef(sid + "#" + n);
    }

    public static LogRef txt(String file, int line) {
        return new LogRef("txt:" + file + "#" + line);
    }

    public boolean txtOnly() {
        // A jsonl sid that itself begins with "txt:" would also report true.
        return value.startsWith("txt:");
    }

    @Override
    public String toString() {
        return value;
    }
}
