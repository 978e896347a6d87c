package ignis.votivess.store.save;

import com.replaymod.recording.gui.GuiSavingReplay;

import ignis.votivess.DaldelinSS;
import ignis.votivess.mixin.replaymod.save.GuiSavingReplayInvoker;

/**
 * Окно имени записи ReplayMod: открыто ли оно и ждёт ли имени; «оставить имя» применяет его с
 * именами по умолчанию.
 */
public final class RenameDialog {

    /** Показанное и ещё не применённое окно. */
    private static volatile GuiSavingReplay current;

    private RenameDialog() {
    }

    /** Окно имени показано. */
    public static void present(GuiSavingReplay gui) {
        current = gui;
    }

    /** Окно применено (своим {@code apply()}) — ждать больше нечего. */
    public static void applied(GuiSavingReplay gui) {
        if (current == gui) {
            current = null;
        }
    }

    /** {@code true}, пока ReplayMod ждёт имя записи. */
    public static boolean waiting() {
        return current != null;
    }

    /** Закрывает ждущее окно с именами по умолчанию. Вызывать на потоке клиента. */
    public static void keepName() {
        GuiSavingReplay gui = current;
        if (gui == null) {
            return;
        }
        ((GuiSavingReplayInvoker) (Object) gui).votivess$apply();
        DaldelinSS.LOG.info("DaldelinSS save: имя записи оставлено по умолчанию");
    }
}
