/*
 * Registers nine ground blocks, each with a matching block item, and records them by name in
 * BLOCKS in registration order. Sands and gravels are falling blocks built from a dust colour and
 * a full copy of vanilla sand or gravel properties; silt and peat are plain blocks copying clay
 * and mud.
 */
package dev.sysator.block;

import dev.sysator.Sysator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Ground blocks: falling sands and gravels with their own dust colours, plus silt and peat.
 */
public final class ModGround {

	/** Names of the ground blocks. */
	public static final String[] FAMILIES = {
			"pearlsand", "frostshell_grit", "blacksand", "bonesand", "coralsand",
			"shingle", "river_gravel",
			"silt", "peat"
	};

	/** Registered ground blocks by name. */
	public static final Map<String, Block> BLOCKS = new LinkedHashMap<>();

	/**
	 * Call order sets the order of BLOCKS, and so the order in which these blocks appear in the
	 * natural tab, where FAMILIES admits them by exact name.
	 */
	public static void initialize() {
		sand("pearlsand", 15260886);
		pebbles("frostshell_grit", 13029590);
		sand("blacksand", 2894384);
		sand("bonesand", 14867140);
		sand("coralsand", 15652548);
		pebbles("shingle", 8420986);
		pebbles("river_gravel", 9339506);
		register("silt", Block::new, BlockBehaviour.Properties.ofFullCopy(Blocks.CLAY));
		register("peat", Block::new, BlockBehaviour.Properties.ofFullCopy(Blocks.MUD));
	}

	/**
	 * The dust colour is passed as a packed integer into ColorRGBA; properties start as a full
	 * copy of vanilla sand.
	 */
	private static void sand(String name, int dust) {
		register(name, p -> new SandBlock(new ColorRGBA(dust), p), BlockBehaviour.Properties.ofFullCopy(Blocks.SAND));
	}

	private static void pebbles(String name, int dust) {
		register(name, p -> new ColoredFallingBlock(new ColorRGBA(dust), p), BlockBehaviour.Properties.ofFullCopy(Blocks.GRAVEL));
	}

	/**
	 * The block key is set on the properties before the factory builds the block, and the item
	 * shares the block's name and uses its description key. BLOCKS receives the value that
	 * Registry.register returns.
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

	private ModGround() {
	}
}
