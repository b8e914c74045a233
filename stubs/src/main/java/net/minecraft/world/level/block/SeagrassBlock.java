// Stand-in for the game's seagrass block (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class SeagrassBlock extends Block {
    public SeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Always full of water.
    @Override
    protected FluidState getFluidState(BlockState state) {
        return Fluids.WATER.getSource(false);
    }

    // Grows in still water on a sturdy floor.
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        FluidState here = level.getFluidState(pos);
        BlockPos below = pos.below();
        return here.is(FluidTags.WATER) && here.isSource()
                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }
}
