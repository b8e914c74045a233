package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * Scatters hanging strands from canopies and ceilings.
 *
 * <p>Each attempt scans a column downward for the first air cell with an anchor above it
 * (leaves in {@code canopy} mode, a sturdy bottom face otherwise). The strand length is
 * rolled once and shortened to the free air below minus the clearance margin; if nothing
 * is left the attempt is dropped.
 */
public class DrapingFloraFeature extends Feature<DrapingFloraConfig> {

    public DrapingFloraFeature(Codec<DrapingFloraConfig> codec) { super(codec); }

    // Vertical scan range around the origin.
    private static final int SCAN_UP = 14;
    /**
     * The scan covers origin + 14 down to origin - 19, which is 34 cells. The cell at origin - 20
     * is excluded by the strict comparison.
     */
    private static final int SCAN_DOWN = 20;

    @Override
    public boolean place(FeaturePlaceContext<DrapingFloraConfig> ctx) {
        WorldGenLevel level = ctx.level();
        DrapingFloraConfig cfg = ctx.config();
        RandomSource rand = ctx.random();
        BlockPos origin = ctx.origin();
        boolean canopy = "canopy".equals(cfg.mode());
        int placed = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();

        for (int attempt = 0; attempt < cfg.count(); attempt++) {
            int x = origin.getX() + rand.nextInt(cfg.spread() * 2 + 1) - cfg.spread();
            int z = origin.getZ() + rand.nextInt(cfg.spread() * 2 + 1) - cfg.spread();

            // Descend the column to the first air cell that has an anchor block above it.
            for (int y = origin.getY() + SCAN_UP; y > origin.getY() - SCAN_DOWN; y--) {
                p.set(x, y, z);
                if (!level.getBlockState(p).isAir()) continue;
                above.set(x, y + 1, z);
                BlockState roof = level.getBlockState(above);
                // Canopy mode accepts any block in the LEAVES tag. Ceiling mode needs a sturdy
                // bottom face on the block above.
                boolean anchored = canopy ? roof.is(BlockTags.LEAVES) : roof.isFaceSturdy(level, above, Direction.DOWN);
                if (!anchored) continue;

                // The strand length is uniform in [lengthMin, lengthMax], and an inverted range
                // gives lengthMin.
                int length = cfg.lengthMin() + rand.nextInt(Math.max(1, cfg.lengthMax() - cfg.lengthMin() + 1));
                // Air cells from y downward, capped at length + clearance.
                int reach = 1;
                for (int d = 1; d < length + cfg.minClearance(); d++) {
                    if (!level.getBlockState(p.set(x, y - d, z)).isAir()) break;
                    reach++;
                }
                // Worked example: with length 5 and clearance 2, d runs from 1 to 6. If only 4 air
                // cells exist (reach 4), length becomes min(5, 2) = 2, which leaves 2 free cells
                // below the strand.
                length = Math.min(length, reach - cfg.minClearance());
                // This is a break, not a continue. The first anchored air cell ends the attempt
                // even when it is too short, so lower cells are never tried.
                if (length < 1) break;
                // One state is drawn for the whole strand, so every segment gets the same state.
                BlockState strand = cfg.strand().getState(level, rand, p.set(x, y, z));
                // The strand fills from y down to y - length + 1, replacing cells that were just
                // checked as air.
                for (int d = 0; d < length; d++) level.setBlock(p.set(x, y - d, z), strand, 2);
                placed++;
                break;
            }
        }
        return placed > 0;
    }
}
