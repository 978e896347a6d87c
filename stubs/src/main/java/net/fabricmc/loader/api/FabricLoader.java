// Stand-in for Fabric Loader 0.16 (host, not served by any registry): the loader.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * What the loader knows about this run: the game folder, the launch arguments and the loaded mods.
 * The launcher fills it in with {@link #setup}; until then the game folder is the working folder and
 * no mod is loaded.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private volatile String[] launchArguments = new String[0];
    private volatile Map<String, ModContainer> mods = Map.of();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the launcher before any entrypoint runs.
     *
     * @param gameDir         the game folder (where {@code config/}, {@code shaderpacks/}, ... live)
     * @param launchArguments the game's command-line arguments ({@code --username <name>}, ...)
     * @param mods            the loaded mods with their ids, names and versions
     */
    public static void setup(Path gameDir, String[] launchArguments, List<ModMetadata> mods) {
        Map<String, ModContainer> byId = new LinkedHashMap<>();
        for (ModMetadata m : mods) byId.put(m.getId(), new ModContainer(m));
        INSTANCE.gameDir = gameDir.toAbsolutePath().normalize();
        INSTANCE.launchArguments = launchArguments.clone();
        INSTANCE.mods = byId;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** {@code <gameDir>/config}, created when missing. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Creating the config directory failed", e);
        }
        return dir;
    }

    /**
     * @param sanitize leave out the access token and its value
     */
    public String[] getLaunchArguments(boolean sanitize) {
        String[] args = launchArguments;
        if (!sanitize) return args.clone();
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--accessToken".equals(args[i])) {
                i++;
                continue;
            }
            kept.add(args[i]);
        }
        return kept.toArray(new String[0]);
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
