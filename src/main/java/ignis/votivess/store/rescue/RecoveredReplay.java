package ignis.votivess.store.rescue;

import com.google.gson.Gson;
import com.replaymod.core.ReplayMod;
import com.replaymod.core.versions.MCVer;
import com.replaymod.replaystudio.io.ReplayInputStream;
import com.replaymod.replaystudio.io.ReplayOutputStream;
import com.replaymod.replaystudio.lib.viaversion.api.protocol.packet.State;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;
import com.replaymod.replaystudio.util.Utils;

import ignis.votivess.DaldelinSS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Дописывает недописанную запись Replay Mod: сохраняет её и, если в {@code metaData.json}
 * длительность 0, пересчитывает её по времени последнего целого пакета и переписывает
 * метаданные.
 */
final class RecoveredReplay {

    /** Приписка к полю {@code generator} метаданных: видно, что длительность пересчитана
     *  при восстановлении. */
    private static final String GENERATOR_MARK = " (+ DaldelinSS Recovery)";

    private RecoveredReplay() {}

    /**
     * Дописывает запись и возвращает её длительность в мс. Уже прописанная длительность
     * ({@code duration != 0}) не пересчитывается.
     *
     * @param link файл записи
     * @throws IOException если в записи нет метаданных
     */
    static int recover(Path link) throws IOException {
        DaldelinSS.LOG.info("DaldelinSS rescue: дописываю {}", link.getFileName());
        try (ReplayFile file = ReplayMod.instance.files.open(link)) {
            // The first save writes out the unfinished record before any metadata is read from it.
            file.save();
            ReplayMetaData meta = file.getMetaData();
            if (meta == null) throw new IOException("в записи нет metaData.json");
            // A duration of 0 marks an unfinished record. Any other value is trusted and left as
            // it is.
            if (meta.getDuration() == 0) {
                int duration = recountDuration(file, meta);
                meta.setDuration(duration);
                writeMeta(file, meta);
                DaldelinSS.LOG.info("DaldelinSS rescue: {} — длительность пересчитана: {} мс", link.getFileName(), duration);
            }
            // The second save stores the rewritten packet stream and the new metaData.json.
            file.save();
            return meta.getDuration();
        }
    }

    /**
     * Переписывает поток пакетов до первого обрыва и возвращает время последнего целого пакета.
     */
    private static int recountDuration(ReplayFile file, ReplayMetaData meta) {
        int last = 0;
        // The packets are read and rewritten at the same time. Only whole packets are copied, so
        // the rewritten stream ends at the last complete one.
        try (ReplayInputStream in = file.getPacketData(MCVer.getPacketTypeRegistry(State.LOGIN));
             ReplayOutputStream out = file.writePacketData()) {
            while (true) {
                int time = Utils.readInt(in);
                int length = Utils.readInt(in);
                // readInt gives -1 at the end of the stream; that is a clean stop.
                if (time == -1 || length == -1) break;
                // A corrupt length can be huge or negative. The resulting OutOfMemoryError or
                // exception is caught below and ends the copy.
                byte[] buf = new byte[length];
                if (!readFully(in, buf)) break;
                // last is updated only after the whole body has been read, so a cut-off packet
                // never counts towards the duration.
                last = time;
                Utils.writeInt(out, time);
                Utils.writeInt(out, length);
                out.write(buf);
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // любой сбой чтения считается концом записи
            DaldelinSS.LOG.warn("DaldelinSS rescue: поток пакетов оборван на {} мс ({})", last, e.toString());
        }
        // The duration is set even after a failure, so the record is still left with a usable
        // length.
        meta.setDuration(last);
        return last;
    }

    /** Читает буфер целиком; {@code false} — поток кончился раньше. */
    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int done = 0;
        while (done < buf.length) {
            int read = in.read(buf, done, buf.length - done);
            if (read < 0) return false;
            done += read;
        }
        return true;
    }

    /** Дописывает приписку к {@code generator} и перезаписывает {@code metaData.json}. */
    private static void writeMeta(ReplayFile file, ReplayMetaData meta) throws IOException {
        // A null generator is treated as empty, so the mark is still appended.
        String generator = meta.getGenerator() == null ? "" : meta.getGenerator();
        meta.setGenerator(generator + GENERATOR_MARK);
        try (OutputStream out = file.write("metaData.json")) {
            out.write(new Gson().toJson(meta).getBytes(StandardCharsets.UTF_8));
        }
    }
}
