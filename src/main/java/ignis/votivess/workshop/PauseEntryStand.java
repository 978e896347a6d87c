package ignis.votivess.workshop;

import ignis.votivess.api.DaldelinSSApi;
import ignis.votivess.capture.SnapshotToast;
import ignis.votivess.ui.saving.SaveProgressScreen;
import ignis.votivess.ui.title.JunkNotice;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_433;
import net.minecraft.class_437;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Проверочные ручки: жест ползунка таймлайна ({@code wtlseek}), кнопка в меню паузы
 * ({@code pmenu}), состояние экрана сохранения ({@code pstate}) и тосты снимков ({@code toastdump}).
 */
final class PauseEntryStand {
    private PauseEntryStand() {}

    static void register() {
        SpikeAutopilot.register("wtlseek", PauseEntryStand::seek);
        SpikeAutopilot.register("pmenu", args -> pauseMenu());
        SpikeAutopilot.register("pstate", args -> SaveProgressScreen.describe());
        SpikeAutopilot.register("toastdump", args -> SnapshotToast.describe());
    }

    /**
     * {@code wtlseek <+N|-N|abs> [yes]} — жест ползунка. Без аргументов отдаёт состояние перемотки.
     * Цену считает {@link WorkshopSession#scrubPrice}, отправка идёт через {@link WorkshopSession#scrubTo}.
     * Занятый таймлайн и UNAVAILABLE не отправляются; RELOAD требует {@code yes}.
     */
    private static String seek(String args) {
        WorkshopSession s = WorkshopSession.current();
        // A missing session is an error even for the bare state query.
        if (s == null) throw new IllegalStateException("сеанса нет");
        // Splitting a blank string still yields one empty element, so the empty-argument case is
        // detected by p[0].isEmpty() rather than by length alone.
        String[] p = args.trim().split("\\s+");
        // With no arguments the command only reports state and works even when no timeline exists
        // yet.
        if (p.length == 0 || p[0].isEmpty()) {
            return s.scrubState();
        }
        WorkshopSession.Timeline t = s.timeline();
        if (t == null) {
            throw new IllegalStateException("таймлайна нет: " + s.scrubState());
        }
        // Example: with cur=10, "+5" gives 15, "-3" gives 7 and "5" gives 5. The sign stays in the
        // string because parseInt accepts a leading plus.
        String a = p[0];
        // Со знаком — смещение от текущей позиции, без знака — абсолютная позиция
        int target = a.startsWith("+") || a.startsWith("-")
                ? t.cur() + Integer.parseInt(a)
                : Integer.parseInt(a);
        // Only a second word equal to "yes", in any case, confirms; later words are ignored.
        boolean yes = p.length > 1 && p[1].toLowerCase(Locale.ROOT).equals("yes");
        // The price is computed before the busy check so that the reply shows it even when nothing
        // is sent.
        WorkshopSession.Price price = s.scrubPrice(target);
        StringBuilder sb = new StringBuilder()
                .append("price=").append(price)
                .append(" target=").append(target)
                .append(" cur=").append(t.cur())
                .append(" busy=").append(t.busy());
        // The refusal checks go in this order: a busy timeline refuses first, whatever the price,
        // then UNAVAILABLE, then RELOAD without confirmation.
        if (t.busy()) return sb.append(" · занят — не отправлено").toString();
        if (price == WorkshopSession.Price.UNAVAILABLE) return sb.append(" · не отправлено").toString();
        if (price == WorkshopSession.Price.RELOAD && !yes) return sb.append(" · нужно yes").toString();
        // By this point a RELOAD price has been confirmed with "yes"; any other price is sent
        // unconfirmed.
        boolean confirmed = price == WorkshopSession.Price.RELOAD;
        // The seek runs on the client thread; the returned "sent" means queued, not done.
        class_310.method_1551().method_18858(() -> s.scrubTo(target, confirmed));
        return sb.append(" · sent").toString();
    }

    /**
     * Видимость кнопки, запись паузы, состояние JunkNotice и, если открыт экран паузы, список его
     * видимых виджетов (и кнопки {@code PauseEntryButton}, даже скрытой) с позицией и размером.
     */
    private static String pauseMenu() {
        // The current screen may be null when no screen is open; the check below handles that.
        class_310 mc = class_310.method_1551();
        class_437 cur = mc.field_1755;
        StringBuilder sb = new StringBuilder();
        // When the button is shown, the reply carries its label followed by the current snapshot
        // count.
        sb.append("кнопка=").append(PauseEntry.visible(mc) ? "да · " + PauseEntry.LABEL + PauseEntry.snaps() : "нет");
        String note = DaldelinSSApi.pauseNote();
        // A null pause note is shown as a dash, so an empty note and a missing one can be told
        // apart.
        sb.append(" · запись=").append(note == null ? "—" : "«" + note + "»");
        sb.append(" · ").append(JunkNotice.describe());
        // The widget list applies only to the pause screen; any other screen, or null, is reported
        // by its simple name.
        if (!(cur instanceof class_433)) {
            return sb.append(" · паузы нет; screen=")
                    .append(cur == null ? "null" : cur.getClass().getSimpleName()).toString();
        }
        int i = 0;
        for (class_364 e : cur.method_25396()) {
            // Only clickable widgets are listed, and hidden ones are skipped except
            // PauseEntryButton, so its presence can be checked even when it is not visible.
            if (!(e instanceof class_339 w) || !(w.field_22764 || w instanceof PauseEntryButton)) continue;
            // The index counts only the listed widgets, not all children of the screen.
            sb.append(" | ").append(i++).append(' ').append(w.getClass().getSimpleName())
                    .append(" «").append(w.method_25369().getString()).append("» ")
                    .append(w.method_46426()).append(',').append(w.method_46427()).append(' ')
                    .append(w.method_25368()).append('×').append(w.method_25364())
                    .append(w.field_22763 ? "" : " (недоступна)")
                    .append(w.field_22764 ? "" : " (скрыта)");
        }
        return sb.toString();
    }
}
