/*
 * Holds two continental settings, decoded by a Mojang codec in which both keys are required.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Continental structure settings.
 */
public record ContinentalConfig(double trunkAreaMin, int marginCells) {
    public static final Codec<ContinentalConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("trunk_area_min").forGetter(ContinentalConfig::trunkAreaMin),
            Codec.INT.fieldOf("margin_cells").forGetter(ContinentalConfig::marginCells)
    ).apply(i, ContinentalConfig::new));

    /**
     * Defaults are a 0.0 trunk area and a margin of one cell, not zero cells.
     */
    public static final ContinentalConfig EMPTY = new ContinentalConfig(0.0, 1);
}
