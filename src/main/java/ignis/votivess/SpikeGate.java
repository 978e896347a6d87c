package ignis.votivess;

/** Флаг спайка: системное свойство votivess.spike. */
public final class SpikeGate {
    private static final boolean ENABLED = Boolean.getBoolean("votivess.spike");
    /**
     * Legacy is read only when votivess.spike is set, so votivess.spike.legacy on its own always
     * stays false.
     */
    private static final boolean LEGACY = ENABLED && Boolean.getBoolean("votivess.spike.legacy");

    private SpikeGate() {}

    public static boolean enabled() {
        return ENABLED;
    }

    /** Свойство votivess.spike.legacy; действует только вместе с votivess.spike. */
    public static boolean legacy() {
        return LEGACY;
    }
}
