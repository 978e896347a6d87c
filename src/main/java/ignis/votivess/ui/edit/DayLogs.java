/*
 * Holds log lines by day for the edit views. The live tail day is fed incrementally through onLog,
 * while other days are loaded asynchronously, either for a day list or on demand for days a
 * project refers to. Every change increments version, which keys the caches: the flattened line
 * list, the project frame map and the per-day list lines are rebuilt only when version, or the
 * state's text or log object, changes. inFlight counts loads still outstanding, and close turns
 * later deltas and load callbacks into no-ops.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.logs.LogIndex;
import ignis.votivess.logs.LogLine;
import ignis.votivess.logs.LogSession;
import ignis.votivess.logs.LogTail;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class DayLogs {
    /**
     * May be null, in which case tailSeen() reports true and there is no tail day to wait for.
     */
    private final LocalDate tailDay;
    /**
     * Tail lines keyed by their ref value, kept in arrival order.
     */
    private LinkedHashMap<String, LogLine> tail = new LinkedHashMap<>();
    private boolean tailSeen;
    private final Map<LocalDate, List<LogLine>> other = new HashMap<>();
    private final Map<LocalDate, List<LogSession>> sessions = new HashMap<>();
    /**
     * asked holds days already requested, so each is loaded at most once by lines(). listed holds
     * days loaded through loadForList.
     */
    private final Set<LocalDate> asked = new HashSet<>();
    private final Set<LocalDate> listed = new HashSet<>();
    private int version;
    private boolean closed;
    private int inFlight;

    private List<LogLine> flat;
    private int flatVersion = -1;
    private Map<String, ProjectLog.RpLine> frame = Map.of();
    private ProjectState.Text frameText;
    private ProjectState.Log frameLog;
    private int frameVersion = -1;

    private final Map<LocalDate, List<ProjectLog.RpLine>> dayLines = new HashMap<>();
    private final Map<LocalDate, ProjectState.Log> dayLinesLog = new HashMap<>();
    private final Map<LocalDate, Integer> dayLinesVersion = new HashMap<>();

    DayLogs(LocalDate tailDay) {
        this.tailDay = tailDay;
    }

    LocalDate tailDay() {
        return tailDay;
    }

    int version() {
        return version;
    }

    int inFlight() {
        return inFlight;
    }

    boolean tailSeen() {
        return tailDay == null || tailSeen;
    }

    List<LogLine> onLog(LogTail.Delta delta) {
        if (closed) {
            return List.of();
        }
        // The first delta marks the tail as seen. An empty first delta still increments version,
        // so cached views notice that the tail is now known.
        boolean first = !tailSeen;
        tailSeen = true;
        if (delta.isEmpty()) {
            if (first) {
                version++;
            }
            return List.of();
        }
        // A changed line replaces its entry in the same position, re-keyed by the new line's ref.
        // Changed refs that are not already in the tail are ignored.
        if (!delta.changed().isEmpty()) {
            LinkedHashMap<String, LogLine> next = new LinkedHashMap<>(tail.size() * 2);
            for (Map.Entry<String, LogLine> e : tail.entrySet()) {
                LogLine n = delta.changed().get(e.getKey());
                if (n != null) {
                    next.put(n.ref().value(), n);
                } else {
                    next.put(e.getKey(), e.getValue());
                }
            }
            tail = next;
        }
        // Only refs not yet in the tail are reported as added. A repeated ref overwrites the
        // stored line silently.
        List<LogLine> added = new ArrayList<>(delta.added().size());
        for (LogLine l : delta.added()) {
            if (tail.put(l.ref().value(), l) == null) {
                added.add(l);
            }
        }
        version++;
        // Initial deltas and the first delta return nothing, so the caller sees new lines only for
        // live growth after the tail is established.
        return !delta.initial() && !first ? added : List.of();
    }

    /**
     * Marks the day listed and asked before loading, so lines() will not request it again. For the
     * tail day only the sessions are kept, because its lines come from onLog.
     */
    void loadForList(LocalDate day, ProjectStore store, Runnable done) {
        if (closed || store == null) {
            return;
        }
        listed.add(day);
        asked.add(day);
        inFlight++;
        ProjectLog.load(day, store, d -> {
            inFlight--;
            if (closed) {
                return;
            }
            sessions.put(day, d.sessions());
            if (!day.equals(tailDay)) {
                List<LogLine> ls = new ArrayList<>();
                for (LogSession s : d.sessions()) {
                    ls.addAll(s.lines());
                }
                other.put(day, ls);
            }
            version++;
            if (done != null) {
                done.run();
            }
        });
    }

    List<LocalDate> listedDays() {
        List<LocalDate> out = new ArrayList<>(listed);
        out.sort(null);
        return out;
    }

    boolean listed(LocalDate day) {
        return listed.contains(day);
    }

    boolean hasSessions(LocalDate day) {
        return sessions.containsKey(day);
    }

    List<LogSession> sessions(LocalDate day) {
        return sessions.getOrDefault(day, List.of());
    }

    Collection<LogLine> log(LocalDate day) {
        if (day.equals(tailDay)) {
            return tail.values();
        }
        return other.getOrDefault(day, List.of());
    }

    /**
     * The cached result is reused only while the state's log is the same object and version has
     * not moved.
     */
    List<ProjectLog.RpLine> listLines(LocalDate day, ProjectState state) {
        List<ProjectLog.RpLine> cached = dayLines.get(day);
        if (cached != null && dayLinesLog.get(day) == state.log()
                && dayLinesVersion.get(day) == version) {
            return cached;
        }
        List<ProjectLog.RpLine> ls = ProjectLog.lines(day, new ArrayList<>(log(day)), state);
        dayLines.put(day, ls);
        dayLinesLog.put(day, state.log());
        dayLinesVersion.put(day, version);
        return ls;
    }

    /**
     * Returns an empty map when there is no state or the text has no groups. Days the project
     * refers to, other than the tail day, are each requested once. A result is dropped if it
     * arrives after close, or for a day that loadForList has already filled.
     */
    Map<String, ProjectLog.RpLine> lines(ProjectState state) {
        if (state == null || state.text().groups().isEmpty()) {
            return Map.of();
        }
        for (LocalDate d : ProjectLog.daysOf(state)) {
            if (d.equals(tailDay) || !asked.add(d)) {
                continue;
            }
            inFlight++;
            LogIndex.dayAsync(d, ss -> {
                inFlight--;
                if (closed || other.containsKey(d)) {
                    return;
                }
                List<LogLine> ls = new ArrayList<>();
                for (LogSession s : ss) {
                    ls.addAll(s.lines());
                }
                other.put(d, ls);
                sessions.putIfAbsent(d, ss);
                version++;
            });
        }
        // The flat list holds tail lines first, then other days in date order via TreeMap. The
        // frame is recomputed when version, text or log identity changes, while flat is rebuilt
        // only when version does.
        if (frameVersion != version || frameText != state.text() || frameLog != state.log()) {
            if (flatVersion != version) {
                List<LogLine> all = new ArrayList<>(tail.values());
                for (Map.Entry<LocalDate, List<LogLine>> e : new TreeMap<>(other).entrySet()) {
                    all.addAll(e.getValue());
                }
                flat = all;
                flatVersion = version;
            }
            frame = ProjectLog.frameLines(state, flat);
            frameText = state.text();
            frameLog = state.log();
            frameVersion = version;
        }
        return frame;
    }

    void close() {
        closed = true;
    }
}
