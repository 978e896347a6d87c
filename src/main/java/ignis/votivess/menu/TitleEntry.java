package ignis.votivess.menu;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.menu.DaldelinMenuBridge;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.VersionGate;
import ignis.votivess.gallery.GalleryData;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.store.cut.PieceCutter;
import ignis.votivess.ui.gallery.GalleryScreen;
import ignis.votivess.ui.title.TitleProgress;

import java.lang.ref.WeakReference;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7919;

/**
 * Кнопка «СС-ки» на титульном экране, ведёт в галерею.
 *
 * Подпись показывает прогресс нарезки (TitleProgress), пока она идёт, иначе —
 * бейдж `+N` с числом новых слепков. Без полной версии кнопка неактивна и
 * показывает подсказку.
 */
public final class TitleEntry {

    /** Подпись кнопки. */
    static final String LABEL = "СС-ки";

    /** Подсказка неактивной кнопки, пока мастерская недоступна. */
    static final String MARK_ONLY_TIP = "Слепки сохраняются. Мастерская откроется после обновления DaldelinSS";

    /** Смещение кнопки от центра экрана по x. */
    private static final int VANILLA_DX = 104;
    /**
     * Offset from a quarter of the screen height on y, with the button size; the position is the
     * centre plus 104 and a quarter of the height plus 48.
     */
    private static final int VANILLA_DY = 48;
    private static final int VANILLA_W = 72;
    private static final int VANILLA_H = 20;

    /** Бейдж `+N`: число новых слепков с последнего открытия галереи. */
    private static volatile int newCount;

    /** Идёт ли сейчас подсчёт бейджа: пока true, afterTick не правит лейбл. */
    private static volatile boolean counting;

    /** Был ли резчик занят в прошлом тике. Фронт true→false ⇒ пересчёт бейджа. */
    private static boolean cutterWasBusy;

    /** Поставлен ли хук. */
    private static boolean registered;

    /** Кнопка последнего экрана. Weak; наличие на экране проверяю по списку кнопок. */
    private static WeakReference<TitleEntryButton> shown = new WeakReference<>(null);

    /** Я один раз пишу warn, если лейаутный мост DaldelinMenu недоступен. */
    private static boolean bridgeWarned;

    private TitleEntry() {
    }

    /** Ставит хук. Идемпотентно. */
    static void register() {
        if (registered) return;
        registered = true;
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Only the title screen gets the button; AFTER_INIT fires for every screen.
            if (!(screen instanceof class_442)) return;
            try {
                add(client, screen);
            } catch (Throwable t) {
                // Скрин важнее кнопки: ошибка тут = одна недобавленная кнопка, не крэш.
                DaldelinSS.LOG.error("DaldelinSS menu: кнопка «СС-ки» не добавлена", t);
            }
        });
    }

    private static void add(class_310 mc, class_437 screen) {
        // Without beta access no button is added at all, not even an inactive one.
        if (!BetaGate.allowed()) return;
        boolean full = VersionGate.full();
        TitleEntryButton button = new TitleEntryButton(
                screen.field_22789 / 2 + VANILLA_DX, screen.field_22790 / 4 + VANILLA_DY,
                VANILLA_W, VANILLA_H, class_2561.method_43470(label(full)),
                b -> openGallery());
        if (!full) {
            // Без полной версии кнопка неактивна и объясняет почему.
            button.field_22763 = false;
            button.method_47400(class_7919.method_47407(class_2561.method_43470(MARK_ONLY_TIP)));
        }
        Screens.getButtons(screen).add(button);
        // Only the active button is tracked, so afterTick never relabels the inactive one and
        // leaves its tooltip label unchanged.
        if (full) {
            shown = new WeakReference<>(button);
        }
        // The tick hook is bound to this screen instance, so a reinit registers a fresh one for
        // the new screen.
        ScreenEvents.afterTick(screen).register(TitleEntry::afterTick);
        refreshCount();
    }

    /** Подпись кнопки: в full — с прогрессом нарезки или бейджем, иначе просто LABEL. */
    static String label(boolean full) {
        if (!full) return LABEL;
        int[] cut = TitleProgress.cutCounts();
        // cut holds done and total, for example 3 and 10 giving "СС-ки · 3/10".
        if (cut != null) return LABEL + " · " + cut[0] + "/" + cut[1];
        int n = newCount;
        return n > 0 ? LABEL + " · +" + n : LABEL;
    }

    private static void openGallery() {
        try {
            GalleryScreen.open(new GalleryScreen.Focus(null, -1, null, false));
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS menu: галерея не открылась", t);
        }
    }

    /** Поллинг на титульнике: обновляет подпись кнопки. */
    private static void afterTick(class_437 screen) {
        boolean busy = PieceCutter.busy();
        // Нарезка закончилась — пересчитываю бейдж.
        if (cutterWasBusy && !busy) refreshCount();
        cutterWasBusy = busy;

        TitleEntryButton b = shown.get();
        // The weak reference can outlive the screen after a reinit, so the button is also checked
        // against the current screen's list.
        if (b == null || counting || !Screens.getButtons(screen).contains(b)) return;
        // While cutting runs but progress is not yet known, the old label is kept rather than
        // flashing the badge.
        if (busy && TitleProgress.cutCounts() == null) return;
        String label = label(true);
        // Skipping an unchanged label avoids marking the layout dirty on every tick.
        if (label.equals(b.method_25369().getString())) return;
        b.method_25355(class_2561.method_43470(label));
        markLayoutDirty();
    }

    /** Помечаю лейаут DaldelinMenu грязным после смены подписи. */
    private static void markLayoutDirty() {
        try {
            DaldelinMenuBridge.markTitleLayoutDirty();
        } catch (Throwable t) {
            // The bridge failure repeats each tick, so only the first one is logged.
            if (!bridgeWarned) {
                bridgeWarned = true;
                DaldelinSS.LOG.warn("DaldelinSS menu: перераскладка DaldelinMenu недоступна: {}", t.toString());
            }
        }
    }

    /**
     * Считаю бейдж заново асинхронно. Только в full и при доступной бете.
     */
    public static void refreshCount() {
        if (counting || !BetaGate.allowed() || !VersionGate.full()) return;
        // The flag blocks concurrent recounts and label updates until the callback stores the
        // result.
        counting = true;
        SnapCatalog.allAsync(recs -> {
            counting = false;
            newCount = GalleryData.newSince(recs, MenuState.galleryOpenedAt());
        });
    }

    static int newCount() {
        return newCount;
    }
}
