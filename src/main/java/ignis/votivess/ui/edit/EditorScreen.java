/*
 * Lets EditorScreens route the screenshot key and probe lookups to a screen.
 */
package ignis.votivess.ui.edit;

public interface EditorScreen {

    void onScreenshotKey();

    EditorProbe probe();
}
