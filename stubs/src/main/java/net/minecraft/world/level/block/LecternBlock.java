// Stand-in for the game's lectern block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LecternBlock extends Block {
    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
