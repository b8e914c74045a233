/*
 * Registers, once per name in FAMILIES, a full set of wood blocks and their items under the
 * "sysator" namespace, then a fixed list of loose flora, carpet, vine, water-pad and shore blocks.
 * Each block goes into BLOCKS keyed by its bare path, and each item goes into TAB_ITEMS in
 * registration order. The private helpers split the work: registerNoItem creates and registers
 * only the block, register adds a plain BlockItem on top, and registerItem registers a custom item
 * such as a sign. initialize must run before anything reads BLOCKS by name, such as
 * ModWorkshop.registerInteractions, which would otherwise get null.
 */
package dev.sysator.block;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PlaceOnWaterBlockItem;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;

/** Wood families with their full block sets, plus loose flora and shore blocks. */
public final class ModWoods {

    /**
     * Each name is used as an identifier path, so it must be lowercase with underscores, and it
     * must be unique because the same key would be registered twice. Each family yields 25 blocks
     * and 23 items, since the four sign blocks get no block items and two sign items are added
     * instead. The array order fixes the order of TAB_ITEMS.
     */
    public static final String[] FAMILIES = {
            "titanwood", "frostpine", "emberbark", "mirewood", "prismbloom",
            "glimmerlarch", "goldbough", "brackenwood", "jadepalm", "sablewood",
            "sunpalm", "hearthoak", "silkwillow", "riverelm", "stormbark",
            "veilstem", "cloudblossom", "weirwood", "eldergold", "tidemangrove",
            "saltpine", "lagoonpalm", "sentinelcedar", "hoarfir", "palecypress",
            "glaciercypress", "stonepine", "sunfrond", "mistfern", "silverbirch",
            "quillpoplar", "ashgum", "tieredlaurel", "bloatbaobab", "strangler",
            "dragonbough", "frostcandela", "marrowwillow", "gloomoak", "cinderscrub",
            "hallwood", "boughsilver", "glasslarch", "cushionpine", "ashenspar",
            "capstalk", "spiralpine", "stoolalder", "greatcane", "quakeaspen",
            "kneecypress", "veilcedar", "jomoncedar", "heathertree", "duneferran",
            "thornspire", "doumfrond", "hangwood", "pandanleaf", "cycadstump",
            "goldhalo", "soulveil", "histbole", "dekuwood", "dwarfpine",
            "sungild_gallery", "meadowdusk_parkland", "duskmoor_holt",
            "frostpetal_steppe", "thornscrub_veld", "emberbrush_chaparral",
            "redwash_escarp", "amberreach_wood", "aldercarr_fenwood",
            "sedgemoor_carr", "mixpine_woodland", "emberfen_reedland",
            "petalfall_verge", "palewatch_taiga", "ghostcedar_march",
            "blightfringe_scrub", "sporefen_fringe", "mistcedar_cloudwood",
            "woldmargin_parkland", "duneskirt_march", "elderbough_verge",
            "wolfheath_march", "pallorbloom_march", "fangfrost_verge",
            "rimeheath_moor", "mirefrost_carr", "vesperbloom_scree",
            "palemoor_fell", "glacierfir_march", "eldpetal_eaves",
            "spiritfrost_grove", "embermarch_fringe", "frostweep_fen",
            "petalshade_vale", "rotmarch_levee", "stormpetal_verge",
            "mistrime_taiga", "borealfir_slope", "duskveld_march",
            "winterdown_fields", "scorchjade_fringe", "gildfen_reedmarch",
            "heathshade_moor", "glassfen_margin", "lavenwood_eaves",
            "emberbloom_steppe", "pinevale_march", "ashamber_scrub",
            "sootveld_fringe", "bloomshire_downs", "steppeshire_leas",
            "duskdelta_oasis", "heathermead_slopes", "amberjade_wood",
            "sporecamphor_edge", "prismvale_parkland", "glimmermoor_march",
            "bloodpetal_grove", "aurorsteppe_fringe", "goldbloom_veld"};

    // Woods whose logs glow and at what light level.
    private static final Map<String, Integer> GLOWING_LOGS =
            Map.of("goldhalo", 4);

    /**
     * Keyed by path without the namespace, for example "frostpine_planks". It also holds blocks
     * that have no item, such as the signs, wild_wheat and the water pads.
     */
    public static final Map<String, Block> BLOCKS = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so the tab lists items in the order they were registered.
     */
    public static final Set<Item> TAB_ITEMS = new LinkedHashSet<>();

    /**
     * Inside the loop the order matters: planks are registered before stairs because the stairs
     * read them back from BLOCKS, and the wood type and sign blocks must exist before the sign
     * items and block-entity hookups use them.
     */
    public static void initialize() {
        for (String f : FAMILIES) {
            // A null lookup means a normal log with plain oak-log properties. For "goldhalo" the
            // value is 4, so every state of that log emits light level 4.
            Integer glow = GLOWING_LOGS.get(f);
            if (glow == null) pillar(f + "_log");
            else { int lv = glow;
                register(f + "_log", RotatedPillarBlock::new,
                           copyOf(Blocks.OAK_LOG).lightLevel(s -> lv)); }
            pillar("stripped_" + f + "_log");
            pillar(f + "_wood");
            pillar("stripped_" + f + "_wood");
            copy(f + "_planks", Blocks.OAK_PLANKS);
            copy(f + "_leaves", Blocks.OAK_LEAVES);

            // Per-family block set and wood type, shared by the doors, gates and signs below.
            BlockSetType setType = BlockSetType.register(new BlockSetType("sysator:" + f));
            WoodType woodType = WoodType.register(new WoodType("sysator:" + f, setType));

            // This relies on the planks registered a few steps earlier in the same iteration; the
            // stairs use the planks' default state as their base state.
            Block planks = BLOCKS.get(f + "_planks");
            register(f + "_stairs", p -> new StairBlock(planks.defaultBlockState(), p), copyOf(Blocks.OAK_STAIRS));
            register(f + "_slab", SlabBlock::new, copyOf(Blocks.OAK_SLAB));
            register(f + "_fence", FenceBlock::new, copyOf(Blocks.OAK_FENCE));
            register(f + "_fence_gate", p -> new FenceGateBlock(woodType, p), copyOf(Blocks.OAK_FENCE_GATE));
            register(f + "_door", p -> new DoorBlock(setType, p), copyOf(Blocks.OAK_DOOR));
            register(f + "_trapdoor", p -> new TrapDoorBlock(setType, p), copyOf(Blocks.OAK_TRAPDOOR));
            // 30 is the number of ticks the button stays pressed, the same as vanilla wooden
            // buttons.
            register(f + "_button", p -> new ButtonBlock(setType, 30, p), copyOf(Blocks.OAK_BUTTON));
            register(f + "_pressure_plate", p -> new PressurePlateBlock(setType, p), copyOf(Blocks.OAK_PRESSURE_PLATE));
            // Only the key is stored here. A configured feature at sysator:tree_<family>_med is
            // looked up when the sapling grows.
            ResourceKey<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> treeFeat = ResourceKey.create(Registries.CONFIGURED_FEATURE,
                                Identifier.fromNamespaceAndPath("sysator", "tree_" + f + "_med"));
            // Only the plain tree slot is filled and the secondary chance is 0, so a sapling
            // always grows the one medium tree. There is no mega 2x2 variant and no
            // flower-adjacent variant.
            net.minecraft.world.level.block.grower.TreeGrower grower = new net.minecraft.world.level.block.grower.TreeGrower("sysator:" + f, 0f, java.util.Optional.empty(), java.util.Optional.empty(), java.util.Optional.of(treeFeat), java.util.Optional.empty(), java.util.Optional.empty(), java.util.Optional.empty());
            register(f + "_sapling", p -> new SaplingBlock(grower, p), copyOf(Blocks.OAK_SAPLING));

            // Sign blocks are registered without block items; the sign items are built separately.
            Block sign = registerNoItem(f + "_sign", p -> new StandingSignBlock(woodType, p), copyOf(Blocks.OAK_SIGN));
            Block wallSign = registerNoItem(f + "_wall_sign", p -> new WallSignBlock(woodType, p), copyOf(Blocks.OAK_WALL_SIGN));
            Block hangSign = registerNoItem(f + "_hanging_sign", p -> new CeilingHangingSignBlock(woodType, p), copyOf(Blocks.OAK_HANGING_SIGN));
            Block wallHangSign = registerNoItem(f + "_wall_hanging_sign", p -> new WallHangingSignBlock(woodType, p), copyOf(Blocks.OAK_WALL_HANGING_SIGN));
            // The sign item takes the standing and wall blocks and places whichever fits the
            // clicked face. Its key equals the standing sign's block id, and
            // useBlockDescriptionPrefix gives it the block's name. Stacks of 16 match vanilla
            // signs.
            registerItem(f + "_sign", ik -> new SignItem(sign, wallSign, new Item.Properties().setId(ik).useBlockDescriptionPrefix().stacksTo(16)));
            registerItem(f + "_hanging_sign", ik -> new net.minecraft.world.item.HangingSignItem(hangSign, wallHangSign, new Item.Properties().setId(ik).useBlockDescriptionPrefix().stacksTo(16)));
            // Let the vanilla sign block entities accept these sign blocks.
            dev.sysator.block.entity.ModBlockEntities.addValidBlocks(net.minecraft.world.level.block.entity.BlockEntityTypes.SIGN, sign, wallSign);
            dev.sysator.block.entity.ModBlockEntities.addValidBlocks(net.minecraft.world.level.block.entity.BlockEntityTypes.HANGING_SIGN, hangSign, wallHangSign);

            // Workstations.
            register(f + "_crafting_table", ModWorkshop.CraftingTable::new, copyOf(Blocks.CRAFTING_TABLE));
            // The barrel and lectern are kept in locals so they can be added to the vanilla
            // block-entity types below.
            Block barrel = register(f + "_barrel", net.minecraft.world.level.block.BarrelBlock::new, copyOf(Blocks.BARREL));
            register(f + "_bookshelf", Block::new, copyOf(Blocks.BOOKSHELF));
            register(f + "_ladder", ModWorkshop.Ladder::new, copyOf(Blocks.LADDER));
            Block lectern = register(f + "_lectern", ModWorkshop.Lectern::new, copyOf(Blocks.LECTERN));
            register(f + "_composter", net.minecraft.world.level.block.ComposterBlock::new, copyOf(Blocks.COMPOSTER));
            // Let the vanilla barrel and lectern block entities accept these blocks.
            dev.sysator.block.entity.ModBlockEntities.addValidBlocks(net.minecraft.world.level.block.entity.BlockEntityTypes.BARREL, barrel);
            dev.sysator.block.entity.ModBlockEntities.addValidBlocks(net.minecraft.world.level.block.entity.BlockEntityTypes.LECTERN, lectern);
        }

        // Everything from here on is registered a single time, outside the per-family loop.
        copy("rotbloom_block", Blocks.NETHER_WART_BLOCK);

        // Flora.
        register("spirit_lantern", p -> new FlowerBlock(net.minecraft.world.effect.MobEffects.GLOWING, 8f, p),
                BlockBehaviour.Properties.ofFullCopy(Blocks.TORCHFLOWER).lightLevel(s -> 10));
        // No item is registered, so this crop-like block can only appear when placed by code.
        registerNoItem("wild_wheat", WildWheatBlock::new, BlockBehaviour.Properties.ofFullCopy(Blocks.WHEAT));
        // Carpets.
        register("heather", net.minecraft.world.level.block.CarpetBlock::new, copyOf(Blocks.MOSS_CARPET));
        register("thrift", net.minecraft.world.level.block.CarpetBlock::new, copyOf(Blocks.MOSS_CARPET));
        register("rot_creep", net.minecraft.world.level.block.CarpetBlock::new, copyOf(Blocks.MOSS_CARPET));
        // Flowers.
        register("elanor", p -> new FlowerBlock(net.minecraft.world.effect.MobEffects.REGENERATION, 6f, p), copyOf(Blocks.DANDELION));
        register("simbelmyne", p -> new FlowerBlock(net.minecraft.world.effect.MobEffects.REGENERATION, 6f, p), copyOf(Blocks.OXEYE_DAISY));

        // Loose block names share one registry with the family names, so "weirwood_sap" must not
        // collide with anything the "weirwood" family produces.
        copy("weirwood_sap", Blocks.OAK_WOOD);
        // Vines.
        register("silkwillow_vine", Block::new, copyOf(Blocks.VINE));
        // Soulveil's vines give off light.
        register("soulveil_vine", Block::new, copyOf(Blocks.VINE).lightLevel(s -> 7));
        register("hangwood_vine", Block::new, copyOf(Blocks.VINE));
        // A constant light level of 6 applies to every state of this block.
        register("histbole_sap", Block::new, copyOf(Blocks.OAK_WOOD).lightLevel(s -> 6));
        // A pillar block that uses deepslate properties, so it gets an axis and stone-like
        // hardness instead of wood.
        register("archspire_bark", RotatedPillarBlock::new, copyOf(Blocks.DEEPSLATE));

        // Water pads: blocks without default items, placed on water by their own items.
        Block pearlLily = registerNoItem("pearl_lily", WaterPadBlock::new, copyOf(Blocks.LILY_PAD));
        registerItem("pearl_lily", ik -> new PlaceOnWaterBlockItem(pearlLily, new Item.Properties().setId(ik).useBlockDescriptionPrefix()));
        Block wrackMat = registerNoItem("wrack_mat", WaterPadBlock::new, copyOf(Blocks.LILY_PAD));
        registerItem("wrack_mat", ik -> new PlaceOnWaterBlockItem(wrackMat, new Item.Properties().setId(ik).useBlockDescriptionPrefix()));

        // Shores.
        register("saltreed", Block::new, copyOf(Blocks.VINE));
        // Built on seagrass properties, so it is meant to sit underwater.
        register("anemone", dev.sysator.block.WaterPlantBlock::new, copyOf(Blocks.SEAGRASS));
        register("mangral_root", Block::new, copyOf(Blocks.VINE));

        // Last of the loose blocks; like the other vine-based entries it is a plain Block with
        // copied properties only.
        register("seastack_ivy", Block::new, copyOf(Blocks.VINE));
    }

    /**
     * ofFullCopy returns a new Properties object on each call, so changes such as lightLevel on
     * one result do not affect the source block or other copies.
     */
    private static BlockBehaviour.Properties copyOf(Block from) {
        return BlockBehaviour.Properties.ofFullCopy(from);
    }

    /**
     * Uses oak-log properties with a rotated pillar, giving the block an axis state, for the logs
     * and wood variants.
     */
    private static void pillar(String name) {
        register(name, RotatedPillarBlock::new, BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LOG));
    }

    private static void copy(String name, Block from) {
        register(name, Block::new, BlockBehaviour.Properties.ofFullCopy(from));
    }

    /**
     * Registers the block, then a BlockItem under the same path in the item registry, and adds
     * that item to the tab. It returns the block and not the item.
     */
    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties props) {
        Block block = registerNoItem(name, factory, props);
        var itemKey = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("sysator", name));
        BlockItem item = new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix());
        Registry.register(BuiltInRegistries.ITEM, itemKey, item);
        TAB_ITEMS.add(item);
        return block;
    }

    /** Registers a block without a block item. */
    private static Block registerNoItem(String name, Function<BlockBehaviour.Properties, Block> factory,
                                        BlockBehaviour.Properties props) {
        // The id is set on the properties before the factory runs, because the block constructor
        // reads it from them.
        var blockKey = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("sysator", name));
        Block block = factory.apply(props.setId(blockKey));
        // The stored value is the instance returned by the registry, and the same block is
        // returned to the caller.
        BLOCKS.put(name, Registry.register(BuiltInRegistries.BLOCK, blockKey, block));
        return block;
    }

    /** Registers an item built by the given factory under the mod namespace and adds it to the tab. */
    private static <T extends Item> T registerItem(String name, Function<ResourceKey<Item>, T> factory) {
        // The factory receives the key so it can call setId on its own Item.Properties before the
        // item is built.
        var itemKey = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("sysator", name));
        T item = Registry.register(BuiltInRegistries.ITEM, itemKey, factory.apply(itemKey));
        TAB_ITEMS.add(item);
        return item;
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private ModWoods() {}
}
