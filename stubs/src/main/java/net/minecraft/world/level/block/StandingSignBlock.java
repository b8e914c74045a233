// Stand-in for the game's standing sign block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;

public class StandingSignBlock extends Block {
    public StandingSignBlock(WoodType type, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
