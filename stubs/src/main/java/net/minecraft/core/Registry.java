// Stand-in for the game's registry interface (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** Id-keyed store of values; each entry has one Holder.Reference (carrying its tags). */
public interface Registry<T> extends HolderGetter<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Adds an entry; the registry must be writable (MappedRegistry, not frozen). */
    default Holder.Reference<T> register(ResourceKey<T> key, T value) {
        throw new UnsupportedOperationException("Registry " + key() + " is read-only");
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    T getValue(Identifier id);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }

    Optional<Holder.Reference<T>> get(Identifier id);

    Identifier getKey(T value);

    /** The entries' reference holders in registration order. */
    Stream<Holder.Reference<T>> listElements();

    default Stream<T> stream() { return listElements().map(Holder::value); }

    /** The registered reference for a registered value, else a direct holder. */
    Holder<T> wrapAsHolder(T value);

    @Override
    default Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Holder<T>> members = listElements().filter(r -> r.is(tag)).<Holder<T>>map(r -> r).toList();
        return Optional.of(new HolderSet.Named<>(tag, members));
    }

    Registry<T> freeze();

    /** "ns:path" to the value; an unknown id is a DataResult error naming it. */
    default Codec<T> byNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> {
                    T v = getValue(id);
                    return v != null ? DataResult.success(v)
                            : DataResult.error(() -> "Unknown registry key in " + key().identifier() + ": " + id);
                },
                v -> {
                    Identifier id = getKey(v);
                    return id != null ? DataResult.success(id)
                            : DataResult.error(() -> "Unknown registry element in " + key().identifier() + ": " + v);
                });
    }

    /** Tags read from packs for one registry, applied to its holders by apply(). */
    interface PendingTags<T> {

        void apply();
    }
}
