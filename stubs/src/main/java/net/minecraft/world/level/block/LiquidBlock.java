// Stand-in for the game's liquid block (net.minecraft): plain, the LEVEL property and its fluid state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** LEVEL 0 = source, 1..7 = flowing (amount 8 - level), 8..15 = falling. */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    protected final FlowingFluid fluid;

    /**
     * Unlike the game, this stub overrides no placement or neighbour updates, where the game's
     * liquid schedules fluid ticks on them.
     */
    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return FluidState.fromLiquidLevel(fluid, state.getValue(LEVEL));
    }
}
