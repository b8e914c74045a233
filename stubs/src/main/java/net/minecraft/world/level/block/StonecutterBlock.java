// Stand-in for the game's stonecutter block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StonecutterBlock extends Block {
    public StonecutterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
