// Stand-in for the game's ceiling hanging sign block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;

public class CeilingHangingSignBlock extends Block {
    public CeilingHangingSignBlock(WoodType type, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
