package ignis.votivess.compat.furniture;

import ignis.votivess.compat.ReflectFlag;

/**
 * Прячет рамку мебели DaldelinFurniture на кадре захвата через флаг в её API,
 * доступный рефлексией.
 */
public final class FurnitureOutlineHide {
    private FurnitureOutlineHide() {}

    /**
     * The furniture mod id, API class name and a label are passed to ReflectFlag, which owns
     * availability and setting.
     */
    private static final ReflectFlag FLAG = new ReflectFlag("votivefurniture",
            "com.daldelin.furniture.api.DaldelinCaptureHide", "рамка мебели");

    public static void setHidden(boolean hidden) { FLAG.set(hidden); }
    /** true — DaldelinFurniture стоит и его API доступен. */
    public static boolean available() { return FLAG.available(); }
}
