// Stand-in for the game's block set type (doors, buttons, plates of one material) (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block.state.properties;

import java.util.LinkedHashMap;
import java.util.Map;

public record BlockSetType(String name) {
    private static final Map<String, BlockSetType> TYPES = new LinkedHashMap<>();

    public static BlockSetType register(BlockSetType type) {
        TYPES.put(type.name(), type);
        return type;
    }
}
