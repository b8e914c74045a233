package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * Places clusters of pads on the surface of open water around the origin. A pad goes into the
 * air block above a water source that has at least {@code waterDepthMin} water beneath it.
 */
public class SurfaceFloraFeature extends Feature<SurfaceFloraConfig> {

    public SurfaceFloraFeature(Codec<SurfaceFloraConfig> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<SurfaceFloraConfig> ctx) {
        WorldGenLevel level = ctx.level();
        SurfaceFloraConfig cfg = ctx.config();
        RandomSource rand = ctx.random();
        BlockPos origin = ctx.origin();
        int placed = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int c = 0; c < cfg.clusters(); c++) {
            // Cluster centre within maxRadius of the origin.
            double ang = rand.nextDouble() * Math.PI * 2.0;
            // Distance is uniform along the radius, so centres fall more densely near the origin
            // than an area-uniform pick would put them.
            double dist = rand.nextDouble() * cfg.maxRadius();
            double cx = origin.getX() + Math.cos(ang) * dist;
            double cz = origin.getZ() + Math.sin(ang) * dist;
            // clusterSize 6 gives 3 to 9 pads; the floor of 1 keeps one attempt when clusterSize
            // is 0.
            int n = Math.max(1, cfg.clusterSize() / 2 + rand.nextInt(cfg.clusterSize() + 1));

            for (int k = 0; k < n; k++) {
                // The difference of two uniform draws gives a triangular scatter in (-spread,
                // spread) that peaks at the centre.
                int x = (int) Math.round(cx + (rand.nextDouble() - rand.nextDouble()) * cfg.spread());
                int z = (int) Math.round(cz + (rand.nextDouble() - rand.nextDouble()) * cfg.spread());
                // top is the block above the highest non-air block, so top - 1 is the surface
                // block.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);

                // The surface block must be a water source with enough water below it.
                p.set(x, top - 1, z);
                if (!level.getFluidState(p).is(FluidTags.WATER) || !level.getFluidState(p).isSource()) continue;
                int depth = 0;
                // Counts water downward from the surface, which itself counts as one; below it
                // flowing water also counts, so a waterDepthMin of 0 or 1 needs only the source on
                // top.
                while (depth < cfg.waterDepthMin()
                    && level.getFluidState(p.set(x, top - 1 - depth, z)).is(FluidTags.WATER)) {
                    depth++;
                }
                if (depth < cfg.waterDepthMin()) continue;

                // Place the pad in the air block directly above the water surface.
                p.set(x, top, z);
                if (!level.getBlockState(p).isAir()) continue;
                BlockState pad = cfg.pad().getState(level, rand, p);
                if (pad.canSurvive(level, p)) {
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(p, pad, 2);
                    placed++;
                }
            }
        }
        return placed > 0;
    }
}
