// Stand-in for the game's tree feature (net.minecraft): plain, only the tree position test sysator calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelSimulatedReader;

public final class TreeFeature {
    private TreeFeature() {}

    /** A tree may grow where the cell holds air, leaves or a replaceable block. */
    public static boolean validTreePos(LevelSimulatedReader level, BlockPos pos) {
        return level.isStateAtPosition(pos, s -> s.isAir() || s.is(BlockTags.LEAVES) || s.canBeReplaced());
    }
}
