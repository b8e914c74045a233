package dev.sysator.probe;

import dev.sysator.worldgen.ContinentalGraph;
import dev.sysator.worldgen.DrainageNetwork;
import dev.sysator.worldgen.GeologyField;
import dev.sysator.worldgen.RiverNetwork;
import dev.sysator.worldgen.TopologyField;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Headless world probe. The first argument selects the mode, the remaining
 * arguments are {@code key=value} options:
 *
 * <pre>
 *   map     seed=N out=DIR [x=0 z=0 size=2048 step=16 threads=1]
 *   section seed=N out=DIR [x0=0 z0=0 x1=1024 z1=0 n=256 ymin=minY ymax=320]
 *   bench   seed=N [x=0 z=0 n=64 step=16]
 *   flight  seed=N [x=0 z=0 dx=1 dz=0 blocks=12288 step=64]
 * </pre>
 *
 * <p>{@code map} writes one TSV row per sampled column: base floor, water
 * surface, river/lake data from {@link RiverNetwork}, topology and geology
 * fields, biome, and several water diagnostics. {@code section} writes a
 * vertical slice between two points, one character per block from
 * {@code ymax} down to {@code ymin}. {@code bench} prints single-threaded and
 * parallel timings per column for the main sampling calls. {@code flight}
 * walks along a heading and prints how many tiles each engine builds at every
 * river tile crossing.
 */
public final class WorldProbe {

    /**
     * Height of the water window scanned above the floor by waterTop, unsupportedWater and
     * unsupportedFirstY.
     */
    private static final int WATER_SCAN = 96;

    /**
     * The eight headings go in 45-degree steps starting at +x and turning toward +z, indexed by
     * the D8 token; odd indices are diagonals.
     */
    private static final int[] DX8 = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ8 = {0, 1, 1, 1, 0, -1, -1, -1};

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        String mode = args.length > 0 ? args[0] : "map";
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Arguments without '=' or starting with '=' are ignored, and a repeated key keeps its
            // last value.
            if (eq > 0) opts.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        long seed = Long.parseLong(opts.getOrDefault("seed", "1"));
        Path out = Path.of(opts.getOrDefault("out", "tools/probe_out"));
        // The output directory is created in every mode, even bench and flight, which write no
        // file.
        Files.createDirectories(out);

        // The dials must be set as system properties before build(seed), since they are meant to
        // take effect when the world is built.
        perfDialArgs(opts);
        long t0 = System.currentTimeMillis();
        World w = build(seed);
        // Counters are enabled before any sampling, so the footer's netCounters cover every query
        // of the run.
        w.net.enableNetCounters();
        System.out.printf("[probe] world ready in %.1fs (sea %d, y %d..%d)%n",
                (System.currentTimeMillis() - t0) / 1000.0, w.seaLevel, w.minY, w.minY + w.height - 1);

        switch (mode) {
            case "map" -> map(w, opts, out);
            case "section" -> section(w, opts, out);
            case "bench" -> bench(w, opts);
            case "flight" -> flight(w, opts);
            default -> throw new IllegalArgumentException("mode: map | section | bench | flight");
        }
    }

    /**
     * Copies the perf dials (panels, extract_inflight, topo_warm, prefetch,
     * warm_threads) and node_view into system properties before the world is
     * built. Prefetch is switched off unless given explicitly.
     */
    private static void perfDialArgs(Map<String, String> opts) {
        for (String k : new String[]{"panels", "extract_inflight", "topo_warm", "prefetch", "warm_threads"}) {
            String v = opts.get(k);
            if (v != null) System.setProperty("sysator.perf." + k, v);
        }
        if (opts.get("node_view") != null) System.setProperty("sysator.river.node_view", opts.get("node_view"));
        if (opts.get("prefetch") == null) System.setProperty("sysator.perf.prefetch", "0");
    }

    private record World(long seed, Headless h, ChunkGenerator gen, RandomState rs, LevelHeightAccessor lha,
                         RiverNetwork net, TopologyField topo, GeologyField geo, Aquifer aquifer,
                         ContinentalGraph cont, DrainageNetwork drain,
                         int sub, int seaLevel, int minY, int height) {}

    /** Column consumer timed by bench. */
    private interface BenchFn { void at(int x, int z, int k); }

    /** Reads the ContinentalGraph divide verdict for the cell containing a block column. */
    private static boolean isDivideCol(World w, int x, int z) {
        if (w.cont == null || !w.cont.enabled()) return false;
        // Math.max keeps the divisor at least 1, and floorDiv maps negative columns down: with
        // 32-block cells x=-1 falls in cell -1.
        int cell = Math.max(1, w.cont.cellBlocks());
        return w.cont.isDivide(Math.floorDiv(x, cell), Math.floorDiv(z, cell));
    }

    /** Builds the headless world for one seed. */
    private static World build(long seed) {
        Headless h = Headless.open(seed, List.of(Path.of("src/main/resources")));
        System.out.printf("[probe] %d tag sets applied%n", h.tagSets());
        return new World(seed, h, h.gen(), h.rs(), h.lha(), h.net(), h.topo(), h.geo(), h.aquifer(),
                h.cont(), h.drain(),
                h.sub(), h.seaLevel(), h.minY(), h.height());
    }

    // ---- mode: map ----------------------------------------------------------

    private static void map(World w, Map<String, String> opts, Path out) throws IOException {
        int cx = Integer.parseInt(opts.getOrDefault("x", "0"));
        int cz = Integer.parseInt(opts.getOrDefault("z", "0"));
        int size = Integer.parseInt(opts.getOrDefault("size", "2048"));
        int step = Integer.parseInt(opts.getOrDefault("step", "16"));
        // n truncates: size 2000 with step 16 gives 125 columns per side spanning 2000 blocks from
        // x0, so the grid starts exactly half a size west and north of the centre.
        int n = size / step;
        // Only threads=1 runs serially; any other value, or none, uses the parallel stream.
        boolean par = !"1".equals(opts.get("threads"));

        int x0 = cx - size / 2, z0 = cz - size / 2;
        long t0 = System.currentTimeMillis();
        String[][] rows = new String[n][];
        IntStream gz = IntStream.range(0, n);
        (par ? gz.parallel() : gz).forEach(j -> {
            String[] row = new String[n];
            for (int i = 0; i < n; i++) row[i] = column(w, x0 + i * step, z0 + j * step, step);
            rows[j] = row;  // order-free: each row writes its own slot
            // Progress lines come from the stream's worker threads, so their order varies between
            // runs.
            if (j % 8 == 0) System.out.printf("[probe] row %d/%d%n", j, n);
        });

        Path f = out.resolve(String.format("map_%d_%d_%d_%d.tsv", w.seed, cx, cz, size));
        try (BufferedWriter b = Files.newBufferedWriter(f)) {
            b.write(String.format("#seed\t%d%n#center\t%d\t%d%n#size\t%d%n#step\t%d%n#n\t%d%n#sea\t%d%n",
                    w.seed, cx, cz, size, step, n, w.seaLevel));
            b.write("x\tz\tfloor\twater\tmacro\tnetsurf\tdist\twet\thitwater\tbed\tlake\torder\tlakelvl\ttable\tdrain\tvalley\thard\tbiome"
                    + "\tunsupported\td8\tchannel\tdivide\tfallsdrop\tunsy\tuns1st\tlakesrc\tslidewet\ttopflow\tencair\n");
            for (String[] row : rows) for (String s : row) { b.write(s); b.write('\n'); }
        }
        long ms = System.currentTimeMillis() - t0;
        System.out.printf("[probe] %d columns in %.1fs -> %s%n", n * n, ms / 1000.0, f);
        long[] hydroAudit = RiverNetwork.hydroAuditCounters();
        System.out.printf("[probe] hydro audit: %d calls, %d flagged (refused/clamped)%n",
                hydroAudit[0], hydroAudit[1]);
        perfFooter(w, "map", ms, (long) n * n);
    }

    /**
     * Prints '#'-prefixed perf summary lines: wall time, per-engine build and
     * request counters, topology warm counters, river prefetch counters and
     * river network counters.
     */
    private static void perfFooter(World w, String mode, long elapsedMs, long columns) {
        System.out.printf(Locale.ROOT, "# perf\tmode\t%s\tcolumns\t%d\twall_s\t%.2f%n",
                mode, columns, elapsedMs / 1000.0);
        perfEngine("river", w.net.tileBuildCount(), w.net.distinctKeysRequested(),
                w.net.requestsTotal(), w.net.avgBuildMs());
        if (w.topo != null) {
            perfEngine("topology", w.topo.tileBuildCount(), w.topo.distinctKeysRequested(),
                    w.topo.requestsTotal(), w.topo.avgBuildMs());
            System.out.printf(Locale.ROOT,
                    "# perf\tengine\ttopology\twarm_builds\t%d\twarm_failures\t%d\twarm_stale\t%d"
                            + "\traw_panels\t%d%n",
                    w.topo.warmBuildCount(), w.topo.warmFailureCount(), w.topo.warmStaleCount(),
                    w.topo.rawPanelCount());
        } else System.out.println("# perf\tengine\ttopology\tabsent");
        DrainageNetwork dn = w.net.drainage();
        if (dn != null) perfEngine("drainage", dn.extractBuildCount(),
                dn.extractDistinctKeys(), dn.extractRequestCount(), dn.avgExtractMs());
        else System.out.println("# perf\tengine\tdrainage\tabsent");
        long[] pf = w.net.prefetchCounters();  // [submits, builds, stale]
        System.out.printf(Locale.ROOT,
                "# perf\tengine\triver\tprefetch_submits\t%d\tprefetch_builds\t%d\tprefetch_stale\t%d%n",
                pf[0], pf[1], pf[2]);
        long[] nc = w.net.netCounters();  // [members, junctions, sources, xjunctions, lake_stamps, lake_terminal, lake_seeds]
        System.out.printf(Locale.ROOT,
                "# perf\tengine\triver\tnode_view\t%d\tstep\t%d\tmembers\t%d\tjunctions\t%d\t"
                        + "sources\t%d\txjunctions\t%d\tjunction_ratio\t%.3f\tlake_stamps\t%d\t"
                        + "lake_terminal\t%d\tlake_seeds\t%d%n",
                w.net.nodeView() ? 1 : 0, w.net.nodeStep(), nc[0], nc[1], nc[2], nc[3],
                nc[3] == 0 ? 0.0 : (double) nc[1] / nc[3], nc[4], nc[5], nc[6]);
    }

    private static void perfEngine(String name, long builds, long distinct, long requests, double avgBuildMs) {
        System.out.printf(Locale.ROOT,
                "# perf\tengine\t%s\tbuilds\t%d\tdistinct_keys\t%d\trequests\t%d\tavg_build_ms\t%.2f\t"
                        + "rebuild_ratio\t%.2f%n",
                name, builds, distinct, requests, avgBuildMs,
                distinct == 0 ? 0.0 : (double) builds / distinct);
    }

    /**
     * Depth of the encair window both below and above the floor.
     */
    private static final int ENCAIR_REACH = 96;
    /**
     * One block of drop per four blocks of run.
     */
    private static final double SLIDEWET_GRAD = 1.0 / 4;

    /** One TSV row of the map mode for the column at (x, z). */
    private static String column(World w, int x, int z, int step) {
        int floor = w.gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, w.lha, w.rs);
        int water = waterTop(w, x, z, floor);
        RiverNetwork.ColumnInfo ci = w.net.columnInfo(x, z);
        RiverNetwork.Hit h = ci.hit();
        // waterTop returns Integer.MIN_VALUE when dry, so max picks the floor and the biome is
        // sampled at the floor.
        int y = Math.max(floor, water);
        // The biome source works in 4-block quart coordinates, so each axis is shifted right by 2;
        // at x=-1 this gives -1, not 0.
        String biome = w.gen.getBiomeSource()
                .getNoiseBiome(x >> 2, y >> 2, z >> 2, w.rs.sampler())
                .unwrapKey().map(k -> k.identifier().toString()).orElse("?");
        // lakelvl: the ColumnInfo lake level if set, else the hit's water y for
        // a lake hit, else NaN. lakesrc: 1 = only the hit is a lake, 2 = only
        // ColumnInfo has a lake level, 3 = both, 0 = neither.
        double reportedLevel = ci.lakeL();
        boolean hitIsLake = h != null && h.lake();
        boolean hasReportedLevel = !Double.isNaN(reportedLevel);
        // When ColumnInfo and the hit both report a lake, ColumnInfo's level wins.
        double lakelvl = hasReportedLevel ? reportedLevel : hitIsLake ? h.waterY() : Double.NaN;
        int lakesrc = hitIsLake && hasReportedLevel ? 3 : hasReportedLevel ? 2 : hitIsLake ? 1 : 0;
        int d8 = d8At(w, x, z);
        double fallsDrop = ci.fallsDrop();
        // Locale.ROOT keeps '.' as the decimal mark in every host locale, so the TSV parses the
        // same everywhere; NaN prints as "NaN".
        return String.format(Locale.ROOT,
                "%d\t%d\t%d\t%d\t%.1f\t%.1f\t%.1f\t%.1f\t%.1f\t%.1f\t%d\t%d\t%.1f\t%.1f\t%.1f\t%.1f\t%.2f\t%s"
                        + "\t%d\t%d\t%d\t%d\t%.1f\t%d\t%d\t%d\t%d\t%d\t%d",
                x, z, floor, water, ci.macroY(), ci.surfaceY(),
                h == null ? -1.0 : h.dist(),
                h == null ? -1.0 : h.wetHalf(),
                h == null ? Double.NaN : h.waterY(),
                h == null ? Double.NaN : h.bedY(),
                h != null && h.lake() ? 1 : 0,
                h == null ? 0 : h.order(),
                lakelvl, w.topo.waterTable(x, z), w.topo.drainArea(x, z),
                w.topo.valleyDist(x, z), w.geo.hardnessAt(x, z),
                biome, unsupportedWater(w, x, z, floor),
                d8, w.drain != null && w.drain.isChannel(x, z) ? 1 : 0, isDivideCol(w, x, z) ? 1 : 0,
                Double.isNaN(fallsDrop) ? Double.NaN : fallsDrop,
                unsupportedFirstY(w, x, z, floor), firstScanIsWater(w, x, z, floor), lakesrc,
                slidewet(w, x, z, water, d8, fallsDrop, step),
                topflow(w, x, z, water), encair(w, x, z, floor));
    }

    /**
     * topflow: state at the water top — -1 no water, 8 ice, 9 not water,
     * otherwise the liquid level clamped to 0..7.
     */
    private static int topflow(World w, int x, int z, int water) {
        if (water == Integer.MIN_VALUE) return -1;
        net.minecraft.world.level.block.state.BlockState st = w.aquifer.computeSubstance(
                new DensityFunction.SinglePointContext(x, water, z), -1.0);
        if (isIce(st)) return 8;
        if (!isWater(st)) return 9;
        // A water state without a LEVEL property counts as level 0.
        if (!st.hasProperty(net.minecraft.world.level.block.LiquidBlock.LEVEL)) return 0;
        int lvl = st.getValue(net.minecraft.world.level.block.LiquidBlock.LEVEL);
        // LEVEL runs 0..15; levels 8 and up are clamped to 7, so a level-9 state reports 7.
        return lvl <= 0 ? 0 : Math.min(7, lvl);
    }

    /**
     * slidewet: 1 iff this column has water, is not at a falls, and its water
     * surface drops toward the D8 neighbour one grid step away by more than
     * {@link #SLIDEWET_GRAD} per block.
     */
    private static int slidewet(World w, int x, int z, int water, int d8, double fallsDrop,
                                int step) {
        if (water == Integer.MIN_VALUE) return 0;
        // Negative tokens, including the -2 from d8At, are not indices into DX8/DZ8, so they yield
        // 0 before the arrays are read.
        if (d8 < 0) return 0;
        if (!Double.isNaN(fallsDrop)) return 0;
        int nx = x + DX8[d8] * step, nz = z + DZ8[d8] * step;
        int nFloor = w.gen.getBaseHeight(nx, nz, Heightmap.Types.OCEAN_FLOOR_WG, w.lha, w.rs);
        int nWater = waterTop(w, nx, nz, nFloor);
        if (nWater == Integer.MIN_VALUE) return 0;
        // Diagonal neighbours lie step times root 2 away: with step 16 that is 22.6 blocks, so a
        // water drop of 6 gives 0.265 and scores 1, while the same drop straight east gives 0.375.
        double dist = step * Math.hypot(DX8[d8], DZ8[d8]);
        double grad = (water - nWater) / dist;
        return grad > SLIDEWET_GRAD ? 1 : 0;
    }

    // Highest water y within WATER_SCAN blocks above the floor (clamped to the
    // world top), or Integer.MIN_VALUE if there is none.
    private static int waterTop(World w, int x, int z, int floor) {
        // The window is clamped to the highest y, minY + height - 1; with minY -64 and height 384
        // that is 319.
        int top = Math.min(floor + WATER_SCAN, w.minY + w.height - 1);
        // The scan runs downward and stops above the floor, so the floor block is never tested and
        // the first water found is the highest.
        for (int y = top; y > floor; y--) {
            if (isWater(w.aquifer.computeSubstance(new DensityFunction.SinglePointContext(x, y, z), -1.0)))
                return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Counts water cells with air directly beneath them in the same bounds
     * that waterTop scans.
     */
    private static int unsupportedWater(World w, int x, int z, int floor) {
        int top = Math.min(floor + WATER_SCAN, w.minY + w.height - 1);
        int n = 0;
        boolean belowIsAir = false;
        // belowIsAir starts false, so water at floor+1 is never counted; a run of solid floor, air
        // at floor+1 and water at floor+2 counts 1.
        for (int y = floor + 1; y <= top; y++) {
            net.minecraft.world.level.block.state.BlockState s = w.aquifer.computeSubstance(
                    new DensityFunction.SinglePointContext(x, y, z), -1.0);
            if (isWater(s) && belowIsAir) n++;
            belowIsAir = s.isAir();
        }
        return n;
    }

    /** Lowest y of water with air directly beneath it, or Integer.MIN_VALUE if there is none. */
    private static int unsupportedFirstY(World w, int x, int z, int floor) {
        int top = Math.min(floor + WATER_SCAN, w.minY + w.height - 1);
        boolean belowIsAir = false;
        for (int y = floor + 1; y <= top; y++) {
            net.minecraft.world.level.block.state.BlockState s = w.aquifer.computeSubstance(
                    new DensityFunction.SinglePointContext(x, y, z), -1.0);
            if (isWater(s) && belowIsAir) return y;
            belowIsAir = s.isAir();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * encair: the longest run of effective air within ENCAIR_REACH blocks
     * below and above the floor that is closed by non-air both below and
     * above. Runs open at either end score 0.
     */
    private static int encair(World w, int x, int z, int floor) {
        NoiseColumn col = w.gen.getBaseColumn(x, z, w.lha, w.rs);
        int top = Math.min(floor + ENCAIR_REACH, w.minY + w.height - 1);
        int bot = Math.max(w.minY, floor - ENCAIR_REACH);
        int best = 0, run = 0;
        boolean closedBelow = false;
        for (int y = bot; y <= top; y++) {
            if (effAir(w, col, x, y, z)) run++;
            else { if (run > 0 && closedBelow && run > best) best = run; run = 0; closedBelow = true; }
        }
        return best;
    }

    private static boolean effAir(World w, NoiseColumn col, int x, int y, int z) {
        net.minecraft.world.level.block.state.BlockState base = col.getBlock(y);
        // A null base state counts as solid.
        boolean solid = base == null || !base.isAir() && !isWater(base) && !isLava(base);
        // A null substance counts as not air, and the density passed is +1 under a solid base cell
        // and -1 elsewhere, so the aquifer sees each cell as solid or open exactly as the base
        // column does.
        net.minecraft.world.level.block.state.BlockState s = w.aquifer.computeSubstance(
                new DensityFunction.SinglePointContext(x, y, z), solid ? 1.0 : -1.0);
        return s != null && s.isAir();
    }

    /** 1 iff the aquifer reports water at {@code y=floor+1} (clamped to the world top). */
    private static int firstScanIsWater(World w, int x, int z, int floor) {
        // Clamped so a floor at the world top still tests a valid y.
        int y = Math.min(floor + 1, w.minY + w.height - 1);
        return isWater(w.aquifer.computeSubstance(new DensityFunction.SinglePointContext(x, y, z), -1.0))
                ? 1 : 0;
    }

    /**
     * TopologyField D8 token of the cell nearest to block {@code (x,z)};
     * -2 when topology is absent or disabled.
     */
    private static int d8At(World w, int x, int z) {
        if (w.topo == null || !w.topo.enabled()) return -2;
        int sub = Math.max(1, w.sub);
        // Rounds to the nearest cell centre: x=6 with sub 4 gives 1.5, which rounds up to cell 2,
        // while x=-6 gives -1.5, which rounds up to -1.
        return w.topo.d8AtCell(Math.round((float) x / sub), Math.round((float) z / sub));
    }

    // ---- mode: section ------------------------------------------------------

    private static void section(World w, Map<String, String> opts, Path out) throws IOException {
        int x0 = Integer.parseInt(opts.getOrDefault("x0", "0"));
        int z0 = Integer.parseInt(opts.getOrDefault("z0", "0"));
        int x1 = Integer.parseInt(opts.getOrDefault("x1", "1024"));
        int z1 = Integer.parseInt(opts.getOrDefault("z1", "0"));
        int n = Integer.parseInt(opts.getOrDefault("n", "256"));
        int ymin = Integer.parseInt(opts.getOrDefault("ymin", String.valueOf(w.minY)));
        int ymax = Integer.parseInt(opts.getOrDefault("ymax", "320"));

        long t0 = System.currentTimeMillis();
        String[] cols = new String[n];
        List<String> meta = new java.util.ArrayList<>(n);
        // Pre-filled with nulls so each worker can set its own index; set on a list that has no
        // such slot throws.
        for (int i = 0; i < n; i++) meta.add(null);
        IntStream.range(0, n).parallel().forEach(idx -> {
            // t spans 0..1 inclusive so both endpoints are sampled; n=3 from x 0 to 1024 gives 0,
            // 512 and 1024, and n=1 samples only the start point.
            double t = n == 1 ? 0 : (double) idx / (n - 1);
            int x = (int) Math.round(x0 + (x1 - x0) * t);
            int z = (int) Math.round(z0 + (z1 - z0) * t);
            NoiseColumn col = w.gen.getBaseColumn(x, z, w.lha, w.rs);
            // ymax must not be below ymin - 1, or the capacity is negative and the builder throws.
            StringBuilder sb = new StringBuilder(ymax - ymin + 1);
            for (int y = ymax; y >= ymin; y--) {
                net.minecraft.world.level.block.state.BlockState s = col.getBlock(y);
                // Only cells the base column leaves open are passed to the aquifer; every other
                // cell prints as '#'.
                if (s.isAir() || isWater(s) || isLava(s)) {
                    net.minecraft.world.level.block.state.BlockState fs = w.aquifer.computeSubstance(
                            new DensityFunction.SinglePointContext(x, y, z), -1.0);
                    sb.append(isWater(fs) ? '~' : isLava(fs) ? '!' : '.');
                } else sb.append('#');
            }
            cols[idx] = sb.toString();
            int floor = w.gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, w.lha, w.rs);
            RiverNetwork.ColumnInfo ci = w.net.columnInfo(x, z);
            RiverNetwork.Hit h = ci.hit();
            meta.set(idx, String.format(Locale.ROOT, "%d\t%d\t%d\t%.1f\t%.1f\t%s\t%d\t%d\t%d\t%d\t%.1f",
                    x, z, floor, h == null ? -1.0 : h.dist(), h == null ? -1.0 : h.wetHalf(), cols[idx],
                    unsupportedWater(w, x, z, floor), d8At(w, x, z),
                    w.drain != null && w.drain.isChannel(x, z) ? 1 : 0, isDivideCol(w, x, z) ? 1 : 0,
                    Double.isNaN(ci.fallsDrop()) ? Double.NaN : ci.fallsDrop()));
        });

        Path f = out.resolve(String.format("section_%d_%d_%d_%d_%d.tsv", w.seed, x0, z0, x1, z1));
        try (BufferedWriter b = Files.newBufferedWriter(f)) {
            b.write(String.format("#seed\t%d%n#from\t%d\t%d%n#to\t%d\t%d%n#n\t%d%n#y\t%d\t%d%n#sea\t%d%n",
                    w.seed, x0, z0, x1, z1, n, ymin, ymax, w.seaLevel));
            b.write("#legend\t# solid\t~ water\t! lava\t. air (top row = ymax)\n");
            b.write("i\tx\tz\tfloor\tdist\twet\tcolumn\tunsupported\td8\tchannel\tdivide\tfallsdrop\n");
            // Rows are written in index order whatever order the workers finished in.
            for (int i = 0; i < n; i++) b.write(i + "\t" + meta.get(i) + "\n");
        }
        long ms = System.currentTimeMillis() - t0;
        System.out.printf("[probe] %d columns in %.1fs -> %s%n", n, ms / 1000.0, f);
        perfFooter(w, "section", ms, n);
    }

    // ---- mode: flight -------------------------------------------------------
    /**
     * Walks from {@code (x,z)} along the normalized heading {@code (dx,dz)}
     * for {@code blocks} blocks, querying {@code columnInfo} every
     * {@code step} blocks. Whenever the river engine's build count changes,
     * prints the river, topology and warm build deltas and the segment time.
     * The {@code marginal} line averages those deltas over all crossings
     * after the first.
     */
    private static void flight(World w, Map<String, String> opts) {
        int x = Integer.parseInt(opts.getOrDefault("x", "0"));
        int z = Integer.parseInt(opts.getOrDefault("z", "0"));
        int dx = Integer.parseInt(opts.getOrDefault("dx", "1"));
        int dz = Integer.parseInt(opts.getOrDefault("dz", "0"));
        int blocks = Integer.parseInt(opts.getOrDefault("blocks", "12288"));
        int step = Integer.parseInt(opts.getOrDefault("step", "64"));
        if (dx == 0 && dz == 0) throw new IllegalArgumentException("flight: dx and dz both 0");
        double len = Math.hypot(dx, dz);
        double ux = dx / len, uz = dz / len;
        // At least one sample is taken; 12288 blocks at step 64 give 192 samples, the last at
        // 12224, so the endpoint itself is not sampled.
        int samples = Math.max(1, blocks / step);
        System.out.printf(Locale.ROOT,
                "# flight\tseed\t%d\tfrom\t%d\t%d\theading\t%d\t%d\tblocks\t%d\tstep\t%d\tsamples\t%d%n",
                w.seed, x, z, dx, dz, blocks, step, samples);

        // Flight dereferences topo unguarded, so it needs topology present, as does the map
        // column.
        long rPrev = w.net.tileBuildCount(), tPrev = w.topo.tileBuildCount();
        long wPrev = w.topo.warmBuildCount();
        long segT0 = System.nanoTime();
        int crossings = 0;
        long marginalTopo = 0, marginalWarm = 0, marginalNanos = 0;
        for (int i = 0; i < samples; i++) {
            // The offset is rounded per sample: heading (1,1) with step 64 moves 45.25, so 45
            // blocks on each axis for i=1.
            int px = x + (int) Math.round(ux * step * i);
            int pz = z + (int) Math.round(uz * step * i);
            w.net.columnInfo(px, pz);
            long r = w.net.tileBuildCount();
            // A crossing is detected only by a change in river builds; topology and warm builds
            // made in between are credited to the next crossing.
            if (r != rPrev) {
                long t = w.topo.tileBuildCount();
                long wb = w.topo.warmBuildCount();
                long ns = System.nanoTime() - segT0;
                crossings++;
                // river, topology and warm build deltas in one line per crossing
                System.out.printf(Locale.ROOT,
                        "# flight\tcross\t%d\tat\t%d\t%d\triver_builds\t%d\ttopo_builds\t%d\twarm_builds\t%d"
                                + "\tsegment_ms\t%.1f%n",
                        crossings, px, pz, r - rPrev, t - tPrev, wb - wPrev, ns / 1e6);
                // The first crossing is left out of the averages because it pays the initial load.
                if (crossings > 1) {
                    marginalTopo += t - tPrev;
                    marginalWarm += wb - wPrev;
                    marginalNanos += ns;
                }
                rPrev = r;
                tPrev = t;
                wPrev = wb;
                // The segment clock restarts after printing, so print time is not counted in the
                // next segment.
                segT0 = System.nanoTime();
            }
        }
        int steady = Math.max(0, crossings - 1);  // first crossing pays the load
        System.out.printf(Locale.ROOT,
                "# flight\tmarginal\tcrossings\t%d\ttopo_per_crossing\t%.1f\twarm_per_crossing\t%.1f"
                        + "\tms_per_crossing\t%.1f%n",
                steady,
                steady == 0 ? Double.NaN : (double) marginalTopo / steady,
                steady == 0 ? Double.NaN : (double) marginalWarm / steady,
                steady == 0 ? Double.NaN : marginalNanos / 1e6 / steady);
        // Flight passes 0 as its elapsed time, so its wall_s line reads 0.00.
        perfFooter(w, "flight", 0, samples);
    }

    private static boolean isWater(net.minecraft.world.level.block.state.BlockState s) {
        // Only the water block itself counts; other blocks that merely hold water do not.
        return s.is(Blocks.WATER);
    }
    private static boolean isIce(net.minecraft.world.level.block.state.BlockState s) {
        return s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE)
                || s.is(Blocks.BLUE_ICE) || s.is(Blocks.FROSTED_ICE);
    }
    private static boolean isLava(net.minecraft.world.level.block.state.BlockState s) {
        return s.is(Blocks.LAVA);
    }

    /** Times the main sampling calls single-threaded and in parallel over one grid. */
    private static void bench(World w, Map<String, String> opts) {
        int cx = Integer.parseInt(opts.getOrDefault("x", "0"));
        int cz = Integer.parseInt(opts.getOrDefault("z", "0"));
        int n = Integer.parseInt(opts.getOrDefault("n", "64"));
        int step = Integer.parseInt(opts.getOrDefault("step", "16"));
        // The grid is centred on (cx, cz): n 64 with step 16 starts 512 blocks west and north of
        // the centre.
        int x0 = cx - n * step / 2, z0 = cz - n * step / 2;
        int cells = n * n;
        System.out.printf(Locale.ROOT,
                "# bench\tseed\t%d\tn\t%d\tstep\t%d\tcolumns\t%d\tcpus\t%d%n",
                w.seed, n, step, cells, Runtime.getRuntime().availableProcessors());

        // floors filled by the getBaseHeight case, read by the biome and waterTop cases
        int[] floor = new int[cells];
        BenchFn baseHeight = (x, z, k) -> floor[k] =
                w.gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, w.lha, w.rs);
        BenchFn columnInfo = (x, z, k) -> w.net.columnInfo(x, z);
        BenchFn noiseBiome = (x, z, k) ->
                w.gen.getBiomeSource().getNoiseBiome(x >> 2, floor[k] >> 2, z >> 2, w.rs.sampler());
        BenchFn waterScan = (x, z, k) -> waterTop(w, x, z, floor[k]);

        // Both grid samplers get one untimed serial pass, so the timed passes below start warm.
        benchGrid(w, x0, z0, n, step, true);
        benchGrid(w, x0, z0, n, step, false);
        // This must run before the biome and waterTop cases, because it fills the floor array they
        // read.
        benchOne("getBaseHeight", baseHeight, x0, z0, n, step);
        benchOne("columnInfo", columnInfo, x0, z0, n, step);
        benchOne("getNoiseBiome", noiseBiome, x0, z0, n, step);
        benchOne("waterTop", waterScan, x0, z0, n, step);
        // Arguments are evaluated left to right, so the serial pass always runs before the
        // parallel one.
        benchLine("sampleFast", cells, timeGrid(w, x0, z0, n, step, true, false),
                timeGrid(w, x0, z0, n, step, true, true));
        benchLine("sampleExact", cells, timeGrid(w, x0, z0, n, step, false, false),
                timeGrid(w, x0, z0, n, step, false, true));
    }

    /** Untimed single-threaded warm-up pass of the grid sampler. */
    private static void benchGrid(World w, int x0, int z0, int n, int step, boolean fast) {
        if (fast) w.h.sampleFast(x0, z0, n, step, false); else w.h.sampleExact(x0, z0, n, step, false);
    }

    private static long timeGrid(World w, int x0, int z0, int n, int step, boolean fast, boolean parallel) {
        long t0 = System.nanoTime();
        if (fast) w.h.sampleFast(x0, z0, n, step, parallel);
        else w.h.sampleExact(x0, z0, n, step, parallel);
        return System.nanoTime() - t0;
    }

    private static void benchLine(String name, long columns, long singleNs, long parNs) {
        // Dividing by at least 1 keeps an empty grid (n=0) from dividing by zero.
        double c = Math.max(1, columns);
        System.out.printf(Locale.ROOT, "# bench\t%s\tsingle_us\t%.2f\tparallel_us\t%.2f%n",
                name, singleNs / 1000.0 / c, parNs / 1000.0 / c);
    }

    /** Warm-up, then single-threaded, then parallel — each sweep strictly after the previous. */
    private static void benchOne(String name, BenchFn fn, int x0, int z0, int n, int step) {
        sweep(fn, x0, z0, n, step, false);                   // warm-up (result discarded)
        long single = sweep(fn, x0, z0, n, step, false);
        long par = sweep(fn, x0, z0, n, step, true);
        benchLine(name, (long) n * n, single, par);
    }

    private static long sweep(BenchFn fn, int x0, int z0, int n, int step, boolean parallel) {
        long t0 = System.nanoTime();
        IntStream s = IntStream.range(0, n);
        (parallel ? s.parallel() : s).forEach(j -> {
            // k = j * n + i is the row-major index the floor array shares across all cases.
            for (int i = 0; i < n; i++) fn.at(x0 + i * step, z0 + j * step, j * n + i);
        });
        return System.nanoTime() - t0;
    }

    private WorldProbe() {}
}
