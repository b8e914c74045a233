// Stand-in for the game's configured feature (net.minecraft): plain, a feature type with its config.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** {"type": feature id in BuiltInRegistries.FEATURE, "config": that feature's config}. */
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.FEATURE.byNameCodec().dispatch(ConfiguredFeature::feature, Feature::configuredCodec));
    /** An id of the configured-feature registry, or an inline object. */
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> CODEC =
            RegistryOps.holderCodec(Registries.CONFIGURED_FEATURE, DIRECT_CODEC);

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.place(config, level, generator, random, origin);
    }
}
