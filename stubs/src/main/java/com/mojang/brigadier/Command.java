// Stand-in for Brigadier 1.2 (Mojang's command library; host, not served by any registry): a command.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What runs when a command line ends on a node. */
@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    /** @return a result count; by convention 1 for success */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
