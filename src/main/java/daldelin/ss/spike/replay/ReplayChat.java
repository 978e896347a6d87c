package daldelin.ss.spike.replay;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import daldelin.ss.DaldelinSSClient;

/**
 * Сообщения игроку в локальный клиентский чат.
 */
public final class ReplayChat {
    private ReplayChat() {}

    /** Сообщение игроку: в лог (без цветовых кодов) + (с игроком) в его локальный чат серым префиксом. */
    public static void say(String message) {
        // Colour codes are a section sign plus one character; stripping them keeps the log
        // readable while chat keeps the colours.
        DaldelinSSClient.LOG.info("DaldelinSS/replay: {}", message.replaceAll("§.", ""));
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        // В чат пишем на клиентском потоке и только если игрок в мире.
        mc.method_18858(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470("§8[VSS] §7replay: §f" + message), false);
            }
        });
    }

    /** Ошибка: то же сообщение, красным. */
    public static void warn(String message) {
        say("§c" + message);
    }
}
