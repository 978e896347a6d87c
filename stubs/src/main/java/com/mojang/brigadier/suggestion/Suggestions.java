// Stand-in for Brigadier 1.2 (Mojang's command library; host, not served by any registry): completion suggestions.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions for the text from {@link #getStart()} on. */
public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public int getStart() {
        return start;
    }

    public List<String> getList() {
        return list;
    }
}
