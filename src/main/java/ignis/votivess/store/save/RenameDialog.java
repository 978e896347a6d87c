package ignis.votivess.store.save;

import com.replaymod.recording.gui.GuiSavingReplay;

import ignis.votivess.DaldelinSS;
import ignis.votivess.mixin.replaymod.save.GuiSavingReplayInvoker;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Окна имени записей ReplayMod: ждёт ли хоть одно имени; «оставить имя» применяет новейшее из них
 * с именами по умолчанию.
 */
public final class RenameDialog {

    /** Показанные и ещё не применённые окна, новейшее последним. */
    private static final Deque<GuiSavingReplay> WAITING = new ConcurrentLinkedDeque<>();

    private RenameDialog() {
    }

    /** Окно имени показано. */
    public static void present(GuiSavingReplay gui) {
        // Added last, so peekLast in keepName picks the most recently shown window.
        WAITING.addLast(gui);
    }

    /** Окно применено (своим {@code apply()}) — это окно больше не ждёт. */
    public static void applied(GuiSavingReplay gui) {
        // Removes one equal entry; a window presented twice stays waiting.
        WAITING.remove(gui);
    }

    /** {@code true}, пока ReplayMod ждёт имя хоть одной записи. */
    public static boolean waiting() {
        return !WAITING.isEmpty();
    }

    /** Закрывает новейшее ждущее окно с именами по умолчанию. Вызывать на потоке клиента. */
    public static void keepName() {
        // Only the newest window is applied. It stays in WAITING until applied removes it.
        GuiSavingReplay gui = WAITING.peekLast();
        // With no waiting window, nothing happens.
        if (gui == null) {
            return;
        }
        ((GuiSavingReplayInvoker) (Object) gui).votivess$apply();
        DaldelinSS.LOG.info("DaldelinSS save: имя записи оставлено по умолчанию");
    }
}
