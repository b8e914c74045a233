// Stand-in for the game's block entity type constants (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockEntityTypes {
    /**
     * Each factory builds a plain BlockEntity, where the game builds the matching subclass, such
     * as a furnace's.
     */
    public static final BlockEntityType<BlockEntity> FURNACE =
            register("furnace", (pos, state) -> new BlockEntity(BlockEntityTypes.FURNACE, pos, state), Blocks.FURNACE);
    /**
     * Only oak blocks are valid for both sign types here, where the game lists every wood's signs.
     */
    public static final BlockEntityType<BlockEntity> SIGN =
            register("sign", (pos, state) -> new BlockEntity(BlockEntityTypes.SIGN, pos, state),
                    Blocks.OAK_SIGN, Blocks.OAK_WALL_SIGN);
    public static final BlockEntityType<BlockEntity> HANGING_SIGN =
            register("hanging_sign", (pos, state) -> new BlockEntity(BlockEntityTypes.HANGING_SIGN, pos, state),
                    Blocks.OAK_HANGING_SIGN, Blocks.OAK_WALL_HANGING_SIGN);
    public static final BlockEntityType<BlockEntity> BARREL =
            register("barrel", (pos, state) -> new BlockEntity(BlockEntityTypes.BARREL, pos, state), Blocks.BARREL);
    public static final BlockEntityType<BlockEntity> SMOKER =
            register("smoker", (pos, state) -> new BlockEntity(BlockEntityTypes.SMOKER, pos, state), Blocks.SMOKER);
    public static final BlockEntityType<BlockEntity> BLAST_FURNACE =
            register("blast_furnace", (pos, state) -> new BlockEntity(BlockEntityTypes.BLAST_FURNACE, pos, state),
                    Blocks.BLAST_FURNACE);
    public static final BlockEntityType<BlockEntity> LECTERN =
            register("lectern", (pos, state) -> new BlockEntity(BlockEntityTypes.LECTERN, pos, state), Blocks.LECTERN);

    private static BlockEntityType<BlockEntity> register(String name,
                                                         BlockEntityType.BlockEntitySupplier<BlockEntity> factory,
                                                         Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name),
                new BlockEntityType<>(factory, Set.of(blocks)));
    }

    private BlockEntityTypes() {
    }
}
