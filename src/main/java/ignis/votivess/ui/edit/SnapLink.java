package ignis.votivess.ui.edit;

/**
 * One snap link line: its kind, hotkey, price, and the refusal text.
 */
public record SnapLink(Kind kind, int hotkey, String price, String refuse) {

    /**
     * These are the only states a link line can carry. Only the shown record fields accompany
     * them.
     */
    public enum Kind {
        CURRENT,
        GO,
        DISABLED,
        REFUSE
    }
}
