package ignis.votivess.compat.iris;

import ignis.votivess.core.BetaGate;

import net.minecraft.class_310;

/**
 * Флаг I1 — переиспользование рендерера Iris вместо пересборки. Флаг можно
 * переключать на ходу; дополнительно I1 разрешён только нику, которого пропускает
 * {@link BetaGate}.
 */
public final class IrisI1 {
    private IrisI1() {}

    // По умолчанию включён.
    private static volatile boolean enabled = true;
    // Счётчики: сколько раз спрошено active() и сколько раз рендерер реально переиспользован.
    private static long calls;
    private static long reused;
    // Кэш решения BetaGate по нику: пересчитывается только при смене ника.
    private static volatile String cachedUser;
    private static volatile boolean cachedAllowed;

    /** Переиспользовать ли рендерер: флаг включён и текущему нику это разрешено. */
    public static boolean active() {
        calls++;
        // The flag is checked first, so while it is off the username lookup and BetaGate are
        // skipped entirely.
        return enabled && allowed();
    }

    /** Отметить, что отдан уже построенный рендерер (без пересборки). */
    public static void noteReused() {
        reused++;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean enabled() {
        return enabled;
    }

    /** Сколько раз вызывался {@link #active()}. */
    public static long calls() {
        return calls;
    }

    /** Сколько раз рендерер был отдан без пересборки. */
    public static long reused() {
        return reused;
    }

    /**
     * Действует ли I1 на деле, а не просто взведён флаг: mixin применён
     * ({@link IrisMixinPlugin#i1Applied()}), флаг включён и ник разрешён.
     */
    public static boolean working() {
        // Unlike active(), this does not bump the calls counter, so polling it for display leaves
        // the statistics unchanged.
        return IrisMixinPlugin.i1Applied() && enabled && allowed();
    }

    private static boolean allowed() {
        class_310 mc = class_310.method_1551();
        // Any missing link in the chain, either no client or no session, yields a null name.
        String user = mc != null && mc.method_1548() != null ? mc.method_1548().method_1676() : null;
        if (user == null) return false; // ника нет — I1 не разрешаем
        // The cache is keyed by username only. BetaGate.allowed() runs again only when the name
        // changes, so a later change in its answer for the same name is not picked up.
        if (!user.equals(cachedUser)) {
            cachedAllowed = BetaGate.allowed();
            cachedUser = user;
        }
        return cachedAllowed;
    }
}
