/*
 * Delegates EditorProbe calls to a wrapped probe so that a subclass can override only the methods
 * it changes. Nearly every method is forwarded, including the optional ones for magnets, focus,
 * crisp text, raw size and fx. describeLayout and layoutRects are not forwarded, so they return
 * the interface defaults unless a subclass overrides them.
 */
package ignis.votivess.ui.edit;

public class ForwardingProbe implements EditorProbe {

    /**
     * Protected so that subclasses can call the wrapped probe from their overrides; it is set once
     * in the constructor.
     */
    protected final EditorProbe base;

    /**
     * The constructor does not check for null; with a null base, each forwarded call throws
     * NullPointerException.
     */
    public ForwardingProbe(EditorProbe base) {
        this.base = base;
    }

    @Override
    public String describeFrame() {
        return base.describeFrame();
    }

    @Override
    public String describeList(int from, int count) {
        return base.describeList(from, count);
    }

    @Override
    public boolean listStable() {
        return base.listStable();
    }

    @Override
    public String checkLine(String ref) {
        return base.checkLine(ref);
    }

    @Override
    public String openLine(String ref) {
        return base.openLine(ref);
    }

    @Override
    public String focusField(String which) {
        return base.focusField(which);
    }

    @Override
    public String typeText(String text) {
        return base.typeText(text);
    }

    @Override
    public String dragSlider(String which, int value) {
        return base.dragSlider(which, value);
    }

    @Override
    public String addOwnLine() {
        return base.addOwnLine();
    }

    @Override
    public String describeText() {
        return base.describeText();
    }

    @Override
    public String selectText(String ref, boolean shift) {
        return base.selectText(ref, shift);
    }

    @Override
    public String describeNotice() {
        return base.describeNotice();
    }

    @Override
    public String describeMenu() {
        return base.describeMenu();
    }

    @Override
    public String pickMenu(String text) {
        return base.pickMenu(text);
    }

    @Override
    public String editorState() {
        return base.editorState();
    }

    @Override
    public int[] listCenter() {
        // Returns the base probe's array itself, so qscroll reads the same x and y the base
        // produced.
        return base.listCenter();
    }

    @Override
    public String pickFormat(String id) {
        return base.pickFormat(id);
    }

    @Override
    public String clickSave() {
        return base.clickSave();
    }

    @Override
    public String pickTab(String tab) {
        return base.pickTab(tab);
    }

    /**
     * The at array is passed through as given, including null when qmagnet gets no position.
     */
    @Override
    public String magnet(String gid, double[] at) {
        return base.magnet(gid, at);
    }

    @Override
    public String describeFocus() {
        return base.describeFocus();
    }

    @Override
    public String describeCrisp() {
        return base.describeCrisp();
    }

    @Override
    public String setRawSize(String ref, int size) {
        return base.setRawSize(ref, size);
    }

    @Override
    public String describeFx() {
        return base.describeFx();
    }

    @Override
    public String setFx(String path, String value) {
        return base.setFx(path, value);
    }
}
