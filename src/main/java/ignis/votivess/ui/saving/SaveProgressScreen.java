/*
 * Shows the progress of writing a save and cutting it into pieces, then moves on to the workshop,
 * or to the gallery if the workshop cannot open. On each client tick it gathers an input snapshot
 * from the live save threads, the piece cutter's progress and the last cut journal. It passes that
 * snapshot to a SaveStages tracker, whose View drives both the drawing and the input handlers. The
 * journal is read from disk on an IO thread at most once per POLL_MS, and the result is handed
 * back to the client thread. A closed flag stops ticking and drops late journal results once the
 * screen has handed off, and a static reference to the open screen backs the one-line describe()
 * report.
 */
package ignis.votivess.ui.saving;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SaveTracker;
import ignis.votivess.compat.menu.DaldelinMenuBridge;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.TestHooks;
import ignis.votivess.gallery.ThumbCache;
import ignis.votivess.store.cut.CutJournal;
import ignis.votivess.store.cut.PieceCutter;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.gallery.GalleryScreen;
import ignis.votivess.ui.transition.TextButton;
import ignis.votivess.ui.widgets.PlateButton;
import ignis.votivess.workshop.WorkshopSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;

/**
 * «Сохраняю слепки» — ход записи и нарезки.
 *
 * <p>Показывает полосу записи, ряд миниатюр, строку стадии и при ошибке кнопки действий.
 * Стадии считает {@link SaveStages}, этот класс рисует его вывод и крутит тики; по
 * завершении открывается мастерская, а если не вышло — галерея.
 *
 * <p>Кисти — {@link Icons#spinner} (текущая миниатюра), {@link Icons#CROSS_BIG}
 * (упавшая).
 */
public final class SaveProgressScreen extends class_437 implements VssScreen {

    // === раскладка, U=px/1.5 ===
    private static final int COL_W = 320;          // колонка 320U
    /**
     * Vertical positions are in U within a 540U-tall reference layout; render adds a shift dy to
     * each so the layout is centred on the real height.
     */
    private static final int Y_TITLE = 180;
    private static final int Y_DIVIDER = 194;
    private static final int Y_THUMBS = 212;       // 56×32 = 84×48
    private static final int Y_BAR = 256;          // полоса 320×2
    private static final int Y_LINE = 264;         // строка стадии
    private static final int Y_BUTTONS = 282;
    private static final int BOTTOM = 40;          // «ПРОДОЛЖИТЬ В ФОНЕ»
    private static final int TOP_MIN = 16;
    private static final int BAR_H = 2;
    private static final float TITLE_U = 9f;       // 13.5px
    private static final int THUMB_W = 56;         // 84×48 = 56×32
    private static final int THUMB_H = 32;
    /**
     * Thumbnails advance by THUMB_STEP, so neighbours sit 4U apart; the row width subtracts that
     * gap once after the last thumbnail.
     */
    private static final int THUMB_STEP = 60;      // 56 + 4
    private static final float QUEUED_ALPHA = 0.4f;
    private static final int SPINNER = 10;
    private static final int CROSS = 12;
    private static final int GAP = 12;             // межкнопочный ритм 12U

    /**
     * Used as both source region and texture size in drawTexture, so the whole 320×180 texture is
     * scaled into the 56×32 slot.
     */
    private static final int THUMB_TEX_W = 320;    // размер текстуры миниатюры
    private static final int THUMB_TEX_H = 180;

    private static final long POLL_MS = 300;       // журнал не чаще раза в 0.3 с

    /** Открытый сейчас экран; по нему отвечает {@link #describe()}. */
    private static SaveProgressScreen shown;

    // === состояние ===
    private final String base;
    private final int snapsHint;            // число слепков, с которым экран открыт
    /**
     * Turns each Input into a View; it is built with the snapshot count and the value of
     * TestHooks.cutFail().
     */
    private final SaveStages.Tracker tracker;
    /**
     * Last journal read successfully. The poll callback replaces it whole, and a failed or empty
     * read keeps the previous one, so the screen does not lose its state.
     */
    private volatile SaveStages.Journal journal;
    private SaveStages.View view;
    /**
     * True while a journal read is in flight, so tick never starts a second one.
     */
    private boolean polling;
    /**
     * Starting at minus POLL_MS makes the first tick poll at once: for any now of zero or more,
     * now minus (−300) is at least 300.
     */
    private long lastPollMs = -POLL_MS;
    private long doneAt = -1;               // миг, когда стадия стала DONE; -1 — ещё нет
    /**
     * Set once the screen hands off or is removed; tick then does nothing and a late poll result
     * is dropped.
     */
    private boolean closed;

    private final TextButton continueButton;
    private final PlateButton retryButton;
    private final TextButton galleryButton;

    private SaveProgressScreen(String base, int snaps) {
        super(class_2561.method_43470("Сохраняю слепки"));
        this.base = base;
        this.snapsHint = snaps;
        this.tracker = new SaveStages.Tracker(snaps, TestHooks.cutFail());

        this.continueButton = new TextButton(TextButton.Kind.K1,
                "ПРОДОЛЖИТЬ В ФОНЕ", this::toBackground);
        this.retryButton = new PlateButton(DaldelinTokens.serif("Попробовать ещё"), this::retry);
        this.galleryButton = new TextButton(TextButton.Kind.K2, "В ГАЛЕРЕЮ", this::toGallery);
    }

    /**
     * Открыть экран записи. Вызов с чужого потока переносится на клиентский; если мир
     * открыт, клиент перед этим отключается от него.
     */
    public static void begin(String base, int snaps) {
        class_310 mc = class_310.method_1551();
        // Creating the screen and disconnecting must happen on the client thread; from any other
        // thread the call is queued there and re-enters this method.
        if (!mc.method_18854()) {
            mc.execute(() -> begin(base, snaps));
            return;
        }
        SaveProgressScreen screen = new SaveProgressScreen(base, snaps);
        // Отключение от мира; сбой пишется в лог и экран всё равно открывается.
        try {
            // Only when a world is loaded: the world is disconnected first, then the client drops
            // its connection.
            if (mc.field_1687 != null) {
                mc.field_1687.method_8525();
                mc.method_18099();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: отключение перед «Сохраняю слепки» упало", t);
        }
        mc.method_1507(screen);
        DaldelinMenuBridge.releaseExitFade();
        DaldelinSS.LOG.info("DaldelinSS: «Сохраняю слепки» — запись {}, слепков {}", base, snaps);
    }

    @Override
    protected void method_25426() {
        // init may run again, for example after a resize. shown is re-pointed each time, but the
        // first view is built only once; later views come from tick.
        shown = this;
        if (view == null) {
            view = tracker.update(input(class_156.method_658()));
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        closed = true;
        // Clears shown only if it still points here, so removing an older instance does not hide a
        // newer open screen from describe().
        if (shown == this) {
            shown = null;
        }
    }

    @Override
    public void method_25393() {
        // After finish, toGallery or toBackground the screen does nothing more, which also keeps
        // finish from running twice before the new screen takes over.
        if (closed) return;
        long now = class_156.method_658();
        // Example: with lastPollMs at 1000, a tick at 1200 skips the read and one at 1300 starts
        // it, unless the previous read is still running.
        if (!polling && now - lastPollMs >= POLL_MS) {
            poll(now);
        }
        view = tracker.update(input(now));

        // Any stage other than DONE resets the timer, so the hold starts over if the stage leaves
        // DONE and comes back.
        if (view.stage() != SaveStages.Stage.DONE) {
            doneAt = -1;
            return;
        }
        // DONE: итог держится 300 мс, затем мастерская с последним готовым слепком.
        if (doneAt < 0) {
            // The first DONE tick only records the time; finish runs on a later tick once
            // SAVING_DONE_MS have passed.
            doneAt = now;
        } else if (now - doneAt >= Consts.SAVING_DONE_MS) {
            finish(view.lastReady());
        }
    }

    /**
     * Builds one Input snapshot: whether an active save of this base has a live thread, that
     * save's GUI bar progress, the cutter's progress, the current journal and the time.
     */
    private SaveStages.Input input(long now) {
        boolean saving = false;
        float saveProgress = -1f;
        for (SaveTracker.Saving s : SaveTracker.activeSavings()) {
            // Saves of other bases and saves whose thread has ended are ignored; if several match,
            // the last one with a readable bar sets the progress.
            if (base.equals(s.base()) && s.thread().isAlive()) {
                saving = true;
                try {
                    if (s.gui() != null) {
                        // Reading the bar is guarded, so a missing or failing GUI leaves progress
                        // at −1 while saving still counts as true.
                        saveProgress = s.gui().getProgressBar().getProgress();
                    }
                } catch (Throwable ignored) {
                    // прогресс недоступен — остаётся -1
                }
            }
        }
        // The cutter's progress counts only while it is working on this base; otherwise it is −1.
        float apply = base.equals(PieceCutter.currentBase()) ? PieceCutter.progress() : -1f;
        return new SaveStages.Input(saving, saveProgress, journal, apply, now);
    }

    /** Журнал читается с диска не на рендер-треде, результат отдаётся клиентскому потоку. */
    private void poll(long now) {
        // The flag and timestamp are set before the task is queued, so the following ticks neither
        // start another read nor restart the interval.
        polling = true;
        lastPollMs = now;
        class_310 mc = class_310.method_1551();
        SsThreads.run(SsThreads.io(), "«Сохраняю слепки»: журнал " + base, () -> {
            SaveStages.Journal j = null;
            try {
                // A read error is logged and leaves j null, which keeps the previous journal.
                j = toJournal(CutJournal.read(base));
            } catch (Throwable t) {
                DaldelinSS.LOG.warn("DaldelinSS: журнал нарезки {} не прочитан — {}", base, t.toString());
            }
            // A final copy is needed so the inner lambda can capture it.
            SaveStages.Journal read = j;
            // The result is applied on the client thread. polling is cleared even when the read
            // failed or the screen closed, but the journal changes only while the screen is open
            // and the result is non-null.
            mc.method_18858(() -> {
                polling = false;
                if (!closed && read != null) {
                    journal = read;
                }
            });
        });
    }

    /**
     * Copies a CutJournal record into SaveStages types, or returns null for a null record.
     */
    private static SaveStages.Journal toJournal(CutJournal.Rec rec) {
        if (rec == null) return null;
        List<Integer> snaps = new ArrayList<>();
        for (CutJournal.SnapRow s : rec.snaps()) {
            // Only snapshots with a marker count, and they are sorted by number, so thumbnails
            // appear in ascending order.
            if (s.marker() != null) snaps.add(s.n());
        }
        snaps.sort(Integer::compare);
        List<SaveStages.Out> outs = new ArrayList<>();
        for (CutJournal.Out o : rec.outs()) {
            List<SaveStages.Piece> pieces = new ArrayList<>();
            for (CutJournal.PieceRow p : o.pieces()) {
                List<Integer> ns = new ArrayList<>();
                for (CutJournal.PieceSnap ps : p.snaps()) ns.add(ps.n());
                // A piece keeps the numbers of its snapshots, whether it has a file, and its
                // verified flag.
                pieces.add(new SaveStages.Piece(List.copyOf(ns), p.file() != null, p.verified()));
            }
            // The step is carried as its enum name, or as null when absent.
            outs.add(new SaveStages.Out(o.k(), o.step() == null ? null : o.step().name(),
                    o.attempts(), o.progress(), o.error(), o.needBytes(), List.copyOf(pieces)));
        }
        return new SaveStages.Journal(rec.sid(), rec.state(), List.copyOf(snaps), List.copyOf(outs));
    }

    // === итог / выход ===

    /** Открыть мастерскую со слепком {@code n}; если не вышло — галерею. */
    private void finish(int n) {
        // closed is set first, so ticks stop even if opening the workshop throws.
        closed = true;
        // n<0 — готового слепка нет, мастерскую не открываем.
        boolean opened = false;
        try {
            // The && skips WorkshopSession.open for a negative n; an exception from it is logged
            // and treated like false.
            opened = n >= 0 && WorkshopSession.open(base, n, WorkshopSession.Origin.PAUSE);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: мастерская после «Сохраняю слепки» не открылась", t);
        }
        if (!opened) {
            // The gallery fallback passes the same n, which may be negative, as its focus.
            GalleryScreen.open(new GalleryScreen.Focus(base, n, null, false));
        }
    }

    /** «Попробовать ещё»: упавшие выходы нарезки запускаются заново. */
    private void retry() {
        SaveStages.View v = view;
        // Does nothing when there is no view yet or the view offers no retry.
        if (v == null || !v.retry()) return; // повторить нечего
        // The tracker is told first, then one IO task per failed output k reruns the cutter for
        // that output.
        tracker.retry(class_156.method_658());
        for (int k : v.failedK()) {
            SsThreads.run(SsThreads.io(),
                    "повтор нарезки " + base + " выход " + k, () -> PieceCutter.retry(base, k));
        }
        // The reset makes the next tick poll right away, unless a read is already running.
        lastPollMs = -POLL_MS; // журнал опросить на ближайшем тике
        DaldelinSS.LOG.info("DaldelinSS: «Сохраняю слепки» — повтор нарезки {} (выходы {})",
                base, v.failedK());
    }

    private void toGallery() {
        // Passes −1 as the snapshot number in the gallery focus.
        closed = true;
        GalleryScreen.open(new GalleryScreen.Focus(base, -1, null, false));
    }

    private void toBackground() {
        // Экран уходит в главное меню, запись продолжается в фоне.
        closed = true;
        // Falls back to the global client when the screen's own client field is unset.
        class_310 mc = field_22787 != null ? field_22787 : class_310.method_1551();
        // Only the screen changes; nothing here stops the save or cutter threads.
        mc.method_1507(new class_442());
    }

    // === ввод ===

    @Override
    public boolean method_25422() {
        // The default Escape close is off; keyPressed sends Escape to toBackground instead.
        return false;
    }

    @Override
    public boolean method_25421() {
        // The screen does not ask the game to pause.
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            toBackground();
            return true;
        }
        // Enter triggers retry only when the view offers it, the same condition under which the
        // retry button is shown.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && view != null && view.retry()) {
            retryButton.press();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return super.method_25402(mouseX, mouseY, button);
        }
        // Mouse coordinates are converted to U, the space in which the buttons were laid out.
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        boolean error = view != null && view.error();

        // Continue always takes clicks. Retry and gallery take them only under the same error and
        // flag checks that decide whether render draws them.
        if (continueButton.mouseClicked(mx, my)) {
            return true;
        }
        if (error && view.retry() && retryButton.mouseClicked(mx, my)) {
            return true;
        }
        if (error && view.gallery() && galleryButton.mouseClicked(mx, my)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return super.method_25406(mouseX, mouseY, button);
        }
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        // The single | evaluates every release, so each button clears its pressed state even when
        // an earlier one takes the release.
        boolean taken = continueButton.mouseReleased(mx, my)
                | retryButton.mouseReleased(mx, my)
                | galleryButton.mouseReleased(mx, my);
        return taken || super.method_25406(mouseX, mouseY, button);
    }

    // === рендер ===

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // сплошной тёмный фон на весь экран
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, DaldelinTokens.BG);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);

        SaveStages.View v = view;
        // With no view yet, nothing beyond the base screen is drawn.
        if (v == null) return;

        int w = VssLayout.width();
        int h = VssLayout.height();
        int cx = w / 2;
        // colX centres the 320U column. dy, next, centres the 540U layout: at height 540 dy is 0
        // and the title sits at 180, at 400 dy is −70, and at 100 the raw −220 is clamped to −164,
        // putting the title at TOP_MIN 16.
        int colX = (w - COL_W) / 2;
        // колонка центрируется по высоте; на малом экране заголовок не выше TOP_MIN
        int dy = Math.max(-(Y_TITLE - TOP_MIN), (h - 540) / 2);

        // мышь в U-координатах
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);

        // Everything between push and pop is drawn in U.
        VssLayout.push(ctx);

        // «СОХРАНЯЮ СЛЕПКИ» — по центру, 9U
        DaldelinTokens.drawCentered(ctx, this.field_22793,
                DaldelinTokens.colus(DaldelinTokens.spaced("СОХРАНЯЮ СЛЕПКИ")),
                cx, dy + Y_TITLE, DaldelinTokens.colusScale(TITLE_U), 0xFFE8823C);

        drawDivider(ctx, cx, dy + Y_DIVIDER);
        drawThumbs(ctx, v, cx, dy + Y_THUMBS);

        // полоса записи — 2U: полупрозрачный фон и заливка по прогрессу
        ctx.method_25294(colX, dy + Y_BAR, colX + COL_W, dy + Y_BAR + BAR_H, 0x29E8E2D8);
        // bar is clamped to 0..1 first; for example 0.5 fills 160 of the 320U, and a negative bar
        // fills nothing.
        int fill = Math.round(COL_W * Math.max(0f, Math.min(1f, v.bar())));
        if (fill > 0) {
            ctx.method_25294(colX, dy + Y_BAR, colX + fill, dy + Y_BAR + BAR_H, 0xFFE8823C);
        }

        // The stage line is red when the view reports an error and light otherwise.
        DaldelinTokens.drawCentered(ctx, this.field_22793, class_2561.method_43470(v.line()),
                cx, dy + Y_LINE, 1f, v.error() ? 0xFFC85050 : 0xFFCFC5B8);

        if (v.error()) {
            // Buttons are laid out on every frame before drawing, so the bounds set here also
            // serve the next click.
            layoutErrorButtons(v, cx, dy + Y_BUTTONS);
            if (v.retry()) retryButton.render(ctx, this.field_22793, mx, my);
            if (v.gallery()) galleryButton.render(ctx, this.field_22793, mx, my);
        }

        // «ПРОДОЛЖИТЬ В ФОНЕ» всегда на экране, по центру у нижнего края
        continueButton.place(this.field_22793,
                cx - continueButton.measure(this.field_22793) / 2, h - BOTTOM);
        continueButton.render(ctx, this.field_22793, mx, my);

        VssLayout.pop(ctx);
    }

    /** Разделитель: две линии по бокам и узелок по центру. */
    private static void drawDivider(class_332 ctx, int cx, int y) {
        ctx.method_25294(cx - 45, y, cx - 11, y + 1, 0x59FFFFFF);
        ctx.method_25294(cx + 11, y, cx + 45, y + 1, 0x59FFFFFF);
        ctx.method_25294(cx - 7, y - 1, cx + 7, y + 2, 0xFFE8823C);
    }

    private void drawThumbs(class_332 ctx, SaveStages.View v, int cx, int y) {
        List<Integer> snaps = v.snaps();
        // No snapshots means no row and no +N count.
        if (snaps.isEmpty()) return;
        // sid берётся из журнала; до первого его чтения рисуются заглушки
        SaveStages.Journal j = journal;
        String sid = j == null ? null : j.sid();
        // At most SAVING_THUMBS thumbnails are drawn; the rest become a +N count.
        int count = Math.min(Consts.SAVING_THUMBS, snaps.size());
        int more = snaps.size() - count;
        String moreText = more > 0 ? "+" + more : null;
        // Example: three thumbnails and no count give 3×60−4 = 176U, so the row starts at cx−88; a
        // count adds 4U plus its text width.
        int rowW = count * THUMB_STEP - (THUMB_STEP - THUMB_W) + (moreText == null ? 0 :
                4 + this.field_22793.method_1727(moreText));
        int x = cx - rowW / 2;
        for (int i = 0; i < count; i++) {
            // thumbs() must hold an entry for each shown snapshot index.
            drawThumb(ctx, sid, snaps.get(i), v.thumbs().get(i), x, y);
            x += THUMB_STEP;
        }
        // x has already moved one step past the last thumbnail, so the count starts 4U to the
        // right of it.
        if (moreText != null) {
            // счёт оставшихся слепков справа от ряда
            ctx.method_25303(this.field_22793, moreText, x, y + 11 + 1, 0xFF9C958B);
        }
    }

    private void drawThumb(class_332 ctx, String sid, int n, SaveStages.Thumb state,
                           int x, int y) {
        // готовая — полный свет; текущая и в очереди — 40%
        float alpha = state == SaveStages.Thumb.READY ? 1f : QUEUED_ALPHA;
        class_2960 id = null;
        if (sid != null) {
            try {
                // A thumbnail needs the journal's sid; a lookup that throws or returns null falls
                // back to the flat placeholder.
                id = ThumbCache.get(sid, n);
            } catch (Throwable ignored) {
                // текстуры нет — рисуется заглушка
            }
        }
        if (id == null) {
            ctx.method_25294(x, y, x + THUMB_W, y + THUMB_H, DaldelinTokens.alpha(0xFF1A1611, alpha));
        } else {
            // альфа текстуры задаётся цветом шейдера
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Blending and the shader colour are reset right after the draw, so later draws are
            // not dimmed.
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
            ctx.method_25293(id, x, y, THUMB_W, THUMB_H, 0f, 0f,
                    THUMB_TEX_W, THUMB_TEX_H, THUMB_TEX_W, THUMB_TEX_H);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
        // Overlays are centred in the 56×32 slot: the spinner at offset (23, 11), the cross at
        // (22, 10).
        if (state == SaveStages.Thumb.CURRENT) {
            Icons.spinner(ctx, x + (THUMB_W - SPINNER) / 2, y + (THUMB_H - SPINNER) / 2,
                    SPINNER, 0xFFE8E2D8);
        } else if (state == SaveStages.Thumb.FAILED) {
            Icons.draw(ctx, Icons.CROSS_BIG, x + (THUMB_W - CROSS) / 2, y + (THUMB_H - CROSS) / 2,
                    0xFFC85050);
        }
    }

    /** Пара кнопок ошибки — центрирована по колонке, зазор 12U. */
    private void layoutErrorButtons(SaveStages.View v, int cx, int y) {
        int rw = v.retry() ? retryButton.measureWidth(this.field_22793) : 0;
        int gw = v.gallery() ? galleryButton.measure(this.field_22793) : 0;
        // Example: retry 100U and gallery 60U wide give a total of 172U, so retry starts at cx−86
        // and gallery at cx+26.
        int total = rw + gw + (v.retry() && v.gallery() ? GAP : 0);
        int x = cx - total / 2;
        if (v.retry()) {
            retryButton.setBounds(x, y, rw, PlateButton.H);
        }
        int gx = v.retry() ? x + rw + GAP : x;
        if (v.gallery()) {
            // The text button is placed 6U below the top of the plate.
            galleryButton.place(this.field_22793, gx, y + 6);
        }
    }

    // === снимок состояния экрана в одну строку ===

    /**
     * Состояние экрана записи одной строкой: стадия, полоса, строка, миниатюры,
     * кнопки ошибки и выходы журнала. Если экран не открыт — какой экран сейчас.
     */
    public static String describe() {
        SaveProgressScreen s = shown;
        class_310 mc = class_310.method_1551();
        // Reports no screen also when a stale reference remains but another screen is current.
        if (s == null || mc.field_1755 != s) {
            class_437 cur = mc.field_1755;
            return "экрана нет; screen=" + (cur == null ? "null" : cur.getClass().getSimpleName());
        }
        SaveStages.View v = s.view;
        if (v == null) return "экран без данных";

        StringBuilder sb = new StringBuilder();
        sb.append("base=").append(s.base).append(" snaps=").append(s.snapsHint)
                .append(" stage=").append(v.stage())
                .append(String.format(Locale.ROOT, " bar=%.3f", v.bar()))
                .append(" line=«").append(v.line()).append('»');
        sb.append(" thumbs=[");
        // Unlike the drawn row, every snapshot is listed here.
        for (int i = 0; i < v.snaps().size(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(v.snaps().get(i)).append(':').append(v.thumbs().get(i));
        }
        sb.append(']');
        // This limit matches the row limit in drawThumbs, so the "+N" here equals the one on
        // screen.
        if (v.snaps().size() > Consts.SAVING_THUMBS) sb.append(" +").append(v.snaps().size() - Consts.SAVING_THUMBS);
        if (v.error()) {
            // In the error state the retry button is always named, and the gallery one only when
            // the view allows it.
            sb.append(" кнопки=«Попробовать ещё»").append(v.gallery() ? ",«В ГАЛЕРЕЮ»" : "")
                    .append(" failedK=").append(v.failedK());
        }
        if (v.stage() == SaveStages.Stage.DONE) {
            sb.append(" lastReady=").append(v.lastReady());
        }
        SaveStages.Journal j = s.journal;
        if (j != null) {
            sb.append(" rec=").append(j.recState());
            for (SaveStages.Out o : j.outs()) {
                sb.append(" out").append(o.k()).append('=').append(o.step())
                        .append("/a").append(o.attempts());
                if (o.error() != null) sb.append("/«").append(o.error()).append('»');
                // needBytes is printed only when positive.
                if (o.needBytes() > 0) sb.append("/need=").append(o.needBytes());
            }
        }
        return sb.toString();
    }
}
