// Stand-in for the game's fluid list (net.minecraft): plain, empty, water and lava, registered in BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid(false));
    public static final FlowingFluid WATER = register("water", pair(new FlowingFluid(true), FLOWING_WATER));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid(false));
    public static final FlowingFluid LAVA = register("lava", pair(new FlowingFluid(true), FLOWING_LAVA));

    private Fluids() {}

    /**
     * Unlike the game, where separate still and flowing classes name each other, this stub links
     * each pair through mutual partner fields.
     */
    private static FlowingFluid pair(FlowingFluid still, FlowingFluid flowing) {
        still.partner = flowing;
        flowing.partner = still;
        return still;
    }

    private static <F extends Fluid> F register(String name, F fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
