package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Config for {@link SurfaceFloraFeature}: clusters of pads placed on the surface of open water.
 *
 * @param pad            the block state provider for each pad
 * @param clusters       cluster count per placement
 * @param clusterSize    nominal pads per cluster (actual count is clusterSize/2 plus 0..clusterSize)
 * @param spread         XZ scatter of pads within a cluster (blocks)
 * @param maxRadius      maximum distance of a cluster centre from the origin (blocks)
 * @param waterDepthMin  minimum water depth below the surface
 */
public record SurfaceFloraConfig(BlockStateProvider pad, int clusters, int clusterSize, double spread,
                                 int maxRadius, int waterDepthMin) implements FeatureConfiguration {
    /**
     * Every field is required and none is range-checked; clusterSize must be at least 0, since
     * place passes clusterSize + 1 to nextInt, which rejects bounds below 1.
     */
    public static final Codec<SurfaceFloraConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
        BlockStateProvider.CODEC.fieldOf("pad").forGetter(SurfaceFloraConfig::pad),
        Codec.INT.fieldOf("clusters").forGetter(SurfaceFloraConfig::clusters),
        Codec.INT.fieldOf("cluster_size").forGetter(SurfaceFloraConfig::clusterSize),
        Codec.DOUBLE.fieldOf("spread").forGetter(SurfaceFloraConfig::spread),
        Codec.INT.fieldOf("max_radius").forGetter(SurfaceFloraConfig::maxRadius),
        Codec.INT.fieldOf("water_depth_min").forGetter(SurfaceFloraConfig::waterDepthMin)).apply(i, SurfaceFloraConfig::new));
}
