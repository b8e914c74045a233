// Stand-in for the game's blast furnace block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlastFurnaceBlock extends Block {
    public BlastFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
