// Stand-in for the game's mob categories (net.minecraft): the names biome spawners are keyed by.
package net.minecraft.world.entity;

import java.util.Locale;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, WATER_CREATURE, WATER_AMBIENT, MISC;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** null when no category has that name. */
    public static MobCategory byName(String name) {
        for (MobCategory c : values()) if (c.getName().equals(name)) return c;
        return null;
    }
}
