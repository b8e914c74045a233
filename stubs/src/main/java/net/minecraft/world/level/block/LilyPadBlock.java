// Stand-in for the game's lily pad block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LilyPadBlock extends Block {
    public LilyPadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Floats on a water source, or rests on ice.
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        FluidState below = level.getFluidState(pos.below());
        return below.is(FluidTags.WATER) && below.isSource() || level.getBlockState(pos.below()).is(Blocks.ICE);
    }
}
