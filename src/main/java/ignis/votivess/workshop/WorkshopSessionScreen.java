package ignis.votivess.workshop;

import ignis.votivess.ui.VssScreen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Общая основа экранов сеанса мастерской.
 */
public abstract class WorkshopSessionScreen extends class_437 implements VssScreen {

    protected final WorkshopSession session;

    protected WorkshopSessionScreen(WorkshopSession session, class_2561 title) {
        super(title);
        this.session = session;
    }

    /** Открытый сеанс этого экрана. */
    public WorkshopSession session() {
        return session;
    }

    // ─── Переопределяемые точки ──────────────────────────────────────────────

    /** Сохранить правки экрана; по умолчанию ничего. */
    protected void commitEdits() {
    }

    /** Вызывается, когда сеанс закрыт; по умолчанию ничего. */
    protected void onSessionClosed() {
    }

    /** Показать уведомление; по умолчанию глушится. */
    protected void showNotice(String text) {
    }

    /** Кадры перехода; по умолчанию {@code null}. */
    protected int[] transitionFrameU() {
        // Null means no transition frames; callers must handle it.
        return null;
    }

    /** Не ставит игру на паузу. */
    public final boolean method_25421() {
        // Final so subclasses cannot pause the game while a session runs.
        return false;
    }

    /** Не закрывается по Esc. */
    public final boolean method_25422() {
        // Final: Esc never closes a session screen; closing must go through the session.
        return false;
    }

    /** Сообщает сеансу, что экран снят. */
    @Override
    public final void method_25432() {
        // Super first, then the session is told; the screen is already removed when
        // onScreenRemoved runs.
        super.method_25432();
        session.onScreenRemoved(this);
    }

    /** Фон не рисуем. */
    @Override
    public void method_25420(class_332 c, int mx, int my, float d) {
    }
}
