// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id, equal by value.
package net.minecraft.resources;

import java.util.Objects;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    // parse(String): no colon means the minecraft namespace
    public static ResourceLocation m_135820_(String id) {
        int colon = id.indexOf(':');
        // There is no character check here, whereas Minecraft rejects ids with characters not
        // allowed in a namespace or path.
        return colon < 0 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
