/*
 * Holds the sixteen tuning scalars for rills, oxbows, dams, floods and deltas as an immutable
 * record, decoded by CODEC from a map whose snake_case keys mirror the component names one for
 * one. Nothing here checks ranges or relations between values.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Authored tuning scalars for the flow features: rills, oxbows, dams,
 * floods and deltas.
 */
public record FlowConfig(
        double rillGain, int rillPromote, double rillMinSlope,
        int rillJoinOrderMax,
        double oxbowChance, int oxbowOrderMin, double oxbowDepth,
        double damChance, double damHardMin, double damRaise,
        double floodChance, double floodSlopeMax, int floodVolMin,
        double deltaArms3, double deltaFanDeg, double deltaLobeLift) {

    /**
     * Every key uses fieldOf, so a missing key fails the whole decode rather than taking a
     * default. The group order must match the record's component order, because apply hands the
     * values to FlowConfig::new by position. Sixteen fields is the most one group call takes, so
     * adding a component means splitting the fields into nested codecs.
     */
    public static final Codec<FlowConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("rill_gain").forGetter(FlowConfig::rillGain),
            Codec.INT.fieldOf("rill_promote").forGetter(FlowConfig::rillPromote),
            Codec.DOUBLE.fieldOf("rill_min_slope").forGetter(FlowConfig::rillMinSlope),
            Codec.INT.fieldOf("rill_join_order_max").forGetter(FlowConfig::rillJoinOrderMax),
            Codec.DOUBLE.fieldOf("oxbow_chance").forGetter(FlowConfig::oxbowChance),
            Codec.INT.fieldOf("oxbow_order_min").forGetter(FlowConfig::oxbowOrderMin),
            Codec.DOUBLE.fieldOf("oxbow_depth").forGetter(FlowConfig::oxbowDepth),
            Codec.DOUBLE.fieldOf("dam_chance").forGetter(FlowConfig::damChance),
            Codec.DOUBLE.fieldOf("dam_hard_min").forGetter(FlowConfig::damHardMin),
            Codec.DOUBLE.fieldOf("dam_raise").forGetter(FlowConfig::damRaise),
            Codec.DOUBLE.fieldOf("flood_chance").forGetter(FlowConfig::floodChance),
            Codec.DOUBLE.fieldOf("flood_slope_max").forGetter(FlowConfig::floodSlopeMax),
            Codec.INT.fieldOf("flood_vol_min").forGetter(FlowConfig::floodVolMin),
            Codec.DOUBLE.fieldOf("delta_arms3").forGetter(FlowConfig::deltaArms3),
            Codec.DOUBLE.fieldOf("delta_fan_deg").forGetter(FlowConfig::deltaFanDeg),
            Codec.DOUBLE.fieldOf("delta_lobe_lift").forGetter(FlowConfig::deltaLobeLift))
            .apply(i, FlowConfig::new));
}
