/*
 * Exercises SafeFiles in a temporary folder. replace moves a source over a target, retryable
 * decides whether a failure is worth waiting for, and classify sorts an exception into SPACE, BUSY
 * or WRITE. The timing checks compare how long replace and replaceNow wait before they give up on
 * the same failing move, which shows how many pauses each takes.
 */
package ignis.votivess.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File replacement with retries, and the sorting of write failures into space / busy / other. */
class SafeFilesTest {
    @TempDir
    Path dir;

    @Test
    void replaceOverwritesRetriesPassingFaultsAndGivesUpAtOnceOnFixedOnes() throws IOException {
        // A successful replace leaves the new contents at the target and removes the source.
        Path from = Files.writeString(dir.resolve("a.tmp"), "new"), to = Files.writeString(dir.resolve("a"), "old");
        SafeFiles.replace(from, to);
        assertEquals("new", Files.readString(to));
        assertFalse(Files.exists(from));

        // A missing source fails at once and is reported as not retryable.
        NoSuchFileException missing = assertThrows(NoSuchFileException.class, () -> SafeFiles.replace(dir.resolve("missing"), to));
        assertFalse(SafeFiles.retryable(missing), "a missing source is not waited for");
        // A file in place of a folder on the target path fails every time, but is not one of the fixed faults.
        Path blocked = dir.resolve("a").resolve("b");
        Files.writeString(from, "x");
        long t0 = System.nanoTime();
        // Moving onto a path that lies under a regular file fails on every attempt, so the elapsed
        // time covers all the retries before the exception comes out.
        FileSystemException e = assertThrows(FileSystemException.class, () -> SafeFiles.replace(from, blocked));
        long retriedMs = (System.nanoTime() - t0) / 1_000_000;
        assertTrue(SafeFiles.retryable(e), e.toString());
        // The lower bound comes from the five pauses named in the message. A much faster failure
        // would mean the retries were skipped.
        assertTrue(retriedMs >= 770, "five pauses of 20..400 ms: " + retriedMs);
        t0 = System.nanoTime();
        assertThrows(FileSystemException.class, () -> SafeFiles.replaceNow(from, blocked));
        long nowMs = (System.nanoTime() - t0) / 1_000_000;
        // replaceNow must still wait at least 40 ms, yet finish sooner than the full retry run.
        assertTrue(nowMs >= 40 && nowMs < retriedMs, "two short pauses: " + nowMs);
        assertTrue(Files.exists(from), "the source stays when the move fails");
    }

    @Test
    void classifyPrefersSpaceOverBusyAndReadsTheOsReasonNotThePath() {
        // A busy cause that wraps a no-space cause still classifies as SPACE. classify reaches the
        // nested cause and ranks space above busy.
        IOException busyOverSpace = new IOException("wrapped",
                new AccessDeniedException("f", null, "used by another process"));
        busyOverSpace.getCause().initCause(new FileSystemException("f", null, "No space left on device"));
        assertEquals(SafeFiles.Fault.SPACE, SafeFiles.classify(busyOverSpace, dir, 0));
        assertEquals(SafeFiles.Fault.BUSY, SafeFiles.classify(new AccessDeniedException("f"), dir, 0));
        // The busy reason is also recognised from a localized OS message.
        assertEquals(SafeFiles.Fault.BUSY,
                SafeFiles.classify(new FileSystemException("f", null, "Процесс не может получить доступ к файлу, так как этот файл занят"), dir, 0));
        // Space-like and busy-like words in the file name are ignored; only the reason string
        // counts, so a plain I/O error is WRITE.
        assertEquals(SafeFiles.Fault.WRITE,
                SafeFiles.classify(new FileSystemException("/disk full/used by/x", null, "I/O error"), dir, 0));
        // A bare IOException is SPACE when the third argument is Long.MAX_VALUE, even though the
        // target folder does not exist yet.
        assertEquals(SafeFiles.Fault.SPACE, SafeFiles.classify(new IOException("x"), dir.resolve("not/yet"), Long.MAX_VALUE));
    }
}
