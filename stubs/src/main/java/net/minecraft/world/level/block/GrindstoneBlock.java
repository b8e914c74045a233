// Stand-in for the game's grindstone block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GrindstoneBlock extends Block {
    public GrindstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
