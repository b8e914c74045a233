// Stand-in for the game's double-sampled noise (net.minecraft): only its parameters type, named by RandomState's constructor and Registries.NOISE.
package net.minecraft.world.level.levelgen.synth;

public final class NormalNoise {
    private NormalNoise() {
    }

    /** The element type of the worldgen/noise registry; no noise is sampled through it. */
    public static final class NoiseParameters {
        private NoiseParameters() {
        }
    }
}
