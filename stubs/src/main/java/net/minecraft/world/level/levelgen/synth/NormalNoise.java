// Stand-in for the game's double-sampled noise (net.minecraft): plain, two octave noises averaged and rescaled.
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.List;

/** Noise in about [-maxValue, maxValue]: two offset octave noises, the second at a slightly other frequency. */
public final class NormalNoise {
    private static final double INPUT_FACTOR = 1.0181268882175227;

    private final PerlinNoise first;
    private final PerlinNoise second;
    private final double valueFactor;
    private final double maxValue;
    private final NoiseParameters parameters;

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        this.parameters = parameters;
        this.first = new PerlinNoise(random, parameters.firstOctave(), parameters.amplitudes());
        this.second = new PerlinNoise(random, parameters.firstOctave(), parameters.amplitudes());
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < parameters.amplitudes().size(); i++) {
            if (parameters.amplitudes().get(i) != 0.0) {
                lo = Math.min(lo, i);
                hi = Math.max(hi, i);
            }
        }
        int span = hi >= lo ? hi - lo : 0;
        this.valueFactor = (1.0 / 6.0) / (0.1 * (1.0 + 1.0 / (span + 1)));
        this.maxValue = (first.maxValue() + second.maxValue()) * valueFactor;
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    public static NormalNoise create(RandomSource random, int firstOctave, double... amplitudes) {
        return create(random, new NoiseParameters(firstOctave, amplitudes[0], rest(amplitudes)));
    }

    private static double[] rest(double[] a) {
        double[] r = new double[a.length - 1];
        System.arraycopy(a, 1, r, 0, r.length);
        return r;
    }

    public double getValue(double x, double y, double z) {
        double x2 = x * INPUT_FACTOR, y2 = y * INPUT_FACTOR, z2 = z * INPUT_FACTOR;
        return (first.getValue(x, y, z) + second.getValue(x2, y2, z2)) * valueFactor;
    }

    public double maxValue() { return maxValue; }

    public NoiseParameters parameters() { return parameters; }

    /** {"firstOctave": int, "amplitudes": [double...]}, the worldgen/noise file form. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes)
        ).apply(i, NoiseParameters::new));

        public NoiseParameters {
            amplitudes = List.copyOf(amplitudes);
        }

        public NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
            this(firstOctave, join(firstAmplitude, amplitudes));
        }

        private static List<Double> join(double first, double[] more) {
            List<Double> l = new ArrayList<>(more.length + 1);
            l.add(first);
            for (double d : more) l.add(d);
            return l;
        }
    }
}
