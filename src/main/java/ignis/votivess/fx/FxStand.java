/*
 * Registers the wfx autopilot command and builds its text reports: the plain scene summary, a
 * longer one that adds the scene particle count and the weather and ember bridge states, or a
 * weather report. Arguments are trimmed and lowercased before matching, so " Ages " selects the
 * same case as "ages".
 */
package ignis.votivess.fx;

import ignis.votivess.compat.dragons.EmberBridge;
import ignis.votivess.compat.weather.WeatherBridge;
import ignis.votivess.model.ProjectState;
import ignis.votivess.prelaunch.CrashState;
import ignis.votivess.prelaunch.VssPreLaunch;

import java.nio.file.Files;
import java.util.Locale;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Команда wfx для автопилота: без аргумента — сводка сцены;
 * wfx ages — сводка сцены, частицы и состояние мостов погоды и углей;
 * wfx weather — погодный слой, windSounds и откат при запуске.
 */
final class FxStand {
    private FxStand() {}

    static void register() {
        SpikeAutopilot.register("wfx", FxStand::fx);
    }

    private static String fx(String args) {
        return switch (args.trim().toLowerCase(Locale.ROOT)) {
            case "" -> SceneRuntime.describe();
            case "ages" ->
                    SceneRuntime.describe() + " || частиц сцены " + WeatherBridge.sceneParticles()
                            + " || DaldelinWeather: " + WeatherBridge.describe()
                            + " || угли: " + EmberBridge.describe();
            case "weather" -> weather();
            // Any other argument, for example "x", throws with the usage text instead of returning
            // a report.
            default -> throw new IllegalArgumentException("wfx [ages|weather]");
        };
    }

    private static String weather() {
        var sb = new StringBuilder();
        var w = SceneRuntime.appliedWeather();
        // w stays null until a weather layer has been applied; otherwise the report shows its
        // kind, k and the mapped scene weather.
        sb.append("слой: ").append(w == null
                ? "не ставился"
                : w.kind() + " " + w.k() + " → " + SceneRuntime.sceneWeather(w.kind()));
        // Wind counts as muted only when the scene has been entered and the weather bridge is
        // available.
        sb.append(" · ветер заглушён: ").append(SceneRuntime.entered() && WeatherBridge.available());
        sb.append(" · windSounds: в памяти ").append(WeatherBridge.windSoundsInMemory())
            .append(", в конфиге ").append(WeatherBridge.windSoundsOnDisk());
        // Any exception while reading state.json is caught and its message appended, so the report
        // is still returned.
        try {
            sb.append(", в state.json ").append(Files.exists(CrashState.file())
                ? String.valueOf(CrashState.windSounds(CrashState.read()))
                : "файла нет");
        } catch (Exception e) {
            sb.append(", state.json не прочитан: ").append(e.getMessage());
        }
        var note = VssPreLaunch.windNote();
        sb.append(" · откат при запуске: ").append(note == null ? "не было" : note);
        sb.append(" || DaldelinWeather: ").append(WeatherBridge.describe());
        return sb.toString();
    }
}
