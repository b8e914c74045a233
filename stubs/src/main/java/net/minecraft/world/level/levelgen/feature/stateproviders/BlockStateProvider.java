// Stand-in for the game's block state provider (net.minecraft): plain, dispatch on "type" over the provider kinds the data uses.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockStateProvider {
    /**
     * Only simple_state_provider is known here, so any other provider type fails to decode, unlike
     * the game, whose registry of provider types has many more.
     */
    private static final Map<String, MapCodec<? extends BlockStateProvider>> TYPES = Map.of(
            "minecraft:simple_state_provider", SimpleStateProvider.CODEC);

    public static final Codec<BlockStateProvider> CODEC = Codec.lazyInitialized(() -> Codec.STRING
            .comapFlatMap(BlockStateProvider::knownType, t -> t)
            .dispatch(BlockStateProvider::type, TYPES::get));

    private static DataResult<String> knownType(String type) {
        String full = type.contains(":") ? type : "minecraft:" + type;
        return TYPES.containsKey(full) ? DataResult.success(full)
                : DataResult.error(() -> "Unknown block state provider type: " + type);
    }

    protected abstract String type();

    public abstract BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos);
}
