// Stand-in for Minecraft's namespaced identifier (host API; not the real game).
package net.minecraft.resources;

import java.util.Objects;

/** A "namespace:path" id; the namespace defaults to "minecraft". */
public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    /** Parses "ns:path" or "path" (minecraft namespace). */
    public static Identifier parse(String id) {
        // No character check here; the game throws on an invalid id, while any string parses in
        // this stub.
        int c = id.indexOf(':');
        return c < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, c), id.substring(c + 1));
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }
    @Override public int hashCode() { return Objects.hash(namespace, path); }
    @Override public String toString() { return namespace + ":" + path; }
}
