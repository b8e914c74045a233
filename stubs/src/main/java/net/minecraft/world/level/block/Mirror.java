// Stand-in for the game's mirror (net.minecraft): plain, none or a flip across one horizontal axis.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public enum Mirror {
    NONE("none"),
    /** Flips z. */
    LEFT_RIGHT("left_right"),
    /** Flips x. */
    FRONT_BACK("front_back");

    public static final Codec<Mirror> CODEC = Codec.STRING.comapFlatMap(Mirror::byName, m -> m.name);

    private final String name;

    Mirror(String name) {
        this.name = name;
    }

    private static DataResult<Mirror> byName(String name) {
        for (Mirror m : values()) {
            if (m.name.equals(name)) return DataResult.success(m);
        }
        return DataResult.error(() -> "Unknown mirror: " + name);
    }
}
