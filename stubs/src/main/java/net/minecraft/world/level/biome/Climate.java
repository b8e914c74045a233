// Stand-in for the game's climate parameters (net.minecraft): plain, the sampler and its quantized target point.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    private Climate() {}

    public static long quantizeCoord(float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    /** A quantized climate point. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
    }

    /**
     * The six climate density functions of one world. Identity-equal on purpose: sysator keys maps by the
     * sampler instance, and each RandomState hands out one instance.
     */
    public static final class Sampler {
        private final DensityFunction temperature;
        private final DensityFunction humidity;
        private final DensityFunction continentalness;
        private final DensityFunction erosion;
        private final DensityFunction depth;
        private final DensityFunction weirdness;

        public Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.continentalness = continentalness;
            this.erosion = erosion;
            this.depth = depth;
            this.weirdness = weirdness;
        }

        public DensityFunction temperature() { return temperature; }

        public DensityFunction humidity() { return humidity; }

        public DensityFunction continentalness() { return continentalness; }

        public DensityFunction erosion() { return erosion; }

        public DensityFunction depth() { return depth; }

        public DensityFunction weirdness() { return weirdness; }
    }
}
