// Stand-in for Brigadier 1.2 (Mojang's command library; host, not served by any registry): a command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

/** A command line that does not match, or a command that refuses its input. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        // Stack traces are always off here; Brigadier keeps them by default.
        super(message, null, false, false);
    }
}
