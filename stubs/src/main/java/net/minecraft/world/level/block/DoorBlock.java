// Stand-in for the game's door block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;

public class DoorBlock extends Block {
    public DoorBlock(BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
