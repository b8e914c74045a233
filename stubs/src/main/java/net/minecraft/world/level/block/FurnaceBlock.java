// Stand-in for the game's furnace block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FurnaceBlock extends Block {
    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
