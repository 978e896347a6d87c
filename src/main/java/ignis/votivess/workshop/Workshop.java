/*
 * Keeps the workshop's global state in volatile static fields that any thread can read: whether it
 * is active, which transition is under way, and the capture flag. busy() is true while either of
 * the first two is set.
 */
package ignis.votivess.workshop;

import ignis.votivess.compat.bubblechat.LogApiBridge;

public final class Workshop {

    private Workshop() {}

    /** Вид текущего перехода мастерской. */
    public enum Transition { NONE, OPEN, SWITCH, RETURN, GALLERY }

    private static volatile boolean active;
    private static volatile Transition transition = Transition.NONE;
    /** Флаг захвата, выставляется снаружи через {@link #setCapturing}. */
    private static volatile boolean capturing;

    public static boolean active() { return active; }

    public static Transition transition() { return transition; }

    public static boolean capturing() { return capturing; }
    public static void setCapturing(boolean on) { capturing = on; }

    public static boolean busy() { return active || transition != Transition.NONE; }

    /**
     * Activation and bubble hiding change together, so hidden chat bubbles follow the active flag.
     */
    static void setActive(boolean on) {
        active = on;
        // пока мастерская активна, пузыри чата прячем
        LogApiBridge.setBubblesHidden(on);
    }

    /**
     * Null is stored as NONE, so transition() never returns null.
     */
    static void setTransition(Transition t) { transition = t == null ? Transition.NONE : t; }
}
