/*
 * Builds every file and folder location the mod uses. The mod's own data sits under votivess/ in
 * the Fabric game directory, settings live in the shared config folder, and recordings go under
 * screenshots/ss. Replay-related folders come from ReplayMod's folder settings. None of these
 * methods creates anything except ensure, which callers wrap around a path to create it before
 * use.
 */
package ignis.votivess.core;

import com.replaymod.core.ReplayMod;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Все пути мода.
 */
public final class SsPaths {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private SsPaths() {
    }

    /* ---- свои ---- */

    public static java.nio.file.Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    /** Корень папки мода: {@code votivess/}. */
    public static java.nio.file.Path root() {
        return gameDir().resolve("votivess");
    }

    public static java.nio.file.Path indexDir() {
        return root().resolve("index");
    }

    public static java.nio.file.Path indexFile(String base) {
        // For example, base "abc" gives votivess/index/abc.json.
        return indexDir().resolve(base + ".json");
    }

    public static java.nio.file.Path thumbsDir() {
        return root().resolve("thumbs");
    }

    public static java.nio.file.Path thumb(String sid, int n) {
        // For example, sid "x" with n 3 gives votivess/thumbs/x-3.jpg.
        return thumbsDir().resolve(sid + "-" + n + ".jpg");
    }

    public static java.nio.file.Path quickDir() {
        return root().resolve("quick");
    }

    public static java.nio.file.Path quickDir(String base) {
        // One subfolder of quick/ per base name, for example quick/abc.
        return quickDir().resolve(base);
    }

    public static java.nio.file.Path projectsDir() {
        return root().resolve("projects");
    }

    public static java.nio.file.Path stateFile() {
        return root().resolve("state.json");
    }

    public static java.nio.file.Path measureFile() {
        return root().resolve("measure.json");
    }

    public static java.nio.file.Path menuStateFile() {
        return root().resolve("menu.json");
    }

    /** Общие настройки мода: {@code config/votivess.json}. */
    public static java.nio.file.Path configFile() {
        // This path lies outside root(), under the game's shared config folder, and SsConfig both
        // reads and writes it.
        return gameDir().resolve("config").resolve("votivess.json");
    }

    /** Список ников администрации. */
    public static java.nio.file.Path adminNames() {
        // This path lies under config/daldelin, not config/votivess.
        return gameDir().resolve("config").resolve("daldelin").resolve("admin_names.txt");
    }

    /* ---- чужие / общие ---- */

    /** Папка с итоговыми записями: {@code screenshots/ss/}. */
    public static java.nio.file.Path screenshotsDir() {
        return gameDir().resolve("screenshots").resolve("ss");
    }

    /** Папка логов для СС. */
    public static java.nio.file.Path logsDir() {
        // The folder name is a literal Cyrillic string directly under the game directory, so this
        // path contains non-ASCII characters.
        return gameDir().resolve("Логи для СС");
    }

    /** Временная папка ОС. */
    public static java.nio.file.Path tempDir() {
        // The system property is read again on every call, not cached.
        return java.nio.file.Path.of(System.getProperty("java.io.tmpdir"));
    }

    /** Папка реплеев ReplayMod. */
    public static java.nio.file.Path replayFolder() throws java.io.IOException {
        // Needs ReplayMod.instance to be set up, and passes on the IOException declared by
        // ReplayMod's folder lookup; every method below that builds on it does the same.
        return ReplayMod.instance.folders.getReplayFolder();
    }

    /** Папка текущих записей ReplayMod. */
    public static java.nio.file.Path recordingFolder() throws java.io.IOException {
        return ReplayMod.instance.folders.getRecordingFolder();
    }

    /** Папка сырых реплеев ReplayMod. */
    public static java.nio.file.Path rawFolder() throws java.io.IOException {
        return ReplayMod.instance.folders.getRawReplayFolder();
    }

    /** Папка наших кусков в папке реплеев: {@code votivess/<base>/}. */
    public static java.nio.file.Path piecesDir(String base) throws java.io.IOException {
        // For example, base "abc" gives <replays>/votivess/abc, a sibling of the .work folder from
        // workDir().
        return replayFolder().resolve("votivess").resolve(base);
    }

    /** Рабочая папка в папке реплеев: {@code votivess/.work/}. */
    public static java.nio.file.Path workDir() throws java.io.IOException {
        return replayFolder().resolve("votivess").resolve(".work");
    }

    public static java.nio.file.Path ensure(java.nio.file.Path dir) throws java.io.IOException {
        // Creates any missing parent folders and does nothing if the folder already exists. It
        // throws FileAlreadyExistsException if a non-directory file already sits at that path. The
        // same path is returned so the call can wrap another path method.
        java.nio.file.Files.createDirectories(dir);
        return dir;
    }
}
