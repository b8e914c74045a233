/*
 * Decodes the channel settings from data through one flat Mojang codec. There are sixteen scalars,
 * with step as the only integer. Every key is required and no default instance is declared, so a
 * channel block must state all of them.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The components stay in the same order as the codec's getters, since apply passes the decoded
 * values positionally to the constructor.
 */
public record ChannelConfig(
        int step,
        double msinAmpW, double msinWaveW, double msinHardFloor,
        double confineSlope,
        double fbmGain,
        double wallAllow, double wallRamp, double wallFill, double wallShaveH,
        double archChance, double archHardMin,
        double shoreReliefMax, double shoreHardMax,
        double shoreSlopeMax, double shoreMargin) {
    /**
     * Sixteen fields fill the RecordCodecBuilder group limit, so another key would need a nested
     * record. All of them use fieldOf, and none has a default.
     */
    public static final Codec<ChannelConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("step").forGetter(ChannelConfig::step),
            Codec.DOUBLE.fieldOf("msin_amp_w").forGetter(ChannelConfig::msinAmpW),
            Codec.DOUBLE.fieldOf("msin_wave_w").forGetter(ChannelConfig::msinWaveW),
            Codec.DOUBLE.fieldOf("msin_hard_floor").forGetter(ChannelConfig::msinHardFloor),
            Codec.DOUBLE.fieldOf("confine_slope").forGetter(ChannelConfig::confineSlope),
            Codec.DOUBLE.fieldOf("fbm_gain").forGetter(ChannelConfig::fbmGain),
            Codec.DOUBLE.fieldOf("wall_allow").forGetter(ChannelConfig::wallAllow),
            Codec.DOUBLE.fieldOf("wall_ramp").forGetter(ChannelConfig::wallRamp),
            Codec.DOUBLE.fieldOf("wall_fill").forGetter(ChannelConfig::wallFill),
            Codec.DOUBLE.fieldOf("wall_shave_h").forGetter(ChannelConfig::wallShaveH),
            Codec.DOUBLE.fieldOf("arch_chance").forGetter(ChannelConfig::archChance),
            Codec.DOUBLE.fieldOf("arch_hard_min").forGetter(ChannelConfig::archHardMin),
            Codec.DOUBLE.fieldOf("shore_relief_max").forGetter(ChannelConfig::shoreReliefMax),
            Codec.DOUBLE.fieldOf("shore_hard_max").forGetter(ChannelConfig::shoreHardMax),
            Codec.DOUBLE.fieldOf("shore_slope_max").forGetter(ChannelConfig::shoreSlopeMax),
            Codec.DOUBLE.fieldOf("shore_margin").forGetter(ChannelConfig::shoreMargin)
    ).apply(i, ChannelConfig::new));
}
