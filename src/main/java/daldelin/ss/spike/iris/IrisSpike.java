/*
 * Starts the iris spike. On init it first settles the state.json left by preLaunch, and then, only
 * if the Iris mod is loaded, hooks IrisScenario into client tick, world-render-end and
 * play-connection events and CrashTest into client start. register builds an iris subtree of
 * client commands under a spike node supplied by the caller, and each leaf hands off to
 * IrisCommands. applyPackNow gives callers without a command source the same pack switch as the
 * pack command: it resolves the name through PackNames, then calls IrisBridge.
 */
package daldelin.ss.spike.iris;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import daldelin.ss.prelaunch.CrashState;
import daldelin.ss.prelaunch.VssPreLaunch;
import daldelin.ss.spike.SpikeMetrics;

/**
 * Спайк iris: снимает state.json после preLaunch, подписывает сценарий на события
 * клиента (если Iris установлен) и регистрирует ветку команд {@code iris}.
 */
public final class IrisSpike {

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/iris");

    private IrisSpike() {
    }

    /** Iris загружен как мод. */
    static boolean irisPresent() {
        return FabricLoader.getInstance().isModLoaded("iris");
    }

    /** Точка входа спайка. */
    public static void init() {
        // Runs before the Iris check, so the preLaunch state file is handled even on a client
        // without Iris.
        finishStateAfterPreLaunch();

        if (!irisPresent()) {
            LOG.info("DaldelinSS: Iris не установлен — спайк iris только снимает state.json");
            return;
        }

        // None of the listeners below are registered when Iris is absent.
        ClientTickEvents.END_CLIENT_TICK.register(IrisScenario::onEndTick);
        WorldRenderEvents.END.register(IrisScenario::onWorldRenderEnd);
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            // The timestamp is taken before client.execute queues the work on the client thread.
            // onPlayInit therefore gets the moment the event fired, not the later moment the
            // queued task runs.
            long t = System.nanoTime();
            client.execute(() -> IrisScenario.onPlayInit(handler, t));
        });
        // Disconnect handling is also queued onto the client thread, the same way as play init.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(() -> IrisScenario.onDisconnect(handler)));
        // CrashTest.verifyAfterStart runs once the client reports it has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> CrashTest.verifyAfterStart());
    }

    /**
     * Разбор итога preLaunch. Если откат не удался, state.json остаётся на месте.
     * Иначе файл переносится в {@code spike/iris/}: битый — как
     * {@code state.corrupt.json}, прочий — как {@code state.last.json}.
     */
    private static void finishStateAfterPreLaunch() {
        var report = VssPreLaunch.report();
        // preLaunch found no state.json, so there is nothing to move or record.
        if (!report.stateFound()) return;

        // Only a failed rollback that is not a corruption keeps the file in place. A corrupt file
        // is still moved aside even though report.ok() is false.
        if (!report.ok() && !report.corrupt()) {
            LOG.warn("DaldelinSS: state.json оставлен — откат в preLaunch не удался: {}", report.error());
            return;
        }
        try {
            Path state = CrashState.file();
            // The file may already be gone. In that case nothing is moved, but the metric note is
            // still written.
            if (Files.exists(state)) {
                // A corrupt report keeps the file as spike/iris/state.corrupt.json next to
                // state.json. Any other report that gets this far keeps it as
                // spike/iris/state.last.json.
                String keepName = report.corrupt() ? "state.corrupt.json" : "state.last.json";
                Path keep = state.getParent().resolve("spike").resolve("iris").resolve(keepName);
                // createDirectories does nothing when the folders already exist, so later starts
                // do not fail here.
                Files.createDirectories(keep.getParent());
                CrashState.move(state, keep);
            }
            SpikeMetrics.note("iris.state",
                    "state.json снят на старте (копия spike/iris/state.last.json): "
                            + report.describe());
        } catch (Exception e) {
            // A failure while moving or noting is only logged, so init goes on to register its
            // listeners.
            LOG.warn("DaldelinSS: state.json не снят: {}", e.toString());
        }
    }

    // ------------------------------------------------------------------------
    // Применение пака без команды
    // ------------------------------------------------------------------------

    /**
     * Применяет пак так же, как команда {@code iris pack}: имя разрешается через
     * {@link PackNames}, затем {@link IrisBridge#apply}. Возвращает готовый текст
     * для сообщения.
     */
    public static String applyPackNow(String pack) {
        // Both the loaded mod and IrisMixinPlugin.irisSupported must hold. Otherwise no bridge
        // call is made and a fixed message is returned.
        if (!irisPresent() || !IrisMixinPlugin.irisSupported) {
            return "iris: Iris 1.8.x не установлен";
        }
        // An off alias such as "выкл" resolves to "(off)", which is passed to IrisBridge.apply
        // like any pack name.
        var resolution = PackNames.resolve(pack, IrisBridge.packs());
        if (!resolution.found()) {
            // For ambiguous input the candidates follow a colon. When nothing matched at all,
            // candidates are empty and only the not-found text is returned.
            return "iris: пак «" + pack + "» не найден"
                    + (resolution.candidates().isEmpty() ? "" : ": " + resolution.candidates());
        }
        // outcome.describe() supplies the rest of the returned message.
        var outcome = IrisBridge.apply(resolution.pack(), null);
        return "iris: " + outcome.describe();
    }

    // ------------------------------------------------------------------------
    // Command tree — встраивается в ветку spike
    // ------------------------------------------------------------------------

    public static void register(LiteralArgumentBuilder<FabricClientCommandSource> spike) {
        // A bare iris command runs status. Each then below adds a subcommand, and the finished
        // subtree is attached to spike only at the end.
        var iris = ClientCommandManager.literal("iris")
                .executes(ctx -> IrisCommands.status(ctx.getSource()));

        // greedyString takes the rest of the line, so pack names with spaces work. It must
        // therefore be the last argument in its branch.
        iris.then(ClientCommandManager.literal("pack")
                .then(ClientCommandManager.argument("pack", StringArgumentType.greedyString())
                        .suggests(IrisCommands::suggestPacks)
                        .executes(ctx -> IrisCommands.pack(ctx.getSource(),
                                StringArgumentType.getString(ctx, "pack")))));
        iris.then(ClientCommandManager.literal("prepare")
                .then(ClientCommandManager.argument("pack", StringArgumentType.greedyString())
                        .suggests(IrisCommands::suggestPacks)
                        .executes(ctx -> IrisCommands.prepare(ctx.getSource(),
                                StringArgumentType.getString(ctx, "pack")))));
        iris.then(ClientCommandManager.literal("rejoin")
                .executes(ctx -> IrisCommands.rejoin(ctx.getSource())));
        iris.then(ClientCommandManager.literal("restore")
                .executes(ctx -> IrisCommands.restore(ctx.getSource())));

        // crashtest: без аргументов — справка; "at <ms> <pack>" — с задержкой в мс;
        // просто "<pack>" — задержка -1.
        iris.then(ClientCommandManager.literal("crashtest")
                .executes(ctx -> IrisCommands.crashtestHelp(ctx.getSource()))
                .then(ClientCommandManager.literal("at")
                        .then(ClientCommandManager.argument("ms", IntegerArgumentType.integer(0, 120_000))
                                .then(ClientCommandManager.argument("pack", StringArgumentType.greedyString())
                                        .suggests(IrisCommands::suggestPacks)
                                        .executes(ctx -> IrisCommands.crashtest(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "pack"),
                                                IntegerArgumentType.getInteger(ctx, "ms"))))))
                .then(ClientCommandManager.argument("pack", StringArgumentType.greedyString())
                        .suggests(IrisCommands::suggestPacks)
                        .executes(ctx -> IrisCommands.crashtest(ctx.getSource(),
                                StringArgumentType.getString(ctx, "pack"), -1))));
        // A bare i1 passes null, on passes true and off passes false, so IrisCommands.i1 receives
        // a three-way value.
        iris.then(ClientCommandManager.literal("i1")
                .executes(ctx -> IrisCommands.i1(ctx.getSource(), null))
                .then(ClientCommandManager.literal("on")
                        .executes(ctx -> IrisCommands.i1(ctx.getSource(), true)))
                .then(ClientCommandManager.literal("off")
                        .executes(ctx -> IrisCommands.i1(ctx.getSource(), false))));

        // Attaching after all then calls means the subtree is complete when it joins spike.
        spike.then(iris);
    }
}
