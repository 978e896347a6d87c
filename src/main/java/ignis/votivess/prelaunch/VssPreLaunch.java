package ignis.votivess.prelaunch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Откат после обрыва, до загрузки Iris и DaldelinWeather: по {@code state.json} возвращает пак
 * игрока в {@code iris.properties} и звуки ветра в {@code votiveweather.json}.
 *
 * <p>Сам {@code state.json} остаётся: перспективу и снятие файла доводит
 * {@code WorkshopModule} по {@link #report()}.</p>
 */
public final class VssPreLaunch implements PreLaunchEntrypoint {

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/prelaunch");

    /**
     * Итог отката.
     *
     * @param stateFound {@code state.json} был на диске
     * @param ok         откат прошёл (или откатывать было нечего)
     * @param corrupt    {@code state.json} не разобран
     * @param error      причина неудачи или {@code null}
     * @param done       что откачено; {@code null} — ничего
     */
    public record Report(boolean stateFound, boolean ok, boolean corrupt, String error, String done) {
        /** Описание для лога. */
        public String describe() {
            if (!stateFound) return "state.json нет";
            if (corrupt) return "state.json битый: " + error;
            if (!ok) return "откат не удался: " + error + (done == null ? "" : " (сделано: " + done + ")");
            return done == null ? "откатывать нечего" : "откат: " + done;
        }
    }

    /** До preLaunch — как будто файла не было. */
    private static volatile Report report = new Report(false, true, false, null, null);
    private static volatile String windNote;

    /** Итог отката при запуске. */
    public static Report report() {
        return report;
    }

    /** Что стало со звуками ветра при запуске; {@code null} — отката не было. */
    public static String windNote() {
        return windNote;
    }

    @Override
    public void onPreLaunch() {
        try {
            // Throwable also catches Errors, so a broken rollback still lets the game start.
            report = rollBack();
        } catch (Throwable t) {
            // A failure here must never stop the game from starting.
            report = new Report(true, false, false, t.toString(), null);
        }
        if (!report.ok()) LOG.warn("DaldelinSS: preLaunch — {}", report.describe());
        else if (report.stateFound()) LOG.info("DaldelinSS: preLaunch — {}", report.describe());
    }

    private static Report rollBack() {
        Map<String, Object> state;
        try {
            state = CrashState.read();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the read is taken to mean a state.json that could
            // not be parsed.
            return new Report(true, false, true, e.getMessage(), null);
        } catch (Exception e) {
            // The read failed before it could tell whether the file exists, so the disk is checked
            // again here.
            return new Report(Files.exists(CrashState.file()), false, false, e.toString(), null);
        }
        // A null state means there is no state.json. That is a clean result, not a failure.
        if (state == null) return new Report(false, true, false, null, null);

        List<String> done = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Each part has its own try, so an iris.properties failure does not skip the wind
        // rollback. Parts that succeeded still appear in done.
        try {
            String iris = rollBackIris(state);
            if (iris != null) done.add(iris);
        } catch (Exception e) {
            errors.add("iris.properties: " + e);
        }
        try {
            String wind = rollBackWind(state);
            if (wind != null) done.add(wind);
        } catch (Exception e) {
            // windNote is also set when the rollback fails, so the later report can say why.
            windNote = "не удался: " + e;
            errors.add("votiveweather.json: " + e);
        }
        // ok is true only when neither part failed.
        return new Report(true, errors.isEmpty(), false,
                errors.isEmpty() ? null : String.join("; ", errors),
                done.isEmpty() ? null : String.join(", ", done));
    }

    /** Пак игрока из state.json — в iris.properties, если на диске другой. */
    private static String rollBackIris(Map<String, Object> state) throws Exception {
        CrashState.IrisPart part = CrashState.iris(state);
        if (part == null) return null;
        Properties p = CrashState.readIrisProperties();
        CrashState.Player disk = CrashState.diskPlayer(p);
        CrashState.Player player = part.player();
        // If the pack on disk already matches the saved one, iris.properties is not rewritten.
        if (disk.equals(player)) return null;
        // When nothing was read, a new set is written that holds only these two keys.
        if (p == null) p = new Properties();
        // Properties cannot store null, so a missing pack is written as an empty string.
        p.setProperty("shaderPack", player.pack() == null ? "" : player.pack());
        p.setProperty("enableShaders", String.valueOf(player.enabled()));
        CrashState.writeIrisProperties(p);
        return "пак Iris " + disk.describe() + " → " + player.describe();
    }

    /** Звуки ветра из state.json — в votiveweather.json, если там другое значение. */
    private static String rollBackWind(Map<String, Object> state) throws Exception {
        Boolean wind = CrashState.windSounds(state);
        if (wind == null) return null;
        Path f = CrashState.weatherConfig();
        // A missing config file is left missing. This rollback never creates it.
        if (!Files.exists(f)) return null;
        String fixed = CrashState.withWindSounds(Files.readString(f, StandardCharsets.UTF_8), wind);
        // A null result leaves the file unwritten.
        if (fixed == null) return null;
        CrashState.writeAtomic(f, fixed.getBytes(StandardCharsets.UTF_8));
        windNote = "windSounds=" + wind + " возвращён в votiveweather.json";
        return windNote;
    }
}
