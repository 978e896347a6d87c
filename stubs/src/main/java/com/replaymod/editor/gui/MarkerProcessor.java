// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the replay editor's marker processor.
package com.replaymod.editor.gui;

import com.google.gson.Gson;
import com.replaymod.core.ReplayMod;
import com.replaymod.core.versions.MCVer;
import com.replaymod.lib.org.apache.commons.lang3.tuple.Pair;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.io.ReplayInputStream;
import com.replaymod.replaystudio.io.ReplayOutputStream;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.lib.viaversion.api.protocol.packet.State;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;
import com.replaymod.replaystudio.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Cuts and splits a replay by its markers. {@code _RM_START_CUT} starts a stretch to cut out and
 * {@code _RM_END_CUT} ends it; {@code _RM_SPLIT} ends one output replay and starts the next.
 * Inside a cut the replay's clock stands still: the packets there are kept, all at the moment
 * the cut began, so the world state they carry is not lost. An output with nothing left uncut is
 * dropped. Other markers move with the time around them. Every output keeps the replay's
 * resource packs.
 */
public class MarkerProcessor {
    public static final String MARKER_NAME_START_CUT = "_RM_START_CUT";
    public static final String MARKER_NAME_END_CUT = "_RM_END_CUT";
    private static final String MARKER_NAME_SPLIT = "_RM_SPLIT";

    private static final Gson GSON = new Gson();
    private static final String MCPR = ".mcpr";
    private static final long OPEN = Long.MAX_VALUE;

    private MarkerProcessor() {
    }

    /** Whether the replay has any marker that cuts or splits it. */
    public static boolean hasWork(ReplayFile replayFile) throws IOException {
        Optional<Set<Marker>> markers = replayFile.getMarkers();
        if (markers.isPresent()) {
            for (Marker m : markers.get()) {
                if (isCutMarker(m.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The name suffix of each output replay, in order: {@code ""}, then {@code "_1"}, {@code "_2"}... */
    public static List<String> getOutputSuffixes(ReplayFile replayFile) throws IOException {
        Optional<Set<Marker>> markers = replayFile.getMarkers();
        ReplayMetaData metaData = replayFile.getMetaData();
        int duration = metaData == null ? 0 : metaData.getDuration();
        List<String> suffixes = new ArrayList<>();
        for (int i = 0; i < segments(markers.isPresent() ? markers.get() : Set.of(), duration).size(); i++) {
            suffixes.add(i == 0 ? "" : "_" + i);
        }
        return suffixes;
    }

    /**
     * Cuts the replay. Without work it comes back as it is. Otherwise the original goes to the
     * raw folder, the outputs are written beside where it was ({@code <name>.mcpr},
     * {@code <name>_1.mcpr}...), and each comes back with its metadata.
     *
     * @param progress told the share done, 0 to 1
     */
    public static List<Pair<Path, ReplayMetaData>> apply(Path path, Consumer<Float> progress) throws IOException {
        ReplayMod core = ReplayMod.instance;
        List<String> suffixes;
        List<Segment> segments;
        ReplayMetaData metaData;
        try (ReplayFile input = core.files.open(path)) {
            metaData = input.getMetaData();
            if (!hasWork(input)) {
                progress.accept(1f);
                return List.of(Pair.of(path, metaData));
            }
            suffixes = getOutputSuffixes(input);
            Optional<Set<Marker>> markers = input.getMarkers();
            int duration = metaData == null ? 0 : metaData.getDuration();
            segments = segments(markers.isPresent() ? markers.get() : Set.of(), duration);
        }
        if (metaData == null) {
            metaData = new ReplayMetaData();
        }
        String base = baseName(path);
        Path raw = core.folders.getRawReplayFolder().resolve(path.getFileName().toString());
        for (int i = 1; Files.exists(raw); i++) {
            raw = raw.resolveSibling(base + "." + i + MCPR);
        }
        Files.move(path, raw);

        List<Pair<Path, ReplayMetaData>> outputs = new ArrayList<>();
        List<ReplayFile> files = new ArrayList<>();
        List<ReplayOutputStream> streams = new ArrayList<>();
        try (ReplayFile input = core.files.open(raw);
             ReplayInputStream in = input.getPacketData(MCVer.getPacketTypeRegistry(State.LOGIN))) {
            for (int i = 0; i < segments.size(); i++) {
                Path out = path.resolveSibling(base + suffixes.get(i) + MCPR);
                Files.deleteIfExists(out);
                ReplayFile file = core.files.open(out);
                files.add(file);
                streams.add(file.writePacketData());
            }
            // The newest packet of each kind, so an output starts with the state the ones before
            // it were built on.
            Map<Integer, byte[]> latest = new LinkedHashMap<>();
            int current = -1;
            int total = Math.max(1, metaData.getDuration());
            int percent = 0;
            while (true) {
                int time = Utils.readInt(in);
                int length = Utils.readInt(in);
                if (time == -1 || length < 0) {
                    break;
                }
                byte[] data = in.readNBytes(length);
                if (data.length < length) {
                    break;
                }
                int seg = segmentAt(segments, time);
                if (seg != current && seg >= 0) {
                    current = seg;
                    for (byte[] carried : latest.values()) {
                        writePacket(streams.get(seg), 0, carried);
                    }
                }
                if (seg >= 0) {
                    writePacket(streams.get(seg), (int) segments.get(seg).map(time), data);
                }
                if (data.length > 0) {
                    latest.put(data[0] & 0xFF, data);
                }
                int now = (int) Math.min(100, 100L * time / total);
                if (now > percent) {
                    percent = now;
                    progress.accept(percent / 100f);
                }
            }
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                streams.get(i).close();
                ReplayMetaData outMeta = GSON.fromJson(GSON.toJson(metaData), ReplayMetaData.class);
                outMeta.setDuration((int) segment.length);
                ReplayFile file = files.get(i);
                file.writeMetaData(outMeta);
                file.writeMarkers(segment.markers);
                copyResourcePacks(input, file);
                file.save();
                outputs.add(Pair.of(path.resolveSibling(base + suffixes.get(i) + MCPR), outMeta));
            }
        } finally {
            for (ReplayFile file : files) {
                file.close();
            }
        }
        progress.accept(1f);
        return outputs;
    }

    private static void copyResourcePacks(ReplayFile from, ReplayFile to) throws IOException {
        Map<Integer, String> index = from.getResourcePackIndex();
        if (index.isEmpty()) {
            return;
        }
        to.writeResourcePackIndex(index);
        for (String hash : new LinkedHashSet<>(index.values())) {
            Optional<InputStream> pack = from.getResourcePack(hash);
            if (pack.isPresent()) {
                try (InputStream in = pack.get(); OutputStream out = to.writeResourcePack(hash)) {
                    in.transferTo(out);
                }
            }
        }
    }

    private static void writePacket(ReplayOutputStream out, int time, byte[] data) throws IOException {
        Utils.writeInt(out, time);
        Utils.writeInt(out, data.length);
        out.write(data);
    }

    /** The output that source time belongs to, or -1 when it falls in a dropped one. */
    private static int segmentAt(List<Segment> segments, long time) {
        for (int i = 0; i < segments.size(); i++) {
            Segment s = segments.get(i);
            if (time >= s.start && time < s.end) {
                return i;
            }
        }
        return -1;
    }

    /** The outputs the markers make, those with nothing left uncut left out. */
    private static List<Segment> segments(Set<Marker> markers, int duration) {
        List<Marker> sorted = new ArrayList<>(markers);
        sorted.sort(Comparator.comparingInt(Marker::getTime));
        List<Segment> all = new ArrayList<>();
        Segment cur = new Segment(0);
        long cutFrom = -1;
        List<Marker> plain = new ArrayList<>();
        for (Marker m : sorted) {
            long t = m.getTime();
            String name = m.getName();
            if (MARKER_NAME_START_CUT.equals(name)) {
                if (cutFrom < 0) {
                    cutFrom = t;
                }
            } else if (MARKER_NAME_END_CUT.equals(name)) {
                if (cutFrom >= 0) {
                    cur.cuts.add(new long[] {cutFrom, t});
                    cutFrom = -1;
                }
            } else if (MARKER_NAME_SPLIT.equals(name)) {
                if (cutFrom >= 0) {
                    cur.cuts.add(new long[] {cutFrom, t});
                    cutFrom = t;
                }
                cur.end = t;
                all.add(cur);
                cur = new Segment(t);
            } else {
                plain.add(m);
            }
        }
        if (cutFrom >= 0) {
            cur.cuts.add(new long[] {cutFrom, OPEN});
        }
        all.add(cur);
        for (Segment s : all) {
            s.length = s.map(s.end == OPEN ? Math.max(duration, s.start) : s.end);
        }
        for (Marker m : plain) {
            int seg = segmentAt(all, m.getTime());
            if (seg >= 0) {
                Marker moved = GSON.fromJson(GSON.toJson(m), Marker.class);
                moved.setTime((int) all.get(seg).map(m.getTime()));
                all.get(seg).markers.add(moved);
            }
        }
        List<Segment> kept = new ArrayList<>();
        for (Segment s : all) {
            if (s.length > 0) {
                kept.add(s);
            }
        }
        return kept;
    }

    private static boolean isCutMarker(String name) {
        return MARKER_NAME_START_CUT.equals(name) || MARKER_NAME_END_CUT.equals(name)
                || MARKER_NAME_SPLIT.equals(name);
    }

    private static String baseName(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith(MCPR) ? name.substring(0, name.length() - MCPR.length()) : name;
    }

    /** One output: the source time from {@code start} up to {@code end}, less its cuts. */
    private static final class Segment {
        final long start;
        long end = OPEN;
        /** Stretches {@code [from, to)} of source time that are cut out. */
        final List<long[]> cuts = new ArrayList<>();
        final Set<Marker> markers = new LinkedHashSet<>();
        long length;

        Segment(long start) {
            this.start = start;
        }

        /** Output time of a source time in this segment; it stands still inside a cut. */
        long map(long time) {
            long out = time - start;
            for (long[] cut : cuts) {
                if (time > cut[0]) {
                    out -= Math.min(time, cut[1]) - cut[0];
                }
            }
            return out;
        }
    }
}
