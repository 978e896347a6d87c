package ignis.votivess.ui.quick;

import ignis.votivess.frame.FrameCrop;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.session.QuickDay;
import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.ui.edit.EditHost;
import ignis.votivess.ui.edit.SnapLink;
import ignis.votivess.ui.edit.SnapRef;

import java.time.LocalDate;
import java.util.Locale;

/**
 * Хозяин редактора для быстрого кадра: текущий кадр и проект берутся из {@link QuickSession},
 * переход к другому кадру — выбор его в сессии.
 */
final class QuickEditHost implements EditHost {
    /** %d — номер слепка. */
    static final String NO_QUICK = "У слепка №%d нет быстрого кадра";

    private final QuickSession session;
    /** Кадр, для которого собран {@code ref}; {@code null} — ещё ни разу. */
    private QuickDay.Frame refFrame;
    private SnapRef ref;

    QuickEditHost(QuickSession session) {
        this.session = session;
    }

    @Override
    public Mode mode() {
        return Mode.QUICK;
    }

    @Override
    public ProjectStore project() {
        return session.project();
    }

    @Override
    public SnapRef current() {
        QuickDay.Frame f = session.frame();
        if (f == null) return null;
        // Compared by identity: the SnapRef is rebuilt only when the session hands out another
        // Frame object, so callers get the same instance between frame changes.
        if (f != refFrame) {
            refFrame = f;
            ref = new SnapRef(f.base(), f.n(), f.wall(), f.logSid());
        }
        return ref;
    }

    @Override
    public LocalDate day() {
        QuickDay d = session.day();
        return d == null ? null : d.date();
    }

    @Override
    public int frameW() {
        return frameRect().w();
    }

    @Override
    public int frameH() {
        return frameRect().h();
    }

    /** Кадр после обрезки под формат; без кадра или его размеров берётся 1920×1080. */
    private FrameCrop.Rect frameRect() {
        QuickDay.Frame f = session.frame();
        ProjectStore p = session.project();
        // With no project, the default view aspect is used, so width and height never fail for
        // lack of a project.
        String aspect = p == null ? ProjectState.View.DEFAULT.aspect()
                : p.state().view().aspect();
        // A crop of null is passed, so the width and height reflect only the format, never a
        // per-frame crop.
        return f != null && f.w() > 0 && f.h() > 0
                ? FrameCrop.rect(f.w(), f.h(), aspect, null)
                : FrameCrop.rect(1920, 1080, aspect, null);
    }

    @Override
    public SnapLink link(SnapRef snap) {
        QuickDay day = session.day();
        int i = day == null ? -1 : day.indexOf(snap.base(), snap.n());
        // A snapshot not in the current day (or no day at all) is refused, with its number put
        // into the message.
        if (i < 0) return new SnapLink(SnapLink.Kind.REFUSE, 0, null, String.format(Locale.ROOT, NO_QUICK, snap.n()));
        /* Первые девять кадров дня получают клавиши 1–9, остальные без клавиши. */
        int hotkey = i < 9 ? i + 1 : 0;
        return new SnapLink(i == session.index() ? SnapLink.Kind.CURRENT : SnapLink.Kind.GO, hotkey, null, null);
    }

    @Override
    public void goTo(SnapRef snap) {
        QuickDay day = session.day();
        int i = day == null ? -1 : day.indexOf(snap.base(), snap.n());
        if (i >= 0) session.select(i);
    }
}
