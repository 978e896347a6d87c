package ignis.votivess.capture;

import com.replaymod.recording.gui.GuiSavingReplay;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SizeText;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.ui.title.VssNotice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks which recordings are being written to disk, since when and how far along.
 * Several recordings can be in flight at once; each is followed from its save thread
 * and, when seen, the "Saving replay" GUI whose progress bar is read for progress.
 */
public final class SaveTracker {

    /**
     * Ticks a save whose thread has died may wait to be presented before it is settled
     * as saved (no GUI seen) or as not saved (GUI seen but never presented).
     */
    static final int PRESENT_GRACE_TICKS = 40;

    /** One in-flight save. */
    public static final class Saving {
        private final Thread thread;
        private final Path output;
        private final String base;
        private final int snapshots;
        private final GuiSavingReplay gui;
        private final long startedMs;
        private final long recordingBytes;
        private volatile boolean presented;
        private int deadTicks;

        private Saving(Thread thread, Path output, String base, int snapshots, GuiSavingReplay gui,
                       long startedMs, long recordingBytes) {
            this.thread = thread;
            this.output = output;
            this.base = base;
            this.snapshots = snapshots;
            this.gui = gui;
            this.startedMs = startedMs;
            this.recordingBytes = recordingBytes;
        }

        public Thread thread() {
            return thread;
        }

        public Path output() {
            return output;
        }

        /** The {@code .mcpr} base name the snapshots were indexed under; {@code null} if unknown. */
        public String base() {
            return base;
        }

        public int snapshots() {
            return snapshots;
        }

        /** The "Saving replay" GUI; {@code null} if it was never seen. */
        public GuiSavingReplay gui() {
            return gui;
        }

        public long startedMs() {
            return startedMs;
        }

        /**
         * Size of the {@code recording.tmcpr} at save start, in bytes; {@code -1} when unknown.
         */
        public long recordingBytes() {
            return recordingBytes;
        }

        /** Whether this save has been presented already. */
        public boolean presented() {
            return presented;
        }

        /** ReplayMod's own progress-bar value for this save; {@code 0} when no GUI was seen. */
        public float guiProgress() {
            if (gui == null) {
                return 0f;
            }
            try {
                return gui.getProgressBar().getProgress();
            } catch (Throwable t) {
                return 0f;
            }
        }
    }

    /**
     * Copy-on-write, so tick() and settleOnExit() may remove entries while iterating a snapshot,
     * and readers on other threads never see a half-updated list.
     */
    private static final List<Saving> ACTIVE = new CopyOnWriteArrayList<>();
    /**
     * Handed to exactly one save: onSaveThread() takes it and clears it, so a second save started
     * before a new GUI appears gets no GUI.
     */
    private static volatile GuiSavingReplay pendingGui;
    /**
     * Incremented from whichever thread calls onSaveThread(); volatile gives visibility only, not
     * an atomic count.
     */
    private static volatile int starts;
    /** Listeners whose channel went inactive. Weak, so this set does not keep them alive. */
    private static final Set<Object> INACTIVE =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private SaveTracker() {
    }

    /** Remembers the "Saving replay" GUI for the next save thread. */
    public static void onSavingGui(GuiSavingReplay savingGui) {
        pendingGui = savingGui;
    }

    public static void dropPendingGui() {
        pendingGui = null;
    }

    /**
     * Called when a save starts: registers it with the pending GUI, if any, and marks its
     * recording as saving.
     */
    public static void onSaveThread(Thread saveThread, Path output, int snapshots) {
        // Read once, then cleared, so the GUI is bound to this save even if onSavingGui() runs
        // again right after.
        GuiSavingReplay gui = pendingGui;
        pendingGui = null;
        String base = baseOf(output);
        // Measured before the save goes on, while the .tmp data is still in place; -1 if it is
        // missing or unreadable.
        long bytes = recordingBytes(output);
        ACTIVE.add(new Saving(saveThread, output, base, snapshots, gui, System.currentTimeMillis(), bytes));
        starts++;
        DaldelinSS.LOG.info(
                "DaldelinSS: запись {} уходит на диск ({}), слепков в ней: {} (сохранений идёт: {})",
                output,
                bytes < 0 ? "размер неизвестен" : SizeText.bytes(bytes),
                snapshots,
                ACTIVE.size());
        // Called last, after the save is in ACTIVE, so active() is already true once the index
        // says SAVING.
        state(base, "SAVING");
    }

    public static void onChannelInactive(Object listener) {
        if (listener != null) {
            INACTIVE.add(listener);
        }
    }

    public static boolean inactiveSeen(Object listener) {
        return listener != null && INACTIVE.contains(listener);
    }

    /**
     * Marks as saved every save belonging to this GUI, or, for saves without a GUI,
     * whose output is among the given outputs.
     */
    public static void onPresented(GuiSavingReplay gui, List<Path> outputs) {
        for (Saving s : ACTIVE) {
            if (s.presented) {
                continue;
            }
            // Matching by GUI identity comes first; the path comparison is only a fallback for
            // saves that never saw a GUI.
            boolean mine = gui != null && s.gui == gui;
            if (!mine && s.gui == null && s.output != null && outputs != null) {
                // Both sides are made absolute and normalized, so "a/../x.mcpr" and "x.mcpr" in
                // the same folder count as one output.
                Path own = s.output.toAbsolutePath().normalize();
                for (Path p : outputs) {
                    if (p != null && own.equals(p.toAbsolutePath().normalize())) {
                        mine = true;
                        break;
                    }
                }
            }
            if (!mine) {
                continue;
            }
            // Set before the state write, so a failure in state() still leaves the save presented
            // and tick() drops it.
            s.presented = true;
            state(s.base, "SAVED");
        }
    }

    /** Whether anything is being saved at this very moment. */
    public static boolean active() {
        return !ACTIVE.isEmpty();
    }

    /** Whether any of the in-flight recordings carries snapshots at all. */
    public static boolean activeWithSnapshots() {
        for (Saving s : ACTIVE) {
            if (s.snapshots > 0) {
                return true;
            }
        }
        return false;
    }

    public static List<Saving> activeSavings() {
        return List.copyOf(ACTIVE);
    }

    /**
     * Iteration order is insertion order, so this yields the most recently started save that has
     * snapshots, or null.
     */
    public static Saving lastWithSnapshots() {
        Saving last = null;
        for (Saving s : ACTIVE) {
            if (s.snapshots > 0) {
                last = s;
            }
        }
        return last;
    }

    /**
     * Follows only the newest save; with two in flight, the older one's progress is not reported.
     */
    public static float progress() {
        Saving last = last();
        return last == null ? 0f : last.guiProgress();
    }

    public static int snapshots() {
        Saving last = last();
        return last == null ? 0 : last.snapshots;
    }

    public static int starts() {
        return starts;
    }

    /**
     * Settles saves whose thread has died: presented ones are dropped at once, the rest
     * after the grace period - as saved without a GUI, as not saved with one.
     */
    public static void tick() {
        // Only dead threads are settled; a live save thread is never removed here however long it
        // runs.
        for (Saving s : ACTIVE) {
            if (s.thread().isAlive()) {
                continue;
            }
            if (s.presented) {
                ACTIVE.remove(s);
                DaldelinSS.LOG.info("DaldelinSS: запись {} дописана", s.output());
                continue;
            }
            // Counts calls to tick() after the thread died; with 40 ticks, the 40th dead tick
            // settles it.
            if (++s.deadTicks < PRESENT_GRACE_TICKS) {
                continue;
            }
            ACTIVE.remove(s);
            // No GUI means nothing could present it, so a finished thread is taken as success
            // without checking the file.
            if (s.gui == null) {
                DaldelinSS.LOG.info(
                        "DaldelinSS: запись {} дописана (окна сохранения не видели — итог не проверен)",
                        s.output());
                state(s.base(), "SAVED");
            } else {
                notSaved(s);
            }
        }
    }

    /**
     * On exit, settles every finished save from the file system: an output file in place
     * counts as saved. Saves whose thread is still alive are only reported.
     */
    public static void settleOnExit() {
        // Unlike tick(), no grace period: whatever has finished is settled now from the file on
        // disk.
        for (Saving s : ACTIVE) {
            if (s.thread().isAlive()) {
                DaldelinSS.LOG.warn(
                        "DaldelinSS: запись {} (слепков {}) не дописана — выход обрывает сохранение",
                        s.output(), s.snapshots());
                continue;
            }
            ACTIVE.remove(s);
            if (s.presented) {
                continue;
            }
            // A regular output file counts as saved; otherwise the index keeps SAVING for the next
            // start to resolve.
            if (s.output() != null && Files.isRegularFile(s.output())) {
                DaldelinSS.LOG.info(
                        "DaldelinSS: запись {} дописана (окно имени уже не покажется — выход)", s.output());
                state(s.base(), "SAVED");
            } else {
                DaldelinSS.LOG.warn(
                        "DaldelinSS: поток сохранения {} кончился без файла записи — разберёт запуск",
                        s.output());
            }
        }
    }

    private static void notSaved(Saving s) {
        // Only a loss with snapshots is marked FAILED and shown to the user; an empty recording is
        // just logged.
        if (s.snapshots > 0) {
            DaldelinSS.LOG.warn(
                    "DaldelinSS: ReplayMod не дописал запись {} (слепков {}) — поток кончился без окна имени",
                    s.output(), s.snapshots);
            state(s.base(), "FAILED");
            VssNotice.error("Запись не сохранилась — ReplayMod не смог её дописать");
        } else {
            DaldelinSS.LOG.info(
                    "DaldelinSS: ReplayMod не дописал запись {} (слепков нет)", s.output());
        }
    }

    /**
     * Newest save by insertion order, with or without snapshots; null when none is active.
     */
    private static Saving last() {
        Saving last = null;
        for (Saving s : ACTIVE) {
            last = s;
        }
        return last;
    }

    private static String baseOf(Path output) {
        if (output == null || output.getFileName() == null) {
            return null;
        }
        String name = output.getFileName().toString();
        // "world.mcpr" gives "world"; a name without the suffix is returned whole.
        return name.endsWith(".mcpr") ? name.substring(0, name.length() - ".mcpr".length()) : name;
    }

    /**
     * The {@code recording.tmcpr} inside the output's {@code .tmp} folder, where the
     * recording data lies while it is being saved.
     */
    public static Path recordingData(Path output) {
        if (output == null || output.getFileName() == null) {
            return null;
        }
        // "x.mcpr" gives the sibling path x.mcpr.tmp/changed/recording.tmcpr.
        return output.resolveSibling(output.getFileName() + ".tmp")
                .resolve("changed").resolve("recording.tmcpr");
    }

    private static long recordingBytes(Path output) {
        Path data = recordingData(output);
        if (data == null) {
            return -1L;
        }
        try {
            return Files.size(data);
        } catch (IOException | RuntimeException e) {
            return -1L;
        }
    }

    private static void state(String base, String value) {
        // Without a base there is no index key, so the state change is only logged.
        if (base == null) {
            DaldelinSS.LOG.warn("DaldelinSS: состояние записи {} не записано — неизвестен base", value);
            return;
        }
        try {
            // Any failure, even an Error, is logged and swallowed so a save's bookkeeping never
            // breaks the caller.
            SnapshotIndex.setRecordingState(base, value);
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS: состояние записи {} для {} не записано — {}",
                    value, base, t.toString());
        }
    }
}
