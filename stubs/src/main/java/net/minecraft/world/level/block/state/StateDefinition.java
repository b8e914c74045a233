// Stand-in for the game's state definition (net.minecraft): plain, an owner's properties and its canonical states.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An owner's properties; one state instance per combination of values, made on first use. */
public final class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Factory<O, S> factory;
    /**
     * States are made lazily on first request and cached here, unlike the game, which builds every
     * combination of values when the definition is created.
     */
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(properties);
        this.factory = factory;
    }

    public Property<?> getProperty(String name) { return properties.get(name); }

    /** The state with each property at its first value. */
    public S any() {
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) v.put(p, p.getPossibleValues().get(0));
        return state(v);
    }

    /** The canonical state for these values (every property of this definition must be given). */
    S state(Map<Property<?>, Comparable<?>> values) {
        if (values.size() != properties.size()) {
            throw new IllegalArgumentException("State of " + owner + " needs values for " + properties.keySet());
        }
        S s = states.get(values);
        if (s != null) return s;
        Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) ordered.put(p, values.get(p));
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(ordered);
        return states.computeIfAbsent(key, k -> factory.create(owner, k, this));
    }

    @Override
    public String toString() { return "StateDefinition{" + owner + ", " + properties.keySet() + "}"; }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, ?> definition);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only duplicate names are rejected here; the game's builder also rejects property and
         * value names outside lower-case letters, digits and underscores, and properties with
         * fewer than two values.
         */
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.getName())) {
                    throw new IllegalArgumentException(owner + " has property " + p.getName() + " twice");
                }
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
