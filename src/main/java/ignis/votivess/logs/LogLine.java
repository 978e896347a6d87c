package ignis.votivess.logs;

import com.google.gson.JsonObject;

/**
 * One parsed log line. An immutable value object.
 *
 * @param ref     stable id: jsonl lines — "sid#n"; lines only from the txt are "txt:<file>#<line>".
 * @param sid     session id.
 * @param n       the index of the line in its source.
 * @param wallMs  a real point in time in ms, or 0 if unknown.
 * @param hms     time as shown, "HH:mm:ss".
 * @param text    uncolored text of the message.
 * @param legacy  colored original.
 * @param ch      chat channel, or null.
 * @param guessed whether the point in time was guessed.
 * @param meta    line meta, or null.
 */
public record LogLine(LogRef ref, String sid, int n,
                      long wallMs, String hms,
                      String text, String legacy,
                      String ch, boolean guessed, JsonObject meta) {
}
