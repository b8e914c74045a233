/*
 * Builds three creative tabs, natural, building and decoration, from the block maps filled by the
 * wood, stone and ground initializers. Each block's registry name is tested by a predicate:
 * decoration and natural use suffix or exact-name tests, and building takes whatever both reject.
 * Tab contents come from a lambda that walks the maps when the tab is built, skips blocks with no
 * item and repeated items, and appends entity items to natural and boat items to building. Icons
 * are looked up eagerly, so initialize must run after the woods and stones are registered.
 */
package dev.sysator.block;

import dev.sysator.Sysator;
import dev.sysator.entity.ModBoats;
import dev.sysator.entity.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Three creative tabs over every mod block. Membership is a pure function of the block's
 * registry name: suffixes and a few explicit names decide the tab.
 */
public final class ModCreativeTabs {

	/** Decoration: doors, trapdoors, gates, buttons, pressure plates and signs. */
	private static final String[] DECOR_SUFFIX = {
			"_door", "_trapdoor", "_fence_gate", "_button", "_pressure_plate",
			"_sign", "_wall_sign", "_hanging_sign", "_wall_hanging_sign"
	};

	/** Natural: wood sets, plants and the raw stone and ground blocks. */
	private static final String[] NATURAL_SUFFIX = {"_log", "_wood", "_leaves", "_sapling"};
	/**
	 * Whole names that count as natural even though no suffix matches.
	 */
	private static final String[] NATURAL_EXTRA = {
			"spirit_lantern", "rotbloom_block", "wild_wheat", "heather", "thrift", "rot_creep",
			"elanor", "simbelmyne", "weirwood_sap", "silkwillow_vine", "soulveil_vine",
			"hangwood_vine", "histbole_sap", "archspire_bark", "pearl_lily", "wrack_mat",
			"saltreed", "anemone", "mangral_root", "seastack_ivy"
	};

	/**
	 * Returns at the first matching suffix; an empty array gives false.
	 */
	private static boolean endsWithAny(String name, String[] suffixes) {
		for (String s : suffixes) {
			if (name.endsWith(s)) return true;
		}
		return false;
	}

	private static boolean isDecoration(String name) {
		return endsWithAny(name, DECOR_SUFFIX);
	}

	/** Wood sets, plants, and the bare stone and ground family blocks. */
	private static boolean isNatural(String name) {
		// Stone and ground family names match only exactly, so aetherstone is natural but
		// aetherstone_bricks or aetherstone_coal_ore fall to building.
		if (endsWithAny(name, NATURAL_SUFFIX)) return true;
		for (String s : NATURAL_EXTRA) if (name.equals(s)) return true;
		for (String fam : ModStones.FAMILIES) if (name.equals(fam)) return true;
		for (String g : ModGround.FAMILIES) if (name.equals(g)) return true;
		return false;
	}

	/** Everything not claimed by the other two tabs. */
	private static boolean isBuilding(String name) {
		return !isDecoration(name) && !isNatural(name);
	}

	/**
	 * Wood, then stone, then ground entries; this order is the order items appear in each tab. A
	 * new list is built on every call.
	 */
	private static List<Map.Entry<String, Block>> allBlocks() {
		List<Map.Entry<String, Block>> out = new ArrayList<>();
		out.addAll(ModWoods.BLOCKS.entrySet());
		out.addAll(ModStones.BLOCKS.entrySet());
		out.addAll(ModGround.BLOCKS.entrySet());
		return out;
	}

	private static CreativeModeTab.DisplayItemsGenerator filtered(
			Predicate<String> keep, boolean withEntities, boolean withBoats) {
		return (params, output) -> {
			Set<Item> seen = new HashSet<>(); // each item is listed once
			for (Map.Entry<String, Block> e : allBlocks()) {
				if (!keep.test(e.getKey())) continue;
				Item item = e.getValue().asItem();
				// Blocks whose asItem is AIR have no item to show, and the seen set stops a second
				// block that shares an item from adding another stack.
				if (item == Items.AIR || !seen.add(item)) continue;
				output.accept(new ItemStack(item));
			}
			// Shares the seen set, so an entity or boat item already listed from a block is not
			// added again.
			if (withEntities) {
				for (Item item : ModEntities.TAB_ITEMS) {
					if (seen.add(item)) output.accept(new ItemStack(item));
				}
			}
			if (withBoats) {
				for (Item item : ModBoats.TAB_ITEMS) {
					if (seen.add(item)) output.accept(new ItemStack(item));
				}
			}
		};
	}

	private static void register(String path, Predicate<String> keep, String iconBlock) {
		// The icon is searched in woods first, then stones; a ground block name cannot serve as an
		// icon.
		Block icon = ModWoods.BLOCKS.containsKey(iconBlock)
				? ModWoods.BLOCKS.get(iconBlock) : ModStones.BLOCKS.get(iconBlock);
		if (icon == null || icon.asItem() == Items.AIR) {
			throw new IllegalStateException("ModCreativeTabs: icon block '" + iconBlock
					+ "' for tab '" + path + "' is missing or has no item");
		}
		CreativeModeTab tab = FabricCreativeModeTab.builder()
				.title(Component.translatable("itemGroup.sysator." + path))
				.icon(() -> new ItemStack(icon))
				.displayItems(filtered(keep, "natural".equals(path), "building".equals(path)))
				.build();
		// The id is sysator:<path>, and the title needs a lang entry itemGroup.sysator.<path>.
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
				Identifier.fromNamespaceAndPath(Sysator.MOD_ID, path), tab);
	}

	public static void initialize() {
		register("natural", ModCreativeTabs::isNatural, "titanwood_log");
		register("building", ModCreativeTabs::isBuilding, "aetherstone_bricks");
		register("decoration", ModCreativeTabs::isDecoration, "titanwood_door");
	}

	private ModCreativeTabs() {
	}
}
