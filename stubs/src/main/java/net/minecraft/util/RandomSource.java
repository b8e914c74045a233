// Stand-in for the game's random source (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;

/** A seeded pseudo-random sequence (splitmix64 steps). */
public interface RandomSource {
    static RandomSource create(long seed) {
        // The seeded source gives other numbers than the game's for the same seed, since the
        // game's is a linear congruential generator.
        return new Simple(seed);
    }

    static RandomSource create() {
        return new Simple(System.nanoTime() ^ Thread.currentThread().threadId() * 0x9E3779B97F4A7C15L);
    }

    void setSeed(long seed);

    long nextLong();

    PositionalRandomFactory forkPositional();

    /** Uniform in [0, bound). */
    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        return (int) (((nextLong() >>> 33) * bound) >>> 31);
    }

    /** Uniform in [origin, bound). */
    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    default float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }

    default double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    final class Simple implements RandomSource {
        private long state;

        Simple(long seed) { setSeed(seed); }

        @Override
        public void setSeed(long seed) { state = mix(seed); }

        @Override
        public long nextLong() {
            state += 0x9E3779B97F4A7C15L;
            return mix(state);
        }

        @Override
        public PositionalRandomFactory forkPositional() { return new PositionalRandomFactory.Simple(nextLong()); }

        static long mix(long z) {
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
    }
}
