// Stand-in for the game's heightmap kinds (net.minecraft): plain, the height types and their block tests.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

import java.util.function.Predicate;

public final class Heightmap {
    private Heightmap() {}

    private static final Predicate<BlockState> IS_NOT_AIR = s -> !s.isAir();
    private static final Predicate<BlockState> IS_OCEAN_FLOOR =
            s -> !s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced();
    private static final Predicate<BlockState> IS_MOTION_BLOCKING =
            s -> !s.isAir() && (!s.getFluidState().isEmpty() || !s.canBeReplaced());

    /** A column's height of a type = the topmost block for which isOpaque() holds, plus one. */
    public enum Types {
        WORLD_SURFACE_WG(IS_NOT_AIR),
        WORLD_SURFACE(IS_NOT_AIR),
        OCEAN_FLOOR_WG(IS_OCEAN_FLOOR),
        OCEAN_FLOOR(IS_OCEAN_FLOOR),
        MOTION_BLOCKING(IS_MOTION_BLOCKING),
        MOTION_BLOCKING_NO_LEAVES(s -> IS_MOTION_BLOCKING.test(s) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
