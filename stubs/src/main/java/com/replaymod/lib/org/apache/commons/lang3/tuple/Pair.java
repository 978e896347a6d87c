// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's repackaged commons-lang3 Pair.
package com.replaymod.lib.org.apache.commons.lang3.tuple;

/** An immutable pair of two values. */
public final class Pair<L, R> {
    /**
     * Unlike commons-lang3, no equals or hashCode here, so pairs compare by identity.
     */
    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    /** The left value, as a map entry's key. */
    public L getKey() {
        return left;
    }
}
