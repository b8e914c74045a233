// Stand-in for the game's flowing-fluid type (net.minecraft): plain, a still/flowing pair with amounts 1..8.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final boolean still;
    FlowingFluid partner;

    FlowingFluid(boolean still) {
        this.still = still;
    }

    public FlowingFluid getSource() {
        return still ? this : partner;
    }

    public FlowingFluid getFlowing() {
        return still ? partner : this;
    }

    public FluidState getSource(boolean falling) {
        return new FluidState(getSource(), 8, falling);
    }

    /** A flowing state of the given amount (1..8). */
    public FluidState getFlowing(int amount, boolean falling) {
        // Amounts are clamped to 1..8 here; the game's version throws for a level outside that
        // range.
        return new FluidState(getFlowing(), Math.max(1, Math.min(8, amount)), falling);
    }

    @Override
    public FluidState defaultFluidState() {
        return still ? getSource(false) : getFlowing(8, false);
    }

    boolean isStill() {
        return still;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == this || other == partner;
    }
}
