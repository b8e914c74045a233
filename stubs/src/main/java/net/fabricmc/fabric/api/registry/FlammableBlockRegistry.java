// Stand-in for Fabric API's flammable block registry (net.fabricmc.fabric): a plain map, only what sysator calls.
package net.fabricmc.fabric.api.registry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public final class FlammableBlockRegistry {
    private static final FlammableBlockRegistry DEFAULT = new FlammableBlockRegistry();

    private final Map<Block, Entry> entries = new HashMap<>();

    public static FlammableBlockRegistry getDefaultInstance() {
        return DEFAULT;
    }

    public void add(Block block, int burn, int spread) {
        entries.put(block, new Entry(burn, spread));
    }

    /** The block's burn and spread chances, or null when none were added. */
    public Entry get(Block block) {
        return entries.get(block);
    }

    public record Entry(int burn, int spread) {
    }
}
