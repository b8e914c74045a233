// Stand-in for the game's fluid type (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** A fluid type; the empty fluid is a plain Fluid, water and lava are {@link FlowingFluid}s. */
public class Fluid {
    private FluidState defaultState;

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, 0, false);
        return defaultState;
    }

    /** Same family: the still and the flowing variant of one fluid. */
    public boolean isSame(Fluid other) {
        return other == this;
    }

    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }
}
