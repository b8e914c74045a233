// Stand-in for the game's fluid state (net.minecraft): plain, a fluid type, an amount (1..8) and a falling flag.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    /** The fluid of a liquid block's LEVEL: 0 a source, 1..7 flowing with amount 8 - level, 8..15 falling. */
    public static FluidState fromLiquidLevel(FlowingFluid fluid, int level) {
        if (level == 0) return fluid.getSource(false);
        if (level >= 8) return fluid.getFlowing(8, true);
        return fluid.getFlowing(8 - level, false);
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type instanceof FlowingFluid f && f.isStill();
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public float getOwnHeight() {
        return amount / 9.0f;
    }

    /** A full block when the same fluid lies above, else the own height. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0f;
        BlockPos up = new BlockPos(pos.getX(), pos.getY() + 1, pos.getZ());
        return type.isSame(level.getFluidState(up).getType()) ? 1.0f : getOwnHeight();
    }

    /**
     * Horizontal flow: the sum of the height drops towards each side (same fluid: the difference of
     * heights; open side: the whole height, less what already lies one below), normalised.
     */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Vec3.ZERO;
        float own = getOwnHeight();
        double fx = 0, fz = 0;
        for (int[] s : SIDES) {
            BlockPos n = new BlockPos(pos.getX() + s[0], pos.getY(), pos.getZ() + s[1]);
            FluidState o = level.getFluidState(n);
            double drop;
            if (type.isSame(o.getType())) {
                drop = own - o.getOwnHeight();
            } else if (o.isEmpty() && open(level.getBlockState(n))) {
                FluidState below = level.getFluidState(new BlockPos(n.getX(), n.getY() - 1, n.getZ()));
                drop = type.isSame(below.getType()) ? own - (below.getOwnHeight() - 8.0f / 9.0f) : own;
            } else {
                continue;
            }
            fx += s[0] * drop;
            fz += s[1] * drop;
        }
        double len = Math.sqrt(fx * fx + fz * fz);
        return len < 1.0e-9 ? Vec3.ZERO : new Vec3(fx / len, 0.0, fz / len);
    }

    private static boolean open(BlockState s) {
        return s.isAir() || s.canBeReplaced();
    }

    @Override
    public String toString() {
        return "FluidState{" + type + ", amount=" + amount + (falling ? ", falling" : "") + "}";
    }
}
