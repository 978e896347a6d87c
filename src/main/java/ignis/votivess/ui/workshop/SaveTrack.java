/*
 * Keeps static diagnostics for the latest save, fed by calls in the order attempt, optionally
 * asked, started, then done. poll turns them into one status line. Each attempt bumps seq and
 * clears the previous outcome, so poll describes the newest click.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.frame.WorkshopExport;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import net.minecraft.class_156;

final class SaveTrack {
    private SaveTrack() {}

    private static int seq;
    private static long clickAt;
    private static String refused;
    private static boolean accepted;
    private static int w, h;
    private static WorkshopExport.Result result;
    private static long doneMs = -1;

    static void attempt(String block) {
        ++seq;
        clickAt = class_156.method_658();
        // The reason passed in stands as the refusal until asked or started replaces it.
        refused = block;
        accepted = false;
        result = null;
        doneMs = -1;
    }

    static void asked(String why) {
        refused = why;
        accepted = false;
    }

    static void started(boolean ok, int fw, int fh) {
        accepted = ok;
        if (!ok) refused = "WorkshopShot.save не принял";
        w = fw;
        h = fh;
    }

    static void done(WorkshopExport.Result r) {
        result = r;
        doneMs = class_156.method_658() - clickAt;
    }

    static String poll() {
        if (seq == 0) return "saved=none (попыток не было)";
        if (!accepted) return "saved=rejected #" + seq + " (" + refused + ")";
        // Null means the save was accepted and is still running.
        if (result == null) return null;
        String head = "saved #" + seq + " " + w + "×" + h + " клик→файл " + doneMs + " мс";
        if (!result.ok())
            return head + " err " + result.failure() + " '" + result.message()
                    + "' detail=" + result.detail();
        // Stays -1 when the size can't be read, which prints as a small negative figure.
        long size = -1;
        try {
            size = Files.size(result.file());
        } catch (IOException ignored) {
        }
        return head + " ok '" + result.fileName() + "' "
                + String.format(Locale.ROOT, "%.2f МБ", size / (1024.0 * 1024.0))
                + " path=" + result.file().toAbsolutePath();
    }
}
