// Stand-in for the game's writable level (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader, LevelSimulatedReader {
    /** Sets the state; true when the stored state changed. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
