// Stand-in for the game's worldgen level (net.minecraft): plain, the seed and a write-range check.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    boolean ensureCanWrite(BlockPos pos);
}
