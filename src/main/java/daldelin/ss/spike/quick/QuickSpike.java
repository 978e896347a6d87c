/*
 * Wires the quick snapshot spike into the client: init registers an optional key binding, a
 * compatibility handler and three event callbacks that forward render, tick and shutdown to
 * QuickGrab. Both onRawKey and the quick command start a snapshot through QuickTrigger.fire. The
 * binding exists only when the votivess.spike.f7 system property is true, so without it onRawKey
 * returns at once. register hangs the quick, stats, reset and hide subcommands off a spike literal
 * supplied by the caller, and hide reads and writes QuickGrab.hideOverride. The event callbacks
 * and onRawKey catch Throwable and log it through LOG.
 */
package daldelin.ss.spike.quick;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Спайк быстрого снимка: бинд, события рендера и тика, команды quick. */
public final class QuickSpike {
    /**
     * Private constructor; every member is static.
     */
    private QuickSpike() {}

    static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/quick");

    /** Бинд снимка (F7); регистрируется только при -Dvotivess.spike.f7=true. */
    public static class_304 snapshotKey;

    /**
     * Meant to run once: Fabric event listeners accumulate, so a second call would register each
     * callback again.
     */
    public static void init() {
        // Boolean.getBoolean is false for a missing property or any value other than true, which
        // leaves snapshotKey null; the tick loop and onRawKey both check for that.
        if (Boolean.getBoolean("votivess.spike.f7")) {
            snapshotKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votivess.snapshot", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F7, "key.categories.votivess"));
        }

        QuickCompat.registerFirstPersonHandler();

        // Runs after translucent geometry in each world render, and a Throwable from QuickGrab is
        // logged here instead of leaving the event callback.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(ctx -> {
            try {
                QuickGrab.onAfterTranslucent(ctx);
            } catch (Throwable t) {
                LOG.error("DaldelinSS quick: AFTER_TRANSLUCENT", t);
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Счётчик нажатий бинда вычищается каждый тик, иначе накопится.
            while (snapshotKey != null && snapshotKey.method_1436()) {
                // нажатие обрабатывается в onRawKey
            }
            // QuickGrab.onEndTick runs only after the press loop has emptied the binding.
            try {
                QuickGrab.onEndTick();
            } catch (Throwable t) {
                LOG.error("DaldelinSS quick: END_CLIENT_TICK", t);
            }
        });

        // On client shutdown QuickGrab.shutdown gets one call, and any failure is only logged.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            try {
                QuickGrab.shutdown();
            } catch (Throwable t) {
                LOG.error("DaldelinSS quick: остановка", t);
            }
        });
    }

    /** Сырое событие клавиши: нажатие бинда снимка запускает быстрый снимок. */
    public static void onRawKey(int key, int scanCode, int action, int modifiers) {
        // Only the press action counts, so key repeats and releases are ignored, and nothing
        // happens when the binding was never registered.
        if (action != GLFW.GLFW_PRESS || snapshotKey == null) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Поверх открытых экранов, кроме чата, бинд не срабатывает.
        if (mc.field_1755 != null && !QuickCompat.isChatScreen(mc.field_1755)) return;
        if (!snapshotKey.method_1417(key, scanCode)) return;
        if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) return; // с Shift не срабатывает
        // The key path passes false, while the bare quick command passes true.
        try {
            QuickTrigger.fire(false);
        } catch (Throwable t) {
            LOG.error("DaldelinSS quick: F7 упал", t);
        }
    }

    /**
     * Команда внутри /vss spike: /vss spike quick.
     * Итоги — {@code /vss spike quick stats}, сброс — {@code quick reset}.
     */
    public static void register(LiteralArgumentBuilder<FabricClientCommandSource> spike) {
        // Each executes returns 1, Brigadier's single-success result.
        spike.then(ClientCommandManager.literal("quick")
            .executes(ctx -> {
                QuickTrigger.fire(true);
                return 1;
            })
            .then(ClientCommandManager.literal("stats").executes(ctx -> {
                // Sends the summary lines one by one, then one more line with the path from
                // QuickWriter.quickRoot.
                for (String line : QuickStats.summary()) {
                    ctx.getSource().sendFeedback(class_2561.method_43470(line));
                }
                ctx.getSource().sendFeedback(class_2561.method_43470("§8[VSS] §7кадры: §f"
                    + QuickWriter.quickRoot()));
                return 1;
            }))
            .then(ClientCommandManager.literal("reset").executes(ctx -> {
                // Clears only the per-session aggregate; the clean frame ring and any open grabs
                // in QuickStats stay as they are.
                QuickStats.reset();
                ctx.getSource().sendFeedback(class_2561.method_43470("§8[VSS] §7quick: итоги сброшены"));
                return 1;
            }))
            // Кадры скрытия на этом клиенте: без аргумента — показать,
            // «auto» — вернуть автовыбор (TAA 3, иначе 1), целое 1–8 — задать явно.
            .then(ClientCommandManager.literal("hide")
                .executes(ctx -> {
                    // A positive hideOverride is shown as a number; zero or below, such as the -1
                    // set by auto, is shown as the automatic choice.
                    ctx.getSource().sendFeedback(class_2561.method_43470("§8[VSS] §7quick: кадров скрытия — §f"
                        + (QuickGrab.hideOverride > 0 ? String.valueOf(QuickGrab.hideOverride)
                        : "авто (TAA 3, иначе 1)")));
                    return 1;
                })
                .then(ClientCommandManager.literal("auto").executes(ctx -> {
                    QuickGrab.hideOverride = -1;
                    ctx.getSource().sendFeedback(class_2561.method_43470("§8[VSS] §7quick: кадров скрытия — авто"));
                    return 1;
                }))
                .then(ClientCommandManager.argument("frames", IntegerArgumentType.integer(1, 8))
                    .executes(ctx -> {
                        QuickGrab.hideOverride = IntegerArgumentType.getInteger(ctx, "frames");
                        ctx.getSource().sendFeedback(class_2561.method_43470("§8[VSS] §7quick: кадров скрытия — §f"
                            + QuickGrab.hideOverride));
                        return 1;
                    }))));
    }
}
