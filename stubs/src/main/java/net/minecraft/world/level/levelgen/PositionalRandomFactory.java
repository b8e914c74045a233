// Stand-in for the game's positional random factory (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** Gives a random source per position (or per name), all derived from one seed. */
public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);

    RandomSource fromHashOf(String name);

    default RandomSource at(BlockPos pos) {
        return at(pos.getX(), pos.getY(), pos.getZ());
    }

    default RandomSource fromHashOf(Identifier id) {
        return fromHashOf(id.toString());
    }

    record Simple(long seed) implements PositionalRandomFactory {
        @Override
        public RandomSource at(int x, int y, int z) {
            long h = (long) x * 3129871L ^ (long) z * 116129781L ^ (long) y;
            h = h * h * 42317861L + h * 11L;
            return RandomSource.create(seed ^ (h >> 16));
        }

        @Override
        public RandomSource fromHashOf(String name) {
            long h = 1125899906842597L;
            for (int i = 0; i < name.length(); i++) h = 31 * h + name.charAt(i);
            return RandomSource.create(seed ^ h);
        }
    }
}
