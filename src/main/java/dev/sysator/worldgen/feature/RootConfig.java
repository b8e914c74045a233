package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The buried part of the tree.
 *
 * <ul>
 *   <li>{@code count} &mdash; how many roots grow around the bole.</li>
 *   <li>{@code depth} &mdash; how far below the ground contact each root goes, in blocks.</li>
 *   <li>{@code spread} &mdash; horizontal run from the bole axis, in blocks.</li>
 *   <li>{@code flare} &mdash; widening of the root base.</li>
 *   <li>{@code cavityRadius} &mdash; radius of the cavity around the roots, in blocks.</li>
 *   <li>{@code stilt} &mdash; stilt-root rise, 0 by default.</li>
 *   <li>{@code buttress} &mdash; buttress amount, 0 by default.</li>
 * </ul>
 */
public record RootConfig(
        int count,
        double depth,
        double spread,
        double flare,
        double cavityRadius,
        double stilt,
        double buttress
) {
    /**
     * Only stilt and buttress are optional, and both default to 0.0. The other five keys are
     * required, and no field is range-checked.
     */
    public static final Codec<RootConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("count").forGetter(RootConfig::count),
            Codec.DOUBLE.fieldOf("depth").forGetter(RootConfig::depth),
            Codec.DOUBLE.fieldOf("spread").forGetter(RootConfig::spread),
            Codec.DOUBLE.fieldOf("flare").forGetter(RootConfig::flare),
            Codec.DOUBLE.fieldOf("cavity_radius").forGetter(RootConfig::cavityRadius),
            Codec.DOUBLE.optionalFieldOf("stilt", 0.0).forGetter(RootConfig::stilt),
            Codec.DOUBLE.optionalFieldOf("buttress", 0.0).forGetter(RootConfig::buttress)
    ).apply(i, RootConfig::new));
}
