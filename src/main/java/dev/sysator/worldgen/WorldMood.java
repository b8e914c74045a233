package dev.sysator.worldgen;

/**
 * Per-seed climate character: two axes in [-1, 1) derived from the world seed.
 */
public record WorldMood(double temperature, double humidity) {

    /** The neutral mood: both axes at 0. */
    public static final WorldMood NEUTRAL = new WorldMood(0.0, 0.0);

    /**
     * Distinct salts give the two axes independent streams from one seed.
     */
    private static final int SALT_MOOD_T = 201;
    private static final int SALT_MOOD_H = 202;

    /** splitmix64-style mixing so adjacent seeds give unrelated moods. */
    public static WorldMood fromSeed(long seed) {
        return new WorldMood(unit(seed, SALT_MOOD_T), unit(seed, SALT_MOOD_H));
    }

    private static double unit(long seed, int salt) {
        long z = seed + salt * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 53 bits become a double in [0, 1), which then maps to [-1, 1).
        return ((z >>> 11) * (1.0 / (1L << 53))) * 2.0 - 1.0;
    }
}
