package ignis.votivess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The mod started as a player starts it: the stand-in launcher in its own JVM over a game folder,
 * driven by typed commands on its standard input (see standin.Game).
 */
public final class GameRun implements AutoCloseable {
    private final Process process;
    private final Writer in;
    private final List<String> log = new ArrayList<>();
    private final LinkedBlockingQueue<List<String>> answers = new LinkedBlockingQueue<>();
    public final Path dir;

    private GameRun(Path dir, List<String> props) throws IOException {
        this.dir = dir;
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("--enable-native-access=ALL-UNNAMED");
        cmd.addAll(props);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Launcher",
                "--gameDir", dir.toString()));
        // stderr is merged into stdout so one reader thread drains everything and its lines land
        // in the log too.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // It is a daemon so that a hung game process cannot keep the test JVM alive.
        Thread t = new Thread(this::read, "game-output");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the game over {@code dir} with the given -D properties and waits for the title screen. */
    public static GameRun start(Path dir, String... props) throws Exception {
        GameRun g = new GameRun(dir, List.of(props));
        g.awaitLog(l -> l.startsWith("standin: title screen open"), 60);
        return g;
    }

    /**
     * Every line goes to the log. Lines starting with "= " build the current answer, and "=."
     * hands it over to cmd.
     */
    private void read() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            List<String> cur = new ArrayList<>();
            String line;
            while ((line = r.readLine()) != null) {
                synchronized (log) {
                    log.add(line);
                    // notifyAll wakes any awaitLog that is blocked on the log.
                    log.notifyAll();
                }
                if (line.startsWith("= ")) {
                    cur.add(line.substring(2));
                } else if (line.equals("=.")) {
                    answers.add(cur);
                    cur = new ArrayList<>();
                }
            }
        } catch (IOException ignored) {
            // The game ended.
        }
    }

    /** Sends one command and returns its answer lines. */
    public List<String> cmd(String line) throws Exception {
        in.write(line + "\n");
        in.flush();
        // Answers are taken in arrival order, one per command.
        List<String> a = answers.poll(120, TimeUnit.SECONDS);
        if (a == null) {
            throw new AssertionError("no answer to '" + line + "'\n" + logText());
        }
        return a;
    }

    /** One command's answer as a single text. */
    public String ask(String line) throws Exception {
        return String.join("\n", cmd(line));
    }

    /** Waits until a log line matches, for at most {@code seconds}. */
    public String awaitLog(Predicate<String> p, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // seen starts at 0, so lines printed before the call can also match.
        int seen = 0;
        synchronized (log) {
            while (true) {
                for (; seen < log.size(); seen++) {
                    if (p.test(log.get(seen))) {
                        return log.get(seen);
                    }
                }
                long left = end - System.nanoTime();
                // A dead game ends the wait early, but only after every line it printed has been
                // tested.
                if (left <= 0 || !process.isAlive() && seen == log.size()) {
                    throw new AssertionError("log line not seen\n" + logText());
                }
                // wait(0) would block forever, so a remainder under 1 ms is raised to 1.
                log.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
            }
        }
    }

    public String logText() {
        synchronized (log) {
            return String.join("\n", log);
        }
    }

    /** Quits as the game's close button does and waits for the process to end. */
    public int quit() throws Exception {
        // A game that already ended gets no quit line written to its stdin.
        if (process.isAlive()) {
            in.write("quit\n");
            in.flush();
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the game did not stop\n" + logText());
        }
        return process.exitValue();
    }

    /** Waits for the game to stop by itself, without sending a command, and returns its exit code. */
    public int awaitExit(int seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            throw new AssertionError("the game did not stop by itself\n" + logText());
        }
        return process.exitValue();
    }

    @Override
    public void close() throws Exception {
        // This covers tests that fail before quit, so that no game process outlives its test.
        if (process.isAlive()) {
            process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }
}
