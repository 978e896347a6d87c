package ignis.votivess.menu;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.SettingsRegistry;
import com.replaymod.recording.ServerInfoExt;
import com.replaymod.recording.Setting;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;

import net.minecraft.class_310;
import net.minecraft.class_641;
import net.minecraft.class_642;

/**
 * Чтение и запись настроек записи ReplayMod: запись на серверах, автозапуск,
 * автозапись конкретного сервера из списка и окно имени. Все обращения к
 * ReplayMod обёрнуты в Throwable-catch: сбой чужого мода не рушит меню.
 * Сохранение на диск идёт в io-треде.
 */
public final class RecordingSettings {

    private RecordingSettings() {
    }

    /** Состояние настроек записи для текущей цели. */
    public enum Problem {
        NONE, OFF, NO_AUTOSTART
    }

    /** Какой уровень даёт взвести авто-запись, если предложение нужно. */
    public enum Offer {
        NONE, GLOBAL, SERVER
    }

    /** Проблема настроек ReplayMod для {@code serverAddr} (null — без сервера). */
    public static Problem problem(String serverAddr) {
        // A failure in ReplayMod is logged and reported as NONE, so the menu never nags about
        // settings it could not read.
        try {
            SettingsRegistry reg = registry();
            if (reg == null) return Problem.NONE;
            // Recording on servers is checked first: with it off, no auto-start setting matters,
            // so OFF outranks NO_AUTOSTART.
            if (!Boolean.TRUE.equals(reg.get(Setting.RECORD_SERVER))) return Problem.OFF;
            Boolean server = serverAutoRecording(serverAddr);
            // A per-server flag from the server list overrides the global auto-start flag; the
            // global flag decides only when the server has no entry.
            boolean auto = server != null ? server
                    : Boolean.TRUE.equals(reg.get(Setting.AUTO_START_RECORDING));
            return auto ? Problem.NONE : Problem.NO_AUTOSTART;
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS menu: настройки записи ReplayMod не прочитаны: {}", t.toString());
            return Problem.NONE;
        }
    }

    /** Предложение включить авто-запись: сначала на сервере (точечно), иначе глобально. */
    static Offer offer(String serverAddr) {
        try {
            SettingsRegistry reg = registry();
            if (reg == null) return Offer.NONE;
            Boolean server = serverAutoRecording(serverAddr);
            // An explicit per-server false is offered as SERVER, because turning on the global
            // flag would not override it.
            if (Boolean.FALSE.equals(server)) return Offer.SERVER;
            // Server absent and global auto-start not true gives GLOBAL; a per-server true or a
            // global true means nothing to offer.
            if (server == null && !Boolean.TRUE.equals(reg.get(Setting.AUTO_START_RECORDING))) {
                return Offer.GLOBAL;
            }
            return Offer.NONE;
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS menu: настройки записи ReplayMod не прочитаны: {}", t.toString());
            return Offer.NONE;
        }
    }

    /**
     * Включаем запись на серверах, autoStart и — точечно — автозапись этого
     * сервера. Память — немедленно, диск — в io-тред.
     */
    public static void enable(String serverAddr) {
        SettingsRegistry reg;
        try {
            reg = registry();
            if (reg == null) return;
            // Both flags are set in memory on the calling thread, so a problem() call right after
            // this sees the new state before the disk write finishes.
            reg.set(Setting.RECORD_SERVER, true);
            reg.set(Setting.AUTO_START_RECORDING, true);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS menu: запись ReplayMod не включена", t);
            return;
        }
        // The lambda needs an effectively final reference, and reg is assigned inside the try.
        SettingsRegistry saved = reg;
        SsThreads.run(SsThreads.io(), "настройки записи ReplayMod", () -> {
            saved.save();
            // The server list is reloaded and saved on the io thread as well, and only when that
            // server had auto-recording explicitly false.
            allowServer(serverAddr);
            DaldelinSS.LOG.info("DaldelinSS menu: запись ReplayMod включена (recordServer, autoStartRecording{})",
                    serverAddr == null ? "" : ", сервер из списка — если запрещал");
        });
    }

    /**
     * Окно имени после остановки записи — настройка ReplayMod.
     * true — по умолчанию и когда ReplayMod нет.
     */
    public static boolean renameDialog() {
        try {
            SettingsRegistry reg = registry();
            // Only an explicit false turns the dialog off; null or a missing ReplayMod count as
            // on.
            return reg == null || !Boolean.FALSE.equals(reg.get(Setting.RENAME_DIALOG));
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS menu: renameDialog ReplayMod не прочитан: {}", t.toString());
            return true;
        }
    }

    /** Включить/выключить окно имени. Память — сразу, диск — в io-тред. */
    public static void setRenameDialog(boolean on) {
        SettingsRegistry reg;
        try {
            reg = registry();
            if (reg == null) return;
            reg.set(Setting.RENAME_DIALOG, on);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS menu: renameDialog ReplayMod не записан", t);
            return;
        }
        SettingsRegistry saved = reg;
        SsThreads.run(SsThreads.io(), "настройки записи ReplayMod", () -> {
            saved.save();
            DaldelinSS.LOG.info("DaldelinSS menu: окно имени ReplayMod {}", on ? "включено" : "выключено");
        });
    }

    private static SettingsRegistry registry() {
        ReplayMod rm = ReplayMod.instance;
        // Null when ReplayMod is not loaded; every caller treats that as nothing to do.
        return rm == null ? null : rm.getSettingsRegistry();
    }

    /**
     * Авто-запись именно этого сервера из списка серверов. null — адреса нет
     * или сервера нет в списке (тогда решает глобальный флаг).
     */
    private static Boolean serverAutoRecording(String addr) {
        // Blank addresses are treated like null, so the decision falls to the global flag.
        if (addr == null || addr.isBlank()) return null;
        class_641 list = new class_641(class_310.method_1551());
        // The list is loaded fresh from disk on each call, so edits made elsewhere are picked up,
        // at the cost of file I/O per call.
        list.method_2981();
        class_642 info = list.method_44295(addr);
        return info == null ? null : ServerInfoExt.from(info).getAutoRecording();
    }

    /**
     * Запрет автозаписи сервера из списка (false) → true точечно.
     * Если флаг не false, список не трогаем.
     */
    private static void allowServer(String addr) {
        if (addr == null || addr.isBlank()) return;
        try {
            class_641 list = new class_641(class_310.method_1551());
            list.method_2981();
            class_642 info = list.method_44295(addr);
            // A null flag or a true flag is left as is; only an explicit false is flipped, so the
            // list file is not rewritten needlessly.
            if (info == null
                    || !Boolean.FALSE.equals(ServerInfoExt.from(info).getAutoRecording())) {
                return;
            }
            ServerInfoExt.from(info).setAutoRecording(true);
            list.method_2987();
            DaldelinSS.LOG.info("DaldelinSS menu: автозапись сервера из списка включена");
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS menu: флаг автозаписи сервера не записан: {}", t.toString());
        }
    }
}
