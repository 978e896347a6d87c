package ignis.votivess.ui.workshop;

import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.ui.edit.EditHost;
import ignis.votivess.ui.edit.SnapLink;
import ignis.votivess.ui.edit.SnapRef;
import ignis.votivess.workshop.WorkshopSession;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

/**
 * Адаптер мастерской для оболочки редактирования: сессия даёт проект, текущий кусок,
 * ленту и цену перехода, экран выполняет сам переход.
 */
final class WorkshopEditHost implements EditHost {
    static final String PRICE_NOW = "сразу";
    static final String PRICE_RELOAD = "мир загрузится заново";
    static final String PIECE_MISSING = "Кусок записи не найден";

    private final WorkshopSession session;
    private final WorkshopScreen screen;
    private LocalDate day;

    WorkshopEditHost(WorkshopSession session, WorkshopScreen screen) {
        this.session = session;
        this.screen = screen;
    }

    @Override public Mode mode() { return Mode.WORKSHOP; }
    @Override public ProjectStore project() { return session.project(); }

    @Override public SnapRef current() {
        SnapCatalog.Entry e = session.snap();
        return e == null ? null : e.ref();
    }

    /** День записи: из имени базы, иначе по времени куска, иначе сегодня.
     *  При наличии куска запоминается после первого вызова. */
    @Override public LocalDate day() {
        // Once a piece has been seen, the day is cached and not recomputed even if the session
        // moves to another piece.
        if (day != null) return day;
        SnapCatalog.Entry e = session.snap();
        // With no piece, today is returned without caching, so a later call can still pick up a
        // piece's date.
        if (e == null) return LocalDate.now();
        LocalDate d = RecNames.startDate(e.base());
        if (d == null)
            d = e.wall() > 0 ? Instant.ofEpochMilli(e.wall()).atZone(ZoneId.systemDefault()).toLocalDate()
                    : LocalDate.now();
        return day = d;
    }

    @Override public int frameW() { var p = session.project(); return FrameFormat.width(p == null ? null : p.state()); }
    @Override public int frameH() { var p = session.project(); return FrameFormat.height(p == null ? null : p.state()); }

    @Override
    public SnapLink link(SnapRef snap) {
        if (snap == null) return new SnapLink(SnapLink.Kind.DISABLED, 0, null, null);
        List<SnapCatalog.Entry> ribbon = session.ribbon();
        int i = indexOf(ribbon, snap.base(), snap.n());
        // Only the first nine ribbon entries get number hotkeys 1 to 9; later ones and missing
        // ones get 0.
        int hotkey = i >= 0 && i < 9 ? i + 1 : 0;
        SnapCatalog.Entry cur = session.snap();
        // The current piece is reported as CURRENT even if it is not in the ribbon, so this check
        // comes before the i < 0 check.
        if (cur != null && cur.base().equals(snap.base()) && cur.n() == snap.n())
            return new SnapLink(SnapLink.Kind.CURRENT, hotkey, null, null);
        if (i < 0) return new SnapLink(SnapLink.Kind.DISABLED, 0, null, null);
        SnapCatalog.Entry e = ribbon.get(i);
        String price = price(e);
        // A null price means the piece is not ready or cannot be reached, so the link is refused
        // with a message instead of disabled.
        if (price == null)
            return new SnapLink(SnapLink.Kind.REFUSE, hotkey, null, PIECE_MISSING);
        return new SnapLink(SnapLink.Kind.GO, hotkey, price, null);
    }

    /** Переход на кусок из ленты через экран; если куска в ленте нет — ничего. */
    @Override
    public void goTo(SnapRef snap) {
        if (snap == null) return;
        List<SnapCatalog.Entry> ribbon = session.ribbon();
        int i = indexOf(ribbon, snap.base(), snap.n());
        if (i >= 0) screen.requestGo(ribbon.get(i));
    }

    /** Цена перехода на кусок; null — кусок не готов или недоступен. */
    String price(SnapCatalog.Entry e) {
        if (e.state() != SnapCatalog.State.READY) return null;
        return switch (session.price(e)) {
            case NOW -> PRICE_NOW;
            case RELOAD -> reloadPrice();
            case UNAVAILABLE -> null;
        };
    }

    /** «мир загрузится заново ~N с», не меньше 1 с. */
    String reloadPrice() {
        // Seconds below 1, including 0 or negative, are shown as 1, e.g. a reload time of 0 gives
        // "~1 с".
        return "мир загрузится заново ~" + Math.max(1, session.reloadSeconds()) + " с";
    }

    /** Индекс куска в ленте по базе и номеру; -1, если его нет. */
    static int indexOf(List<SnapCatalog.Entry> list, String base, int n) {
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            SnapCatalog.Entry e = list.get(i);
            // A piece matches only when both number and base agree; the first match wins if there
            // are duplicates.
            if (e.n() == n && e.base().equals(base)) return i;
        }
        return -1;
    }
}
