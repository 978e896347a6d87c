// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): a namespaced id.
package net.irisshaders.iris.shaderpack.materialmap;

/** A {@code namespace:name} id; equal when both parts are. */
public class NamespacedId {
    private final String namespace;
    private final String name;

    /** From {@code namespace:name}; without a colon the namespace is {@code minecraft}. */
    public NamespacedId(String combined) {
        int colon = combined.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : combined.substring(0, colon);
        this.name = colon < 0 ? combined : combined.substring(colon + 1);
    }

    public NamespacedId(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedId other && namespace.equals(other.namespace) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + name;
    }
}
