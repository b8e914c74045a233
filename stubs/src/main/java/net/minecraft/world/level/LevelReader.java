// Stand-in for the game's level reader (net.minecraft): plain, blocks, heightmaps and biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter, LevelHeightAccessor {
    /** The y just above the topmost block that the heightmap type counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getNoiseBiome(int qx, int qy, int qz);

    default Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()));
    }
}
