/*
 * Holds thin subclasses of vanilla workstation blocks that take only a Properties argument, so
 * ModWoods can pass them as constructor references. registerInteractions looks up each family's
 * blocks in ModWoods.BLOCKS by name, so it must run after ModWoods.initialize.
 */
package dev.sysator.block;

import net.fabricmc.fabric.api.registry.CompostableRegistry;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.fabricmc.fabric.api.registry.StrippableBlockRegistry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Per-wood workstation blocks, and the strip, fire and compost settings
 * for every wood family.
 */
public final class ModWorkshop {

    /**
     * Exists so ModWoods can use CraftingTable::new as a block factory.
     */
    public static final class CraftingTable extends net.minecraft.world.level.block.CraftingTableBlock {
        public CraftingTable(BlockBehaviour.Properties p) { super(p); }
    }

    public static final class Ladder extends net.minecraft.world.level.block.LadderBlock {
        public Ladder(BlockBehaviour.Properties p) { super(p); }
    }

    public static final class Lectern extends net.minecraft.world.level.block.LecternBlock {
        public Lectern(BlockBehaviour.Properties p) { super(p); }
    }

    public static final class Furnace extends net.minecraft.world.level.block.FurnaceBlock {
        public Furnace(BlockBehaviour.Properties p) { super(p); }
    }

    public static final class BlastFurnace extends net.minecraft.world.level.block.BlastFurnaceBlock {
        public BlastFurnace(BlockBehaviour.Properties p) { super(p); }
    }

    public static final class Smoker extends net.minecraft.world.level.block.SmokerBlock {
        public Smoker(BlockBehaviour.Properties p) { super(p); }
    }

    public static final class Grindstone extends net.minecraft.world.level.block.GrindstoneBlock {
        public Grindstone(BlockBehaviour.Properties p) { super(p); }
    }

    /** Registers stripping, flammability and compost chances for every wood family. */
    public static void registerInteractions() {
        // FlammableBlockRegistry.add takes the block, then burn chance, then spread chance. Logs
        // use 5/5, planks and shapes 5/20, leaves 30/60 and bookshelves 30/20, matching the
        // vanilla oak values.
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        for (String f : ModWoods.FAMILIES) {
            var log = ModWoods.BLOCKS.get(f + "_log");
            var strippedLog = ModWoods.BLOCKS.get("stripped_" + f + "_log");
            var wood = ModWoods.BLOCKS.get(f + "_wood");
            var strippedWood = ModWoods.BLOCKS.get("stripped_" + f + "_wood");
            // Right-clicking with an axe turns a log into its stripped log, and a wood block into
            // its stripped wood.
            StrippableBlockRegistry.register(log, strippedLog);
            StrippableBlockRegistry.register(wood, strippedWood);
            for (var b : new Block[]{log, strippedLog, wood, strippedWood}) {
                fire.add(b, 5, 5);
            }
            for (String s : new String[]{"_planks", "_stairs", "_slab", "_fence", "_fence_gate"}) {
                fire.add(ModWoods.BLOCKS.get(f + s), 5, 20);
            }
            fire.add(ModWoods.BLOCKS.get(f + "_leaves"), 30, 60);
            fire.add(ModWoods.BLOCKS.get(f + "_bookshelf"), 30, 20);
            // asItem returns the BlockItem registered alongside the block. A chance of 0.3 means
            // each leaves or sapling item has a 30% chance to raise the composter level.
            CompostableRegistry.INSTANCE.add(ModWoods.BLOCKS.get(f + "_leaves").asItem(), 0.3f);
            CompostableRegistry.INSTANCE.add(ModWoods.BLOCKS.get(f + "_sapling").asItem(), 0.3f);
        }
    }

    private ModWorkshop() {}
}
