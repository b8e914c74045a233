package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Scatter instruction for {@link ColumnarPlantFeature}.
 *
 * <p>{@code body}/{@code tip}: the column's body blocks and its top block.
 * {@code heightMin}/{@code heightMax}: the column height range. {@code count}: number of
 * placement attempts. {@code spread}: horizontal scatter radius around the origin.
 * {@code submerged}: place on the ocean floor instead of the surface. {@code soil}: the
 * blocks a surface column may stand on. {@code waterAdjacent}: require water beside the
 * ground block.
 */
public record ColumnarPlantConfig(
        BlockStateProvider body,
        BlockStateProvider tip,
        int heightMin,
        int heightMax,
        int count,
        int spread,
        boolean submerged,
        List<Block> soil,
        boolean waterAdjacent
) implements FeatureConfiguration {
    /**
     * Nothing is range-checked here. spread must be at least 0, because the feature draws
     * nextInt(spread * 2 + 1). If heightMax is below heightMin, the column height is heightMin.
     * soil holds block-registry ids, and an empty list means no surface column ever passes.
     * waterAdjacent applies only to surface columns.
     */
    public static final Codec<ColumnarPlantConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockStateProvider.CODEC.fieldOf("body").forGetter(ColumnarPlantConfig::body),
            BlockStateProvider.CODEC.fieldOf("tip").forGetter(ColumnarPlantConfig::tip),
            Codec.INT.fieldOf("height_min").forGetter(ColumnarPlantConfig::heightMin),
            Codec.INT.fieldOf("height_max").forGetter(ColumnarPlantConfig::heightMax),
            Codec.INT.fieldOf("count").forGetter(ColumnarPlantConfig::count),
            Codec.INT.fieldOf("spread").forGetter(ColumnarPlantConfig::spread),
            Codec.BOOL.fieldOf("submerged").forGetter(ColumnarPlantConfig::submerged),
            BuiltInRegistries.BLOCK.byNameCodec().listOf().fieldOf("soil").forGetter(ColumnarPlantConfig::soil),
            Codec.BOOL.fieldOf("water_adjacent").forGetter(ColumnarPlantConfig::waterAdjacent)
    ).apply(i, ColumnarPlantConfig::new));
}
