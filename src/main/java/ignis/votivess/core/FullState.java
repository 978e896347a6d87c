/*
 * Gathers the string names for the states of a full slot as constants, so that code setting or
 * comparing states uses identical spellings.
 */
package ignis.votivess.core;

/** Имена состояний полного слота. */
public final class FullState {
  private FullState() {}

  public static final String PENDING_NAME = "pending-name";
  public static final String RENAMED      = "renamed";
  public static final String KEPT         = "kept";
  public static final String DELETED      = "deleted";
  public static final String MISSING      = "missing";
  public static final String RESCUED      = "rescued";
}
