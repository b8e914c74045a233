package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * Scatters plant columns across a patch &mdash; one column per attempt.
 *
 * <p>Surface columns stand on a whitelisted soil block (optionally next to water) and
 * stack body blocks topped by a tip, stopping at the first non-air cell. Submerged
 * attempts place a single body block on a sturdy ocean floor under water.
 */
public class ColumnarPlantFeature extends Feature<ColumnarPlantConfig> {

    public ColumnarPlantFeature(Codec<ColumnarPlantConfig> codec) { super(codec); }

    @Override
    public boolean place(FeaturePlaceContext<ColumnarPlantConfig> ctx) {
        WorldGenLevel level = ctx.level();
        ColumnarPlantConfig cfg = ctx.config();
        RandomSource rand = ctx.random();
        BlockPos origin = ctx.origin();
        int placed = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int attempt = 0; attempt < cfg.count(); attempt++) {
            // Each offset is uniform in [-spread, spread]. For example, spread 3 draws nextInt(7)
            // - 3, which gives -3..3. With spread 0, every attempt uses the origin column.
            int x = origin.getX() + rand.nextInt(cfg.spread() * 2 + 1) - cfg.spread();
            int z = origin.getZ() + rand.nextInt(cfg.spread() * 2 + 1) - cfg.spread();

            // A submerged attempt places exactly one block. Height, tip, soil and waterAdjacent
            // are not used in this branch.
            if (cfg.submerged()) {
                // Ocean floor: needs water at the floor cell and a sturdy face below it.
                int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                // The OCEAN_FLOOR_WG height is the cell above the floor block, so floor is where
                // the plant goes and floor - 1 is what it stands on.
                p.set(x, floor, z);
                if (!level.getFluidState(p).is(FluidTags.WATER)) continue;
                p.set(x, floor - 1, z);
                if (!level.getBlockState(p).isFaceSturdy(level, p, Direction.UP)) continue;
                p.set(x, floor, z);
                var base = cfg.body().getState(level, rand, p);
                // canSurvive applies the block's own placement rule last. Flag 2 sends the change
                // to clients without neighbour updates.
                if (base.canSurvive(level, p)) { level.setBlock(p, base, 2); placed++; }
            } else {
                // top is the cell above the highest non-air block, so top - 1 is the ground and
                // the column starts at top.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                p.set(x, top - 1, z);
                BlockState ground = level.getBlockState(p);
                boolean soilOk = false;
                for (Block s : cfg.soil()) if (ground.is(s)) { soilOk = true; break; }
                if (!soilOk) continue;
                if (cfg.waterAdjacent()) {
                    // Water beside the ground block or one below it.
                    boolean wet = false;
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        if (level.getFluidState(p.set(x + d.getStepX(), top - 1,
                                z + d.getStepZ())).is(FluidTags.WATER)
                                || level.getFluidState(p.set(x + d.getStepX(), top - 2,
                                z + d.getStepZ())).is(FluidTags.WATER)) { wet = true; break; }
                    }
                    if (!wet) continue;
                }

                // The height is uniform in [heightMin, heightMax]. For example, 2 and 4 give 2 +
                // nextInt(3). The bound is clamped to 1, so an inverted range yields heightMin.
                int h = cfg.heightMin() + rand.nextInt(Math.max(1, cfg.heightMax() - cfg.heightMin() + 1));
                for (int i = 0; i < h; i++) {
                    p.set(x, top + i, z);
                    if (!level.getBlockState(p).isAir()) break;   // stop below an overhang
                    BlockPos at = p;
                    // The tip goes on only when all h cells are free. A column cut short by a
                    // non-air cell ends in a body block.
                    level.setBlock(at, (i == h - 1 ? cfg.tip() : cfg.body()).getState(level, rand, at), 2);
                    // This counts each column once, on its first block, so placed counts columns,
                    // not blocks.
                    if (i == 0) placed++;
                }
            }
        }
        // The result is true when at least one column or floor block was placed.
        return placed > 0;
    }
}
