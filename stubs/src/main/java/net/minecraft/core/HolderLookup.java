// Stand-in for the game's holder lookups (net.minecraft): plain, a registry seen as a lookup for decoding.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        Registry<T> registry();

        static <T> RegistryLookup<T> of(Registry<T> registry) {
            return new RegistryLookup<>() {
                @Override
                public ResourceKey<? extends Registry<? extends T>> key() {
                    return registry.key();
                }

                @Override
                public Registry<T> registry() {
                    return registry;
                }

                @Override
                public Stream<Holder.Reference<T>> listElements() {
                    return registry.listElements();
                }

                @Override
                public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                    return registry.get(key);
                }

                @Override
                public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                    return registry.get(tag);
                }
            };
        }
    }
}
