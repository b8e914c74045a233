// Stand-in for Fabric API's strippable block registry (net.fabricmc.fabric): a plain map, only what sysator calls.
package net.fabricmc.fabric.api.registry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public final class StrippableBlockRegistry {
    private static final Map<Block, Block> STRIPPED = new HashMap<>();

    public static void register(Block input, Block stripped) {
        STRIPPED.put(input, stripped);
    }

    /** The block an axe turns input into, or null. */
    public static Block getStripped(Block input) {
        return STRIPPED.get(input);
    }

    private StrippableBlockRegistry() {
    }
}
