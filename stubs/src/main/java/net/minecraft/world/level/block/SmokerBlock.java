// Stand-in for the game's smoker block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SmokerBlock extends Block {
    public SmokerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
