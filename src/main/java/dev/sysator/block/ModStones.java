/*
 * Registers the stone families: for each name in FAMILIES it creates four cube tiers, each with
 * stairs, slab and wall, then five workshop blocks and eight ores, every one with a block item.
 * Each block is stored by name in BLOCKS in registration order, which the creative tabs later
 * read. The furnace, blast furnace and smoker blocks are also passed to
 * ModBlockEntities.addValidBlocks against the matching vanilla block entity types.
 */
package dev.sysator.block;

import dev.sysator.Sysator;
import dev.sysator.block.entity.ModBlockEntities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Stone families. Each family gets four tiers (raw, cobbled, bricks, polished) with stairs,
 * slabs and walls, a set of workshop blocks, and its own ores cloned from the vanilla ones.
 */
public final class ModStones {

	/** Names of the stone families. */
	public static final String[] FAMILIES = {
			"aetherstone", "frostmarble", "gloomslate", "chalkstone", "cinderbasalt", "ochrestone",
			"auroralite", "cragstone", "dunestone", "gildenrock", "skystone", "blightstone",
			"shellstone", "seaslate", "saltstone", "tufa",
			"gildedscarp_steppe", "duskveil_crags", "charscarp_mesa", "aurorcrag_fell",
			"polarveil_col", "skyshelf_neve", "gloamgild_scarp", "verdspire_scree",
			"dracoglass_rim", "rimecrag_shelf", "duskmesa_rim", "cinderdune_waste",
			"prismfell_slope", "pyroscar_mesa", "wealdstone", "mossgrit", "downstone", "eldmarble",
			"blossomarl",
			"bloodshale", "weepshale", "heathgrit", "moorflint", "mistquartz", "prismarl",
			"scorchtuff", "savanngrit", "sootgrit", "fenshale", "histshale", "mortstone", "jadestone",
			"sporeschist", "stormgneiss", "weirmarble", "wolfgranite", "cedarslate", "ghostflint",
			"taigagneiss", "rimegranite", "coldgranite"
	};

	/** Registered stone blocks by name. */
	public static final Map<String, Block> BLOCKS = new LinkedHashMap<>();

	/**
	 * Per family that is 16 tier blocks, 5 workshop blocks and 8 ores, 29 in all; with 57 families
	 * BLOCKS ends with 1653 entries. For s = tufa the tiers yield tufa, cobbled_tufa, tufa_bricks
	 * and polished_tufa, while the bricks tier uses stem tufa_brick, giving tufa_brick_stairs
	 * rather than tufa_bricks_stairs.
	 */
	public static void initialize() {
		for (String s : FAMILIES) {
			// Each tier: full block name and the stem used for its stairs, slab and wall.
			String[][] tiers = {
					{s, s},
					{"cobbled_" + s, "cobbled_" + s},
					{s + "_bricks", s + "_brick"},
					{"polished_" + s, "polished_" + s}
			};
			for (String[] t : tiers) {
				String block = t[0];
				String stem = t[1];
				// The cube is registered first because the stairs are built from its default block
				// state.
				Block cube = register(block, Block::new, copyOf(Blocks.STONE));
				register(stem + "_stairs", p -> new StairBlock(cube.defaultBlockState(), p), copyOf(Blocks.STONE));
				register(stem + "_slab", SlabBlock::new, copyOf(Blocks.STONE));
				register(stem + "_wall", WallBlock::new, copyOf(Blocks.STONE));
			}
			// Workshop blocks made of this stone.
			Block furnace = register(s + "_furnace", ModWorkshop.Furnace::new, copyOf(Blocks.FURNACE));
			Block blast = register(s + "_blast_furnace", ModWorkshop.BlastFurnace::new, copyOf(Blocks.BLAST_FURNACE));
			Block smoker = register(s + "_smoker", ModWorkshop.Smoker::new, copyOf(Blocks.SMOKER));
			register(s + "_stonecutter", StonecutterBlock::new, copyOf(Blocks.STONECUTTER));
			register(s + "_grindstone", ModWorkshop.Grindstone::new, copyOf(Blocks.GRINDSTONE));
			// Let the vanilla furnace block entity types accept the new furnace blocks.
			ModBlockEntities.addValidBlocks(BlockEntityTypes.FURNACE, furnace);
			ModBlockEntities.addValidBlocks(BlockEntityTypes.BLAST_FURNACE, blast);
			ModBlockEntities.addValidBlocks(BlockEntityTypes.SMOKER, smoker);

			// Ores set in this stone, copying the vanilla ore properties and experience drops.
			if (!s.equals("stone")) {
				// Ores with an xp provider become DropExperienceBlock; UniformInt.of(0, 2) yields
				// 0, 1 or 2 experience, inclusive at both ends. Passing null, as for copper, gold
				// and iron, gives a plain Block.
				registerOre(s + "_coal_ore", Blocks.COAL_ORE, UniformInt.of(0, 2));
				registerOre(s + "_copper_ore", Blocks.COPPER_ORE, null);
				registerOre(s + "_diamond_ore", Blocks.DIAMOND_ORE, UniformInt.of(3, 7));
				registerOre(s + "_emerald_ore", Blocks.EMERALD_ORE, UniformInt.of(3, 7));
				registerOre(s + "_gold_ore", Blocks.GOLD_ORE, null);
				registerOre(s + "_iron_ore", Blocks.IRON_ORE, null);
				registerOre(s + "_lapis_ore", Blocks.LAPIS_ORE, UniformInt.of(2, 5));
				// Redstone ore uses RedStoneOreBlock instead of registerOre so it keeps vanilla
				// redstone ore behaviour.
				register(s + "_redstone_ore", RedStoneOreBlock::new, copyOf(Blocks.REDSTONE_ORE));
			}
		}
	}

	/**
	 * Chooses the block class by whether an xp provider is given.
	 */
	private static void registerOre(String name, Block vanilla, IntProvider xp) {
		if (xp == null) {
			register(name, Block::new, copyOf(vanilla));
		} else {
			register(name, p -> new DropExperienceBlock(xp, p), copyOf(vanilla));
		}
	}

	/**
	 * Each call builds a new Properties from the source block, so the id that register sets on it
	 * belongs to one block only.
	 */
	private static BlockBehaviour.Properties copyOf(Block from) { return BlockBehaviour.Properties.ofFullCopy(from); }

	/**
	 * Same registration steps as in ModGround, but the result goes into this class's BLOCKS map;
	 * the returned block lets callers build on it, as the stairs and furnace registrations do.
	 */
	private static Block register(
			String name,
			Function<BlockBehaviour.Properties, Block> factory,
			BlockBehaviour.Properties props
	) {
		ResourceKey<Block> blockKey = ResourceKey.create(
				Registries.BLOCK, Identifier.fromNamespaceAndPath(Sysator.MOD_ID, name));
		Block block = factory.apply(props.setId(blockKey));
		ResourceKey<Item> itemKey = ResourceKey.create(
				Registries.ITEM, Identifier.fromNamespaceAndPath(Sysator.MOD_ID, name));
		Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(
				block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
		BLOCKS.put(name, Registry.register(BuiltInRegistries.BLOCK, blockKey, block));
		return block;
	}

	private ModStones() {
	}
}
