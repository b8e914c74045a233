// Stand-in for Fabric API's compostable item registry (net.fabricmc.fabric): a plain map, only what sysator calls.
package net.fabricmc.fabric.api.registry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;

public final class CompostableRegistry {
    public static final CompostableRegistry INSTANCE = new CompostableRegistry();

    private final Map<Item, Float> chances = new HashMap<>();

    public void add(ItemLike item, Float chance) {
        chances.put(item.asItem(), chance);
    }

    /** The chance that the item raises a composter's level, or null. */
    public Float get(ItemLike item) {
        return chances.get(item.asItem());
    }

    private CompostableRegistry() {
    }
}
