// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): client commands.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builders for client commands, and running a typed command line against them. */
public final class ClientCommandManager {
    private static final Logger LOG = LoggerFactory.getLogger("ClientCommands");

    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * The dispatcher holding the client commands. Built on first use by firing
     * {@link ClientCommandRegistrationCallback#EVENT} (with no registry access: the stand-in game has
     * no registries for argument types to read).
     */
    public static synchronized CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        // Never null in this stub, while Fabric API's getActiveDispatcher gives null when no
        // dispatcher is active.
        if (activeDispatcher == null) {
            CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
            activeDispatcher = dispatcher;
        }
        return activeDispatcher;
    }

    /**
     * Runs a line typed in the chat as a client command; call on the client thread. A syntax error
     * or a failing command is reported in the chat.
     *
     * @param line the line, with or without the leading {@code /}
     * @return whether the line names a client command (its first word is a registered command); when
     *         not, the line is the server's to handle
     */
    public static boolean executeCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        int space = command.indexOf(' ');
        String root = space < 0 ? command : command.substring(0, space);
        CommandDispatcher<FabricClientCommandSource> dispatcher = getActiveDispatcher();
        if (dispatcher.getRoot().getChild(root) == null) return false;
        FabricClientCommandSource source = new Source(class_310.method_1551());
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            LOG.warn("Error executing client command '{}'", command, e);
            source.sendError(class_2561.method_43470("Command failed: " + e));
        }
        return true;
    }

    /** The local client as a command source. */
    private record Source(class_310 client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(class_2561 message) {
            client.field_1705.method_1743().method_1812(message);
        }

        @Override
        public void sendError(class_2561 message) {
            client.field_1705.method_1743().method_1812(
                    class_2561.method_43473().method_10852(message).method_27694(s -> s.method_36139(0xFF5555)));
        }

        @Override
        public class_310 getClient() {
            return client;
        }
    }
}
