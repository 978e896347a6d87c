package ignis.votivess.core;

/** Доступ к бета-функциям. allowed() — для вызовов без имени, allowedFor — с именем игрока. */
public final class BetaGate {
  private BetaGate() {}

  public static boolean allowed() {
    // Both methods give the same answer, and allowedFor ignores the name; only TestHooks.notBeta()
    // decides.
    return !TestHooks.notBeta();
  }

  public static boolean allowedFor(String name) {
    return !TestHooks.notBeta();
  }

  /** Гейт ничего не кеширует — сбрасывать нечего. */
  public static void reset() {}
}
