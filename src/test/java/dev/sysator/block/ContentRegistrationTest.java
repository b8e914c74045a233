/*
 * Registers the mod's block families, workshop interactions and creative tabs once per JVM, then
 * reads back the global registries and the Fabric strip, fire and compost registries to check what
 * registration left in them. Every lookup goes by id in the sysator namespace, so renaming a block
 * breaks these tests by name.
 */
package dev.sysator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.registry.CompostableRegistry;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.fabricmc.fabric.api.registry.StrippableBlockRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Blocks, items, block-entity acceptance, strip/fire/compost entries, creative tabs. */
class ContentRegistrationTest {

    @BeforeAll
    static void register() {
        // Registration is once per JVM: another test class may already have run it.
        if (ModWoods.BLOCKS.isEmpty()) {
            ModWoods.initialize();
            ModStones.initialize();
            ModGround.initialize();
            ModWorkshop.registerInteractions();
        }
        // The tabs have their own guard, because a filled block map says nothing about whether the
        // tabs were registered.
        if (BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("decoration")) == null) {
            ModCreativeTabs.initialize();
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("sysator", path);
    }

    private static Block block(String name) {
        return BuiltInRegistries.BLOCK.getValue(id(name));
    }

    @Test
    void registersEveryFamily() {
        // These are exact counts, so adding or removing a single block from a family fails here.
        assertEquals(3145, ModWoods.BLOCKS.size());
        assertEquals(1653, ModStones.BLOCKS.size());
        assertEquals(9, ModGround.BLOCKS.size());
        // assertSame checks identity: the family map and the registry hold the same block object.
        assertSame(ModStones.BLOCKS.get("coldgranite_redstone_ore"), block("coldgranite_redstone_ore"));
        // The block's item is the item registered under the same id.
        assertSame(BuiltInRegistries.ITEM.getValue(id("pearlsand")), block("pearlsand").asItem());
    }

    @Test
    void logsStripAndBurnLeavesCompost() {
        // Logs and woods strip to their stripped form, and a stripped log has no entry of its own,
        // so stripping stops after one step.
        assertSame(block("stripped_goldbloom_veld_log"), StrippableBlockRegistry.getStripped(block("goldbloom_veld_log")));
        assertSame(block("stripped_titanwood_wood"), StrippableBlockRegistry.getStripped(block("titanwood_wood")));
        assertNull(StrippableBlockRegistry.getStripped(block("stripped_titanwood_log")));
        // Fabric's entry holds the burn and spread chances, 30 and 60 for leaves; doors get no
        // entry at all.
        assertEquals(new FlammableBlockRegistry.Entry(30, 60),
                FlammableBlockRegistry.getDefaultInstance().get(block("titanwood_leaves")));
        assertNull(FlammableBlockRegistry.getDefaultInstance().get(block("titanwood_door")));
        // The 0.3 is the chance that composting the sapling raises the composter's level.
        assertEquals(0.3f, CompostableRegistry.INSTANCE.get(block("frostpine_sapling").asItem()));
    }

    @Test
    void signBlocksGiveTheirSignItem() {
        Item sign = BuiltInRegistries.ITEM.getValue(id("hoarfir_sign"));
        assertInstanceOf(SignItem.class, sign);
        // The standing sign and the wall sign share one item, and the wall hanging sign gives the
        // hanging sign item.
        assertSame(sign, block("hoarfir_sign").asItem());
        assertSame(sign, block("hoarfir_wall_sign").asItem());
        assertSame(BuiltInRegistries.ITEM.getValue(id("hoarfir_hanging_sign")), block("hoarfir_wall_hanging_sign").asItem());
        // wild_wheat has no item, so asItem yields air.
        assertSame(Items.AIR, block("wild_wheat").asItem());
    }

    @Test
    void vanillaBlockEntitiesAcceptFamilyBlocks() {
        assertTrue(BlockEntityTypes.FURNACE.isValid(block("tufa_furnace").defaultBlockState()));
        assertTrue(BlockEntityTypes.SMOKER.isValid(block("tufa_smoker").defaultBlockState()));
        // Acceptance is per type: the smoker block is valid for the smoker type but not for the
        // furnace type.
        assertFalse(BlockEntityTypes.FURNACE.isValid(block("tufa_smoker").defaultBlockState()));
        assertTrue(BlockEntityTypes.SIGN.isValid(block("titanwood_wall_sign").defaultBlockState()));
        assertTrue(BlockEntityTypes.LECTERN.isValid(block("hangwood_lectern").defaultBlockState()));
    }

    @Test
    void decorationTabListsDoorsGatesAndSigns() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("decoration"));
        // getDisplayItems below reads what this call builds.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        List<Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        // Per family: fence gate, door, trapdoor, button, pressure plate, sign, hanging sign.
        assertEquals(125 * 7, items.size());
        // The first item is titanwood's fence gate, so titanwood's family comes first and the gate
        // comes first within each family.
        assertSame(block("titanwood_fence_gate").asItem(), items.get(0));
        assertTrue(items.contains(BuiltInRegistries.ITEM.getValue(id("titanwood_hanging_sign"))));
        // Planks must not appear in this tab.
        assertFalse(items.contains(block("titanwood_planks").asItem()));
        assertSame(block("titanwood_door").asItem(), tab.getIconItem().getItem());
    }
}
