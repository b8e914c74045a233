// Stand-in for the game's registry interface (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.register(key, value);
    }

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }

    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }

    Optional<Holder.Reference<T>> get(Identifier id);

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    int size();

    default boolean containsKey(Identifier id) { return get(id).isPresent(); }

    default boolean containsKey(ResourceKey<T> key) { return get(key).isPresent(); }

    Set<Identifier> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    /** The entries' reference holders in registration order. */
    Stream<Holder.Reference<T>> listElements();

    default Stream<T> stream() { return listElements().map(Holder::value); }

    /** The registered reference for a registered value, else a direct holder. */
    Holder<T> wrapAsHolder(T value);

    /** Every tag set on some entry, with its members. */
    default Stream<HolderSet.Named<T>> getTags() {
        return listElements().flatMap(Holder::tags).distinct().map(t -> get(t).orElseThrow());
    }

    @Override
    default Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Holder<T>> members = listElements().filter(r -> r.is(tag)).<Holder<T>>map(r -> r).toList();
        return Optional.of(new HolderSet.Named<>(tag, members));
    }

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return get(tag).<Iterable<Holder<T>>>map(s -> s).orElse(List.of());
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

    /** "ns:path" to the entry's reference holder. */
    default Codec<Holder<T>> holderByNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> get(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key().identifier() + ": " + id)),
                h -> h.unwrapKey().<DataResult<Identifier>>map(k -> DataResult.success(k.identifier()))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key().identifier() + ": " + h)));
    }

    /** Tags read from packs for one registry, applied to its holders by apply(). */
    interface PendingTags<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        int size();

        void apply();
    }
}
