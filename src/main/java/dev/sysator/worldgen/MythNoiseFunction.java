package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A seeded 2-D noise density function.
 *
 * <p>Two stacks of gradient-noise octaves are drawn from one stream seeded by
 * {@code (seed, salt)}; the second stack is sampled at a slightly scaled input.
 * Their sum is normalized by {@link #valueFactor}, multiplied by {@code gain}
 * and offset by {@code bias}. The input position is domain-warped by a
 * low-frequency warp field keyed by {@code warpSalt}.
 *
 * <p>The seed arrives late via {@link #attach}; {@link #compute} throws until
 * then. A non-zero {@code moodAmp} adds a per-seed constant in
 * {@code [-moodAmp, moodAmp]} to the bias, drawn from its own stream keyed by
 * {@code moodSalt}.
 */
public final class MythNoiseFunction implements DensityFunction {

    /**
     * Entry order must match the constructor parameters. Encoding reads the copied list, so a
     * decoded function re-encodes to the same values.
     */
    public static final MapCodec<MythNoiseFunction> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("salt").forGetter(f -> f.salt),
            Codec.INT.fieldOf("first_octave").forGetter(f -> f.firstOctave),
            Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(f -> f.amplitudeList),
            Codec.DOUBLE.fieldOf("xz_scale").forGetter(f -> f.xzScale),
            Codec.DOUBLE.fieldOf("gain").forGetter(f -> f.gain),
            Codec.DOUBLE.fieldOf("bias").forGetter(f -> f.bias),
            Codec.DOUBLE.fieldOf("warp_amp").forGetter(f -> f.warpAmp),  // warp displacement multiplier
            Codec.INT.fieldOf("warp_salt").forGetter(f -> f.warpSalt),
            // Optional per-seed bias shift; 0 disables it.
            Codec.DOUBLE.optionalFieldOf("mood_amp", 0.0).forGetter(f -> f.moodAmp),
            Codec.INT.optionalFieldOf("mood_salt", 0).forGetter(f -> f.moodSalt))
            .apply(i, MythNoiseFunction::new));

    private final int salt;
    private final int firstOctave;
    private final List<Double> amplitudeList;
    private final double[] amplitudes;
    private final double xzScale;
    private final double gain;
    private final double bias;
    private final double warpAmp;
    private final int warpSalt;
    private final double moodAmp;
    private final int moodSalt;
    private final double bound;
    private final SeedRef ref;

    /** Holds the seeded field; null until {@link MythNoiseFunction#attach}. */
    public static final class SeedRef {
        /**
         * Volatile so a field built by attach on one thread is seen fully built by compute on
         * another.
         */
        volatile Field field;
    }

    public MythNoiseFunction(int salt, int firstOctave, List<Double> amplitudes,
                             double xzScale, double gain, double bias,
                             double warpAmp, int warpSalt, double moodAmp, int moodSalt) {
        this.salt = salt;
        this.firstOctave = firstOctave;
        // List.copyOf throws on null elements. The values are unboxed once into the array so
        // sampling never unboxes.
        this.amplitudeList = List.copyOf(amplitudes);
        this.amplitudes = new double[this.amplitudeList.size()];
        for (int i = 0; i < this.amplitudes.length; i++) {
            this.amplitudes[i] = this.amplitudeList.get(i);
        }
        this.xzScale = xzScale;
        this.gain = gain;
        this.bias = bias;
        this.warpAmp = warpAmp;
        this.warpSalt = warpSalt;
        this.moodAmp = moodAmp;
        this.moodSalt = moodSalt;
        // Symmetric bound around bias: both stacks' bound scaled by |gain|,
        // plus the largest possible mood shift.
        this.bound = 2.0 * ampBound(this.amplitudes)
                * valueFactor(this.amplitudes) * Math.abs(gain)
                + Math.abs(moodAmp);
        this.ref = new SeedRef();
    }

    /**
     * Binds the world seed and builds the sampling field. The mood bias is drawn
     * from its own stream before the field is built. Warps are shared through
     * {@code warpCache} by warp salt; a null cache gives the field its own warp.
     */
    void attach(long seed, Map<Integer, Warp> warpCache) {
        // The mood draw uses its own stream, so turning moodAmp on or off never changes the noise
        // itself. The shift lies in [-moodAmp, moodAmp).
        double moodBias = 0.0;
        if (moodAmp != 0.0) {
            Stream mood = new Stream(seed, moodSalt);
            moodBias = moodAmp * (2.0 * mood.nextDouble() - 1.0);
        }
        // The field is fully built before this single volatile write publishes it. Attaching again
        // with the same seed rebuilds an identical field.
        this.ref.field = new Field(seed, salt, firstOctave, amplitudes, xzScale, gain,
                bias + moodBias, warpAmp, warpSalt, warpCache);
    }

    /** True once {@link #attach} has bound the seeded field. */
    boolean isAttached() {
        return this.ref.field != null;
    }

    int salt() {
        return this.salt;
    }

    double moodAmp() {
        return this.moodAmp;
    }

    int moodSalt() {
        return this.moodSalt;
    }

    int warpSalt() {
        return this.warpSalt;
    }

    /** Number of octave slots, including zero-amplitude ones. */
    int octaves() {
        return this.amplitudes.length;
    }

    double xzScale() {
        return this.xzScale;
    }

    double gain() {
        return this.gain;
    }

    @Override
    public double compute(FunctionContext ctx) {
        // Reads the volatile once so the null check and the sample use the same field.
        Field f = this.ref.field;
        if (f == null) {
            throw new IllegalStateException("sysator:noise (salt " + salt
                    + ") sampled before its seed was attached — SysatorWorldgen.bind "
                    + "must attach every MythNoiseFunction BEFORE constructing the "
                    + "RiverNetwork (the Node ctor samples continents immediately). "
                    + "See docs/OWN_THE_FIELD.md.");
        }
        // Only x and z are used; height has no effect.
        return f.sample(ctx.blockX(), ctx.blockZ());
    }

    /** Fills by computing each point directly. */
    @Override
    public void fillArray(double[] array, ContextProvider contexts) {
        // Each point goes through compute, so the per-thread memo in Field serves repeated
        // columns.
        contexts.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        return this;
    }

    /**
     * The range does not depend on the seed, so it holds before attach. For example, amplitudes
     * [1, 1], gain 1 and no mood give a bound of 2 × 0.75 × 10/9 ≈ 1.667.
     */
    @Override
    public double minValue() {
        return this.bias - this.bound;
    }

    @Override
    public double maxValue() {
        return this.bias + this.bound;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return KeyDispatchDataCodec.of(MAP_CODEC);
    }

    // ---- the low-level machinery: Grad2/Stack/Warp/Field/Stream ----

    /** Octave amplitudes of the warp stacks; a zero slot gets no noise. */
    static final double[] WARP_AMPLITUDES = {1.0, 1.0, 1.0, 0.0};

    /** Per-octave bound of the gradient noise, used by {@link #ampBound}. */
    static final double GRAD2_BOUND = 0.75;

    /** Input scale of the second stack. */
    static final double SECOND_INPUT = 1.0181268882175227;

    /** First octave of the warp stacks. */
    static final int WARP_FIRST_OCTAVE = -3;

    /** splitmix64 finalizer. */
    static long mix(long x) {
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /** A splitmix64 stream seeded from {@code (seed, salt)}. */
    static final class Stream {
        private long s;

        Stream(long seed, int salt) {
            // The salt is mixed before the xor, so salts one apart, such as a warp's x and z
            // salts, seed streams that differ in many bits.
            this.s = mix(seed ^ mix(((long) salt) << 17));
        }

        long nextLong() {
            s += 0x9E3779B97F4A7C15L;
            long z = s;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }

        /** Uniform double in [0, 1) from the top 53 bits. */
        double nextDouble() {
            // The top 53 bits times 2^-53 give a double in [0, 1).
            return (nextLong() >>> 11) * 1.1102230246251565E-16;
        }

        int nextInt(int bound) {
            // Uses the top 31 bits, so the result is never negative. bound must be positive.
            return (int) ((nextLong() >>> 33) % bound);
        }
    }

    /** The 16 unit gradient directions, 22.5 degrees apart. */
    private static final double[] GRAD_X = {
            1.0, 0.9238795325112867, 0.7071067811865476, 0.3826834323650898,
            0.0, -0.3826834323650898, -0.7071067811865476, -0.9238795325112867,
            -1.0, -0.9238795325112867, -0.7071067811865476, -0.3826834323650898,
            0.0, 0.3826834323650898, 0.7071067811865476, 0.9238795325112867
    };
    private static final double[] GRAD_Z = {
            0.0, 0.3826834323650898, 0.7071067811865476, 0.9238795325112867,
            1.0, 0.9238795325112867, 0.7071067811865476, 0.3826834323650898,
            0.0, -0.3826834323650898, -0.7071067811865476, -0.9238795325112867,
            -1.0, -0.9238795325112867, -0.7071067811865476, -0.3826834323650898
    };

    private static final double C8 = 0.9238795325112867;   // cos(pi/8)
    private static final double S8 = 0.3826834323650898;   // sin(pi/8)
    private static final double R2 = 0.7071067811865476;   // cos(pi/4)

    /** One octave of 2-D gradient noise: a shuffled, doubled permutation table
     *  and a random lattice offset, with quintic fade and bilinear blending. */
    static final class Grad2 {
        /**
         * The table is doubled so that p[gx + 1] and p[a + 1] stay in range without wrapping,
         * since a is at most 255 + 255.
         */
        private final int[] p = new int[512];
        private final double xo;
        private final double zo;

        Grad2(Stream st) {
            // Shuffle 0..255 with the stream, then duplicate into the upper half.
            for (int i = 0; i < 256; i++) {
                this.p[i] = i;
            }
            for (int i = 255; i > 0; i--) {
                // This is a Fisher–Yates shuffle. Any change to the draw order changes every
                // generated world.
                int j = st.nextInt(i + 1);
                int t = this.p[i];
                this.p[i] = this.p[j];
                this.p[j] = t;
            }
            System.arraycopy(this.p, 0, this.p, 256, 256);
            // Random offset of the sample lattice, x first, then z.
            this.xo = st.nextDouble() * 256.0;
            this.zo = st.nextDouble() * 256.0;
        }

        private static double fade(double t) {
            // 6t^5 - 15t^4 + 10t^3 runs from 0 to 1 with zero slope and curvature at both ends, so
            // cell edges show no creases.
            return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
        }

        private static double lerp(double t, double a, double b) {
            return a + t * (b - a);
        }

        double noise(double x, double z) {
            x += this.xo;
            z += this.zo;
            // Math.floor rounds negatives down: x = -0.5 gives xi = -1 and xf = 0.5. The & 255
            // below then maps -1 to 255.
            int xi = (int) Math.floor(x);
            int zi = (int) Math.floor(z);
            double xf = x - xi;
            double zf = z - zi;
            double u = fade(xf);
            double v = fade(zf);
            int gx = xi & 255;
            int gz = zi & 255;
            int a = this.p[gx] + gz;
            int b = this.p[gx + 1] + gz;
            // & 15 picks one of the 16 gradients.
            int h00 = this.p[a] & 15;
            int h10 = this.p[b] & 15;
            int h01 = this.p[a + 1] & 15;
            int h11 = this.p[b + 1] & 15;
            double n00 = GRAD_X[h00] * (xf) + GRAD_Z[h00] * (zf);
            double n10 = GRAD_X[h10] * (xf - 1.0) + GRAD_Z[h10] * (zf);
            double n01 = GRAD_X[h01] * (xf) + GRAD_Z[h01] * (zf - 1.0);
            double n11 = GRAD_X[h11] * (xf - 1.0) + GRAD_Z[h11] * (zf - 1.0);
            return lerp(v, lerp(u, n00, n10), lerp(u, n01, n11));
        }
    }

    /**
     * A sum of octaves: each slot doubles the input frequency and halves the
     * weight. Zero-amplitude slots get no noise and draw nothing from the stream.
     */
    static final class Stack {
        private final double[] amps;
        private final Grad2[] noises;
        private final double lowestValueFactor;
        private final double lowestInputFactor;

        Stack(int firstOctave, double[] amplitudes, Stream st) {
            this.amps = amplitudes.clone();
            this.noises = new Grad2[this.amps.length];
            for (int i = 0; i < this.amps.length; i++) {
                // Zero slots draw nothing, yet they still double the frequency. Adding or removing
                // a non-zero slot shifts every later draw from the shared stream.
                if (this.amps[i] != 0.0) {
                    this.noises[i] = new Grad2(st);
                }
            }
            int n = this.amps.length;
            // The weights are 2^(n-1)/(2^n - 1) halving each slot. For n = 3 they are 4/7, 2/7 and
            // 1/7, summing to 1.
            double z = Math.scalb(1.0, n - 1);
            double w = Math.scalb(1.0, n) - 1.0;
            this.lowestValueFactor = z / w;
            // The input factor is 2^firstOctave; -3 gives 1/8.
            this.lowestInputFactor = Math.scalb(1.0, firstOctave);
        }

        double get(double x, double z) {
            double inp = this.lowestInputFactor;
            double val = this.lowestValueFactor;
            double tot = 0.0;
            for (int i = 0; i < this.amps.length; i++) {
                Grad2 nz = this.noises[i];
                if (nz != null) {
                    tot += this.amps[i] * val * nz.noise(x * inp, z * inp);
                }
                inp *= 2.0;
                val /= 2.0;
            }
            return tot;
        }
    }

    /**
     * The domain warp: one stack each for the x and z displacement, sampled at
     * quarter block resolution. {@code v} is the warp stacks' value factor.
     */
    static final class Warp {
        final Stack x;
        final Stack z;
        final double v;
        private final ThreadLocal<double[]> last =
                ThreadLocal.withInitial(() -> new double[] {Double.NaN, Double.NaN, 0.0, 0.0});

        Warp(long seed, int warpSalt) {
            this.x = new Stack(WARP_FIRST_OCTAVE, WARP_AMPLITUDES, new Stream(seed, warpSalt));
            this.z = new Stack(WARP_FIRST_OCTAVE, WARP_AMPLITUDES, new Stream(seed, warpSalt + 1));
            // Warp amplitudes span slots 0 to 2, giving (1/6)/(0.1 × 4/3) = 1.25.
            this.v = valueFactor(WARP_AMPLITUDES);
        }

        /**
         * The unscaled warp displacement for a block, memoized per thread for the
         * last block. Returns the memo array: {@code [2]} is the x and {@code [3]}
         * the z displacement. The NaN start values never match a real block.
         */
        double[] raw(int pureX, int pureZ) {
            double[] m = this.last.get();
            // A double is compared against an int; the NaN start never equals one.
            if (m[0] != pureX || m[1] != pureZ) {
                // Block (8, 4) samples the warp at (2, 1). With the lowest warp octave at 1/8, the
                // coarsest warp detail is 32 blocks.
                double wq = pureX * 0.25;
                double wr = pureZ * 0.25;
                m[2] = x.get(wq, wr);
                m[3] = z.get(wq, wr);
                m[0] = pureX;
                m[1] = pureZ;
            }
            // The memo array itself is returned, so [2] and [3] must be read before this thread's
            // next raw call.
            return m;
        }
    }

    /**
     * The seeded field: two stacks drawn in turn from one stream, plus the warp.
     * The last sampled block's value is memoized per thread.
     */
    static final class Field {
        private final Stack first;
        private final Stack second;
        private final double valueFactor;
        private final double xz;
        private final double gain;
        private final double bias;
        private final double warpAmp;
        private final Warp warp;
        private final ThreadLocal<double[]> lastSample =
                ThreadLocal.withInitial(() -> new double[] {Double.NaN, Double.NaN, 0.0});

        Field(long seed, int salt, int firstOctave, double[] amplitudes,
              double xzScale, double gain, double bias, double warpAmp, int warpSalt,
              Map<Integer, Warp> warpCache) {
            // Both stacks draw in turn from one stream, so swapping them or resizing the first
            // changes the second.
            Stream stream = new Stream(seed, salt);
            this.first = new Stack(firstOctave, amplitudes, stream);
            this.second = new Stack(firstOctave, amplitudes, stream);
            this.valueFactor = valueFactor(amplitudes);
            this.xz = xzScale;
            this.gain = gain;
            this.bias = bias;
            this.warpAmp = warpAmp;
            // With a cache, fields with the same warp salt share one warp.
            this.warp = (warpCache == null)
                    ? new Warp(seed, warpSalt)
                    : warpCache.computeIfAbsent(warpSalt, s -> new Warp(seed, s));
        }

        double sample(int pureX, int pureZ) {
            double[] m = this.lastSample.get();
            if (m[0] == pureX && m[1] == pureZ) {
                return m[2];
            }
            double[] w = this.warp.raw(pureX, pureZ);
            // The displacement is added after xzScale, so warpAmp is in noise-input units, not
            // blocks.
            double x = pureX * xz + w[2] * this.warp.v * this.warpAmp;
            double z = pureZ * xz + w[3] * this.warp.v * this.warpAmp;
            // The second stack is sampled at a slightly scaled input so its lattice does not line
            // up with the first.
            double raw = (first.get(x, z) + second.get(x * SECOND_INPUT, z * SECOND_INPUT)) * valueFactor;
            double out = raw * gain + bias;
            m[0] = pureX;
            m[1] = pureZ;
            m[2] = out;
            return out;
        }
    }

    /** Normalization from the span between the first and last non-zero octave. */
    static double valueFactor(double[] amplitudes) {
        int lo = -1;
        int hi = -1;
        for (int i = 0; i < amplitudes.length; i++) {
            if (amplitudes[i] != 0.0) {
                if (lo < 0) {
                    lo = i;
                }
                hi = i;
            }
        }
        // With no non-zero slot, lo = hi = -1 and span 0, giving 0.833. Span 1 gives 1.111.
        int span = hi - lo;
        return (5.0 / 30.0) / (0.1 * (1.0 + 1.0 / (span + 1)));
    }

    /** Upper bound of one stack's absolute value, before the value factor. */
    static double ampBound(double[] amplitudes) {
        // Uses the same halving weights as Stack, each times the per-octave bound. An empty array
        // gives 0, leaving the function a constant bias.
        int n = amplitudes.length;
        double z = Math.scalb(1.0, n - 1);
        double w = Math.scalb(1.0, n) - 1.0;
        double val = z / w;
        double tot = 0.0;
        for (double anAmplitude : amplitudes) {
            tot += Math.abs(anAmplitude) * val * GRAD2_BOUND;
            val /= 2.0;
        }
        return tot;
    }

    /** A new, empty warp cache keyed by warp salt. */
    static Map<Integer, Warp> newWarpCache() {
        return new HashMap<>();
    }

}
