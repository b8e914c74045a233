// Stand-in for the game's ladder block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LadderBlock extends Block {
    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
