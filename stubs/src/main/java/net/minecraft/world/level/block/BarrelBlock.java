// Stand-in for the game's barrel block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BarrelBlock extends Block {
    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
