// Stand-in for the game's sand block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SandBlock extends ColoredFallingBlock {
    public SandBlock(ColorRGBA dustColor, BlockBehaviour.Properties properties) {
        super(dustColor, properties);
    }
}
