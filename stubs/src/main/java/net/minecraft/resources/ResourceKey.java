// Stand-in for the game's registry key (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** A value's id inside one registry: registry id + location. Equal keys compare equal (hash-map keys). */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    public Identifier identifier() { return identifier; }

    public Identifier registry() { return registryName; }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ResourceKey<?> k && registryName.equals(k.registryName) && identifier.equals(k.identifier));
    }

    @Override
    public int hashCode() { return 31 * registryName.hashCode() + identifier.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
