// Stand-in for the game's block constants (net.minecraft): plain Blocks registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

import java.util.Optional;
import java.util.function.Function;

/** The vanilla blocks sysator names: plain Blocks, LiquidBlock for water and lava, and the content stand-in classes
 * for logs, leaves, sapling, lily pad and seagrass (so their state properties and rules apply). */
public final class Blocks {
    /**
     * This grower has a zero secondary chance and only the plain oak feature; the game's oak
     * grower also picks fancy oak and bee-nest variants.
     */
    private static final TreeGrower OAK_GROWER = new TreeGrower("oak", 0.0F, Optional.empty(), Optional.empty(),
            Optional.of(ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.withDefaultNamespace("oak"))),
            Optional.empty(), Optional.empty(), Optional.empty());

    public static final Block AIR = register("air", Properties.of().air().noCollision().replaceable());
    public static final Block STONE = register("stone", Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE = register("deepslate", Properties.of().strength(3.0F, 6.0F));
    /**
     * Many hardness values differ from the game's, such as 1.0 for dirt, sand and the ores, and no
     * block here requires the correct tool for drops.
     */
    public static final Block DIRT = register("dirt", Properties.of().strength(1.0F));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().strength(1.0F));
    public static final Block SAND = register("sand", Properties.of().strength(1.0F));
    public static final Block GRAVEL = register("gravel", Properties.of().strength(1.0F));
    public static final Block CLAY = register("clay", Properties.of().strength(1.0F));
    public static final Block MUD = register("mud", Properties.of().strength(1.0F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            Properties.of().noCollision().replaceable().strength(100.0F));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            Properties.of().noCollision().replaceable().randomTicks().strength(100.0F).lightLevel(s -> 15));
    public static final Block ICE = register("ice", Properties.of().noOcclusion().randomTicks().strength(0.5F));
    public static final Block PACKED_ICE = register("packed_ice", Properties.of().strength(1.0F));
    public static final Block BLUE_ICE = register("blue_ice", Properties.of().strength(1.0F));
    public static final Block FROSTED_ICE = register("frosted_ice", Properties.of().noOcclusion().randomTicks().strength(0.5F));
    public static final Block CAVE_AIR = register("cave_air", Properties.of().air().noCollision().replaceable());
    public static final Block BARREL = register("barrel", Properties.of().strength(1.0F));
    public static final Block BLAST_FURNACE = register("blast_furnace", Properties.of().strength(1.0F));
    public static final Block BOOKSHELF = register("bookshelf", Properties.of().strength(1.0F));
    public static final Block COAL_ORE = register("coal_ore", Properties.of().strength(1.0F));
    public static final Block COMPOSTER = register("composter", Properties.of().noOcclusion().strength(0.6F));
    public static final Block COPPER_ORE = register("copper_ore", Properties.of().strength(1.0F));
    public static final Block CRAFTING_TABLE = register("crafting_table", Properties.of().strength(1.0F));
    public static final Block DANDELION = register("dandelion", Properties.of().noCollision().instabreak());
    public static final Block DIAMOND_ORE = register("diamond_ore", Properties.of().strength(1.0F));
    public static final Block EMERALD_ORE = register("emerald_ore", Properties.of().strength(1.0F));
    public static final Block FURNACE = register("furnace", Properties.of().strength(1.0F));
    public static final Block GOLD_ORE = register("gold_ore", Properties.of().strength(1.0F));
    public static final Block GRINDSTONE = register("grindstone", Properties.of().noOcclusion().strength(2.0F, 6.0F));
    public static final Block IRON_ORE = register("iron_ore", Properties.of().strength(1.0F));
    public static final Block LADDER = register("ladder", Properties.of().noOcclusion().strength(0.4F));
    public static final Block LAPIS_ORE = register("lapis_ore", Properties.of().strength(1.0F));
    public static final Block LECTERN = register("lectern", Properties.of().noOcclusion().strength(2.5F));
    public static final Block LILY_PAD = register("lily_pad", LilyPadBlock::new,
            Properties.of().noOcclusion().instabreak());
    public static final Block MOSS_CARPET = register("moss_carpet", Properties.of().noOcclusion().strength(0.1F));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", Properties.of().strength(1.0F));
    public static final Block OAK_BUTTON = register("oak_button", Properties.of().noCollision().strength(0.5F));
    public static final Block OAK_DOOR = register("oak_door", Properties.of().noOcclusion().strength(3.0F));
    public static final Block OAK_FENCE = register("oak_fence", Properties.of().noOcclusion().strength(2.0F, 3.0F));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", Properties.of().noOcclusion().strength(2.0F, 3.0F));
    public static final Block OAK_HANGING_SIGN = register("oak_hanging_sign", Properties.of().noCollision().strength(1.0F));
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new,
            Properties.of().noOcclusion().randomTicks().strength(0.2F));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new,
            Properties.of().strength(1.0F));
    public static final Block OAK_PLANKS = register("oak_planks", Properties.of().strength(1.0F));
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", Properties.of().noCollision().strength(0.5F));
    public static final Block OAK_SAPLING = register("oak_sapling", p -> new SaplingBlock(OAK_GROWER, p),
            Properties.of().noCollision().randomTicks().instabreak());
    public static final Block OAK_SIGN = register("oak_sign", Properties.of().noCollision().strength(1.0F));
    public static final Block OAK_SLAB = register("oak_slab", Properties.of().noOcclusion().strength(2.0F, 3.0F));
    public static final Block OAK_STAIRS = register("oak_stairs", Properties.of().noOcclusion().strength(2.0F, 3.0F));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", Properties.of().noOcclusion().strength(3.0F));
    public static final Block OAK_WALL_HANGING_SIGN = register("oak_wall_hanging_sign", Properties.of().noCollision().strength(1.0F));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", Properties.of().noCollision().strength(1.0F));
    public static final Block OAK_WOOD = register("oak_wood", RotatedPillarBlock::new,
            Properties.of().strength(1.0F));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", Properties.of().noCollision().instabreak());
    public static final Block REDSTONE_ORE = register("redstone_ore", Properties.of().strength(1.0F));
    public static final Block SEAGRASS = register("seagrass", SeagrassBlock::new,
            Properties.of().noCollision().replaceable().instabreak());
    public static final Block SMOKER = register("smoker", Properties.of().strength(1.0F));
    public static final Block STONECUTTER = register("stonecutter", Properties.of().noOcclusion().strength(3.5F));
    public static final Block TORCHFLOWER = register("torchflower", Properties.of().noCollision().instabreak());
    public static final Block VINE = register("vine", Properties.of().noCollision().replaceable().randomTicks().strength(0.2F));
    public static final Block WHEAT = register("wheat", Properties.of().noCollision().randomTicks().instabreak());

    private Blocks() {}

    /**
     * Every block made through this overload is a plain Block with no state properties. Doors,
     * stairs, slabs, signs, crops and the like carry none of the facing, half or age properties
     * they have in the game. Grass has no snowy state, sand and gravel do not fall, and ice does
     * not melt.
     */
    private static Block register(String name, Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
