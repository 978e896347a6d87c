package ignis.votivess.workshop;

import ignis.votivess.DaldelinSS;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps already-loaded server resource packs across workshop transitions: while a transition
 * is open or switching, clearing and removing the packs is skipped, and adding a pack whose
 * sha1 is already loaded under the same id is skipped.
 */
public final class PackKeep {
    /**
     * Only lowercase hex is accepted, so names and announced hashes are lowercased before they are
     * matched.
     */
    private static final Pattern SHA1 = Pattern.compile("^[0-9a-f]{40}$");

    /** pack id → sha1 of the pack known to be loaded. */
    private static final Map<UUID, String> loaded = new HashMap<>();

    private PackKeep() {}

    /** True while an open/switch transition is running and the session owns the replay (or there is none). */
    private static boolean keeping() {
        final Workshop.Transition t = Workshop.transition();
        if (t != Workshop.Transition.OPEN && t != Workshop.Transition.SWITCH) return false;
        final WorkshopSession s = WorkshopSession.current();
        // No session means no keeping, so packs are cleared and removed as usual.
        return s != null && s.ownsReplayOrNone();
    }

    /** While keeping with packs loaded, the clear on disconnect is skipped. */
    public static boolean allowClearOnDisconnect() {
        // With nothing recorded there is nothing to keep, so the clear goes ahead even during a
        // transition.
        if (keeping() && !loaded.isEmpty()) {
            log("выгрузка серверных паков пропущена (переход к куску), паков " + loaded.size());
            return false;
        }
        return true;
    }

    /** A full clear ran — drop the record. */
    public static void onCleared() {
        loaded.clear();
    }

    /** Filter for removeAll (id==null) and remove(id). true == skip. */
    public static boolean skipRemove(UUID id) {
        if (keeping() && !loaded.isEmpty()) {
            // The record is left alone when skipping, so the kept packs stay matched to their
            // hashes for the following add.
            log((id == null ? "removeAll" : "remove " + id) + " паком записи пропущен");
            return true;
        }
        // A remove that runs forgets the record, so the same pack added again later is loaded
        // rather than skipped.
        if (id == null) loaded.clear(); else loaded.remove(id);
        return false;
    }

    /** Records the announced hash of a pack added by URL; an invalid or missing hash drops the record. */
    public static void onAddUrl(UUID id, String sha1) {
        final String h = sha1 == null ? null : sha1.toLowerCase(Locale.ROOT);
        // A bad or missing hash removes the entry, so a stale hash cannot make a later skipAddPath
        // skip a different pack.
        if (h != null && SHA1.matcher(h).matches()) loaded.put(id, h);
        else loaded.remove(id);
    }

    /**
     * Filter for adding a pack from a path. The sha1 comes from a {@code <sha1>.zip} file name,
     * or, only while keeping, from hashing the file itself. true == skip (same sha1 already
     * loaded under this id). Otherwise the record is updated.
     */
    public static boolean skipAddPath(UUID id, Path path) {
        final boolean keeping = keeping();
        String sha = sha1OfName(path);
        // The file is hashed only while keeping, because the result decides a skip only then;
        // outside a transition a pack without a hash-named file just loses its record.
        if (sha == null && keeping) sha = sha1OfFile(path);
        // Both the id and the hash must match: the same file under a new id, or a new file under
        // the same id, is still loaded.
        if (keeping && sha != null && sha.equals(loaded.get(id))) {
            // sha is 40 hex characters here, so substring(0, 8) cannot fail.
            log("пак " + sha.substring(0, 8) + " уже загружен — без перезагрузки");
            return true;
        }
        if (sha != null) loaded.put(id, sha);
        else loaded.remove(id);
        return false;
    }

    /** Number of packs recorded as loaded. */
    public static int loadedCount() {
        return loaded.size();
    }

    private static void log(String line) {
        DaldelinSS.LOG.info("DaldelinSS workshop/packkeep: {}", line);
    }

    /** The sha1 from a {@code <sha1>.zip} file name; otherwise null. */
    private static String sha1OfName(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) name = name.substring(0, name.length() - 4);
        return SHA1.matcher(name).matches() ? name : null;
    }

    /** sha1 of the file contents; null when it cannot be read. */
    private static String sha1OfFile(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            final byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (final IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
