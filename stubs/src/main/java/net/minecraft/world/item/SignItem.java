// Stand-in for the game's sign item (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class SignItem extends BlockItem {
    public SignItem(Block standing, Block wall, Item.Properties properties) {
        super(standing, properties);
        BY_BLOCK.put(wall, this);
    }
}
