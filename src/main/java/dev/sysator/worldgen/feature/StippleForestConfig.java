package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A biome's forest menu: which species are admissible, what they weigh, and the tier
 * dials they are bound to.
 */
public record StippleForestConfig(
        String biome,
        List<SpeciesEntry> species,
        List<TierDial> tiers,
        double densityMul
) implements FeatureConfiguration {

    /**
     * One admissible species: its feature, base weight, the tier that binds it, and the
     * per-entry knobs ({@code minGrove}, {@code soil}, {@code shadeTol}, the last 0.5 by
     * default).
     */
    public record SpeciesEntry(
            Holder<ConfiguredFeature<?, ?>> feature,
            double weight,
            String tier,
            double minGrove,
            boolean soil,
            double shadeTol
    ) {
        /**
         * tier is free text matched by exact name against the tier dials. A tier with no matching
         * dial gets base 0 and level 1 from base() and level(). shade_tol defaults to 0.5, and
         * every other key is required.
         */
        public static final Codec<SpeciesEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ConfiguredFeature.CODEC.fieldOf("feature").forGetter(SpeciesEntry::feature),
                Codec.DOUBLE.fieldOf("weight").forGetter(SpeciesEntry::weight),
                Codec.STRING.fieldOf("tier").forGetter(SpeciesEntry::tier),
                Codec.DOUBLE.fieldOf("min_grove").forGetter(SpeciesEntry::minGrove),
                Codec.BOOL.fieldOf("soil").forGetter(SpeciesEntry::soil),
                Codec.DOUBLE.optionalFieldOf("shade_tol", 0.5).forGetter(SpeciesEntry::shadeTol)
        ).apply(i, SpeciesEntry::new));
    }

    /** One named tier with its {@code base} and {@code level} values. */
    public record TierDial(String name, double base, double level) {
        /**
         * All three keys are required.
         */
        public static final Codec<TierDial> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(TierDial::name),
                Codec.DOUBLE.fieldOf("base").forGetter(TierDial::base),
                Codec.DOUBLE.fieldOf("level").forGetter(TierDial::level)
        ).apply(i, TierDial::new));
    }

    /**
     * species and tiers must be present but may be empty lists. With no tiers, every lookup
     * returns the defaults.
     */
    public static final Codec<StippleForestConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("biome").forGetter(StippleForestConfig::biome),
            SpeciesEntry.CODEC.listOf().fieldOf("species").forGetter(StippleForestConfig::species),
            TierDial.CODEC.listOf().fieldOf("tiers").forGetter(StippleForestConfig::tiers),
            Codec.DOUBLE.fieldOf("density_mul").forGetter(StippleForestConfig::densityMul)
    ).apply(i, StippleForestConfig::new));

    /** The base value of the named tier (0 if there is no such tier). */
    public double base(String tierName) {
        // The scan is linear and the first matching name wins, so a later dial with a duplicate
        // name is never read.
        for (var t : tiers)
            if (t.name().equals(tierName)) return t.base();
        // A missing tier gives base 0.
        return 0.0;
    }

    /** The level of the named tier (1 if there is no such tier). */
    public double level(String tierName) {
        // This follows the same first-match rule as base(). A missing tier gives level 1, not 0.
        for (var t : tiers)
            if (t.name().equals(tierName)) return t.level();
        return 1.0;
    }

    /** The species' features. */
    public Stream<Holder<ConfiguredFeature<?, ?>>> getSubFeatures() {
        // This returns every listed feature in list order, whatever its weight or tier.
        return species.stream().map(SpeciesEntry::feature);
    }
}
