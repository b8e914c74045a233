/*
 * Holds zone tuning values decoded from data by a Mojang serialization codec: thirteen doubles,
 * two ints and a nested HydroCuts object, each read from its own snake_case key and passed in one
 * step to the record's canonical constructor.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The components carry no defaults and no range checks here, so any number the codec parses is
 * stored exactly as given.
 */
public record ZoneConfig(
        double ripBase,
        double ripScale,
        double ripLake,
        double wetlandCut,
        double uplandCut,
        double humWetAmp,
        double tempElevAmp,
        double tempElevRef,
        double tempElevHotCut,
        int faunaRegionSize,
        int faunaSalt,
        double pondCut,
        double lushBase,
        double lushScale,
        double lushRise,
        HydroCuts hydro
) {

    /**
     * Every key uses fieldOf rather than optionalFieldOf, so a missing key fails the whole decode;
     * apply hands the sixteen values to ZoneConfig::new by position, so the group must keep the
     * component order.
     */
    public static final Codec<ZoneConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.fieldOf("rip_base").forGetter(ZoneConfig::ripBase),
            Codec.DOUBLE.fieldOf("rip_scale").forGetter(ZoneConfig::ripScale),
            Codec.DOUBLE.fieldOf("rip_lake").forGetter(ZoneConfig::ripLake),
            Codec.DOUBLE.fieldOf("wetland_cut").forGetter(ZoneConfig::wetlandCut),
            Codec.DOUBLE.fieldOf("upland_cut").forGetter(ZoneConfig::uplandCut),
            Codec.DOUBLE.fieldOf("hum_wet_amp").forGetter(ZoneConfig::humWetAmp),
            Codec.DOUBLE.fieldOf("temp_elev_amp").forGetter(ZoneConfig::tempElevAmp),
            Codec.DOUBLE.fieldOf("temp_elev_ref").forGetter(ZoneConfig::tempElevRef),
            Codec.DOUBLE.fieldOf("temp_elev_hot_cut").forGetter(ZoneConfig::tempElevHotCut),
            Codec.INT.fieldOf("fauna_region_size").forGetter(ZoneConfig::faunaRegionSize),
            Codec.INT.fieldOf("fauna_salt").forGetter(ZoneConfig::faunaSalt),
            Codec.DOUBLE.fieldOf("pond_cut").forGetter(ZoneConfig::pondCut),
            Codec.DOUBLE.fieldOf("lush_base").forGetter(ZoneConfig::lushBase),
            Codec.DOUBLE.fieldOf("lush_scale").forGetter(ZoneConfig::lushScale),
            Codec.DOUBLE.fieldOf("lush_rise").forGetter(ZoneConfig::lushRise),
            HydroCuts.CODEC.fieldOf("hydro").forGetter(ZoneConfig::hydro)
    ).apply(instance, ZoneConfig::new));

}
