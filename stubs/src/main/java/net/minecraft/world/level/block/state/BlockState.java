// Stand-in for the game's block state (net.minecraft): plain, a block with property values.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable; equal states are the same instance. JSON: {"Name": "ns:block", "Properties": {"name": "value"}}. */
public class BlockState extends StateHolder<Block, BlockState> {
    public static final Codec<BlockState> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.<Raw>create(i -> i.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").forGetter(Raw::block),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Raw::properties)
    ).apply(i, Raw::new)).flatXmap(BlockState::fromRaw, s -> DataResult.success(s.toRaw())));

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, ?> definition) {
        super(owner, values, definition);
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

    public boolean isAir() { return owner.properties().isAir; }

    public boolean canBeReplaced() { return owner.canBeReplaced(this); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean liquid() { return owner instanceof LiquidBlock; }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return owner.isFaceSturdy(this, level, pos, face);
    }

    /** Solid for movement: not air, not a liquid, has collision. */
    public boolean blocksMotion() {
        return !isAir() && !liquid() && owner.properties().hasCollision;
    }

    private record Raw(Block block, Map<String, String> properties) {
    }

    private Raw toRaw() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : getValues().entrySet()) m.put(e.getKey().getName(), name(e.getKey(), e.getValue()));
        return new Raw(owner, m);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) {
        return p.getName(v);
    }

    /**
     * A property name the block does not define, or a value its property does not accept, fails
     * the whole decode with an error here; the game's state codec instead ignores unknown property
     * names and falls back to the default value when one is bad.
     */
    private static DataResult<BlockState> fromRaw(Raw raw) {
        BlockState state = raw.block().defaultBlockState();
        for (Map.Entry<String, String> e : raw.properties().entrySet()) {
            Property<?> p = raw.block().getStateDefinition().getProperty(e.getKey());
            if (p == null) {
                return DataResult.error(() -> "Unknown property '" + e.getKey() + "' of " + raw.block());
            }
            DataResult<BlockState> next = set(state, p, e.getValue());
            if (next.isError()) return next;
            state = next.getOrThrow();
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> DataResult<BlockState> set(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> DataResult.success(state.setValue(p, v)))
                .orElseGet(() -> DataResult.error(() -> "Invalid value '" + value + "' for property " + p.getName()
                        + " of " + state.getBlock()));
    }
}
