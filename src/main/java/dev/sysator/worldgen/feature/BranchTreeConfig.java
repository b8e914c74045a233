package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * A species genome for the branching tree.
 *
 * <p>Its nested JSON objects each own one concept ({@link EnvelopeConfig} for the crown's
 * shape, {@link ArchitectureConfig} for the stem and scaffolds, {@link CrownConfig} for the
 * foliage, {@link RootConfig} for the buried part, {@link DetailConfig} for applied species
 * detail), leaving only the remaining scalars inline.
 */
public record BranchTreeConfig(
        BlockStateProvider trunk,
        BlockStateProvider foliage,
        EnvelopeConfig envelope,
        ArchitectureConfig architecture,
        CrownConfig crown,
        RootConfig roots,
        DetailConfig detail,
        int attractors,
        double influence,
        double kill,
        double internode,
        double taperExponent,
        int maxIterations,
        double gravity,
        double trunkHeight,
        double trunkRadius
) implements FeatureConfiguration {

    /**
     * Every key is required, including each nested object, so one missing key fails the whole
     * species. The nested codecs check their own closed sets (envelope kind, architecture kind,
     * crown form), and a bad value there also fails the species. This group uses all sixteen slots
     * RecordCodecBuilder.group takes, so a new scalar would have to go into a nested object.
     */
    public static final Codec<BranchTreeConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockStateProvider.CODEC.fieldOf("trunk").forGetter(BranchTreeConfig::trunk),
            BlockStateProvider.CODEC.fieldOf("foliage").forGetter(BranchTreeConfig::foliage),
            EnvelopeConfig.CODEC.fieldOf("envelope").forGetter(BranchTreeConfig::envelope),
            ArchitectureConfig.CODEC.fieldOf("architecture").forGetter(BranchTreeConfig::architecture),
            CrownConfig.CODEC.fieldOf("crown").forGetter(BranchTreeConfig::crown),
            RootConfig.CODEC.fieldOf("roots").forGetter(BranchTreeConfig::roots),
            DetailConfig.CODEC.fieldOf("detail").forGetter(BranchTreeConfig::detail),
            Codec.INT.fieldOf("attractors").forGetter(BranchTreeConfig::attractors),
            Codec.DOUBLE.fieldOf("influence").forGetter(BranchTreeConfig::influence),
            Codec.DOUBLE.fieldOf("kill").forGetter(BranchTreeConfig::kill),
            Codec.DOUBLE.fieldOf("internode").forGetter(BranchTreeConfig::internode),
            Codec.DOUBLE.fieldOf("taper_exponent").forGetter(BranchTreeConfig::taperExponent),
            Codec.INT.fieldOf("max_iterations").forGetter(BranchTreeConfig::maxIterations),
            Codec.DOUBLE.fieldOf("gravity").forGetter(BranchTreeConfig::gravity),
            Codec.DOUBLE.fieldOf("trunk_height").forGetter(BranchTreeConfig::trunkHeight),
            Codec.DOUBLE.fieldOf("trunk_radius").forGetter(BranchTreeConfig::trunkRadius)
    ).apply(i, BranchTreeConfig::new));
}
