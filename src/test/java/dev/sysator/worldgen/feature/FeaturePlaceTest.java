/*
 * The game starts once through the Fabric launcher, keeping its class loader and a command
 * function. Each test then calls a static method of Inside by reflection in that loader. Inside
 * places a configured feature either through the /place command in the StandinServer's level, or
 * directly into a fresh ServerLevel. The fresh level reads feature JSON and templates from the
 * featurepack resource plus a temp pack. Each method counts block ids in a box and returns them in
 * a map, along with integer flags such as "placed", and the outer tests assert on that map.
 */
package dev.sysator.worldgen.feature;

import dev.sysator.GameServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.GameStart;
import net.fabricmc.loader.launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.StandinServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each feature type places blocks in the stand-in server's world (mod started through the loader, mixins applied).
 * The work runs in {@link Inside}, loaded by the game class loader; the configured features other than the
 * saplings' trees come from the test's own pack (src/test/resources/featurepack, or a temp pack).
 */
class FeaturePlaceTest {
    /**
     * Set in start() and used by inside() to load Inside.
     */
    private static ClassLoader game;
    /**
     * Takes a command line and returns the server's output lines.
     */
    private static Function<String, List<String>> server;

    @TempDir
    Path temp;

    @BeforeAll
    static void start() throws Exception {
        // start() must run before any test, since both inside() and the command tests rely on
        // these two fields.
        game = Launcher.prepare(false);
        server = GameServer.start(game);
    }

    /** Runs a static method of Inside in the game class loader. */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> inside(String name, Object... args) throws Exception {
        // Loading Inside by name through the game loader gives a second copy of the class that
        // sees the game's classes. Methods are matched by name only; the public entry points have
        // names no other method shares, unlike the overloaded private helpers.
        for (Method m : Class.forName(Inside.class.getName(), true, game).getDeclaredMethods()) {
            if (m.getName().equals(name)) return (Map<String, Integer>) m.invoke(null, args);
        }
        // Reached only when no declared method has the given name.
        throw new NoSuchMethodException(name);
    }

    @Test
    void branchTreeOfTheSaplingGrowsItsFamilysBlocks() throws Exception {
        // Grows the sapling's medium riverelm tree at x 300, z -200 on the ground surface.
        Map<String, Integer> r = inside("placeTreeByCommand", "riverelm", 300, -200);
        assertEquals(1, r.get("placed"), r.toString());
        assertTrue(r.getOrDefault("sysator:riverelm_log", 0) > 0, r.toString());
        assertTrue(r.getOrDefault("sysator:riverelm_leaves", 0) > 0, r.toString());
        // The blocks the command reports as changed must equal the logs plus leaves gained, so the
        // tree placed nothing else.
        assertEquals(r.get("changed"), r.get("sysator:riverelm_log") + r.get("sysator:riverelm_leaves"), r.toString());
    }

    @Test
    void unknownFeatureIdFails() {
        // An unknown id gives a single failure line and no placement.
        assertEquals(List.of("failed: Unknown configured feature 'sysator:tree_nowhere_med'"),
                server.apply("/place feature sysator:tree_nowhere_med 0 100 0"));
    }

    @Test
    void surfaceFloraPutsPadsOnDeepWater() throws Exception {
        // The JUnit temp directory serves as the temp pack's root.
        Map<String, Integer> r = inside("placeFlora", temp.toString(), "pads");
        assertEquals(1, r.get("placed"), r.toString());
        assertTrue(r.getOrDefault("sysator:pearl_lily", 0) > 0, r.toString());
    }

    @Test
    void columnarPlantStacksReedsOnItsSoil() throws Exception {
        Map<String, Integer> r = inside("placeFlora", temp.toString(), "reeds");
        assertEquals(1, r.get("placed"), r.toString());
        assertTrue(r.getOrDefault("sysator:saltreed", 0) > 0, r.toString());
    }

    @Test
    void drapingFloraHangsVinesUnderLeaves() throws Exception {
        Map<String, Integer> r = inside("placeFlora", temp.toString(), "vines");
        assertEquals(1, r.get("placed"), r.toString());
        assertTrue(r.getOrDefault("sysator:silkwillow_vine", 0) >= 2, r.toString());
    }

    @Test
    void templateTreePlacesItsRotatedTemplateAndAMissingOneFails() throws Exception {
        Map<String, Integer> r = inside("placeTemplate", temp.toString());
        assertEquals(1, r.get("placed"), r.toString());
        assertEquals(1, r.get("rotatedRight"), r.toString());
        assertEquals(0, r.get("missingPlaced"), r.toString());
    }

    @Test
    void stippleForestPlantsTreesReadingTheLevelsRandomState() throws Exception {
        Map<String, Integer> r = inside("placeStipple", temp.toString());
        assertEquals(1, r.get("placed"), r.toString());
        assertTrue(r.getOrDefault("sysator:riverelm_log", 0) > 0, r.toString());
    }

    /** Runs in the game class loader, so the level's RandomState is the mixed one. */
    public static final class Inside {
        private Inside() {
        }

        private static StandinServer server() {
            return GameStart.start(false);
        }

        public static Map<String, Integer> placeTreeByCommand(String family, int x, int z) {
            ServerLevel level = server().level();
            // The WORLD_SURFACE heightmap gives the ground the tree is placed on.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Counting before and after and then subtracting leaves the net change per block id in
            // r; ids that only lost blocks come out negative.
            Map<String, Integer> before = count(level, x, y, z);
            List<String> out = server().apply("/place feature sysator:tree_" + family + "_med " + x + " " + y + " " + z);
            Map<String, Integer> r = count(level, x, y, z);
            before.forEach((k, v) -> r.merge(k, -v, Integer::sum));
            String line = out.get(0);
            // placed is 1 only when the first output line names the feature at exactly these
            // coordinates.
            r.put("placed", line.startsWith("Placed feature sysator:tree_" + family + "_med at " + x + ", " + y + ", " + z) ? 1 : 0);
            // The number between the last '(' and " blocks changed" is parsed; for "...(12 blocks
            // changed" that gives 12.
            r.put("changed", Integer.parseInt(line.substring(line.lastIndexOf('(') + 1, line.indexOf(" blocks changed"))));
            return r;
        }

        /** Builds the ground the flora needs high in the air of a fresh level, then places the pack's feature. */
        public static Map<String, Integer> placeFlora(String tempPack, String name) throws Exception {
            // A fresh level means blocks from earlier tests cannot show up in the counts.
            ServerLevel level = freshLevel(Path.of(tempPack));
            int x = 40, y = 200, z = 40;
            BlockState water = Blocks.WATER.defaultBlockState();
            // Each setup covers a 15 by 15 square centred on (40, 40).
            for (int dx = -7; dx <= 7; dx++) {
                for (int dz = -7; dz <= 7; dz++) {
                    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                    switch (name) {
                        case "pads" -> {
                            // pads get water three deep from y to y + 2, reeds get a stone floor
                            // at y, and vines get a leaf ceiling at y + 10.
                            for (int dy = 0; dy < 3; dy++) level.setBlock(p.set(x + dx, y + dy, z + dz), water, 2);
                        }
                        case "reeds" -> level.setBlock(p.set(x + dx, y, z + dz), Blocks.STONE.defaultBlockState(), 2);
                        default -> level.setBlock(p.set(x + dx, y + 10, z + dz), block("sysator:riverelm_leaves"), 2);
                    }
                }
            }
            // The feature is placed at y + 3: just above the pads' water surface at y + 2, three
            // blocks over the reeds' stone, and seven under the vines' leaves.
            boolean placed = place(level, feature(name), new BlockPos(x, y + 3, z));
            // The counted box runs 16 blocks out on each side and from y - 8 to y + 39, covering
            // all three setups.
            Map<String, Integer> r = count(level, x, y, z);
            r.put("placed", placed ? 1 : 0);
            return r;
        }

        /** A 2x3x1 template (logs under leaves) turned clockwise about (1, 0, 0); a missing template places nothing. */
        public static Map<String, Integer> placeTemplate(String tempPack) throws Exception {
            Path pack = Path.of(tempPack);
            // The template is written before freshLevel builds the template manager over the same
            // pack, so the manager can find it in the sysatortest namespace.
            Path nbt = pack.resolve("data/sysatortest/structure/tiny.nbt");
            Files.createDirectories(nbt.getParent());
            try (OutputStream out = Files.newOutputStream(nbt)) {
                writeTinyTemplate(out);
            }
            ServerLevel level = freshLevel(pack);
            BlockPos origin = new BlockPos(60, 250, 60);
            Map<String, Integer> r = new TreeMap<>();
            r.put("placed", place(level, feature("tiny_tree"), origin) ? 1 : 0);
            BlockState log = block("sysator:riverelm_log"), leaves = block("sysator:riverelm_leaves");
            // Clockwise about pivot (1, 0, 0) sends template (x, z) to (1 - z, x - 1): (0, 0)
            // lands at offset (1, -1), which is (61, 59), and (1, 0) lands at (1, 0), which is
            // (61, 60). Logs are matched by block only, leaves by exact default state.
            boolean right = level.getBlockState(new BlockPos(61, 250, 59)).is(log.getBlock())
                    && level.getBlockState(new BlockPos(61, 251, 59)).is(log.getBlock())
                    && level.getBlockState(new BlockPos(61, 252, 59)) == leaves
                    && level.getBlockState(new BlockPos(61, 252, 60)) == leaves
                    && level.getBlockState(origin).isAir();
            r.put("rotatedRight", right ? 1 : 0);
            // The missing template goes to a separate spot, and place must return false there.
            r.put("missingPlaced", place(level, feature("missing_tree"), new BlockPos(80, 250, 80)) ? 1 : 0);
            return r;
        }

        /**
         * A stipple forest of riverelm trees in the biome found at a dry chunk; its place casts the level's
         * RandomState to the river-network holder.
         */
        public static Map<String, Integer> placeStipple(String tempPack) throws Exception {
            Path pack = Path.of(tempPack);
            ServerLevel level = freshLevel(pack);
            for (int cx = 0; cx < 64; cx++) {
                // Candidates step 112 blocks in x and -80 in z: chunk centres (8, 8), (120, -72),
                // (232, -152) and so on, up to 64 tries.
                int x = 8 + 16 * cx * 7, z = 8 - 16 * cx * 5;
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // A column is dry when WORLD_SURFACE and OCEAN_FLOOR agree, meaning no liquid
                // stands above the ground.
                if (top != level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z)) continue;
                String biome = level.getBiome(new BlockPos(x, top, z)).getRegisteredName();
                boolean same = true;
                // The eight neighbours 16 blocks away, read at their ocean-floor height, must
                // share the centre's biome.
                for (int d = -16; d <= 16 && same; d += 16) {
                    for (int e = -16; e <= 16 && same; e += 16) {
                        int t = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x + d, z + e);
                        same = biome.equals(level.getBiome(new BlockPos(x + d, t, z + e)).getRegisteredName());
                    }
                }
                if (!same) continue;
                // The forest config is written around the biome just found, then read back from
                // the temp pack by feature("forest", pack).
                String json = "{\"type\": \"sysator:stipple_forest\", \"config\": {\"biome\": \"" + biome + "\","
                        + " \"density_mul\": 1.0, \"tiers\": [{\"name\": \"under\", \"base\": 1.0, \"level\": -2.0}],"
                        + " \"species\": [{\"feature\": \"sysator:tree_riverelm_med\", \"weight\": 1.0, \"tier\": \"under\","
                        + " \"min_grove\": -2.0, \"soil\": false}]}}";
                Path file = pack.resolve("data/sysatortest/worldgen/configured_feature/forest.json");
                Files.createDirectories(file.getParent());
                Files.writeString(file, json);
                Map<String, Integer> r = new TreeMap<>();
                r.put("placed", place(level, feature("forest", pack), new BlockPos(x, top, z)) ? 1 : 0);
                // Full-height columns over a 16 by 16 area are summed, so trees are counted
                // wherever they grow.
                for (int dx = -8; dx < 8; dx++) {
                    for (int dz = -8; dz < 8; dz++) {
                        merge(r, count(level, x + dx, level.getMinY(), z + dz, 0, level.getHeight()));
                    }
                }
                return r;
            }
            // Reached only if none of the 64 candidates is both dry and uniform.
            throw new IllegalStateException("no dry chunk with one biome found");
        }

        private static ServerLevel freshLevel(Path tempPack) {
            StandinServer s = server();
            // The new level shares the server's registries, generator, RandomState and seed, but
            // gets a template manager over the test packs.
            return new ServerLevel(s.registries(), s.generator(), s.randomState(), s.seed(),
                    new StructureTemplateManager(resources(tempPack)));
        }

        private static ResourceManager resources(Path tempPack) {
            // The featurepack resource and the given temp directory are read together as server
            // data.
            return new MultiPackResourceManager(PackType.SERVER_DATA, List.of(pack("featurepack", testPack()),
                    pack("temp", tempPack)));
        }

        private static PackResources pack(String id, Path root) {
            return new PathPackResources(new PackLocationInfo(id, Component.literal(id), PackSource.DEFAULT,
                    Optional.empty()), root);
        }

        private static Path testPack() {
            try {
                // toURI and Path.of need the resource to sit on the file system.
                return Path.of(FeaturePlaceTest.class.getResource("/featurepack").toURI());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }

        private static ConfiguredFeature<?, ?> feature(String name) throws IOException {
            // Reads a feature that lives in the featurepack resource itself.
            return feature(name, testPack());
        }

        /** The pack's data/sysatortest/worldgen/configured_feature/<name>.json, decoded against the server's registries. */
        private static ConfiguredFeature<?, ?> feature(String name, Path packRoot) throws IOException {
            ResourceManager rm = resources(packRoot);
            // orElseThrow fails when the JSON file does not exist.
            try (var reader = rm.getResource(Identifier.fromNamespaceAndPath("sysatortest",
                    "worldgen/configured_feature/" + name + ".json")).orElseThrow().openAsReader()) {
                // RegistryOps with ServerRegistries resolves the ids named in the JSON against the
                // running server's registries.
                return ConfiguredFeature.DIRECT_CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, new ServerRegistries()),
                        JsonParser.parseReader(reader)).getOrThrow();
            }
        }

        /** Resolves an id in the server's loaded registries. */
        private static final class ServerRegistries implements RegistryOps.Resolver {
            @Override
            public <E> DataResult<Holder<E>> resolve(ResourceKey<? extends Registry<E>> registry, Identifier id) {
                // An unknown registry throws from lookupOrThrow, while an unknown id gives an
                // error result that names both the id and the registry.
                return server().registries().lookupOrThrow(registry).get(id).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown " + id + " in " + registry));
            }
        }

        private static boolean place(ServerLevel level, ConfiguredFeature<?, ?> feature, BlockPos pos) {
            // The fixed random seed 7 makes every placement repeat the same way.
            return feature.place(level, server().generator(), RandomSource.create(7L), pos);
        }

        private static BlockState block(String id) {
            return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
        }

        private static Map<String, Integer> count(ServerLevel level, int x, int y, int z) {
            // The box spans 33 by 33 blocks around (x, z) and 48 blocks up from y - 8.
            return count(level, x - 16, y - 8, z - 16, 33, 48);
        }

        /** Block ids counted over a box (size 0: one column of the given height). */
        private static Map<String, Integer> count(ServerLevel level, int x0, int y0, int z0, int size, int height) {
            Map<String, Integer> r = new TreeMap<>();
            // A size of 0 is raised to 1, giving a single column.
            int w = Math.max(1, size);
            for (int dx = 0; dx < w; dx++) {
                for (int dz = 0; dz < w; dz++) {
                    for (int dy = 0; dy < height; dy++) {
                        BlockState s = level.getBlockState(new BlockPos(x0 + dx, y0 + dy, z0 + dz));
                        // Air is skipped, and keys are registry ids such as sysator:riverelm_log.
                        if (!s.isAir()) r.merge(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString(), 1, Integer::sum);
                    }
                }
            }
            return r;
        }

        private static Map<String, Integer> merge(Map<String, Integer> into, Map<String, Integer> add) {
            // Counts for the same id are added, so the map grows across columns.
            add.forEach((k, v) -> into.merge(k, v, Integer::sum));
            return into;
        }

        /** The game's template NBT: size, palette (Name), blocks (pos, state), gzip'd. */
        private static void writeTinyTemplate(OutputStream raw) throws IOException {
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
                // The file is written in binary NBT: tag 10 is a compound, 9 a list, 8 a string, 3
                // an int and 0 closes a compound; the root compound has an empty name.
                out.writeByte(10);
                out.writeUTF("");
                intList(out, "size", 2, 3, 1);
                out.writeByte(9);
                out.writeUTF("palette");
                out.writeByte(10);
                out.writeInt(2);
                for (String name : new String[] {"sysator:riverelm_log", "sysator:riverelm_leaves"}) {
                    out.writeByte(8);
                    out.writeUTF("Name");
                    out.writeUTF(name);
                    out.writeByte(0);
                }
                // Each row holds x, y, z and a palette index: logs at (0, 0, 0) and (0, 1, 0),
                // leaves at (0, 2, 0) and (1, 2, 0), all inside the 2 by 3 by 1 size.
                int[][] blocks = {{0, 0, 0, 0}, {0, 1, 0, 0}, {0, 2, 0, 1}, {1, 2, 0, 1}};
                out.writeByte(9);
                out.writeUTF("blocks");
                out.writeByte(10);
                out.writeInt(blocks.length);
                for (int[] b : blocks) {
                    intList(out, "pos", b[0], b[1], b[2]);
                    out.writeByte(3);
                    out.writeUTF("state");
                    out.writeInt(b[3]);
                    out.writeByte(0);
                }
                // This end tag closes the root compound.
                out.writeByte(0);
            }
        }

        /**
         * Writes a named list of int tags: the element type, the length, then the values.
         */
        private static void intList(DataOutputStream out, String name, int... values) throws IOException {
            out.writeByte(9);
            out.writeUTF(name);
            out.writeByte(3);
            out.writeInt(values.length);
            for (int v : values) out.writeInt(v);
        }
    }
}
