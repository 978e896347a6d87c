package ignis.votivess.compat.fight;

import java.util.Set;

import net.minecraft.class_437;

/**
 * Опознание экранов Fight по имени класса: тактика, зрительский экран и экран
 * концовки.
 *
 * <p>В лог не пишем: несовпадение штатно.
 */
public final class FightViewProbe {
    private static final Set<String> VIEWS = Set.of(
            "ignis.fight.FightTacticalScreen",
            "ignis.fight.FightWatchScreen",
            "ignis.fight.FightEndPanel$EndScreen");

    private FightViewProbe() {}

    public static boolean isFightView(class_437 screen) {
        // Matching by exact class name means subclasses of these screens are not recognized, and
        // the Fight classes do not need to be loaded.
        return screen != null && VIEWS.contains(screen.getClass().getName());
    }
}
