// Stand-in for the game's set of registries (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderGetter.Provider {
    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }

    Stream<Registry<?>> registries();

    /** The keyed holder of {@code id} in {@code registry}, or an error naming it. */
    static <E> DataResult<Holder<E>> holder(Registry<E> registry, Identifier id) {
        return registry.get(id).<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown " + registry.key().identifier() + " element " + id));
    }

    /** A view of every registry registered in a registry of registries (BuiltInRegistries.REGISTRY). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return Frozen.of(registries.stream().<Registry<?>>map(r -> r).toList());
    }

    interface Frozen extends RegistryAccess {
        /** An access over the given registries; a later registry with the same key wins. */
        static Frozen of(List<? extends Registry<?>> registries) {
            Map<ResourceKey<?>, Registry<?>> byKey = new LinkedHashMap<>();
            for (Registry<?> r : registries) byKey.put(r.key(), r);
            return new Frozen() {
                @Override
                @SuppressWarnings("unchecked")
                public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                    return Optional.ofNullable((Registry<E>) byKey.get(key));
                }

                @Override
                public Stream<Registry<?>> registries() {
                    return byKey.values().stream();
                }
            };
        }
    }
}
