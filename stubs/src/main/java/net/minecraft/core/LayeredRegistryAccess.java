// Stand-in for the game's layered registries (net.minecraft): plain, one frozen access per layer.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LayeredRegistryAccess<T> {
    private final List<T> keys;
    private final Map<T, RegistryAccess.Frozen> values;

    public LayeredRegistryAccess(List<T> keys) {
        this(keys, emptyLayers(keys));
    }

    private LayeredRegistryAccess(List<T> keys, Map<T, RegistryAccess.Frozen> values) {
        this.keys = List.copyOf(keys);
        this.values = values;
    }

    private static <T> Map<T, RegistryAccess.Frozen> emptyLayers(List<T> keys) {
        Map<T, RegistryAccess.Frozen> m = new LinkedHashMap<>();
        for (T k : keys) m.put(k, RegistryAccess.Frozen.of(List.of()));
        return m;
    }

    public RegistryAccess.Frozen getLayer(T layer) {
        return values.get(layer);
    }

    /** Every registry of the layers below {@code layer}: the context for loading that layer. */
    public RegistryAccess.Frozen getAccessForLoading(T layer) {
        return composite(keys.indexOf(layer));
    }

    /** The layers from {@code first} on replaced by {@code accesses}, in order. */
    public LayeredRegistryAccess<T> replaceFrom(T first, RegistryAccess.Frozen... accesses) {
        Map<T, RegistryAccess.Frozen> m = new LinkedHashMap<>(values);
        int start = keys.indexOf(first);
        for (int i = 0; i < accesses.length; i++) m.put(keys.get(start + i), accesses[i]);
        return new LayeredRegistryAccess<>(keys, m);
    }

    private RegistryAccess.Frozen composite(int end) {
        List<Registry<?>> all = new ArrayList<>();
        for (int i = 0; i < end; i++) values.get(keys.get(i)).registries().forEach(all::add);
        return RegistryAccess.Frozen.of(all);
    }
}
