/*
 * Connects this mod to the weather mod's static API through method handles found by name, and maps
 * the local Weather and Emitter enums onto the API's nested enums by constant name. Each public
 * call first checks available(), which runs a one-time lookup under a lock. The version is stored
 * only after every method has been found, so a single missing member keeps it at 0 and turns every
 * call into a no-op. Calls go through Call wrappers: a failure is logged once, and hot calls also
 * drop their handle. Two more readers report the windSounds setting, one from the config class in
 * memory and one from the config file.
 */
package ignis.votivess.compat.weather;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.TestHooks;
import ignis.votivess.prelaunch.CrashState;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Мост к DaldelinWeather API — класс com.daldelin.weather.api.DaldelinWeatherApi,
 * без компайл-зависимости. API ищется при первом обращении; без мода или при
 * неполном API мост молчит, сбой горячего вызова отключает его.
 */
public final class WeatherBridge {

    private static final String MOD_ID = "votiveweather";
    private static final String API = "com.daldelin.weather.api.DaldelinWeatherApi";

    /** Конфиг погоды: поле windSounds читается рефлексией. */
    private static final String CONFIG = "com.daldelin.weather.client.config.DaldelinWeatherConfig";

    /**
     * Written in the finally block after the other fields, so a thread that reads true here also
     * sees those earlier writes, even though they are not volatile.
     */
    private static volatile boolean resolved;

    /** 0 — API нет или старше v1. */
    private static int version;

    /** Типы перечислений из API, найденные при загрузке моста. */
    private static Class<?> weatherEnum;

    /**
     * Both enum classes are used to build the method types for setSceneWeather and putEmitter, and
     * by constant() to turn a local constant into the API's constant.
     */
    private static Class<?> emitterEnum;

    /** Методы API; чего нет — того нет и ссылки. */
    private static Call setExternalClock;
    /**
     * tickVisual and setPartialTick are bound as hot, so a single failure stops them for good.
     */
    private static Call tickVisual;
    private static Call setPartialTick;
    private static Call setSceneWeather;
    private static Call setWindSoundsSuppressed;
    private static Call setTeleportGuard;
    private static Call putEmitter;
    private static Call removeEmitter;
    private static Call clearEmitters;
    private static Call sceneParticles;
    private static Call describe;

    /**
     * These names must match the API's SceneWeather constants, because constant() looks them up by
     * name().
     */
    public enum Weather { NONE, RAIN, BLIZZARD, ASH, MIST }

    /**
     * These names must match the API's Emitter constants in the same way.
     */
    public enum Emitter { DUST, LEAVES, DRIP, STEAM }

    private WeatherBridge() {}

    /** API найдено и подходит по версии. */
    public static boolean available() {
        resolve();
        // True only when resolveOnce got as far as storing the version, which needs the API class,
        // its VERSION field and every method.
        return version >= 1;
    }

    public static int version() {
        resolve();
        return version;
    }

    public static void setExternalClock(boolean external) {
        if (available()) call(setExternalClock, external);
    }

    public static void tickVisual() {
        if (available()) call(tickVisual);
    }

    public static void setPartialTick(float partial) {
        if (available()) call(setPartialTick, partial);
    }

    /** Погода сцены и её интенсивность; тип передаётся константой перечисления API. */
    public static void setSceneWeather(Weather kind, float intensity) {
        // kind must not be null; if no API constant has its name, Enum.valueOf throws here,
        // outside the try block in call().
        if (available()) call(setSceneWeather, constant(weatherEnum, kind.name()), intensity);
    }

    public static void setWindSoundsSuppressed(boolean suppressed) {
        if (available()) call(setWindSoundsSuppressed, suppressed);
    }

    public static void setTeleportGuard(boolean enabled) {
        if (available()) call(setTeleportGuard, enabled);
    }

    public static void putEmitter(long key, Emitter kind, double x, double y, double z,
                                  float nx, float ny, float nz,
                                  int sizePct, int powerPct, int rgb, long seed, int prewarmTicks) {
        if (available()) {
            // The primitives are boxed into the varargs array, and invokeWithArguments converts
            // them back to the handle's parameter types.
            call(putEmitter, key, constant(emitterEnum, kind.name()),
                    x, y, z, nx, ny, nz, sizePct, powerPct, rgb, seed, prewarmTicks);
        }
    }

    public static void removeEmitter(long key) {
        if (available()) call(removeEmitter, key);
    }

    public static void clearEmitters() {
        if (available()) call(clearEmitters);
    }

    public static int sceneParticles() {
        // -1 covers both "API unavailable" and a failed call, since a failed call gives null,
        // which is not an Integer.
        if (!available()) return -1;
        Object result = call(sceneParticles);
        return result instanceof Integer count ? count : -1;
    }

    /** Ответ describe() из API или текст о том, почему его нет. */
    public static String describe() {
        if (!available()) return "DaldelinWeather не найден";
        Object result = call(describe);
        // null comes from a failed call or from the API returning null itself.
        return result == null ? "describe() не ответил" : result.toString();
    }

    /** Значение DaldelinWeatherConfig.windSounds в памяти. null — погоды нет или
     *  поле не читается. */
    public static Boolean windSoundsInMemory() {
        // Checking the loader first avoids trying to load the class when the mod is absent.
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) return null;
        try {
            // The class is initialized if needed; getField sees only public fields, and
            // getBoolean(null) reads the static value.
            Field field = Class.forName(CONFIG, true, WeatherBridge.class.getClassLoader()).getField("windSounds");
            return field.getBoolean(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Значение windSounds из файла конфига погоды. null — файла нет или он
     *  не читается. */
    public static Boolean windSoundsOnDisk() {
        try {
            // Does not depend on resolve(); a missing file or any read error gives null, and
            // otherwise the result of windSoundsIn is passed through.
            Path file = CrashState.weatherConfig();
            if (!Files.isRegularFile(file)) return null;
            return CrashState.windSoundsIn(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Место вызова метода: имя для лога, сам метод и признак сбоя;
     *  hot — после сбоя больше не зовётся. */
    private static final class Call {

        final String name;
        final boolean hot;
        /**
         * Not final, because call() clears it after a hot call fails.
         */
        MethodHandle handle;
        /**
         * Makes sure each call site logs only its first failure.
         */
        boolean failed;

        Call(String name, MethodHandle handle, boolean hot) {
            this.name = name;
            this.handle = handle;
            this.hot = hot;
        }
    }

    /** null возвращает не только void, но и упавший вызов. */
    private static Object call(Call target, Object... args) {
        if (target == null || target.handle == null) return null;
        try {
            // For example, setPartialTick(0.5f) arrives as a boxed Float and is unboxed to float
            // to match the (float)void handle.
            return target.handle.invokeWithArguments(args);
        } catch (Throwable t) {
            // Первая осечка — в лог, повторные лог не спамят.
            if (!target.failed) {
                target.failed = true;
                DaldelinSS.LOG.warn("DaldelinSS compat: DaldelinWeatherApi.{} упал{}: {}",
                        target.name, target.hot ? " — больше не зову" : "", t.toString());
            }
            // Горячему мосту после сбоя вызов больше не идёт.
            if (target.hot) target.handle = null;
            return null;
        }
    }

    private static void resolve() {
        if (!resolved) resolveOnce();
    }

    private static synchronized void resolveOnce() {
        // A second check inside the lock, for a thread that waited while another thread finished
        // the lookup.
        if (resolved) return; // гонка потоков

        try {
            // The early return still reaches the finally block, so the bridge stays at version 0
            // and is marked resolved.
            if (TestHooks.noWeatherApi()) {
                // Стенд: проверка работы без API погоды.
                DaldelinSS.LOG.info("DaldelinSS compat: стенд — API DaldelinWeather не ищу (-Dvotivess.test.noWeatherApi)");
                return;
            }
            if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
                DaldelinSS.LOG.info("DaldelinSS compat: DaldelinWeather не установлен — погоды и эффектов ветра в «Сцене» нет");
                return;
            }
            Class<?> api = Class.forName(API, true, WeatherBridge.class.getClassLoader());

            // Без поля VERSION мост молчит.
            int apiVersion = api.getField("VERSION").getInt(null);
            if (apiVersion < 1) {
                DaldelinSS.LOG.info("DaldelinSS compat: DaldelinWeatherApi.VERSION = {} — нужна 1", apiVersion);
                return;
            }

            // Nested classes are loaded by their binary name, which joins outer and inner with $.
            weatherEnum = Class.forName(API + "$SceneWeather", true, WeatherBridge.class.getClassLoader());
            emitterEnum = Class.forName(API + "$Emitter", true, WeatherBridge.class.getClassLoader());

            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Any find that fails throws out of this block; handles already assigned stay set but
            // are never used, because the version stays 0.
            setExternalClock = find(lookup, api, "setExternalClock", false, void.class, boolean.class);
            tickVisual = find(lookup, api, "tickVisual", true, void.class);
            setPartialTick = find(lookup, api, "setPartialTick", true, void.class, float.class);
            setSceneWeather = find(lookup, api, "setSceneWeather", false, void.class, weatherEnum, float.class);
            setWindSoundsSuppressed = find(lookup, api, "setWindSoundsSuppressed", false, void.class, boolean.class);
            setTeleportGuard = find(lookup, api, "setTeleportGuard", false, void.class, boolean.class);
            putEmitter = find(lookup, api, "putEmitter", false, void.class,
                    long.class, emitterEnum, double.class, double.class, double.class, float.class,
                    float.class, float.class, int.class, int.class, int.class, long.class, int.class);
            removeEmitter = find(lookup, api, "removeEmitter", false, void.class, long.class);
            clearEmitters = find(lookup, api, "clearEmitters", false, void.class);
            sceneParticles = find(lookup, api, "sceneParticles", false, int.class);
            describe = find(lookup, api, "describe", false, String.class);

            // Stored last, so available() becomes true only after every handle above exists.
            version = apiVersion;
            DaldelinSS.LOG.info("DaldelinSS compat: DaldelinWeatherApi v{} найден", apiVersion);
        } catch (Throwable t) {
            version = 0;
            DaldelinSS.LOG.info("DaldelinSS compat: в DaldelinWeather нет {} (нужна 1.9.11) — погоды и эффектов ветра нет: {}", API, t.toString());
        } finally {
            resolved = true;
        }
    }

    /** Любой промах — весь мост молчит. */
    private static Call find(MethodHandles.Lookup lookup, Class<?> api, String name, boolean hot,
                             Class<?> ret, Class<?>... params) throws ReflectiveOperationException {
        // Builds the type from the return type and parameters; for example, setSceneWeather
        // becomes (SceneWeather, float)void.
        return new Call(name, lookup.findStatic(api, name, MethodType.methodType(ret, params)), hot);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object constant(Class<?> type, String name) {
        // The raw cast satisfies the generic signature of Enum.valueOf; it returns the constant of
        // the given API enum that has the same name, or throws IllegalArgumentException if there
        // is none.
        return Enum.valueOf((Class) type, name);
    }
}
