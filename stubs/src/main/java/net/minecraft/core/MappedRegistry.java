// Stand-in for the game's writable registry (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/** Registry backed by maps. Field names frozen / unregisteredIntrusiveHolders / byValue are read by reflection. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private boolean frozen;
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Objects.requireNonNull(entryKey);
        Objects.requireNonNull(value);
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + entryKey + ")");
        if (byKey.containsKey(entryKey)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        // When intrusive holders are enabled but the value has none, the game's registry fails (an
        // AssertionError); this stub quietly makes a fresh Reference instead.
        Holder.Reference<T> ref = unregisteredIntrusiveHolders != null ? unregisteredIntrusiveHolders.remove(value) : null;
        if (ref == null) {
            ref = new Holder.Reference<>(entryKey);
        } else {
            ref.bindKey(entryKey);
        }
        ref.bindValue(value);
        toId.put(value, byId.size());
        byId.add(ref);
        byKey.put(entryKey, ref);
        byLocation.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public Registry<T> freeze() {
        // Unlike the game's freeze, which throws when intrusive holders were made but never
        // registered, this stub just drops them and checks nothing.
        frozen = true;
        unregisteredIntrusiveHolders = null;
        return this;
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r == null ? null : r.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byLocation.get(id)); }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().identifier();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId).stream(); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
