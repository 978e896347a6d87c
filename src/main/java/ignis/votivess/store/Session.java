package ignis.votivess.store;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/** Одна сессия записи. */
final class Session {

    /** Штамп времени для имени записи, когда путь из RM не достать. */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss").withZone(ZoneId.systemDefault());

    static final String PSEUDO_PREFIX = "nr_";

    final String base;
    /** Не {@code final}: до первого слепка может смениться на sid из уже существующего индекса. */
    volatile String sid;
    final boolean pseudo;
    final long startWall;
    /** Адрес сервера. */
    final String serverAddr;
    /** Название сервера. */
    final String serverName;
    final Object listener;

    /** Номер последнего слепка. */
    final AtomicInteger lastN = new AtomicInteger();

    /** Был ли уже слепок в этой сессии. */
    volatile boolean snapTaken;

    /** Состояние записи; у pseudo-сессии — NONE. */
    volatile String state;

    final IndexJson index;

    Session(String base, boolean pseudo, long startWall, String serverAddr,
            String serverName, Object listener) {
        this.base = base;
        this.pseudo = pseudo;
        this.startWall = startWall;
        this.serverAddr = serverAddr;
        this.serverName = serverName;
        this.listener = listener;
        this.sid = newSid();
        // Set before the index is created, because IndexJson reads fields of the finished session.
        this.state = pseudo ? "NONE" : "RECORDING";
        // The index is only created here, not loaded; the file is read lazily on first use.
        this.index = new IndexJson(this);
    }

    /** Случайный sid из 8 шестнадцатеричных цифр. */
    static String newSid() {
        // %08x keeps leading zeros and prints a negative int as its two's complement, so the
        // result is always exactly 8 digits.
        return String.format("%08x", ThreadLocalRandom.current().nextInt());
    }

    static String stamp(long wall) {
        return STAMP.format(Instant.ofEpochMilli(wall));
    }

    @Override
    public String toString() {
        return base + "/" + sid + (pseudo ? " (без записи)" : "");
    }
}
