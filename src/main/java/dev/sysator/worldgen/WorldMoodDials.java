package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The global mood dials: an amplitude and a bias for each axis (temperature, humidity).
 */
public record WorldMoodDials(double ampT, double ampH, double biasT, double biasH) {

    /**
     * Every dial at zero.
     */
    public static final WorldMoodDials NEUTRAL = new WorldMoodDials(0.0, 0.0, 0.0, 0.0);

    /**
     * No range check: any double decodes for the amplitudes and biases, negatives included. Both
     * amplitudes are required, so a missing one fails the decode.
     */
    public static final Codec<WorldMoodDials> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.fieldOf("amp_t").forGetter(WorldMoodDials::ampT),
            Codec.DOUBLE.fieldOf("amp_h").forGetter(WorldMoodDials::ampH),
            // Optional; a missing bias defaults to 0.
            Codec.DOUBLE.optionalFieldOf("bias_t", 0.0).forGetter(WorldMoodDials::biasT),
            Codec.DOUBLE.optionalFieldOf("bias_h", 0.0).forGetter(WorldMoodDials::biasH)
    ).apply(instance, WorldMoodDials::new));
}
