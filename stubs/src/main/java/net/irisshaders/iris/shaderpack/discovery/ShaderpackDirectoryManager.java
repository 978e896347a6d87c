// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): the shaderpacks folder.
package net.irisshaders.iris.shaderpack.discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** The {@code shaderpacks/} folder of the game. */
public class ShaderpackDirectoryManager {
    private final Path root;

    public ShaderpackDirectoryManager(Path root) {
        this.root = root;
    }

    public Path getDirectory() {
        return root;
    }

    /** The pack names: the folders and {@code .zip} files in it, sorted; empty when it does not exist. */
    public List<String> enumerate() throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> entries = Files.list(root)) {
            return entries.filter(p -> Files.isDirectory(p) || p.getFileName().toString().endsWith(".zip"))
                    .map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
