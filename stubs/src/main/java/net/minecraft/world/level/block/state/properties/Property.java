// Stand-in for the game's block-state property (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A named property with a finite, ordered list of values. Equal by class, name and values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private Integer hash;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    public abstract List<T> getPossibleValues();

    /** The value's name in states and JSON. */
    public abstract String getName(T value);

    /** The value with that name, if any. */
    public abstract Optional<T> getValue(String name);

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Property<?> p && clazz.equals(p.clazz) && name.equals(p.name)
                && getPossibleValues().equals(p.getPossibleValues()));
    }

    @Override
    public int hashCode() {
        if (hash == null) hash = Objects.hash(clazz, name, getPossibleValues());
        return hash;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
