package ignis.votivess.workshop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;
import ignis.votivess.store.SnapshotIndex;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_641;
import net.minecraft.class_642;

/**
 * Возврат после выхода из мастерской на сервер записи через экран
 * соединения. Адрес берётся по приоритету: блок {@code recording.server} в
 * индексе сессии → адрес, переданный вызывающим → поля DaldelinConfig; название —
 * из индекса, иначе из DaldelinConfig.
 */
public final class ServerReturn {

    /** Класс DaldelinMenu, в котором сервер и его название лежат полями. */
    private static final String DALDELIN_CONFIG = "ignis.votivemenu.DaldelinConfig";

    private ServerReturn() {}

    /**
     * Возвращает на сервер записи: работа идёт на io-потоке, если он есть,
     * иначе на месте; экран соединения открывается на клиентском потоке. При
     * ошибке открывается главное меню.
     *
     * @param base        ключ сессии для {@link SnapshotIndex#readIndex}
     * @param metaAddress адрес сервера, если в индексе его нет
     */
    static void connect(String base, String metaAddress) {
        Runnable job = () -> {
            try {
                connectNow(base, metaAddress);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS workshop: возврат на сервер {} не удался — главное меню", base, t);
                // Any failure falls back to the main menu, opened on the client thread.
                class_310.method_1551().method_18858(() -> class_310.method_1551().method_1507(new class_442()));
            }
        };
        // With no io thread, the work runs on the calling thread, including the index read.
        if (SsThreads.io() == null) job.run();
        else SsThreads.run(SsThreads.io(), "возврат на сервер " + base, job);
    }

    private static void connectNow(String base, String metaAddress) {
        String[] fromIndex = fromIndex(base);
        String addr = fromIndex[0];
        String name = fromIndex[1];

        // blankToNull() turns an empty or whitespace address into null, so the next source is
        // tried.
        if (addr == null) addr = blankToNull(metaAddress);
        // Последний рубеж — поля DaldelinConfig.
        if (addr == null) addr = daldelinConfig("serverAddress");
        // The name falls back independently of the address. A name from the config can go with an
        // address from the index.
        if (name == null) name = daldelinConfig("serverName");
        if (addr == null) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: адрес сервера записи {} не найден — остаюсь в меню", base);
            class_310.method_1551().method_18858(() -> class_310.method_1551().method_1507(new class_442()));
            return;
        }

        // Сервер берётся из списка серверов, если он там есть; иначе
        // собирается новый.
        class_642 known = null;
        try {
            class_641 list = new class_641(class_310.method_1551());
            // The server list is loaded before the lookup. If reading it fails, the known entry is
            // lost and a new one is built.
            list.method_2981();
            known = list.method_44295(addr);
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: список серверов не прочитан: {}", t.toString());
        }
        class_642 info = known != null ? known
                : new class_642(name != null ? name : addr, addr, class_642.class_8678.field_45611);
        // An effectively final copy is needed for the lambda.
        final String address = addr;
        class_310.method_1551().method_18858(() -> {
            class_310 mc = class_310.method_1551();
            class_412.method_36877(new class_442(), mc, class_639.method_2950(address), info, false, null);
        });
    }

    /** Адрес и название из индекса сессии — в таком порядке в массиве. */
    private static String[] fromIndex(String base) {
        String addr = null;
        String name = null;
        try {
            JsonObject index = SnapshotIndex.readIndex(base);
            JsonObject server = obj(obj(index, "recording"), "server");
            addr = blankToNull(str(server, "addr"));
            name = blankToNull(str(server, "name"));
        } catch (Throwable t) {
            // Без индекса остаются другие источники адреса.
            DaldelinSS.LOG.warn("DaldelinSS workshop: индекс {} не прочитан для возврата на сервер: {}", base, t.toString());
        }
        return new String[]{addr, name};
    }

    private static String daldelinConfig(String field) {
        try {
            // Any failure gives null: missing class, missing field, or an instance field read with
            // a null target.
            Class<?> c = Class.forName(DALDELIN_CONFIG, true, ServerReturn.class.getClassLoader());
            Object v = c.getField(field).get(null);
            // Values that are not strings are ignored, not converted.
            return v instanceof String s ? blankToNull(s) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static JsonObject obj(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement e = parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String str(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement e = parent.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String blankToNull(String s) {
        // Returns null for null, empty or whitespace-only input; otherwise the trimmed text.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
