// Stand-in for the game's redstone ore block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RedStoneOreBlock extends Block {
    public RedStoneOreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
