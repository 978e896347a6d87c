// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): a loaded shader pack.
package net.irisshaders.iris.shaderpack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A shader pack read from a folder or a {@code .zip}: the shader programs of its {@code shaders/} folder. */
public class ShaderPack {
    private final List<String> programs;

    /**
     * Reads the pack at {@code root}; throws when it is neither a folder nor a zip holding a
     * {@code shaders/} folder.
     */
    public ShaderPack(Path root) throws IOException {
        List<String> found = new ArrayList<>();
        if (Files.isDirectory(root)) {
            Path shaders = root.resolve("shaders");
            if (!Files.isDirectory(shaders)) throw new IOException("No shaders folder in " + root);
            try (Stream<Path> files = Files.list(shaders)) {
                files.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                        .filter(ShaderPack::isProgram).sorted().forEach(found::add);
            }
        } else if (Files.isRegularFile(root) && root.getFileName().toString().endsWith(".zip")) {
            boolean hasShaders = false;
            try (ZipFile zip = new ZipFile(root.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (!name.startsWith("shaders/")) continue;
                    hasShaders = true;
                    String file = name.substring("shaders/".length());
                    if (!file.contains("/") && isProgram(file)) found.add(file);
                }
            }
            if (!hasShaders) throw new IOException("No shaders folder in " + root);
            found.sort(null);
        } else {
            throw new IOException("No shader pack at " + root);
        }
        this.programs = List.copyOf(found);
    }

    /** The program files directly in {@code shaders/} ({@code .vsh .fsh .gsh .csh}). */
    public List<String> getPrograms() {
        return programs;
    }

    private static boolean isProgram(String file) {
        return file.endsWith(".vsh") || file.endsWith(".fsh") || file.endsWith(".gsh") || file.endsWith(".csh");
    }
}
