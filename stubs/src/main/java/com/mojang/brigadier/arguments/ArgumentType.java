// Stand-in for Brigadier 1.2 (Mojang's command library; host, not served by any registry): an argument type.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument value from the command line at the reader's cursor. */
public interface ArgumentType<T> {
    /**
     * Brigadier's interface also has default listSuggestions and getExamples; this stub has only
     * parse.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
