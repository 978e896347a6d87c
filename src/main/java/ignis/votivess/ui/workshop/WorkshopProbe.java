package ignis.votivess.ui.workshop;

import ignis.votivess.ui.edit.EditorProbe;
import ignis.votivess.ui.edit.ForwardingProbe;
import ignis.votivess.ui.edit.FxPanel;

/**
 * Щуп мастерской — тонкая накладка на {@link EditorProbe}: дополняет ответы состоянием вкладок и
 * формата и передаёт команды экрану мастерской.
 */
final class WorkshopProbe extends ForwardingProbe {

    private final WorkshopScreen screen;

    WorkshopProbe(WorkshopScreen screen, EditorProbe base) { super(base); this.screen = screen; }

    @Override public String describeFrame() { return base.describeFrame() + " | " + screen.describeFormat(); }

    /** Текстовое состояние редактора плюс текущая вкладка и её подсветка. */
    @Override public String describeText() {
        return base.describeText() + " tab=" + screen.tabs().tab().id
                + " tabFlash=" + screen.tabs().flashing();
    }

    @Override public String editorState() { return base.editorState() + " tab=" + screen.tabs().tab().id; }

    /** Меняет значение в панели эффектов; без панели — текстовый отказ. */
    @Override public String setFx(String path, String value) {
        FxPanel fx = screen.framePanel().fx();
        // No panel gives a text reply rather than an exception, so the probe caller always gets a
        // string.
        return fx == null ? "no fx panel (FxPanel не создан)" : fx.set(path, value);
    }

    @Override public String describeLayout() { return screen.describeLayout(); }
    @Override public String layoutRects() { return screen.describeRects(); }
    @Override public String pickTab(String tab) { return screen.pickTab(tab); }
    @Override public String describeFx() {
        FxPanel fx = screen.framePanel().fx();
        // Scroll state is added so probes can check where the panel is scrolled, not only its
        // values.
        return fx == null ? "no fx panel (FxPanel не создан)"
                : fx.describe() + " " + screen.framePanel().scrollState();
    }
    @Override public String pickFormat(String id) { return screen.pickFormat(id); }
    @Override public String clickSave() { return screen.clickSave(); }
}
