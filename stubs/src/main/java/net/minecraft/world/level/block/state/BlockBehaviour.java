// Stand-in for the game's block behaviour base (net.minecraft): plain, block properties and overridable rules.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import java.util.function.ToIntFunction;

/** The per-block rules a BlockState asks its block; subclasses override them. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** Whether the block may stand at pos (plain: always, unless a subclass has a rule). */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    /** Whether the face is a full solid face (plain: any full block with collision; partial shapes override). */
    protected boolean isFaceSturdy(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return !properties.isAir && properties.hasCollision && !properties.replaceable && getFluidState(state).isEmpty();
    }

    public static class Properties {
        ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean isAir;
        boolean replaceable;

        private Properties() {}

        public static Properties of() {
            return new Properties();
        }

        /** A copy of the block's properties, without its id. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties src = block.properties, p = new Properties();
            p.hasCollision = src.hasCollision;
            p.isAir = src.isAir;
            p.replaceable = src.replaceable;
            return p;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() { return id; }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties noOcclusion() {
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties randomTicks() {
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }
    }
}
