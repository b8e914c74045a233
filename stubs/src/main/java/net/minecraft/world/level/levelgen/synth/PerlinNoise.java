// Stand-in for the game's octave noise (net.minecraft): plain sum of gradient-noise octaves.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

import java.util.List;

/** Octave i (from firstOctave) has frequency 2^(firstOctave+i) and weight amplitudes[i], scaled to about [-1, 1]. */
public final class PerlinNoise {
    private final ImprovedNoise[] octaves;
    private final double[] amplitudes;
    private final double lowestFreqInputFactor;
    private final double lowestFreqValueFactor;
    private final double maxValue;

    public PerlinNoise(RandomSource random, int firstOctave, List<Double> amplitudes) {
        int n = amplitudes.size();
        this.octaves = new ImprovedNoise[n];
        this.amplitudes = new double[n];
        for (int i = 0; i < n; i++) {
            this.amplitudes[i] = amplitudes.get(i);
            RandomSource octaveRandom = random.forkPositional().fromHashOf("octave_" + (firstOctave + i));
            octaves[i] = this.amplitudes[i] != 0.0 ? new ImprovedNoise(octaveRandom) : null;
        }
        this.lowestFreqInputFactor = Math.pow(2.0, firstOctave);
        this.lowestFreqValueFactor = Math.pow(2.0, n - 1) / (Math.pow(2.0, n) - 1.0);
        double max = 0.0, value = lowestFreqValueFactor;
        for (int i = 0; i < n; i++) {
            if (octaves[i] != null) max += Math.abs(this.amplitudes[i]) * value;
            value /= 2.0;
        }
        this.maxValue = max;
    }

    public double getValue(double x, double y, double z) {
        double sum = 0.0, freq = lowestFreqInputFactor, value = lowestFreqValueFactor;
        for (int i = 0; i < octaves.length; i++) {
            if (octaves[i] != null) sum += amplitudes[i] * octaves[i].noise(wrap(x * freq), wrap(y * freq), wrap(z * freq)) * value;
            freq *= 2.0;
            value /= 2.0;
        }
        return sum;
    }

    public double maxValue() { return maxValue; }

    /** Keeps coordinates in a range where double precision stays fine. */
    private static double wrap(double v) {
        return v - Math.floor(v / 3.3554432E7 + 0.5) * 3.3554432E7;
    }
}
