// Stand-in for the game's positional random factory (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** Gives a random source per position, all derived from one seed. */
public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);

    record Simple(long seed) implements PositionalRandomFactory {
        @Override
        public RandomSource at(int x, int y, int z) {
            long h = (long) x * 3129871L ^ (long) z * 116129781L ^ (long) y;
            h = h * h * 42317861L + h * 11L;
            return RandomSource.create(seed ^ (h >> 16));
        }
    }
}
