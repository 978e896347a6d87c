/*
 * Wires the capture spike into the client. init registers an F10 key binding and a shutdown hook,
 * pollKeys turns presses of that key into a ViewfinderScreen, and register attaches the capture
 * and viewfinder command trees. Capture commands read the shared ViewfinderScreen.format and hand
 * the request to CaptureJob, while viewfinder commands can change that format first. Every command
 * except vram calls noteGpuOnce, so the GPU line reaches the metrics on the first command whose GL
 * queries succeed.
 */
package daldelin.ss.spike.capture;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Спайк захвата кадров.
 *
 * Команды (см. /vss spike capture):
 *  • «1440» и «4k» — запрос захвата в текущем формате вьюфайндера с прогревом
 *    и порогом свободной VRAM;
 *  • «vram» — текущий замер VRAM в метрики;
 *  • «viewfinder» — вьюфайндер 16:9|4:3|1:1 (также по F10).
 */
public final class CaptureSpike {

    /** Горячая клавиша кадрового вьюфайндера (F10). */
    public static class_304 viewfinderKey;

    /**
     * Set once the GPU line is recorded, and cleared again if recording threw, so a later command
     * retries.
     */
    private static boolean gpuNoted;

    private CaptureSpike() {
    }

    public static void init() {
        // The returned binding is kept in viewfinderKey, and pollKeys does nothing until this has
        // run.
        viewfinderKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votivess.spike.viewfinder", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F10,
                "key.categories.votivess"));
        // Any Throwable from freeing the GL objects is only logged, so CaptureIo.shutdown still
        // runs when freeing fails.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // GL-ресурсы освобождаем, пока контекст ещё жив; затем закрываем запись
            try {
                FrameCopy.release();
                CompareTexture.release();
            } catch (Throwable t) {
                CaptureHooks.LOG.warn("DaldelinSS capture: освобождение GL при выходе", t);
            }
            CaptureIo.shutdown();
        });
    }

    /**
     * Опрос клавиши вьюфайндера: при нажатии открывает экран, если он ещё не
     * открыт.
     */
    static void pollKeys(class_310 mc) {
        if (viewfinderKey == null) return;
        // method_1436 is called until it returns false, so several presses queued since the last
        // poll still open only one screen.
        boolean open = false;
        while (viewfinderKey.method_1436()) open = true;
        // A press while a ViewfinderScreen is already in field_1755 does not replace it with a
        // fresh one.
        if (open && !(mc.field_1755 instanceof ViewfinderScreen)) {
            mc.method_18858(() -> mc.method_1507(new ViewfinderScreen()));
        }
    }

    // ============================================================ команды

    public static void register(LiteralArgumentBuilder<FabricClientCommandSource> spike) {
        // The bare capture node prints status. viewfinderTree is called twice, giving one node
        // under capture and a separate alias node directly under spike.
        spike.then(ClientCommandManager.literal("capture")
                .executes(ctx -> status(ctx.getSource()))
                .then(resolution("1440", CaptureJob.Res.P1440))
                .then(resolution("4k", CaptureJob.Res.K4))
                .then(ClientCommandManager.literal("vram").executes(ctx -> vram(ctx.getSource())))
                .then(viewfinderTree("viewfinder")));
        // псевдоним: /vss spike viewfinder [формат]
        spike.then(viewfinderTree("viewfinder"));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> resolution(String name, CaptureJob.Res res) {
        // Defaults are 60 frames and 400 MB. frames must be 1..600 and minFreeMb 0..1048576 (1 <<
        // 20), and Brigadier rejects values outside these ranges before capture runs. minFreeMb
        // can only follow frames.
        return ClientCommandManager.literal(name)
                .executes(ctx -> capture(ctx.getSource(), res, 60, 400))
                .then(ClientCommandManager.argument("frames", IntegerArgumentType.integer(1, 600))
                        .executes(ctx -> capture(ctx.getSource(), res,
                                IntegerArgumentType.getInteger(ctx, "frames"), 400))
                        .then(ClientCommandManager.argument("minFreeMb", IntegerArgumentType.integer(0, 1 << 20))
                                .executes(ctx -> capture(ctx.getSource(), res,
                                        IntegerArgumentType.getInteger(ctx, "frames"),
                                        IntegerArgumentType.getInteger(ctx, "minFreeMb")))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> viewfinderTree(String name) {
        // With no format argument, null is passed and the current format stays. Each ViewFormat
        // adds a literal named by its label, such as 4:3.
        LiteralArgumentBuilder<FabricClientCommandSource> node = ClientCommandManager.literal(name)
                .executes(ctx -> openViewfinder(ctx.getSource(), null));
        for (ViewFormat f : ViewFormat.values()) {
            node.then(ClientCommandManager.literal(f.label).executes(ctx -> openViewfinder(ctx.getSource(), f)));
        }
        return node;
    }

    private static int capture(FabricClientCommandSource src, CaptureJob.Res res, int frames, int minFreeMb) {
        noteGpuOnce();
        ViewFormat f = ViewfinderScreen.format;
        // request returns null when the job is accepted and otherwise the refusal text, which is
        // sent as an error with result 0.
        String refusal = CaptureJob.request(res, f, frames, minFreeMb);
        if (refusal != null) {
            src.sendError(class_2561.method_43470("[VSS] capture: " + refusal));
            return 0;
        }
        // Only the width for the feedback is computed here. widthForHeight rounds and clears the
        // low bit, so a height of 1440 gives 2560 for 16:9 and 1920 for 4:3.
        int w = f.widthForHeight(res.height);
        src.sendFeedback(class_2561.method_43470("§8[VSS] §7capture: §f" + w + "×" + res.height
                + " " + f.label + "§7, прогрев §f" + frames + "§7, порог VRAM §f"
                + minFreeMb + " МБ§7 — окно замрёт"));
        return 1;
    }

    private static int openViewfinder(FabricClientCommandSource src, ViewFormat f) {
        noteGpuOnce();
        if (f != null) ViewfinderScreen.format = f; // без аргумента формат остаётся прежним
        class_310 mc = src.getClient();
        // The format was stored before this check, so a command refused for lack of a world still
        // changes the format used by later captures.
        if (mc.field_1687 == null) {
            src.sendError(class_2561.method_43470("[VSS] viewfinder: нужен мир"));
            return 0;
        }
        mc.method_18858(() -> mc.method_1507(new ViewfinderScreen()));
        return 1;
    }

    private static int status(FabricClientCommandSource src) {
        noteGpuOnce();
        // Prints four lines: the format with command usage, CaptureJob's last line, a fresh VRAM
        // sample and the PNG directory.
        src.sendFeedback(class_2561.method_43470("§8[VSS] §7capture: формат §f" + ViewfinderScreen.format.label
                + "§7 · /vss spike capture §f1440|4k [кадров [минМБ]]§7 · /vss spike viewfinder §f16:9|4:3|1:1§7 · F10"));
        src.sendFeedback(class_2561.method_43470("§8[VSS] §7последний: §f" + CaptureJob.lastLine()));
        src.sendFeedback(class_2561.method_43470("§8[VSS] §7VRAM: §f" + VramProbe.sample().brief()));
        src.sendFeedback(class_2561.method_43470("§8[VSS] §7PNG: §f" + CaptureIo.dir()));
        return 1;
    }

    private static int vram(FabricClientCommandSource src) {
        // Only records a fresh sample under capture.vram.now; nothing is sent back to chat.
        VramProbe.Sample s = VramProbe.sample();
        SpikeMetrics.note("capture.vram.now", s.brief());
        return 1;
    }

    /** Разовая запись GPU, версии GL и VRAM в метрики. */
    private static void noteGpuOnce() {
        if (gpuNoted) return;
        // The flag is set before the GL queries, so the GPU line is recorded at most once.
        // glGetString needs a current GL context, and any throw clears the flag again.
        gpuNoted = true;
        try {
            SpikeMetrics.recordSilent("capture.gpu", Double.NaN,
                    GL11C.glGetString(GL11C.GL_RENDERER) + " · " + GL11C.glGetString(GL11C.GL_VERSION)
                            + " · " + VramProbe.sample().brief());
        } catch (Throwable t) {
            gpuNoted = false; // не получилось — попробуем при следующем вызове
        }
    }
}
