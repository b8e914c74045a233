// Stand-in for the game's aquifer (net.minecraft): plain, the disabled aquifer and its fluid status.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Decides the block at a point from its density: null means solid (the default block). */
public interface Aquifer {
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    boolean shouldScheduleFluidUpdate();

    /** Solid (null) where density > 0, else the picker's fluid below its level, else air. */
    static Aquifer createDisabled(FluidPicker picker) {
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext ctx, double density) {
                if (density > 0.0) return null;
                return picker.computeFluid(ctx.blockX(), ctx.blockY(), ctx.blockZ()).at(ctx.blockY());
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }
}
