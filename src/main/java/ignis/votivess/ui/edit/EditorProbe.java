/*
 * Text-based probe into an editor screen: query methods return descriptions, and action methods
 * perform one UI step and return a report string. EditorStand maps its test commands onto these
 * methods. The default methods return a fixed message for screens without that feature, so an
 * implementation overrides only what it supports.
 */
package ignis.votivess.ui.edit;

public interface EditorProbe {

    String describeFrame();

    String describeList(int from, int count);

    boolean listStable();

    String checkLine(String ref);

    String openLine(String ref);

    String focusField(String which);

    String typeText(String text);

    String dragSlider(String which, int value);

    String addOwnLine();

    String describeText();

    String selectText(String ref, boolean shift);

    String describeNotice();

    String describeMenu();

    String pickMenu(String text);

    String editorState();

    /**
     * Returns x and y in render units; qscroll converts both with guiOf before scrolling at that
     * point.
     */
    int[] listCenter();

    String pickFormat(String id);

    String clickSave();

    String pickTab(String tab);

    default String describeLayout() {
        return "no layout on this screen";
    }

    default String layoutRects() {
        return "no layout dump on this screen";
    }

    default String magnet(String gid, double[] at) {
        return "no magnets on this screen";
    }

    default String describeCrisp() {
        return "no viewfinder on this screen";
    }

    default String setRawSize(String ref, int size) {
        return "no viewfinder on this screen";
    }

    default String describeFocus() {
        return "no focus on this screen";
    }

    default String describeFx() {
        return "no fx panel on this screen";
    }

    default String setFx(String path, String value) {
        return "no fx panel on this screen";
    }
}
