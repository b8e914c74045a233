package dev.sysator.probe;

import dev.sysator.block.ModGround;
import dev.sysator.block.ModStones;
import dev.sysator.block.ModWoods;
import dev.sysator.worldgen.ContinentalGraph;
import dev.sysator.worldgen.DrainageNetwork;
import dev.sysator.worldgen.GeologyField;
import dev.sysator.worldgen.SysatorWorldgen;
import dev.sysator.worldgen.RiverNetwork;
import dev.sysator.worldgen.TopologyConfig;
import dev.sysator.worldgen.TopologyField;
import dev.sysator.worldgen.feature.StippleForestFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * A sysator world generator booted without a running game, for sampling terrain, water and
 * biomes.
 *
 * <p>The boot of the built-in registries is process-global: it runs once per JVM under one
 * lock. The built-in registries are thawed, the mod registrations run, and the registries are
 * rebound and frozen again. A failed boot is latched and rethrown on every later attempt.
 */
public final class Headless implements AutoCloseable {

    /**
     * Guards booted and bootFailure. Both are only touched by open and close while holding this
     * lock.
     */
    private static final Object LOCK = new Object();
    private static boolean booted;
    private static Throwable bootFailure;

    /** Number of blocks above the floor scanned for water in {@link #waterTop}. */
    static final int WATER_SCAN = 96;

    private final long seed;
    private final ChunkGenerator gen;
    private final RandomState rs;
    private final LevelHeightAccessor lha;
    private final RiverNetwork net;
    private final TopologyField topo;
    private final GeologyField geo;
    private final Aquifer aquifer;
    private final ContinentalGraph cont;
    private final DrainageNetwork drain;
    private final int sub;
    private final int seaLevel;
    private final int minY;
    private final int height;
    private final int tagSets;
    private final String[] biomeIds;
    private final int[][] biomeColors; // per id: {grass, foliage, water, sky}, -1 = vanilla default
    private final Map<ResourceKey<Biome>, Integer> biomeIndex;

    /**
     * Volatile so that checkOpen, which runs without the lock and possibly on parallel stream
     * threads, sees a close made by another thread.
     */
    private volatile boolean closed;

    private Headless(long seed, ChunkGenerator gen, RandomState rs, RiverNetwork net,
            TopologyField topo, GeologyField geo, Aquifer aquifer, ContinentalGraph cont,
            DrainageNetwork drain, int sub, int seaLevel, int tagSets,
            String[] biomeIds, int[][] biomeColors, Map<ResourceKey<Biome>, Integer> biomeIndex) {
        this.seed = seed;
        this.gen = gen;
        this.rs = rs;
        // Built from the generator's own floor and depth, and passed to getBaseHeight with the
        // RandomState.
        this.lha = LevelHeightAccessor.create(gen.getMinY(), gen.getGenDepth());
        this.net = net;
        this.topo = topo;
        this.geo = geo;
        this.aquifer = aquifer;
        this.cont = cont;
        this.drain = drain;
        this.sub = sub;
        this.seaLevel = seaLevel;
        this.minY = gen.getMinY();
        this.height = gen.getGenDepth();
        this.tagSets = tagSets;
        this.biomeIds = biomeIds;
        this.biomeColors = biomeColors;
        this.biomeIndex = biomeIndex;
    }

    /**
     * Boot (once per JVM) and build a generator for the given seed.
     *
     * @param packDirs resource roots: directories are used as they are, anything else is treated
     *     as a jar and extracted into a cache directory.
     */
    public static Headless open(long seed, List<Path> packDirs) {
        synchronized (LOCK) {
            bootOnce();
            try {
                return build(seed, packDirs);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Runs the boot once per JVM; a failed boot rethrows its cause on every later call
     *  instead of running the registrations again. */
    private static void bootOnce() {
        // The boot is marked done only after bootSteps returns normally. A failure is latched
        // first, so later calls rethrow it wrapped instead of registering the mod content twice.
        if (booted) return;
        if (bootFailure != null) {
            throw new IllegalStateException("Headless boot failed earlier in this JVM", bootFailure);
        }
        try {
            bootSteps();
        } catch (Throwable t) {
            bootFailure = t;
            throw t;
        }
        booted = true;
    }

    private static void bootSteps() {
        // The order matters. Vanilla bootstrap runs first, the registries are thawed before any
        // mod registration, and they are refrozen only after all four initialize calls.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        thawBuiltIns();
        SysatorWorldgen.initialize();
        ModWoods.initialize();
        ModStones.initialize();
        ModGround.initialize();
        refreezeBuiltIns();

        // Fail if the mod registrations did not reach the built-in registries.
        if (BuiltInRegistries.FEATURE
                .getOptional(Identifier.fromNamespaceAndPath("sysator", "columnar_plant"))
                .isEmpty()
                || BuiltInRegistries.BLOCK
                .getOptional(Identifier.fromNamespaceAndPath("sysator", "seaslate"))
                .isEmpty()) {
            throw new IllegalStateException("registration did not bind — see thaw/refreeze");
        }
    }

    private static Headless build(long seed, List<Path> packDirs) throws IOException {
        // Overworld ChunkGenerator from the normal world preset.
        List<PackResources> packs = new ArrayList<>();
        // The vanilla pack is listed first. The first given root gets the id "sysator", and the
        // later ones get "sysator_overlay_1", "sysator_overlay_2", and so on, so that every id
        // is distinct.
        packs.add(ServerPacksSource.createVanillaPackSource());
        int i = 0;
        for (Path dir : packDirs) {
            Path pack = Files.isDirectory(dir) ? dir : extractJar(dir);
            String id = (i == 0) ? "sysator" : "sysator_overlay_" + i;
            packs.add(new PathPackResources(
                    new PackLocationInfo(id, Component.literal("Sysator"),
                            PackSource.BUILT_IN, Optional.empty()), pack));
            i++;
        }

        ResourceManager rm = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        LayeredRegistryAccess<RegistryLayer> layers = RegistryLayer.createRegistryAccess();
        List<Registry.PendingTags<?>> pending = TagLoader.loadTagsForExistingRegistries(
                rm, layers.getLayer(RegistryLayer.STATIC));
        // Tags are applied to the static layer before the updated lookups are built.
        pending.forEach(Registry.PendingTags::apply);
        List<HolderLookup.RegistryLookup<?>> lookups =
                TagLoader.buildUpdatedLookups(layers.getAccessForLoading(RegistryLayer.WORLDGEN), pending);
        RegistryAccess.Frozen dyn = RegistryDataLoader
                .load(rm, lookups, RegistryDataLoader.WORLDGEN_REGISTRIES, Runnable::run).join();

        Registry<WorldPreset> presets = dyn.lookupOrThrow(Registries.WORLD_PRESET);
        WorldPreset preset = presets.getValue(Identifier.fromNamespaceAndPath("minecraft", "normal"));
        if (preset == null) throw new IllegalStateException("world_preset minecraft:normal missing");
        LevelStem stem = preset.overworld().orElseThrow();
        ChunkGenerator gen = stem.generator();

        // RandomState and the river network bound to it.
        RandomState rs = RandomState.create(dyn, NoiseGeneratorSettings.OVERWORLD, seed);
        RiverNetwork net = SysatorWorldgen.bind(seed, rs.router(), rs.sampler());
        // A null result means no river density function is in the router. Every field sampler
        // depends on it, so building stops here.
        if (net == null) {
            throw new IllegalStateException(
                    "bind() found no sysator:rivers density function — SYSATOR_VANILLA_NOISE kill path?");
        }

        NoiseGeneratorSettings ngs =
                ((NoiseBasedChunkGenerator) gen).generatorSettings().value();
        int sea = ngs.seaLevel();

        // Global fluid picker: lava below min(-54, sea), the default fluid at sea level above it.
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus ocean = new Aquifer.FluidStatus(sea, ngs.defaultFluid());
        // Example: with sea at 63, lava is below -54 and water is at 63 above that. With sea at
        // -60, lava is only below -60.
        Aquifer.FluidPicker global = (x, y, z) -> y < Math.min(-54, sea) ? lava : ocean;
        Aquifer aq = net.hydrology(Aquifer.createDisabled(global));

        // Topology, continental graph and drainage network for the field samplers.
        TopologyField topo = SysatorWorldgen.topologyFor(rs.sampler());
        ContinentalGraph cont = SysatorWorldgen.continentalFor(rs.sampler());
        // Without a topology field, the drainage network gets empty dials, a horizon of 16 and a
        // margin of 0.
        var dd = topo != null ? topo.config().basin().drain() : TopologyConfig.DrainDials.EMPTY;
        int horizon = topo != null ? Math.max(1, topo.config().topoHorizon()) : 16;
        // Sub-cells per continental cell. For example, 1536 cell blocks / horizon 16 = 96, and 10
        // / 16 = 0 is raised to 1. Without a continental graph it is 96. The horizon is at least
        // 1, so the division cannot be by zero.
        int sub = (cont != null && cont.cellBlocks() > 0)
                ? Math.max(1, cont.cellBlocks() / horizon) : 96;
        DrainageNetwork drain = new DrainageNetwork(
                topo, sub, dd.supportArea(), dd.rillSpan(), topo != null ? topo.marginSub() : 0);

        // Biome palette; the index follows the order of the registry stream.
        Registry<Biome> biomes = dyn.lookupOrThrow(Registries.BIOME);
        List<String> ids = new ArrayList<>();
        List<int[]> colors = new ArrayList<>();
        Map<ResourceKey<Biome>, Integer> index = new HashMap<>();
        // Holders without a key are skipped, so the palette indices stay dense and index i always
        // names ids[i] and colors[i].
        biomeHolders(biomes).forEach(ref -> {
            ResourceKey<Biome> key = ref.unwrapKey().orElse(null);
            if (key == null) return;
            index.put(key, ids.size());
            ids.add(key.identifier().toString());
            colors.add(colorsOf(ref.value()));
        });

        return new Headless(seed, gen, rs, net, topo, SysatorWorldgen.geologyFor(rs.sampler()),
                aq, cont, drain, sub, sea, pending.size(),
                ids.toArray(new String[0]), colors.toArray(new int[0][]), index);
    }

    /**
     * The biome registry's holder stream, resolved reflectively: tries {@code listElements()},
     * then {@code holders()}. If neither yields a stream, the exception lists the registry's
     * public no-arg methods.
     */
    @SuppressWarnings("unchecked")
    private static Stream<Holder.Reference<Biome>> biomeHolders(Registry<Biome> reg) {
        for (String name : new String[]{"listElements", "holders"}) {
            Object r = call(reg, Registry.class, name);
            if (r instanceof Stream<?> st) return (Stream<Holder.Reference<Biome>>) st;
        }
        throw new IllegalStateException("Registry has neither listElements() nor holders(); "
                + "public no-arg methods: " + Arrays.stream(reg.getClass().getMethods())
                        .filter(m -> m.getParameterCount() == 0)
                        .map(Method::getName).sorted().distinct().toList());
    }

    /**
     * Grass, foliage, water and sky colours of a biome's special effects as 0xRRGGBB, -1 where
     * absent. The getters are looked up reflectively under several possible names.
     */
    private static int[] colorsOf(Biome b) {
        Object fx = call(b, Biome.class, "getSpecialEffects", "specialEffects", "effects");
        // Without effects, all four channels are -1.
        if (fx == null) return new int[]{-1, -1, -1, -1};
        return new int[]{
                optColor(call(fx, null, "getGrassColorOverride", "grassColorOverride")),
                optColor(call(fx, null, "getFoliageColorOverride", "foliageColorOverride")),
                optColor(call(fx, null, "getWaterColor", "waterColor")),
                optColor(call(fx, null, "getSkyColor", "skyColor")),
        };
    }

    /** Invokes the first zero-arg method, by the given names in order, that resolves and
     *  yields a non-null value; else null. For each name, {@code declared} (if given) is tried
     *  before the target's runtime class. */
    private static Object call(Object target, Class<?> declared, String... names) {
        for (String n : names) {
            // The declared type is tried before the runtime class. A method that throws or returns
            // null falls through to the next class or name.
            for (Class<?> k : declared != null
                    ? new Class<?>[]{declared, target.getClass()} : new Class<?>[]{target.getClass()}) {
                try {
                    Method m = k.getMethod(n);
                    // setAccessible may be refused. The invoke is still attempted, since getMethod
                    // only returns public methods.
                    try { m.setAccessible(true); } catch (RuntimeException ignored) {}
                    Object v = m.invoke(target);
                    if (v != null) return v;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // missing or failing method: try the next candidate
                }
            }
        }
        return null;
    }

    private static int optColor(Object v) {
        // An Optional is unwrapped first, so Optional<Integer> and OptionalInt both reach the
        // checks below.
        if (v instanceof Optional<?> o) v = o.orElse(null);
        if (v instanceof OptionalInt oi) return oi.isPresent() ? oi.getAsInt() & 0xFFFFFF : -1;
        // The mask drops the alpha byte, for example 0xFF3F76E4 becomes 0x3F76E4. A masked colour
        // is never negative, so -1 stays free for "absent".
        if (v instanceof Integer i) return i & 0xFFFFFF;
        return -1;
    }

    /**
     * Extracts the {@code data/} tree and {@code pack.mcmeta} of a jar into a temp cache
     * directory keyed on the jar's path and modification time. A completion marker written last
     * marks a finished extraction; a directory without it is deleted and extracted again.
     * Entries resolving outside the cache directory are rejected. On a cache miss, older
     * extractions of the same jar are pruned.
     */
    static Path extractJar(Path jar) throws IOException {
        Path abs = jar.toAbsolutePath().normalize();
        long mtime = Files.getLastModifiedTime(abs).toMillis();
        Path base = Path.of(System.getProperty("java.io.tmpdir"), "sysator-atlas").toAbsolutePath().normalize();
        // The cache key is the SHA-1 of "path|mtime", so rewriting the jar changes its
        // modification time and selects a new directory.
        Path root = base.resolve(sha1(abs + "|" + mtime));
        Path marker = root.resolve(".extracted");
        if (Files.isRegularFile(marker)) {
            return root; // already extracted for this (path, mtime)
        }
        // A root without a marker is a partial extraction and is never reused.
        if (Files.exists(root)) {
            deleteTree(root); // leftover of an interrupted extraction
        }
        // Runs before the new root exists. The current root is passed as keep so it is never
        // deleted by the pruning.
        pruneStale(base, root, abs.toString());
        Files.createDirectories(root);
        try (ZipFile zf = new ZipFile(abs.toFile())) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String name = e.getName();
                // Directory entries are skipped because the parent directories are created for
                // each file.
                if (e.isDirectory() || !(name.startsWith("data/") || name.equals("pack.mcmeta"))) continue;
                // Normalizing before the startsWith check rejects names such as "data/../../x"
                // that would land outside root.
                Path dst = root.resolve(name).normalize();
                if (!dst.startsWith(root)) {
                    throw new IOException("zip entry escapes pack root: " + name);
                }
                Files.createDirectories(dst.getParent());
                try (InputStream in = zf.getInputStream(e)) {
                    // REPLACE_EXISTING lets a duplicate entry name overwrite the earlier copy
                    // instead of failing.
                    Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Marker last: its presence is what the next call trusts. Its content records the jar
        // path for pruneStale.
        Files.writeString(marker, abs.toString());
        return root;
    }

    /**
     * Deletes marked extraction directories other than {@code keep} whose marker names the same
     * jar. Best effort: unreadable markers and listing failures are skipped.
     */
    private static void pruneStale(Path base, Path keep, String jarPath) {
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> s = Files.list(base)) {
            for (Path d : s.toList()) {
                if (d.equals(keep) || !Files.isDirectory(d)) continue;
                Path m = d.resolve(".extracted");
                try {
                    // Only directories whose marker text equals this jar's absolute path are
                    // pruned. Unmarked or partial directories of other runs are left alone.
                    if (Files.isRegularFile(m) && jarPath.equals(Files.readString(m))) {
                        deleteTree(d);
                    }
                } catch (IOException ignored) {
                    // unreadable marker or directory removed meanwhile: skip it
                }
            }
        } catch (IOException ignored) {
            // cache root cannot be listed: pruning is best effort
        }
    }

    private static void deleteTree(Path root) throws IOException {
        // Deepest paths first, so each directory is empty when it is deleted.
        try (Stream<Path> s = Files.walk(root)) {
            // Deepest first by name count, so a directory is only removed after its contents.
            for (Path p : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            // Two lowercase hex digits per byte, so a 20-byte digest gives a 40-character name.
            for (byte b : d) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- registry thaw cycle ---------------------------------------------------------------

    /** Unfreezes every built-in registry so mod registration can run, and gives the block and
     *  item registries a fresh intrusive holder map. */
    private static void thawBuiltIns() {
        try {
            Field ff = MappedRegistry.class.getDeclaredField("frozen");
            Field ih = MappedRegistry.class.getDeclaredField("unregisteredIntrusiveHolders");
            ff.setAccessible(true);
            ih.setAccessible(true);
            for (Registry<?> r : BuiltInRegistries.REGISTRY) {
                if (r instanceof MappedRegistry<?> m) {
                    ff.setBoolean(m, false);
                    if (r == BuiltInRegistries.BLOCK || r == BuiltInRegistries.ITEM) {
                        // Only the block and item registries get a fresh identity-keyed holder
                        // map. The loop before refreeze binds every holder and then sets this
                        // field back to null.
                        ih.set(m, new IdentityHashMap<>());
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot thaw built-in registries", e);
        }
    }

    /** Binds every reference holder of each built-in registry to its value, then freezes the
     *  registry again and drops its intrusive holder map. */
    @SuppressWarnings("unchecked")
    private static void refreezeBuiltIns() {
        try {
            Class<?> mr = MappedRegistry.class;
            Field ff = mr.getDeclaredField("frozen");
            Field ih = mr.getDeclaredField("unregisteredIntrusiveHolders");
            Field bv = mr.getDeclaredField("byValue");
            Method bind = Holder.Reference.class.getDeclaredMethod("bindValue", Object.class);
            ff.setAccessible(true);
            ih.setAccessible(true);
            bv.setAccessible(true);
            bind.setAccessible(true);
            for (Registry<?> r : BuiltInRegistries.REGISTRY) {
                if (r instanceof MappedRegistry<?> m) {
                    // byValue maps each registered value to its reference holder, so each entry
                    // binds its holder to its value. This must finish before the registry is
                    // frozen again, or holders created during the mod registrations stay unbound.
                    for (Map.Entry<Object, ?> e : ((Map<Object, ?>) bv.get(m)).entrySet()) {
                        bind.invoke(e.getValue(), e.getKey());
                    }
                    ff.setBoolean(m, true);
                    ih.set(m, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot refreeze built-in registries", e);
        }
    }

    /** The engine banner from {@link StippleForestFeature#banner()}; never throws. */
    public String engineVersion() {
        // Catches Throwable so that a failing or absent banner never propagates out of this call.
        try {
            String b = StippleForestFeature.banner();
            return b != null ? b : "sysator worldgen (banner null)";
        } catch (Throwable t) {
            return "sysator worldgen (banner unavailable: " + t.getClass().getSimpleName() + ")";
        }
    }

    public int seaLevel() { return seaLevel; }
    public int minY() { return minY; }
    public int height() { return height; }

    /** Parallel with {@link #biomeColors()}; index i is the value of the biome channel. */
    public String[] biomeIds() { return biomeIds.clone(); }

    /** Per id: {grass, foliage, water, sky} as 0xRRGGBB, -1 = fall back to the vanilla colour. */
    public int[][] biomeColors() {
        // Each inner array is copied, so callers cannot alter the stored palette.
        int[][] out = new int[biomeColors.length][];
        for (int i = 0; i < out.length; i++) out[i] = biomeColors[i].clone();
        return out;
    }

    // --- samplers ------------------------------------------------------------------------------

    /**
     * Fast n×n grid sampled from the river network, topology and geology fields, one column per
     * cell at the given step; the biome is taken at the water surface or ground.
     */
    public Map<String, Object> sampleFast(int x0, int z0, int n, int step) {
        return sampleFast(x0, z0, n, step, true);
    }

    public Map<String, Object> sampleExact(int x0, int z0, int n, int step) {
        return sampleExact(x0, z0, n, step, true);
    }

    /** Same as the public variant, with the row parallelism selectable. */
    Map<String, Object> sampleFast(int x0, int z0, int n, int step, boolean parallel) {
        checkOpen();
        // A negative n gives 0 cells, and rows then runs over an empty range.
        int cells = Math.max(0, n) * Math.max(0, n);
        Fast f = new Fast(cells);
        // Row j writes only cells j*n to j*n+n-1, so parallel rows never share an array slot.
        // Example: with n = 4, cell (i=3, j=2) is k = 11 at (x0+3*step, z0+2*step).
        rows(n, parallel, j -> {
            for (int i = 0; i < n; i++) fastColumn(x0 + i * step, z0 + j * step, j * n + i, f);
        });
        // Insertion order fixes the key order of the returned map.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("surface_y", f.surfaceY);
        m.put("macro_y", f.macroY);
        m.put("water_y", f.waterY);
        m.put("river_dist", f.riverDist);
        m.put("river_wet", f.riverWet);
        m.put("river_order", f.riverOrder);
        m.put("lake", f.lake);
        m.put("lake_level", f.lakeLevel);
        m.put("drain_area", f.drainArea);
        m.put("valley_dist", f.valleyDist);
        m.put("water_table", f.waterTable);
        m.put("hardness", f.hardness);
        m.put("divide", f.divide);
        m.put("falls_drop", f.fallsDrop);
        m.put("biome", f.biome);
        return m;
    }

    /** Exact grid: floor from the generator's base height, water from the Aquifer scan. */
    Map<String, Object> sampleExact(int x0, int z0, int n, int step, boolean parallel) {
        checkOpen();
        int cells = Math.max(0, n) * Math.max(0, n);
        int[] floor = new int[cells];
        int[] water = new int[cells];
        int[] biome = new int[cells];
        rows(n, parallel, j -> {
            for (int i = 0; i < n; i++) {
                int x = x0 + i * step;
                int z = z0 + j * step;
                int k = j * n + i;
                int fl = baseHeight(x, z);
                int wt = waterTop(x, z, fl);
                floor[k] = fl;
                water[k] = wt;
                // waterTop returns Integer.MIN_VALUE when there is no water, so max picks the
                // floor.
                biome[k] = biomeIndex(x, Math.max(fl, wt), z);
            }
        });
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("floor", floor);
        m.put("water", water);
        m.put("biome", biome);
        return m;
    }

    /** Marks this instance closed and unbinds its sampler from the worldgen. */
    @Override
    public void close() {
        // Idempotent under the boot lock. A second close does not unbind the sampler again.
        synchronized (LOCK) {
            if (closed) return;
            closed = true;
            SysatorWorldgen.unbind(rs.sampler());
        }
    }

    // --- one column of the fast grid -----------------------------------------------------------

    private static final class Fast {
        final float[] surfaceY, macroY, waterY, riverDist, riverWet, lakeLevel;
        final float[] drainArea, valleyDist, waterTable, hardness, fallsDrop;
        final int[] riverOrder;
        final byte[] lake, divide;
        final int[] biome;

        Fast(int n) {
            surfaceY = new float[n]; macroY = new float[n]; waterY = new float[n];
            riverDist = new float[n]; riverWet = new float[n]; lakeLevel = new float[n];
            drainArea = new float[n]; valleyDist = new float[n]; waterTable = new float[n];
            hardness = new float[n]; fallsDrop = new float[n];
            riverOrder = new int[n]; biome = new int[n];
            lake = new byte[n]; divide = new byte[n];
        }
    }

    private void fastColumn(int x, int z, int k, Fast f) {
        RiverNetwork.ColumnInfo ci = net.columnInfo(x, z);
        RiverNetwork.Hit h = ci.hit();
        // A column is a lake if the river hit says so or a lake level is reported (NaN = none);
        // the reported level wins over the hit's water surface.
        double reportedLevel = ci.lakeL();
        boolean hitIsLake = h != null && h.lake();
        boolean hasReportedLevel = !Double.isNaN(reportedLevel);
        double lakeLevel = hasReportedLevel ? reportedLevel : hitIsLake ? h.waterY() : Double.NaN;
        boolean lake = hitIsLake || hasReportedLevel;
        // Water: the channel surface inside the wet band, else the lake level, else none.
        double surfaceY = ci.surfaceY();
        double macroY = ci.macroY();
        // River water counts only inside the wet band (dist <= wetHalf). Outside it, a lake column
        // uses its lake level, and any other column has no water (NaN).
        double wy = h != null && h.dist() <= h.wetHalf()
                ? h.waterY() : (lake ? lakeLevel : Double.NaN);
        f.surfaceY[k] = (float) surfaceY; f.macroY[k] = (float) macroY; f.waterY[k] = (float) wy;
        // Without a river hit, distance and wet half are -1 and the order is 0.
        f.riverDist[k] = h == null ? -1f : (float) h.dist();
        f.riverWet[k] = h == null ? -1f : (float) h.wetHalf();
        f.riverOrder[k] = h == null ? 0 : h.order();
        f.lake[k] = (byte) (lake ? 1 : 0);
        f.lakeLevel[k] = (float) lakeLevel;
        // Fields that are missing yield NaN rather than 0, so an absent field stays
        // distinguishable from a real zero.
        f.drainArea[k] = topo == null ? Float.NaN : (float) topo.drainArea(x, z);
        f.valleyDist[k] = topo == null ? Float.NaN : (float) topo.valleyDist(x, z);
        f.waterTable[k] = topo == null ? Float.NaN : (float) topo.waterTable(x, z);
        f.hardness[k] = geo == null ? Float.NaN : (float) geo.hardnessAt(x, z);
        f.divide[k] = (byte) (isDivideCol(x, z) ? 1 : 0);
        f.fallsDrop[k] = (float) ci.fallsDrop();
        // Biome sampled at the water surface where there is water above the ground, else at the ground.
        double top = Double.isNaN(wy) ? surfaceY : Math.max(surfaceY, wy);
        f.biome[k] = biomeIndex(x, (int) Math.round(top), z);
    }

    /** Whether the continental cell containing this column is a divide. */
    private boolean isDivideCol(int x, int z) {
        if (cont != null && cont.enabled()) {
            // Clamped to at least 1 so the division cannot be by zero.
            int cell = Math.max(1, cont.cellBlocks());
            // floorDiv keeps negative coordinates in the right cell. For example, x = -1 with
            // 512-block cells gives cell -1, not 0.
            return cont.isDivide(Math.floorDiv(x, cell), Math.floorDiv(z, cell));
        }
        return false;
    }

    /** Base height of the column from the OCEAN_FLOOR_WG heightmap. */
    int baseHeight(int x, int z) {
        return gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, lha, rs);
    }

    /**
     * Highest water block above the floor, scanning down from at most {@link #WATER_SCAN}
     * blocks above it (capped at the world top) using the Aquifer; {@code Integer.MIN_VALUE}
     * if there is none.
     */
    int waterTop(int x, int z, int floor) {
        // The scan start is capped at the world's top block. Example: floor 60, minY -64, height
        // 384 gives min(156, 319) = 156. The floor block itself is never tested, and if top <=
        // floor the loop does not run.
        int top = Math.min(floor + WATER_SCAN, minY + height - 1);
        for (int y = top; y > floor; y--) {
            BlockState st = aquifer.computeSubstance(new DensityFunction.SinglePointContext(x, y, z), -1.0);
            if (st.is(Blocks.WATER)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** Palette index of the biome at quarter resolution from the generator's biome source;
     *  -1 if the biome is not in the palette. */
    int biomeIndex(int x, int y, int z) {
        // >> 2 is an arithmetic shift, so negative coordinates round down too (-1 becomes -1).
        Holder<Biome> h = gen.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, rs.sampler());
        // A holder without a key looks up null, which is absent from the index and yields -1.
        Integer i = biomeIndex.get(h.unwrapKey().orElse(null));
        return i == null ? -1 : i;
    }

    /** Runs the row callback for rows 0..n-1, optionally in parallel. */
    private static void rows(int n, boolean parallel, IntConsumer row) {
        IntStream s = IntStream.range(0, n);
        (parallel ? s.parallel() : s).forEach(row);
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Headless closed (seed " + seed + ")");
    }

    long seed() { return seed; }
    ChunkGenerator gen() { return gen; }
    RandomState rs() { return rs; }
    LevelHeightAccessor lha() { return lha; }
    RiverNetwork net() { return net; }
    TopologyField topo() { return topo; }
    GeologyField geo() { return geo; }
    Aquifer aquifer() { return aquifer; }
    ContinentalGraph cont() { return cont; }
    DrainageNetwork drain() { return drain; }
    int sub() { return sub; }
    int tagSets() { return tagSets; }
}
