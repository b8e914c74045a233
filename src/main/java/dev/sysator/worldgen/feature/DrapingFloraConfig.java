package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Flora that hangs down from a canopy or a ceiling (see {@link DrapingFloraFeature}).
 *
 * <p>{@code strand} is the hanging block. {@code mode} selects where it anchors:
 * {@code canopy} hangs from leaves; any other value hangs from a block whose bottom face
 * is sturdy. {@code minClearance} is the free air kept below a strand.
 */
public record DrapingFloraConfig(
        BlockStateProvider strand,
        int lengthMin,
        int lengthMax,
        int count,
        int spread,
        String mode,
        int minClearance
) implements FeatureConfiguration {

    /**
     * mode is free text. Only the exact, case-sensitive "canopy" selects leaf anchoring, and any
     * other value, including a typo, anchors under sturdy blocks. spread must be at least 0. If
     * lengthMax is below lengthMin, the strand length is lengthMin.
     */
    public static final Codec<DrapingFloraConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockStateProvider.CODEC.fieldOf("strand").forGetter(DrapingFloraConfig::strand),
            Codec.INT.fieldOf("length_min").forGetter(DrapingFloraConfig::lengthMin),
            Codec.INT.fieldOf("length_max").forGetter(DrapingFloraConfig::lengthMax),
            Codec.INT.fieldOf("count").forGetter(DrapingFloraConfig::count),
            Codec.INT.fieldOf("spread").forGetter(DrapingFloraConfig::spread),
            Codec.STRING.fieldOf("mode").forGetter(DrapingFloraConfig::mode),
            Codec.INT.fieldOf("min_clearance").forGetter(DrapingFloraConfig::minClearance)
    ).apply(i, DrapingFloraConfig::new));
}
