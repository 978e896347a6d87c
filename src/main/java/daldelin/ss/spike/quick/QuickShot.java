package daldelin.ss.spike.quick;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// Всё, что снимок собрал по пути — от параметров кадра до прочитанных буферов и замеров.
final class QuickShot {

    final String base;
    final String sid;
    final int n;
    final long wall;
    final boolean marker;
    final String source;

    // --- кадр ---
    int w;
    int h;
    int hideFrames;
    String packName;
    boolean irisOn;
    /**
     * Filled as elements are hidden for the frame; the final list is never reassigned.
     */
    final List<String> hidden = new ArrayList<>();
    boolean bubblesHidden;
    boolean furnitureOutlineHidden;

    // --- метаданные кадра ---
    boolean metaCaptured;
    double camX, camY, camZ;
    float yaw, pitch;
    double fovY = Double.NaN; // NaN — не снято
    double near = Double.NaN;
    double far = Double.NaN;
    String persp = "FIRST_PERSON";
    String dim = "";
    long dayTime;
    final float[] sunDir = new float[3];
    final float[] fog = new float[3];
    float rain;

    // NaN — не снято.
    double rayZ = Double.NaN;

    // --- чтение ---
    QuickReadback.PboSet set;
    boolean depthTried;
    boolean depthCaptured;
    /**
     * Fence handle; 0 means there is no fence or it has already been deleted.
     */
    long sync;
    int waitFrames;
    long captureNanos;
    /**
     * 0 thumbnail, 1 colour, 2 depth, 3 done; stageCopied is the byte offset already copied within
     * the current stage.
     */
    int stage;
    long stageCopied;
    // Нативные буферы (MemoryUtil) под миниатюру, цвет и глубину; освобождает QuickReadback.freeMem.
    ByteBuffer thumbMem;
    ByteBuffer colorMem;
    ByteBuffer depthMem;
    QuickStats.Grab rec;

    // Замеры этапов, мс.
    double armMs;
    double depthMs;
    double readMs;
    double copyMs;

    QuickShot(String base, String sid, int n, long wall, boolean marker, String source) {
        this.base = base;
        this.sid = sid;
        this.n = n;
        this.wall = wall;
        this.marker = marker;
        this.source = source;
    }

    String nn() {
        // Pads to two digits: 7 becomes s07, 12 becomes s12, 100 becomes s100.
        return n < 10 ? "s0" + n : "s" + n;
    }

    String label() {
        return nn() + " " + w + "x" + h + (packName == null ? " без пака" : " " + packName);
    }
}
