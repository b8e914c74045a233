// Stand-in for the game's rotation (net.minecraft): plain, quarter turns about the y axis.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.RandomSource;

/**
 * Unlike the game's enum, this one has no methods to turn directions or combine rotations.
 */
public enum Rotation {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    CLOCKWISE_180("180"),
    COUNTERCLOCKWISE_90("counterclockwise_90");

    public static final Codec<Rotation> CODEC = Codec.STRING.comapFlatMap(Rotation::byName, r -> r.name);

    private final String name;

    Rotation(String name) {
        this.name = name;
    }

    private static DataResult<Rotation> byName(String name) {
        for (Rotation r : values()) {
            if (r.name.equals(name)) return DataResult.success(r);
        }
        return DataResult.error(() -> "Unknown rotation: " + name);
    }

    public static Rotation getRandom(RandomSource random) {
        return values()[random.nextInt(values().length)];
    }
}
