// Stand-in for the game's spawn placement kinds (net.minecraft): on the ground, in water, anywhere.
package net.minecraft.world.entity;

import net.minecraft.tags.FluidTags;

public final class SpawnPlacementTypes {
    public static final SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;

    /** Free space with no fluid at the position and above it, solid ground below. */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            Entity.isSolid(level.getBlockState(pos.below()))
                    && free(level.getBlockState(pos)) && free(level.getBlockState(pos.above()));

    /** Water at the position, nothing solid above it. */
    public static final SpawnPlacementType IN_WATER = (level, pos, type) ->
            level.getFluidState(pos).is(FluidTags.WATER) && !Entity.isSolid(level.getBlockState(pos.above()));

    private static boolean free(net.minecraft.world.level.block.state.BlockState state) {
        return !Entity.isSolid(state) && state.getFluidState().isEmpty();
    }

    private SpawnPlacementTypes() {
    }
}
