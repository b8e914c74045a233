/*
 * Holds sixteen settings, fourteen scalars plus nested channel and bed settings, as an immutable
 * record, with a codec that reads and writes them under snake_case keys.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The codec passes decoded values to this canonical constructor by position, so the component
 * order must match the order of the fields in the codec group.
 */
public record DeepConfig(
        double incisionBase,
        double incisionSlopeGain,
        double soak,
        double pocketChance,
        int pocketRegion,
        double sinkChance,
        double tunnelRadius,
        double tunnelAir,
        int karstHops,
        double tunnelShell,
        double basinReach,
        double shoreLobe,
        double shoreFuzz,
        double edgeFuzz,
        ChannelConfig channel,
        BedConfig bed
) {
    /**
     * Every key uses fieldOf, so a missing key fails decoding. The nested channel and bed objects
     * go through their own codecs. The group already holds sixteen fields, which is the most a
     * single RecordCodecBuilder group accepts, so another setting has to go into a nested codec.
     */
    public static final Codec<DeepConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("incision_base").forGetter(DeepConfig::incisionBase),
            Codec.DOUBLE.fieldOf("incision_slope_gain").forGetter(DeepConfig::incisionSlopeGain),
            Codec.DOUBLE.fieldOf("soak").forGetter(DeepConfig::soak),
            Codec.DOUBLE.fieldOf("pocket_chance").forGetter(DeepConfig::pocketChance),
            Codec.INT.fieldOf("pocket_region").forGetter(DeepConfig::pocketRegion),
            Codec.DOUBLE.fieldOf("sink_chance").forGetter(DeepConfig::sinkChance),
            Codec.DOUBLE.fieldOf("tunnel_radius").forGetter(DeepConfig::tunnelRadius),
            Codec.DOUBLE.fieldOf("tunnel_air").forGetter(DeepConfig::tunnelAir),
            Codec.INT.fieldOf("karst_hops").forGetter(DeepConfig::karstHops),
            Codec.DOUBLE.fieldOf("tunnel_shell").forGetter(DeepConfig::tunnelShell),
            Codec.DOUBLE.fieldOf("basin_reach").forGetter(DeepConfig::basinReach),
            Codec.DOUBLE.fieldOf("shore_lobe").forGetter(DeepConfig::shoreLobe),
            Codec.DOUBLE.fieldOf("shore_fuzz").forGetter(DeepConfig::shoreFuzz),
            Codec.DOUBLE.fieldOf("edge_fuzz").forGetter(DeepConfig::edgeFuzz),
            ChannelConfig.CODEC.fieldOf("channel").forGetter(DeepConfig::channel),
            BedConfig.CODEC.fieldOf("bed").forGetter(DeepConfig::bed)
    ).apply(i, DeepConfig::new));
}
