package ignis.votivess.quick;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Один быстрый кадр, путь от захвата до записи. */
final class QuickShot {
    final String base, sid;
    final int n;
    final long wall;
    /** Кадр без собственной папки: пишет только миниатюру и больше ничего. */
    final boolean thumbOnly;

    int w, h;
    /** Сколько кадров был скрыт интерфейс; уходит в JSON. */
    int hideFrames;

    String packName;
    boolean irisOn;
    final List<String> hidden = new ArrayList<>();

    /** Камера, FOV, направление солнца и прочее для JSON кадра. */
    boolean metaCaptured;
    double camX, camY, camZ;
    float yaw, pitch;
    /**
     * NaN stands for a camera value that was not captured; the writer turns NaN and infinity into
     * JSON null.
     */
    double fovY = Double.NaN, near = Double.NaN, far = Double.NaN;
    String persp = "FIRST_PERSON";
    String dim = "";
    long dayTime;
    final float[] sunDir = new float[3];
    final float[] fog = new float[3];
    float rain;

    /** Снят напрямую; в JSON помечается как "direct". */
    boolean direct;

    QuickReadback.PboSet set;
    boolean depthTried;
    boolean depthCaptured;

    long sync;
    /** Сколько кадров ждали чтения; уходит в JSON. */
    int waitFrames;
    /** Момент захвата. */
    long captureNanos;

    int stage;

    long stageCopied;

    // Память миниатюры, цвета и глубины; нужна до конца записи, освобождается после write().
    ByteBuffer thumbMem, colorMem, depthMem;

    /** Сколько заняло копирование, мс. */
    double copyMs;

    String why;

    QuickShot(String base, String sid, int n, long wall, boolean thumbOnly) {
        // Every field except these five is filled in later by the capture and readback steps, so a
        // fresh shot holds only zeros, NaN and the defaults declared above.
        this.base = base; this.sid = sid; this.n = n; this.wall = wall;
        this.thumbOnly = thumbOnly;
    }

    /**
     * Builds the numbered file stem shared by the PNG, depth and JSON files of this frame.
     */
    String nn() { return QuickFrameStore.nn(n); }

    /** Короткая подпись кадра для лога. */
    String label() { return nn() + " " + w + "x" + h + (packName == null ? " без пака" : " " + packName); }
}
