package ignis.votivess.store.rescue;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Рабочая папка ReplayMod {@code <имя>.mcpr.tmp} рядом с повтором {@code <имя>.mcpr}.
 * Владение определяется по меткам DaldelinSS в {@code changed/markers.json}.
 */
record TmpReplayDir(Path dir, Path replay, String base, String sidFromMarkers,
                    boolean markersDoubtful) {

    static final String SUFFIX = ".mcpr.tmp";

    /** метка {@code "votivess:<sid>:<счётчик>"}; группа 1 — sid */
    private static final Pattern MARKER = Pattern.compile(
            "\"" + Pattern.quote(Consts.MARKER_PREFIX) + ":([0-9A-Za-z_-]{1,32}):(\\d+)\"");

    private static final String CHANGED_DIR = "changed";
    private static final String MARKERS_ENTRY = "markers.json";
    private static final long MARKERS_MAX_BYTES = 512L << 10;

    /** {@code null} — не рабочая папка (другое имя, служебное имя или пустая основа) */
    static TmpReplayDir of(Path dir) {
        String name = dir.getFileName().toString();
        // Junk names are rejected before the base is cut off, so no replay path is made for them.
        if (!name.endsWith(SUFFIX) || RescueFiles.isJunk(name)) return null;
        String base = name.substring(0, name.length() - SUFFIX.length());
        if (base.isEmpty()) return null; // «.mcpr.tmp» сам по себе не наш
        Path replay = dir.resolveSibling(base + ".mcpr");
        // The one-element array lets readSid report doubt alongside the sid it returns.
        boolean[] markersDoubtful = { false };
        String sid = readSid(dir, markersDoubtful);
        return new TmpReplayDir(dir, replay, base, sid, markersDoubtful[0]);
    }

    /** метка отказа от восстановления — рядом с папкой, не внутри */
    Path noRecoverMarker() {
        // Kept beside the folder so that deleting or replacing the folder leaves the marker in
        // place.
        return dir.resolveSibling(base + ".mcpr.no_recover");
    }

    boolean hasOurMarkers() {
        return sidFromMarkers != null;
    }

    /** папка считается нашей, если в ней наши метки, метки не удалось проверить
     *  или запись в индексе брошена */
    boolean oursForSure(RescueIndex.Head head) {
        // Doubtful markers count as ours, so a folder that could not be checked is kept, not
        // passed to ReplayMod.
        return hasOurMarkers() || markersDoubtful
                || (head != null && StartupRescue.isAbandoned(head.state()));
    }

    /** {@code null} — наших меток нет; {@code markersDoubtful[0]} выставляется,
     *  если markers.json слишком велик или не читается */
    private static String readSid(Path dir, boolean[] markersDoubtful) {
        Path markers = dir.resolve(CHANGED_DIR).resolve(MARKERS_ENTRY);
        try {
            // файла нет — меток нет, сомнений тоже
            if (!Files.isRegularFile(markers)) return null;
            // An oversized file counts as doubtful, not as lacking markers, so the folder is still
            // treated as ours.
            if (Files.size(markers) > MARKERS_MAX_BYTES) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: {} слишком велик — каталог оставляю ReplayMod",
                        markers);
                markersDoubtful[0] = true;
                return null;
            }
            String text = Files.readString(markers, StandardCharsets.UTF_8);
            Matcher m = MARKER.matcher(text);
            // Only the first marker's sid is used, even if later markers hold other sids.
            return m.find() ? m.group(1) : null;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} не прочитан ({})", markers, e.toString());
            markersDoubtful[0] = true;
            return null;
        }
    }
}
