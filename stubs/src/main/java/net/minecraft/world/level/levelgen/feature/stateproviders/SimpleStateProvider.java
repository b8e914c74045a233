// Stand-in for the game's single-state provider (net.minecraft): plain, always the one state.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleStateProvider extends BlockStateProvider {
    public static final MapCodec<SimpleStateProvider> CODEC =
            BlockState.CODEC.fieldOf("state").xmap(SimpleStateProvider::new, p -> p.state);

    private final BlockState state;

    protected SimpleStateProvider(BlockState state) {
        this.state = state;
    }

    @Override
    protected String type() {
        // The game's providers return their registered provider type object here; this stub
        // returns only a fixed id string.
        return "minecraft:simple_state_provider";
    }

    @Override
    public BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos) {
        return state;
    }
}
