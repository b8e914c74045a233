// Stand-in for the game's hanging sign item (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class HangingSignItem extends BlockItem {
    public HangingSignItem(Block ceiling, Block wall, Item.Properties properties) {
        super(ceiling, properties);
        BY_BLOCK.put(wall, this);
    }
}
