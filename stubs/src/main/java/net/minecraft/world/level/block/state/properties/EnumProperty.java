// Stand-in for the game's enum block-state property (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Values are named by their lower-case constant names (e.g. axis x/y/z). */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> clazz, List<T> values) {
        super(name, clazz);
        if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override
    public List<T> getPossibleValues() { return values; }

    @Override
    public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }

    @Override
    public Optional<T> getValue(String name) {
        for (T v : values) if (getName(v).equals(name)) return Optional.of(v);
        return Optional.empty();
    }
}
