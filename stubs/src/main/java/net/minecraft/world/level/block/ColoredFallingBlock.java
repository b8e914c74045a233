// Stand-in for the game's falling block with a dust colour (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ColoredFallingBlock extends Block {
    public ColoredFallingBlock(ColorRGBA dustColor, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
