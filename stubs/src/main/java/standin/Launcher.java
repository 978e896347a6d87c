// Stand-in for Fabric Loader's launcher (host, not served by any registry): reads the mod's
// fabric.mod.json (and those of the mods -Dfabric.addMods names), fills in the loader, runs the
// preLaunch entrypoints, starts Mixin with ReplayMod's and the mod's configs and MixinExtras, then
// hands over to the client (standin.Game) inside the transforming class loader.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    /** The hosts this stand-in plays, with the versions the mod supports. */
    private static final String[][] HOSTS = {
            {"minecraft", "Minecraft", "1.21"},
            {"java", "Java", "21"},
            {"fabricloader", "Fabric Loader", "0.16.0"},
            {"fabric-api", "Fabric API", "0.100.0+1.21"},
            {"replaymod", "Replay Mod", "1.21-2.6.23"},
            {"iris", "Iris", "1.8.0+1.21"},
            {"sodium", "Sodium", "0.6.0+mc1.21"},
            {"modmenu", "Mod Menu", "11.0.0"},
    };

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(option(args, "--gameDir", "run")).toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        List<String> launchArgs = new ArrayList<>(List.of(args));
        if (!launchArgs.contains("--username")) {
            launchArgs.add("--username");
            launchArgs.add("Player");
        }
        if (!launchArgs.contains("--gameDir")) {
            launchArgs.add("--gameDir");
            launchArgs.add(gameDir.toString());
        }

        ClassLoader app = Launcher.class.getClassLoader();
        JsonObject mod;
        try (InputStream in = app.getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<ModMetadata> mods = new ArrayList<>();
        for (String[] h : HOSTS) {
            mods.add(new ModMetadata(h[0], h[1], h[2]));
        }
        mods.add(new ModMetadata(mod.get("id").getAsString(), mod.get("name").getAsString(),
                mod.get("version").getAsString()));
        // Other mods, as Fabric Loader's -Dfabric.addMods names them: folders holding a fabric.mod.json.
        List<JsonObject> added = new ArrayList<>();
        // Each entry must be a folder with a fabric.mod.json at its top; Fabric Loader also
        // accepts mod jars in -Dfabric.addMods, which fail to read here.
        for (String dir : System.getProperty("fabric.addMods", "").split(java.io.File.pathSeparator)) {
            if (dir.isBlank()) {
                continue;
            }
            JsonObject m = JsonParser.parseString(Files.readString(Path.of(dir, "fabric.mod.json"))).getAsJsonObject();
            mods.add(new ModMetadata(m.get("id").getAsString(), m.get("name").getAsString(), m.get("version").getAsString()));
            added.add(m);
        }
        FabricLoader.setup(gameDir, launchArgs.toArray(String[]::new), mods);
        System.out.println("standin: game dir " + gameDir + ", mod " + mod.get("id").getAsString());

        TransformingClassLoader loader = new TransformingClassLoader(app);
        StandinMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        // Mixin logs each mixin it applies ("Mixing X from config into target") at INFO.
        if (System.getProperty("mixin.debug.verbose") == null) {
            System.setProperty("mixin.debug.verbose", "true");
        }
        MixinBootstrap.init();
        // The hosts' own mixins (ReplayMod's hooks into the client) come before the mod's.
        Mixins.addConfiguration("replaymod.standin.mixins.json");
        for (JsonElement c : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(c.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        com.llamalad7.mixinextras.MixinExtrasBootstrap.init();

        JsonObject entry = mod.getAsJsonObject("entrypoints");
        for (String name : entrypoints(entry, "preLaunch")) {
            ((PreLaunchEntrypoint) create(loader, name)).onPreLaunch();
        }
        List<String> client = entrypoints(entry, "client");
        // Only the client entrypoints of the added mods are collected; their preLaunch and modmenu
        // entrypoints and their mixin configs are not used, whereas Fabric Loader runs and applies
        // these for every mod.
        for (JsonObject m : added) {
            client.addAll(entrypoints(m.getAsJsonObject("entrypoints"), "client"));
        }
        Class<?> game = Class.forName("standin.Game", true, loader);
        game.getMethod("run", String[].class, List.class, List.class)
                .invoke(null, launchArgs.toArray(String[]::new), client, entrypoints(entry, "modmenu"));
    }

    public static Object create(ClassLoader loader, String name) throws Exception {
        return Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
    }

    private static List<String> entrypoints(JsonObject entry, String key) {
        List<String> out = new ArrayList<>();
        JsonArray a = entry == null ? null : entry.getAsJsonArray(key);
        if (a != null) {
            for (JsonElement e : a) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    public static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }
}
