package ignis.votivess.quick;

import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SsConfig;
import ignis.votivess.render.PassDepthGuard;

import java.util.Locale;

/**
 * Необязательные моды для быстрого захвата: Iris и проходы Ignis.Portals. Сами мосты —
 * {@link PassDepthGuard}, {@link IrisBridge} и {@code PortalPassProbe}; здесь только то, что
 * нужно {@link QuickGrab}.
 */
final class QuickCompat {

    private QuickCompat() {}

    /** Пак Iris стоит и применён. */
    static boolean irisShadersOn() {
        return PassDepthGuard.irisShaders();
    }

    /** Имя действующего пака или {@code null}, если пака нет. */
    static String irisPackName() {
        return IrisBridge.currentPack();
    }

    /**
     * Сколько кадров держать скрытие до кадра захвата: {@code hideFrames} из
     * {@code config/votivess.json}, если больше нуля, иначе по паку — больше для паков с TAA.
     */
    static int hideFrames(String packName) {
        int manual = SsConfig.get().hideFrames();
        // Zero or a negative value falls through to the choice by pack. The "taa" match ignores
        // case, and Locale.ROOT keeps locale rules out of the lowercasing.
        if (manual > 0) return manual;
        // For example "TAA Project" gives 3, and no pack gives 1.
        return packName != null && packName.toLowerCase(Locale.ROOT).contains("taa")
                ? Consts.HIDE_FRAMES_TAA : Consts.HIDE_FRAMES_DEFAULT;
    }

    /** Вложенность прохода порталов: 0 — основной проход. */
    static int portalPassDepth() {
        return PassDepthGuard.depth();
    }

    /** Iris сейчас рисует теневой проход. */
    static boolean irisShadowPass() {
        return PassDepthGuard.shadowPass();
    }
}
