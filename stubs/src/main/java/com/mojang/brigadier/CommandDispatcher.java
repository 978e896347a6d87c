// Stand-in for Brigadier 1.2 (Mojang's command library; host, not served by any registry): the command dispatcher.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree and runs command lines against it. Tokens are separated by single spaces;
 * a line runs the command of the node it ends on.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a command; a root of the same name is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses {@code input} (without the leading slash) and runs the matching command.
     *
     * @return the command's result
     * @throws CommandSyntaxException when no path through the tree matches the whole line and ends on a
     *                                node with a command, or when the command itself refuses
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Parse parse = new Parse();
        Command<S> command = find(root, reader, arguments, parse);
        if (command == null) {
            if (parse.error != null) throw parse.error;
            throw new CommandSyntaxException(root.getChildren().stream()
                    .anyMatch(n -> input.equals(n.getName()) || input.startsWith(n.getName() + " "))
                    ? "Unknown or incomplete command: " + input
                    : "Unknown command: " + input);
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /** The furthest argument error seen while trying paths, reported when nothing matches. */
    private static final class Parse {
        CommandSyntaxException error;
        int errorAt = -1;
    }

    /**
     * Tries the children of {@code node} at the cursor, depth first; on success leaves the argument
     * values in {@code arguments} and returns the command of the node the line ends on.
     */
    private Command<S> find(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, Parse parse) {
        int start = reader.getCursor();
        // Nothing left after a separating space: no token to read.
        if (!reader.canRead()) return null;
        // Children are tried without a requirement check here. Brigadier leaves out nodes whose
        // requirement the source does not meet.
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(start);
            Map<String, Object> tried = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, tried);
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode) && start > parse.errorAt) {
                    parse.error = e;
                    parse.errorAt = start;
                }
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') continue;
            Command<S> found;
            if (!reader.canRead()) {
                found = child.getCommand();
            } else {
                reader.skip();
                found = find(child, reader, tried, parse);
            }
            if (found != null) {
                arguments.clear();
                arguments.putAll(tried);
                return found;
            }
        }
        reader.setCursor(start);
        return null;
    }
}
