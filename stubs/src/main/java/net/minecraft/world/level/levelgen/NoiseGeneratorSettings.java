// Stand-in for the game's noise generator settings (net.minecraft): plain, the fields the mod and probe read.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        NoiseRouter noiseRouter, int seaLevel, boolean aquifersEnabled) {
    /**
     * Only six fields are decoded, and aquifers_enabled falls back to false when absent. The
     * game's settings also hold fields such as surface_rule and ore_veins_enabled and require
     * aquifers_enabled.
     */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            NoiseRouter.CODEC.fieldOf("noise_router").forGetter(NoiseGeneratorSettings::noiseRouter),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel),
            Codec.BOOL.optionalFieldOf("aquifers_enabled", false).forGetter(NoiseGeneratorSettings::aquifersEnabled))
            .apply(i, NoiseGeneratorSettings::new));

    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC =
            RegistryOps.holderCodec(Registries.NOISE_SETTINGS, DIRECT_CODEC);

    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD =
            ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace("overworld"));
}
