// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's zip-backed replay file.
package com.replaymod.replaystudio.replay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.io.ReplayInputStream;
import com.replaymod.replaystudio.io.ReplayOutputStream;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.protocol.PacketTypeRegistry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A {@code .mcpr} replay: a zip of named entries ({@code metaData.json},
 * {@code recording.tmcpr}, {@code markers.json}, {@code thumb}, the server's resource packs as
 * {@code resourcepack/<sha1>.zip} with their {@code resourcepack/index.json}, and any other such as a
 * mod's own). Written entries go to {@code <file>.tmp/changed/} first; {@link #save} folds them into
 * the zip and {@link #close} removes the {@code .tmp} folder.
 */
public class ReplayFile implements Closeable {
    private static final Gson GSON = new Gson();
    private static final String ENTRY_META = "metaData.json";
    private static final String ENTRY_RECORDING = "recording.tmcpr";
    private static final String ENTRY_MARKERS = "markers.json";
    private static final String ENTRY_THUMB = "thumb";
    private static final String ENTRY_RESOURCE_PACK = "resourcepack/%s.zip";
    private static final String ENTRY_RESOURCE_PACK_INDEX = "resourcepack/index.json";

    private final Path file;
    private final Path tmp;
    private final Path changed;
    private final Runnable onClose;
    private boolean closed;

    /**
     * @param file    the {@code .mcpr}; it need not exist yet
     * @param onClose run once when the file is closed
     */
    public ReplayFile(Path file, Runnable onClose) {
        this.file = file;
        this.tmp = file.resolveSibling(file.getFileName() + ".tmp");
        this.changed = tmp.resolve("changed");
        this.onClose = onClose;
    }

    /** The whole entry, or absent when the replay has no such entry. */
    public Optional<InputStream> get(String entry) throws IOException {
        try (InputStream in = open(entry)) {
            return in == null ? Optional.absent() : Optional.of(new ByteArrayInputStream(in.readAllBytes()));
        }
    }

    /** The {@code .mcpr} itself. */
    public Path getFile() {
        return file;
    }

    /** Replaces an entry; the new contents are kept in the {@code .tmp} folder until {@link #save}. */
    public OutputStream write(String entry) throws IOException {
        Path target = changed.resolve(entry);
        Files.createDirectories(target.getParent());
        return new BufferedOutputStream(Files.newOutputStream(target));
    }

    /** The metadata, or {@code null} when the replay has no {@code metaData.json}. */
    public ReplayMetaData getMetaData() throws IOException {
        try (InputStream in = open(ENTRY_META)) {
            if (in == null) {
                return null;
            }
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ReplayMetaData.class);
        }
    }

    public void writeMetaData(ReplayMetaData metaData) throws IOException {
        try (Writer out = new OutputStreamWriter(write(ENTRY_META), StandardCharsets.UTF_8)) {
            GSON.toJson(metaData, out);
        }
    }

    /** The markers, or absent when the replay has no {@code markers.json}. */
    public Optional<Set<Marker>> getMarkers() throws IOException {
        try (InputStream in = open(ENTRY_MARKERS)) {
            if (in == null) {
                return Optional.absent();
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            Marker[] markers = GSON.fromJson(reader, Marker[].class);
            return Optional.of(new LinkedHashSet<>(markers == null ? List.of() : Arrays.asList(markers)));
        }
    }

    public void writeMarkers(Set<Marker> markers) throws IOException {
        try (Writer out = new OutputStreamWriter(write(ENTRY_MARKERS), StandardCharsets.UTF_8)) {
            GSON.toJson(new ArrayList<>(markers), out);
        }
    }

    /** The packet stream; empty when the replay has no {@code recording.tmcpr}. */
    public ReplayInputStream getPacketData(PacketTypeRegistry registry) throws IOException {
        InputStream in = open(ENTRY_RECORDING);
        return new ReplayInputStream(in == null ? InputStream.nullInputStream() : in);
    }

    /** Replaces the packet stream. */
    public ReplayOutputStream writePacketData() throws IOException {
        return new ReplayOutputStream(write(ENTRY_RECORDING));
    }

    /** Request number → sha1 of each resource pack the replay holds; empty when it holds none. */
    public Map<Integer, String> getResourcePackIndex() throws IOException {
        try (InputStream in = open(ENTRY_RESOURCE_PACK_INDEX)) {
            if (in == null) {
                return new HashMap<>();
            }
            Map<Integer, String> index = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<Integer, String>>() { }.getType());
            return index == null ? new HashMap<>() : index;
        }
    }

    public void writeResourcePackIndex(Map<Integer, String> index) throws IOException {
        try (Writer out = new OutputStreamWriter(write(ENTRY_RESOURCE_PACK_INDEX), StandardCharsets.UTF_8)) {
            GSON.toJson(index, out);
        }
    }

    /** The resource pack with this sha1, or absent when the replay does not hold it. */
    public Optional<InputStream> getResourcePack(String hash) throws IOException {
        return get(String.format(ENTRY_RESOURCE_PACK, hash));
    }

    public OutputStream writeResourcePack(String hash) throws IOException {
        return write(String.format(ENTRY_RESOURCE_PACK, hash));
    }

    public void writeThumbBytes(byte[] image) throws IOException {
        try (OutputStream out = write(ENTRY_THUMB)) {
            out.write(image);
        }
    }

    /** Writes the replay with all changes to its own file; the changes then live in the zip. */
    public void save() throws IOException {
        saveTo(file.toFile());
        deleteTree(changed);
    }

    /** Writes the replay with all changes to {@code target}; this replay stays as it is. */
    public void saveTo(File target) throws IOException {
        // The zip is built in the system temp folder and moved into place when complete.
        Path temp = Files.createTempFile("replaystudio", "replayfile");
        try {
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
                Set<String> written = new HashSet<>();
                if (Files.isDirectory(changed)) {
                    List<Path> files;
                    try (Stream<Path> walk = Files.walk(changed)) {
                        files = walk.filter(Files::isRegularFile).sorted().toList();
                    }
                    for (Path p : files) {
                        String name = changed.relativize(p).toString().replace(File.separatorChar, '/');
                        out.putNextEntry(new ZipEntry(name));
                        Files.copy(p, out);
                        out.closeEntry();
                        written.add(name);
                    }
                }
                if (Files.isRegularFile(file)) {
                    try (ZipFile zip = new ZipFile(file.toFile())) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry e = entries.nextElement();
                            if (e.isDirectory() || !written.add(e.getName())) {
                                continue;
                            }
                            out.putNextEntry(new ZipEntry(e.getName()));
                            try (InputStream in = zip.getInputStream(e)) {
                                in.transferTo(out);
                            }
                            out.closeEntry();
                        }
                    }
                }
            }
            Path to = target.toPath();
            if (to.getParent() != null) {
                Files.createDirectories(to.getParent());
            }
            Files.move(temp, to, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Drops unsaved changes and the {@code .tmp} folder. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            deleteTree(tmp);
        } finally {
            onClose.run();
        }
    }

    /** A stream over the current contents of an entry, or {@code null} when there is none. */
    private InputStream open(String entry) throws IOException {
        Path own = changed.resolve(entry);
        if (Files.isRegularFile(own)) {
            return Files.newInputStream(own);
        }
        if (!Files.isRegularFile(file)) {
            return null;
        }
        ZipFile zip = new ZipFile(file.toFile());
        ZipEntry e = zip.getEntry(entry);
        if (e == null) {
            zip.close();
            return null;
        }
        return new FilterInputStream(zip.getInputStream(e)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        List<Path> all;
        try (Stream<Path> walk = Files.walk(dir)) {
            all = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path p : all) {
            Files.deleteIfExists(p);
        }
    }
}
