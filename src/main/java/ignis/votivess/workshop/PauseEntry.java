package ignis.votivess.workshop;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.RecordingProbe;
import ignis.votivess.capture.SnapshotService;
import ignis.votivess.compat.menu.MenuProbe;
import ignis.votivess.compat.menu.DaldelinMenuBridge;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.VersionGate;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.ui.saving.SaveProgressScreen;
import ignis.votivess.ui.title.JunkNotice;

import java.lang.ref.WeakReference;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_433;

/**
 * Точка входа мастерской из паузы: кнопка «В СС-ки · N», где N — число
 * снимков текущей сессии записи.
 */
public final class PauseEntry {

    private PauseEntry() {}

    static final String LABEL = "В СС-ки · ";

    /** Слушатель записи и папка сессии на момент последнего снимка. */
    private record Count(WeakReference<Object> listener, String base) {}

    /**
     * The starting pair has an empty reference and a null folder. This way base() ignores the
     * remembered folder until onSnapshot stores a real pair.
     */
    private static volatile Count last = new Count(new WeakReference<Object>(null), null);
    /** Был ли разрешён бета-режим при последнем открытии паузы. */
    private static volatile boolean betaAtPause;

    /**
     * Not volatile. It is only touched from the screen init callback, so the old-menu notice is
     * logged once per game run.
     */
    private static boolean oldMenuLogged;

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof class_433 menu)) return;
            // Снимок режима берётся для любого экрана паузы, ещё до проверки
            // ниже.
            betaAtPause = BetaGate.allowed();
            if (!menu.method_53558()) return;
            // A failure while building the button is logged and swallowed, so the pause screen
            // still opens without it.
            try {
                addButton(client, menu);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS: кнопка «В СС-ки» в паузе не поставлена", t);
            }
        });
        JunkNotice.register();
        // Стенд входа из паузы — только при включённом SpikeGate.
        if (SpikeGate.enabled()) PauseEntryStand.register();
    }

    /** Число снимков в текущей записи. */
    public static int snaps() {
        return SnapshotService.snapsInCurrentRecording();
    }

    /**
     * Запоминает слушателя записи и папку сессии в момент подтверждённого
     * снимка.
     */
    public static void onSnapshot() {
        try {
            // A pair is stored only when both the listener and the folder are known. A half-known
            // state keeps the previous pair.
            Object listener = RecordingProbe.listener();
            String base = SnapshotIndex.sessionBase();
            if (listener != null && base != null) {
                last = new Count(new WeakReference<>(listener), base);
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS: счётчик кнопки паузы — {}", t.toString());
        }
    }

    public static boolean betaAtPause() { return betaAtPause; }

    /**
     * Папка сессии этой паузы. Запомненная папка берётся, только пока жив тот
     * же слушатель записи.
     */
    static String base() {
        Count c = last;
        Object now = RecordingProbe.listener();
        // The check compares object identity. The weak reference does not keep the listener alive;
        // once it is collected, get() returns null and never matches a live listener.
        if (now != null && c.listener().get() == now && c.base() != null) return c.base();
        // Иначе — папка текущей сессии, если в ней есть снимки.
        return snaps() > 0 ? SnapshotIndex.sessionBase() : null;
    }

    /** Кнопка видна в бете, в полной сборке, в мире вне реплея и со снимками. */
    static boolean visible(class_310 mc) {
        if (!BetaGate.allowed() || !VersionGate.full()) return false;
        if (mc.field_1687 == null || mc.method_1542() || RecordingProbe.inReplay()) return false;
        return snaps() > 0 && base() != null;
    }

    private static void addButton(class_310 mc, class_433 menu) {
        if (!visible(mc)) return;
        // DaldelinMenu старше 1.0.2 (API ниже 1) — кнопку не ставим.
        if (MenuProbe.loaded() && DaldelinMenuBridge.apiVersion() < 1) {
            if (!oldMenuLogged) {
                oldMenuLogged = true;
                DaldelinSS.LOG.info("DaldelinSS: DaldelinMenu старше 1.0.2 — кнопки «В СС-ки» в паузе нет");
            }
            return;
        }
        // The folder and count are fixed when the button is built. A click uses them even if more
        // snapshots arrive while the pause is open.
        String base = base();
        int n = snaps();
        class_4185 button = new PauseEntryButton(0, 0, 204, 20,
                class_2561.method_43470(LABEL + n), b -> {
                    // The button is disabled on the first click, so a second click cannot start
                    // another save.
                    b.field_22763 = false;
                    SaveProgressScreen.begin(base, n);
                });
        // С DaldelinMenu кнопки на экране расставляет он сам.
        if (!MenuProbe.loaded()) placeVanilla(menu, button);
        Screens.getButtons(menu).add(button);
    }

    /**
     * Без DaldelinMenu кнопка встаёт на место кнопки выхода, а выход сдвигается
     * ниже.
     */
    private static void placeVanilla(class_433 menu, class_4185 button) {
        for (class_339 child : Screens.getButtons(menu)) {
            if (child instanceof class_4185 exit && isExit(exit)) {
                button.method_55444(exit.method_25368(), exit.method_25364(),
                        exit.method_46426(), exit.method_46427());
                // The exit button moves down by its own height plus a 4-pixel gap. For a 20-pixel
                // button at y=100, that gives y=124.
                exit.method_46419(exit.method_46427() + exit.method_25364() + 4);
                return;
            }
        }
        // Кнопки выхода нет — ставим по центру.
        button.method_55444(204, 20, (menu.field_22789 - 204) / 2, menu.field_22790 / 4 + 150);
    }

    private static boolean isExit(class_4185 b) {
        // Matching on the translation key, not the shown text, works in any game language.
        return b.method_25369().method_10851() instanceof class_2588 t
                && ("menu.disconnect".equals(t.method_11022())
                || "menu.returnToMenu".equals(t.method_11022()));
    }
}
