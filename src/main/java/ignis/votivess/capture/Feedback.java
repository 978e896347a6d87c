/*
 * Small player-feedback helpers: action-bar text, a deny sound pitched at 0.7, and a shutter sound
 * that plays only when the config enables sound and the gain is above zero. Each helper does
 * nothing when the object it needs is null.
 */
package ignis.votivess.capture;

import ignis.votivess.core.SsConfig;
import ignis.votivess.core.SsSettings;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

final class Feedback {

  private static final float DENY_PITCH = 0.7f;

  private Feedback() {
  }

  static void actionBar(String text) {
    class_310 mc = class_310.method_1551();
    // Nothing is shown while field_1705 is null.
    if (mc.field_1705 != null) {
      mc.field_1705.method_1758(class_2561.method_43470(text), false);
    }
  }

  /** Отказ: текст в строке действий и звук ниже тоном. */
  static void deny(String text) {
    actionBar(text);
    denySound();
  }

  static void denySound() {
    class_310 mc = class_310.method_1551();
    if (mc.method_1483() == null) {
      return;
    }
    mc.method_1483().method_4873(class_1109.method_4757(
        class_3417.field_14624.comp_349(), DENY_PITCH, 1.0f));
  }

  /**
   * Звук затвора: только если звук включён и громкость больше нуля.
   */
  static void shutter() {
    if (!SsConfig.get().sound()) {
      return;
    }
    float gain = SsSettings.get().gain();
    // A gain of 0 or less is treated as muted, so no sound is queued.
    if (gain <= 0f) {
      return;
    }
    class_310 mc = class_310.method_1551();
    if (mc.method_1483() == null) {
      return;
    }
    mc.method_1483().method_4873(class_1109.method_4757(
        class_3417.field_17484, 1.0f, gain));
  }
}
