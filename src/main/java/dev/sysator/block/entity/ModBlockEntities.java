/*
 * Registers block entity types under the "sysator" namespace, records each one in TYPES in
 * insertion order, and can add valid blocks to a type after registration. register builds a type
 * from a factory and a block list, puts it in the built-in block entity type registry, and then
 * stores it by name. addValidBlocks later swaps the type's validBlocks for a merged copy.
 */
package dev.sysator.block.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Registers block entity types. Types are built directly; further valid
 * blocks are added after construction by widening the {@code validBlocks}
 * set ({@link #addValidBlocks}).
 */
public final class ModBlockEntities {
    /** Every registered type, keyed by name. */
    public static final Map<String, BlockEntityType<?>> TYPES = new LinkedHashMap<>();

    public static void initialize() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends BlockEntity> BlockEntityType<T> register(String name,
                                                                      BlockEntityType.BlockEntitySupplier<T> factory,
                                                                      Block... blocks) {
        ResourceKey<BlockEntityType<?>> key = ResourceKey.create(Registries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("sysator", name));
        // Set.of rejects duplicate or null blocks with an exception, so each block may appear only
        // once in the varargs.
        BlockEntityType<T> type = (BlockEntityType<T>) new BlockEntityType(factory, Set.of(blocks));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, key, type);
        // A second registration under the same name replaces the earlier entry in TYPES.
        TYPES.put(name, type);
        return type;
    }

    /** Widens a type's valid blocks. */
    public static void addValidBlocks(BlockEntityType<?> type, Block... blocks) {
        // The existing set is copied into a HashSet because the set built by register is immutable
        // (Set.of), so it cannot be added to in place; duplicates fold away in the merge.
        Set<Block> merged = new HashSet<>(type.validBlocks);
        merged.addAll(Arrays.asList(blocks));
        type.validBlocks = merged;
    }

    private ModBlockEntities() {
    }
}
