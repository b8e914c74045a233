package dev.sysator.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * River network over square tiles of TN macro cells. It keeps an LRU of built tiles, per-thread
 * memos for macro heights and catchment hits, and optional geology, topology, climate and cold
 * sources that may be attached at any time.
 */
public final class RiverNetwork {
    /** Macro cells per tile edge. */
    private static final int TN = 8;
    /** Edge length in blocks of the per-tile segment index cells. */
    private static final int CELL = 256;

    /** World Y for a normalized macro offset, capped at 470. */
    static double yFor(double off) {
        // Maps offset to world Y. With off 0, (1.5 + 0) × 128 − 64 = 128. With off −0.5 the result
        // is 64. Anything past 470 is held at 470.
        return Math.min(470.0, (1.5 + off) * 128.0 - 64.0);
    }

    /** Inverse of {@link #yFor} below its cap: the normalized offset for world {@code y}. */
    static double offFor(double y) {
        // Exact inverse only below the cap: offFor(128) = 0.
        return (y + 64.0) / 128.0 - 1.5;
    }

    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    /** Water states indexed by fluid level. */
    private static final BlockState[] FLOWING = new BlockState[9];
    static {
        FLOWING[8] = WATER;
        for (int lvl = 1; lvl <= 7; lvl++) {
            // Index is the flow amount and LEVEL is stored inverted, so amount 7 maps to LEVEL 1
            // and amount 1 to LEVEL 7. Slot 0 stays null, so callers must clamp the amount to
            // 1..8.
            FLOWING[lvl] = Blocks.WATER.defaultBlockState()
                .setValue(LiquidBlock.LEVEL, 8 - lvl);
        }
    }
    /**
     * In vanilla, level 8 is the falling-water state.
     */
    private static final BlockState FALLING_WATER = Blocks.WATER.defaultBlockState()
            .setValue(LiquidBlock.LEVEL, 8);
    private static final double FLOW_SLOPE_MIN = 0.01;
    private static final double EROSION_WIDTH_GAIN = 0.8;
    private static final double ROOF_KEEP = 26.0;
    private static final double ROOF_HEADROOM = 6.0;
    private static final double AERIAL_FLOOR = 390.0;
    /** Salt for the wall noise lattice — see {@link #wallNoise}. */
    private static final int SALT_WALL_FUZZ = 230;
    /** Wall noise lattice cell size in blocks. */
    private static final int WALL_FUZZ_LATTICE = 56;
    private static final double WALL_FUZZ_RAMP = 12.0;
    private static final double WALL_FUZZ_RAMP_K = 4.0;
    private static final int SALT_BRAID = 227;
    private static final int SALT_BRAID_PHASE = 228;
    private static final int SALT_SINK_SHAFT = 231;
    private static final int SALT_TERM_FAN = 232;
    private static final int SALT_GLACIER = 233;
    private static final int SALT_ICE_LEAD = 234;
    public static final double MAX_WIDTH_MUL = 1.4;

    private final long seed;
    private final DensityFunction continents;
    private final DensityFunction erosion;
    private final DensityFunction ridges;
    /** This river system's config — see {@link RiverConfig}. */
    final RiverConfig cfg;
    private final TerrainField tf;
    /** Blocks per tile ({@link #TN} macro cells of cfg.spacing() blocks). */
    private final int tileBlocks;
    /** Extra nodes scanned around a tile. */
    private final int marginNodes;
    /** Rill reach in hops; 0 when rills are off. */
    private final int rillReach;
    private final double corridorMax;
    /** Whether the fine node grid may be used — see {@link #nodeView()}. */
    private final boolean nodeView;

    /** Fine-grid cells per tile edge in node view. */
    private static final int TN_CELLS = 16;

    /** Whether the column is frozen: quantized temperature of its 4×4 cell plus the cell's fuzz, against the frozen threshold. */
    private boolean coldAt(int x, int z) {
        BedConfig.SnapDials.IceDials ic = cfg.deep().bed().snap().ice();
        // A non-positive frozenSheet turns freezing off before any climate lookup.
        if (ic.frozenSheet() <= 0.0) return false;
        ColdClimate cl = coldClimate;
        if (cl == null) return false;
        int qx = x >> 2, qz = z >> 2;
        // The temperature is sampled at the 4×4 cell origin and the fuzz at the cell centre (+2).
        // Every column in the cell therefore gets the same answer, and the whole cell freezes or
        // thaws together.
        long qT = Climate.quantizeCoord((float) cl.temperatureAt(qx << 2, qz << 2));
        // Clamped to ±20000 in Climate's quantized units before comparing with the frozen
        // threshold.
        long t = clampQ(qT + cl.fuzzTAt((qx << 2) + 2, (qz << 2) + 2));
        return t < ic.frozenQt();
    }

    private static long clampQ(long v) {
        return Math.max(-20_000L, Math.min(20_000L, v));
    }

    private final AtomicLong coreMembers = new AtomicLong();
    private final AtomicLong coreJunctions = new AtomicLong();
    private final AtomicLong coreSources = new AtomicLong();
    private final AtomicLong coreXJunctions = new AtomicLong();
    private final AtomicLong lakeStamps = new AtomicLong();
    private final AtomicLong lakeTerminal = new AtomicLong();
    private final AtomicLong lakeSeeds = new AtomicLong();
    private static final AtomicBoolean NODE_VIEW_INV_WARNED = new AtomicBoolean();
    /** Net diagnostic counters enabled? Off by default. */
    private volatile boolean netCountersOn;
    private static final double WD_ASPECT_K = 1.0;
    private static final double SMALL_WET_A = 3.0;
    private static final double FALLS_NEAR_R = 32.0;
    private static final int SHELF_DIRS = 8;
    private static final double SHELF_TURN_COST = 0.35;
    private static final double SHELF_WOBBLE_GAIN = 0.15;
    private static final double SHELF_WOBBLE_ARC = Math.toRadians(30.0);
    private static final int SEEP_RING_N = 8;
    /** Relative perpendicular placements tried at each snapped polyline node. */
    private static final double[] SNAP_CANDS = {0.0, -0.5, 0.5, -1.0, 1.0};
    private static final double SNAP_CONC_R = 24.0;

    /** True when node view was requested and an enabled topology is attached. */
    public boolean nodeView() {
        TopologyField t = topology;
        return nodeView && t != null && t.enabled();
    }

    /** Node spacing: half the config spacing in node view, else the config spacing. */
    public int nodeStep() {
        // Half spacing in node view, floored at 1 so a spacing of 1 cannot give a zero step.
        // Spacing 64 gives 32.
        return nodeView() ? Math.max(1, cfg.spacing() / 2) : cfg.spacing();
    }

    /** Length of one node hop in blocks. */
    private double hop() {
        return nodeStep();
    }

    /** hop/spacing — exactly 1 outside node view. */
    private double coinScale() {
        // 0.5 in node view for even spacing.
        return hop() / cfg.spacing();
    }

    /** A distance in macro-cell hops converted to active-grid hops. */
    private int hops(int latticeHops) {
        // In node view spacing / nodeStep is 2, so 3 macro hops become 6 node hops. Outside it the
        // factor is 1.
        return latticeHops * Math.max(1, cfg.spacing() / nodeStep());
    }

    /** Turns on the counters read by {@link #netCounters()}. */
    public void enableNetCounters() {
        netCountersOn = true;
    }

    /** {@code [coreMembers, coreJunctions, coreSources, coreXJunctions, lakeStamps, lakeTerminal,
     *  lakeSeeds]}. */
    public long[] netCounters() {
        // Each counter is read on its own, so the array is not a single consistent snapshot.
        return new long[]{coreMembers.get(), coreJunctions.get(), coreSources.get(),
                coreXJunctions.get(), lakeStamps.get(), lakeTerminal.get(), lakeSeeds.get()};
    }

    private final Object lock = new Object();
    /** LRU tile cache, at most 96 entries. */
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<Long, Tile>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Tile> e) {
            // The map is access-ordered (third constructor argument), so after an insert pushes it
            // past 96 the least recently used tile is dropped.
            return size() > 96;
        } };
    /** Per-thread one-tile memo: [0]=key, [1]=Tile. */
    private final ThreadLocal<Object[]> lastTile = ThreadLocal.withInitial(() -> new Object[]{null, null});

    // Tile builds in progress, by tile key.
    private final ConcurrentHashMap<Long, CompletableFuture<Tile>> inFlight =
            new ConcurrentHashMap<>();

    private final AtomicLong tileBuilds = new AtomicLong();
    private final AtomicLong buildNanos = new AtomicLong();
    // Tile keys ever requested, independent of the LRU.
    private final Set<Long> keysRequested = ConcurrentHashMap.newKeySet();
    private final AtomicLong requestsTotal = new AtomicLong();

    /** Optional geology field; null = no orogeny lift. */
    private volatile GeologyField geology;
    /** Optional depression topology; null = none. */
    private volatile TopologyField topology;
    /** Optional climate field. */
    private volatile ClimateField climate;
    /** Optional continental graph. */
    private volatile ContinentalGraph continental;
    /** Lake dials of the attached topology. */
    private volatile TopologyConfig.LakeDials lakeD = TopologyConfig.LakeDials.EMPTY;
    /** Routed drainage network, installed by {@link #attachTopology}. */
    private volatile DrainageNetwork drain;
    private static final double ISLAND_RAMP = 6.0;
    private final HydroConstraint hydro;
    static final boolean HYDRO_AUDIT = true;
    private static final AtomicLong hydroAuditCalls = new AtomicLong();
    private static final AtomicLong hydroAuditFlagged = new AtomicLong();

    /** {@code [hydroAuditCalls, hydroAuditFlagged]}. */
    public static long[] hydroAuditCounters() {
        return new long[]{hydroAuditCalls.get(), hydroAuditFlagged.get()};
    }

    public RiverNetwork(long seed,
                        DensityFunction continents,
                        DensityFunction erosion,
                        DensityFunction ridges,
                        RiverConfig cfg) {
        this(seed, continents, erosion, ridges, cfg, true);
    }

    /**
     * @param useNodeView whether the fine node grid may be used ({@link #nodeView()}).
     */
    public RiverNetwork(long seed,
                        DensityFunction continents,
                        DensityFunction erosion,
                        DensityFunction ridges,
                        RiverConfig cfg,
                        boolean useNodeView) {
        this.nodeView = useNodeView;
        this.seed = seed;
        this.continents = continents;
        this.erosion = erosion;
        this.ridges = ridges;
        this.cfg = cfg;
        this.tf = cfg.terrain();
        this.tileBlocks = TN * cfg.spacing();
        // Node view needs a whole number of half-spacing cells per tile.
        if (useNodeView && TN_CELLS * (cfg.spacing() / 2) != tileBlocks)
            throw new IllegalArgumentException(
                    "[sysator] node view needs an even spacing, got " + cfg.spacing());
        // Rill reach is ceil(rillHops × 0.5 + 2). rillHops 5 gives 5.
        this.rillReach = cfg.deep().bed().rillChance() > 0.0
                ? (int) Math.ceil(cfg.deep().bed().rillHops() * 0.5 + 2.0) : 0;
        // The margin covers the horizon plus rills reaching in from either side. Horizon 6 with
        // rillReach 5 gives 18 nodes.
        this.marginNodes = cfg.horizon() + 2 + 2 * rillReach;
        this.corridorMax = cfg.corridorMax();
        this.hydro = new HydroConstraint(this);
    }

    public void attachGeology(GeologyField g) {
        this.geology = g;
    }

    /** Attach the basin/depression topology and rebuild the drainage network for it. */
    public void attachTopology(TopologyField t) {
        this.topology = t;
        this.lakeD = t != null ? t.config().lake() : TopologyConfig.LakeDials.EMPTY;
        TopologyConfig.DrainDials dd = t != null ? t.config().basin().drain()
                : TopologyConfig.DrainDials.EMPTY;
        // A network is built even without a topology, using EMPTY drain dials and a zero margin.
        // The cell size is the half spacing rounded.
        drain = new DrainageNetwork(t,
                (int) Math.round(cfg.spacing() / 2.0),
                dd.supportArea(), dd.rillSpan(),
                t != null ? t.marginSub() : 0,
                t != null && t.perf().extractInflight());
        armPrefetch(t);
    }

    /** The drainage network installed by {@link #attachTopology}. */
    public DrainageNetwork drainage() {
        return drain;
    }

    /** Temperature source for {@link #coldAt}. */
    public interface ColdClimate {
        double temperatureAt(int x, int z);

        /** Offset added to the quantized temperature. */
        long fuzzTAt(int x, int z);
    }

    private final AtomicBoolean COLD_UNBOUND_WARNED = new AtomicBoolean();
    /** Optional temperature source; null → {@link #coldAt} is false. */
    private volatile ColdClimate coldClimate;

    public void attachCold(ColdClimate c) {
        this.coldClimate = c;
    }

    private static final int MACRO_MEMO_SIZE = 16384;
    private final ThreadLocal<MacroMemo> macroMemo = ThreadLocal.withInitial(MacroMemo::new);
    static final int CATCH_LINK_CAP = 10;
    static final int CATCH_JUNC_DEPTH = 2;

    public void attachClimate(ClimateField c) {
        this.climate = c;
    }

    public void attachContinental(ContinentalGraph c) {
        this.continental = c;
    }

    public ClimateField climateField() {
        return climate;
    }

    public GeologyField geologyField() {
        return geology;
    }

    double macroSurfaceY(double x, double z) {
        return macroYAt(x, z);
    }

    /** Macro surface offset from {@code (c, e, w)} plus the geology's orogeny lift, if attached. */
    double macroOff(int x, int z, double c, double e, double w) {
        GeologyField g = geology;
        return tf.offset(c, e, w, g == null ? 0.0 : g.orogenyLift(x, z, c));
    }

    private long mix(long x) {
        // SplitMix64 finalizer. Nearby inputs give unrelated 64-bit outputs.
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /** Deterministic hash of a node coordinate, salt and seed. */
    private long hash(int nx, int nz, int salt) {
        // nx fills the high 32 bits and nz the low 32, masked so a negative nz does not
        // sign-extend over nx.
        return mix(seed ^ mix(((long) nx << 32) ^ (nz & 0xFFFFFFFFL) ^ ((long) salt << 17)));
    }

    /** Hash uniform in [0,1). */
    private double h01(int nx, int nz, int salt) {
        // The top 53 bits scaled by 2^-53 give an exact double in [0,1), never 1.0.
        return (hash(nx, nz, salt) >>> 11) * (1.0 / (1L << 53));
    }

    /** Bilinear value-noise in [-1,1) over lattice cells of {@code cell} blocks: corners are
     *  {@link #h01} draws, faded with smoothstep. */
    private double latticeNoise(int x, int z, int cell, int salt) {
        // floorDiv keeps negatives in the lower cell. x = −1 with cell 12 gives cx = −1 and fx =
        // 11/12.
        int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
        double fx = (double) (x - cx * cell) / cell, fz = (double) (z - cz * cell) / cell;
        // Smoothstep has zero slope at cell edges, so the noise shows no creases along lattice
        // lines.
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double a = h01(cx, cz, salt), b = h01(cx + 1, cz, salt);
        double c = h01(cx, cz + 1, salt), d = h01(cx + 1, cz + 1, salt);
        return ((a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz) * 2.0 - 1.0;
    }

    /** Lattice noise on 12-block cells, salt 26. */
    private double edgeNoise(int x, int z) {
        return latticeNoise(x, z, 12, 26);
    }

    /** Lattice noise on {@link #WALL_FUZZ_LATTICE}-block cells with {@link #SALT_WALL_FUZZ}. */
    private double wallNoise(int x, int z) {
        return latticeNoise(x, z, WALL_FUZZ_LATTICE, SALT_WALL_FUZZ);
    }

    /** Id of the region containing {@code (x, z)}: one jittered site per {@code size}-cell, and the
     *  nearest site among the 3×3 neighbouring cells wins. */
    public long regionId(int x, int z, int size, int salt) {
        int cx = Math.floorDiv(x, size), cz = Math.floorDiv(z, size);
        long best = 0;
        double bestD = Double.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int nx = cx + dx, nz = cz + dz;
            // Jitter is at most ±0.4 cell, so every site stays inside its own cell. That is why a
            // 3×3 search finds the nearest one.
            double px = (nx + 0.5 + (h01(nx, nz, salt) - 0.5) * 0.8) * size;
            double pz = (nz + 0.5 + (h01(nx, nz, salt + 1) - 0.5) * 0.8) * size;
            double d = (x - px) * (x - px) + (z - pz) * (z - pz);
            if (d < bestD) {
                bestD = d;
                // The id uses salt + 2, independent of the two position draws. Strict < gives ties
                // to the earlier cell in scan order.
                best = hash(nx, nz, salt + 2);
            }
        }
        return best;
    }

    private final class Node {
        final int nx, nz;
        final double px, pz;   // jittered, world coords
        final double elev;     // surface Y
        final boolean ocean;
        boolean spring;
        Node down;
        final List<Node> up = new ArrayList<>(2);
        int oceanDist;
        int order;
        double W;
        double q;
        double A, Aw;          // drainage area, and its working copy
        int volume;
        boolean member;
        int rillCount;
        boolean lakeSeed;
        int mdepth = -1;
        // Unjittered node position.
        final double qx, qz;

        Node(int nx, int nz) {
            this.nx = nx;
            this.nz = nz;
            if (nodeView()) {
                // Fine-grid node: elevation and drainage come from the topology.
                double sub = nodeStep();
                // Jitter of ±0.38 step around the unjittered fine-grid point, the same proportion
                // as the macro grid.
                this.px = nx * sub + (h01(nx, nz, 1) - 0.5) * 0.76 * sub;
                this.pz = nz * sub + (h01(nx, nz, 2) - 0.5) * 0.76 * sub;
                this.qx = nx * sub;
                this.qz = nz * sub;
                int bxA = (int) qx, bzA = (int) qz;
                TopologyField tpA = topology;
                // In this branch ocean comes only from the topology's D8 code −2; continentalness
                // is not consulted.
                this.ocean = tpA.d8AtCell(nx, nz) == -2;
                double hf = tpA.fillSurfaceAtCell(nx, nz);
                this.elev = Double.isNaN(hf) ? macroYAt(qx, qz) : hf; // macro surface where there is no fill
                // Ocean nodes start at distance 0 and all others at 99.
                this.oceanDist = ocean ? 0 : 99;
                this.A = tpA.drainArea(bxA, bzA);
                this.Aw = A;
                return;
            }
            this.px = (double) nx * cfg.spacing() + (h01(nx, nz, 1) - 0.5) * 0.76 * cfg.spacing();
            this.pz = (double) nz * cfg.spacing() + (h01(nx, nz, 2) - 0.5) * 0.76 * cfg.spacing();
            this.qx = px;
            this.qz = pz;
            // Density functions are sampled at the rounded block column of the jittered position.
            int bx = (int) Math.round(px), bz = (int) Math.round(pz);
            DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(bx, 0, bz);
            double c = continents.compute(ctx);
            double e = erosion.compute(ctx);
            double w = ridges.compute(ctx);
            this.elev = yFor(macroOff(bx, bz, c, e, w));
            // Continentalness below −0.19 marks the node as ocean.
            this.ocean = c < TerrainField.OCEAN_CONT;
            this.oceanDist = ocean ? 0 : 99;
            TopologyField tpA = topology;
            // Without a topology every macro node drains an area of 1.
            this.A = tpA == null ? 1.0 : tpA.drainArea(bx, bz);
            this.Aw = this.A;
        }
    }

    /** Per-thread direct-mapped memo of macro surface Y by block column. */
    private static final class MacroMemo {
        final long[] key = new long[MACRO_MEMO_SIZE];
        final double[] val = new double[MACRO_MEMO_SIZE];
        Object bound;

        MacroMemo() {
            Arrays.fill(key, Long.MIN_VALUE);
        }
    }

    /** Macro surface Y at the rounded block column; the memo is reset when the geology changes. */
    private double macroYAt(double x, double z) {
        int bx = (int) Math.round(x), bz = (int) Math.round(z);
        MacroMemo mm = macroMemo.get();
        GeologyField g = geology;
        // Identity check. Cached heights include the geology's orogeny lift, so attaching a
        // different GeologyField clears this thread's whole table.
        if (mm.bound != g) {
            Arrays.fill(mm.key, Long.MIN_VALUE);
            mm.bound = g;
        }
        long k = ((long) bx << 32) ^ (bz & 0xFFFFFFFFL);
        // MACRO_MEMO_SIZE must stay a power of two for this mask. A collision overwrites the slot,
        // so a miss only costs a recompute.
        int slot = (int) mix(k) & (MACRO_MEMO_SIZE - 1);
        if (mm.key[slot] == k) return mm.val[slot];
        DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(bx, 0, bz);
        double v = yFor(macroOff(bx, bz, continents.compute(ctx), erosion.compute(ctx), ridges.compute(ctx)));
        mm.key[slot] = k;
        mm.val[slot] = v;
        return v;
    }

    /** The inflow with the largest volume; ties go to the lower elevation, then the lower hash. */
    private Node primaryInflow(Node n) {
        Node primary = null;
        // Only inflows with positive volume qualify. The result is null when none has volume.
        for (Node u : n.up)
            if (u.volume > 0 && (primary == null || u.volume > primary.volume
                    || (u.volume == primary.volume && (u.elev < primary.elev
                    || (u.elev == primary.elev && hash(u.nx, u.nz, 46) < hash(primary.nx, primary.nz, 46))))))
                primary = u;
        return primary;
    }

    /** Link id of a node: walks downstream until the ocean, the second junction where it is not the
     *  primary inflow, or {@link #CATCH_LINK_CAP} macro hops, and hashes the node reached. Never 0. */
    private long linkIdOf(Node start) {
        Node cur = start;
        int depth = 0;
        // The cap is in macro hops and is rescaled to the active grid. In node view with spacing
        // 64, 10 hops becomes 20 node hops.
        for (int h = 0, cap = hops(CATCH_LINK_CAP); h < cap; h++) {
            Node dn = cur.down;
            if (dn == null) break;
            if (dn.ocean) {
                cur = dn;
                break;
            }
            // ++depth runs only when cur is not the primary inflow of dn, so primary-channel
            // junctions are passed through. The walk stops at the CATCH_JUNC_DEPTH-th side
            // junction it enters.
            if (primaryInflow(dn) != cur && ++depth >= CATCH_JUNC_DEPTH) {
                cur = dn;
                break;
            }
            cur = dn;
        }
        // Masked to 31 bits so the id is non-negative. A hash of 0 maps to 1, because 0 means "no
        // link" in catchContact and CatchHit.
        long k = hash(cur.nx, cur.nz, 82) & 0x7FFFFFFFL;
        return k == 0 ? 1 : k;                       // 0 is reserved
    }

    public record CatchHit(long key, char path) {
    }

    // Bounded LRU memo of catchment hits by half-spacing cell.
    private final LinkedHashMap<Long, CatchHit> catchCache = new LinkedHashMap<Long, CatchHit>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CatchHit> e) {
            return size() > 4096;
        }
    };
    private static final class CatchFront { final long[] key = new long[16]; final CatchHit[] val = new CatchHit[16];
        CatchFront() { Arrays.fill(key, Long.MIN_VALUE); } }
    private final ThreadLocal<CatchFront> lastCatch = ThreadLocal.withInitial(CatchFront::new);
    private static final double TAPER_HOPS = 2.0;
    private static final double TAPER_A_RATIO = 2.0;
    private static final double A_SMALL_CUT = 4.685912195451614;
    private volatile boolean published;
    private volatile boolean riverPrefetch;
    private volatile ThreadPoolExecutor warmExec;

    /**
     * The catchment key at this column, keyed on the half-spacing cell grid. Returns a zero key when
     * the topology is off or catchment linking is disabled.
     */
    public CatchHit catchKeyAt(int x, int z) {
        TopologyField topo = topology;
        if (topo == null || !topo.enabled()) return new CatchHit(0L, 'c');
        int hops = topo.config().basin().catchHops();
        if (hops <= 0) return new CatchHit(0L, 'c');
        int subB = cfg.spacing() / 2;
        // Rounds to the nearest half-spacing cell centre, which sits at ci * subB. With subB 32, x
        // = 15 gives cell 0 and x = 16 gives cell 1. floorDiv keeps negative columns rounding the
        // same way.
        int ci = Math.floorDiv(x + subB / 2, subB), cj = Math.floorDiv(z + subB / 2, subB);
        long ckey = (((long) ci) << 32) ^ (cj & 0xFFFFFFFFL);
        CatchFront last = lastCatch.get();
        // A 16-slot direct-mapped per-thread front cache in front of the shared LRU; a colliding
        // cell simply overwrites its slot.
        int fs = (int) mix(ckey) & 15;
        if (last.key[fs] == ckey) return last.val[fs];
        CatchHit hit;
        // catchCache is a plain LinkedHashMap, and its access order changes even on get, so every
        // access holds its monitor.
        synchronized (catchCache) { hit = catchCache.get(ckey); }
        if (hit == null) {
            hit = catchWalk(topo, hops, ci, cj);
            // Racing threads compute the same hit for a cell, and putIfAbsent keeps whichever
            // landed first.
            synchronized (catchCache) { catchCache.putIfAbsent(ckey, hit); }
        }
        last.key[fs] = ckey; last.val[fs] = hit;
        return hit;
    }

    /** Walks the D8 flow up to {@code hops} cells: a river contact gives path 'a', a basin terminal
     *  'b', ocean 'd', anything else 'c'. Each step tests the leg midpoint, then the arrival cell. */
    private CatchHit catchWalk(TopologyField topo, int hops, int ci, int cj) {
        int subB = cfg.spacing() / 2; double px = (double) ci * subB, pz = (double) cj * subB;
        long k = catchContact(px, pz);
        if (k != 0L) return new CatchHit(k, 'a');
        int d = topo.d8AtCell(ci, cj);
        // d8 codes: -1 is a basin terminal (keyed by basin id), -2 is ocean, -9 ends the walk as
        // 'c'.
        if (d == -1) return new CatchHit(topo.basinId(ci * subB, cj * subB), 'b');
        if (d == -2) return new CatchHit(0L, 'd');
        if (d == -9) return new CatchHit(0L, 'c');
        for (int h = 0; h < hops; h++) {
            // Reached only with d in 0..7; the negative codes returned above.
            ci += TopologyField.DX8[d]; cj += TopologyField.DZ8[d];
            double nx = (double) ci * subB, nz = (double) cj * subB;
            // The leg midpoint is tested first, so a segment that passes between two cell centres
            // still counts as a contact before the arrival cell is tried.
            k = catchContact((px + nx) * 0.5, (pz + nz) * 0.5);
            if (k == 0L) k = catchContact(nx, nz);
            if (k != 0L) return new CatchHit(k, 'a');
            px = nx; pz = nz;
            d = topo.d8AtCell(ci, cj);
            if (d == -1) return new CatchHit(topo.basinId(ci * subB, cj * subB), 'b');
            if (d == -2) return new CatchHit(0L, 'd');
            if (d == -9) return new CatchHit(0L, 'c');
        }
        return new CatchHit(0L, 'c');
    }

    /** Link id of the nearest river segment (order ≥ 1, nonzero link) whose reach — 0.55 of the
     *  half spacing plus its wet width — covers the point; 0 if none. */
    private long catchContact(double x, double z) {
        int xi = (int) Math.floor(x), zi = (int) Math.floor(z);
        // May build or load the tile for the point, not just read it.
        Tile t = tile(Math.floorDiv(xi, tileBlocks), Math.floorDiv(zi, tileBlocks));
        long cellKey = ((long) Math.floorDiv(xi, CELL) << 32) ^ (Math.floorDiv(zi, CELL) & 0xFFFFFFFFL);
        int[] idx = t.cells.get(cellKey);
        if (idx == null) return 0L;
        double subB = cfg.spacing() / 2.0, bestD = Double.MAX_VALUE; long bestK = 0L;
        for (int i : idx) {
            if (t.ord[i] < 1 || t.lid[i] == 0L) continue;
            double dx = t.x2[i] - t.x1[i], dz = t.z2[i] - t.z1[i], l2 = dx * dx + dz * dz;
            // Projection onto the segment is clamped to its ends. A zero-length segment measures
            // from its first endpoint.
            double u = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - t.x1[i]) * dx + (z - t.z1[i]) * dz) / l2));
            double qx = t.x1[i] + dx * u, qz = t.z1[i] + dz * u;
            double dist = Math.hypot(x - qx, z - qz);
            // Reach is 0.55 of the half spacing plus the wider wet width. With spacing 64 that is
            // 17.6 blocks plus the width.
            double r = 0.55 * subB + Math.max(t.wet1[i], t.wet2[i]);
            // On equal distance the smaller link id wins, so the result does not depend on the
            // order of segments in the cell index.
            if (dist <= r && (dist < bestD || (dist == bestD && t.lid[i] < bestK))) { bestD = dist; bestK = t.lid[i]; }
        }
        return bestK;
    }

    /** Hash-derived value in [0,1) for a basin key; {@code axis} picks an independent draw. */
    public double basinAxis(long key, int axis) {
        // The axis is folded into the salt, giving one independent draw per axis for the same key.
        return (mix(seed ^ key ^ ((long) (83 + axis) << 17)) >>> 11) * (1.0 / (1L << 53));
    }

    /** The basin dials (EMPTY while the topology is absent or disabled). */
    public TopologyConfig.BasinDials basinDials() {
        TopologyField topo = topology;
        return topo != null && topo.enabled() ? topo.config().basin() : TopologyConfig.BasinDials.EMPTY;
    }

    /** Erosion area reference of the topology; 64 without one. */
    private double areaRef() {
        TopologyField t = topology;
        return t == null ? 64.0 : t.config().erosion().areaRef();
    }

    /** Drainage support area of the topology; 4 without one. */
    private double supportArea() {
        TopologyField t = topology;
        return t == null ? 4.0 : t.config().basin().drain().supportArea();
    }

    /** Linear ramp [0,1] of area from 1 to {@link #areaRef()}. */
    private double vnorm(double A) {
        // With areaRef 64, A = 32.5 gives 31.5 / 63 = 0.5. Areas at or below 1 give 0.
        return Math.min(1.0, Math.max(0.0, (A - 1.0) / (areaRef() - 1.0)));
    }

    private static final Logger LOG = LoggerFactory.getLogger("sysator");

    private final Object warmLock = new Object();
    private volatile long warmCenterKey = Long.MIN_VALUE;
    private int warmPrevTx = Integer.MIN_VALUE, warmPrevTz;
    private int warmCurTx = Integer.MIN_VALUE, warmCurTz;
    private int warmAccX, warmAccZ;
    private static final int WARM_ACC_TRIGGER = 2;
    private static final int WARM_ACC_CAP = WARM_ACC_TRIGGER + 1;
    private final Set<Long> warmPending = ConcurrentHashMap.newKeySet();

    private final ThreadLocal<Boolean> inWarm = ThreadLocal.withInitial(() -> false);
    private final AtomicLong prefetchSubmits = new AtomicLong();
    private final AtomicLong prefetchBuilds = new AtomicLong();
    private final AtomicLong prefetchDropped = new AtomicLong();
    private static final AtomicBoolean PREFETCH_FAILED_WARNED = new AtomicBoolean();

    public long[] prefetchCounters() {
        return new long[]{prefetchSubmits.get(), prefetchBuilds.get(), prefetchDropped.get()};
    }

    private void armPrefetch(TopologyField t) {
        boolean on = t != null && t.perf().riverPrefetch();
        if (on && warmExec == null) {
            // One daemon thread with room for 8 queued tasks; AbortPolicy makes a full queue
            // throw, and warmSubmit treats that as a drop. Idle core timeout lets the thread exit
            // after 30s.
            ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
                    r -> { Thread th = new Thread(r, "sysator-river-prefetch"); th.setDaemon(true); th.setPriority(4); return th; },
                    new ThreadPoolExecutor.AbortPolicy());
            ex.allowCoreThreadTimeOut(true);
            warmExec = ex;
        }
        // Turning prefetch off leaves the executor alive; only shutdownWarm stops it.
        riverPrefetch = on;
    }

    public void shutdownWarm() {
        ThreadPoolExecutor ex = warmExec;
        riverPrefetch = false;
        if (ex == null) return;
        // Queued tasks are discarded before shutdown so they never run; a running task is allowed
        // to finish.
        ex.getQueue().clear();
        warmPending.clear();
        ex.shutdown();
    }

    private void noteCenter(int tx, int tz) {
        if (!riverPrefetch || !published) return;
        // tx fills the high 32 bits; tz is masked so a negative tz cannot sign-extend over them,
        // e.g. tx=1, tz=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) tx << 32) ^ (tz & 0xffffffffL);
        if (key == warmCenterKey) return;
        // Lookups made by the prefetch task itself must not move the center or chain further
        // prefetches.
        if (inWarm.get()) return;

        int wtx = 0, wtz = 0; boolean go = false;
        synchronized (warmLock) {
            warmCenterKey = key;
            warmCurTx = tx; warmCurTz = tz;
            // The first center only sets the baseline; no direction exists yet.
            if (warmPrevTx == Integer.MIN_VALUE) { warmPrevTx = tx; warmPrevTz = tz; return; }
            int dx = tx - warmPrevTx, dz = tz - warmPrevTz;
            if (dx == 0 && dz == 0) return;
            warmPrevTx = tx; warmPrevTz = tz;
            // A jump of more than one tile on either axis resets the drift instead of counting as
            // movement.
            if (Math.abs(dx) > 1 || Math.abs(dz) > 1) { warmAccX = warmAccZ = 0; return; }
            // Drift is clamped to ±3, so a reversal drops it below the trigger of 2 within two
            // steps; two steps east give warmAccX=2 and prefetch tile tx+1.
            warmAccX = Math.max(-WARM_ACC_CAP, Math.min(WARM_ACC_CAP, warmAccX + dx));
            warmAccZ = Math.max(-WARM_ACC_CAP, Math.min(WARM_ACC_CAP, warmAccZ + dz));
            if (Math.max(Math.abs(warmAccX), Math.abs(warmAccZ)) < WARM_ACC_TRIGGER) return;
            // Both signs are used, so diagonal drift prefetches the diagonal neighbour.
            int sx = Integer.signum(warmAccX), sz = Integer.signum(warmAccZ);
            if (sx == 0 && sz == 0) return;
            wtx = tx + sx; wtz = tz + sz; go = true;
        }

        if (go) warmSubmit(wtx, wtz);
    }

    private void warmSubmit(int tx, int tz) {
        if (!published || topology == null || drain == null || climate == null || geology == null) return;
        long key = ((long) tx << 32) ^ (tz & 0xffffffffL);
        synchronized (lock) { if (tiles.containsKey(key)) return; }
        if (inFlight.containsKey(key)) return;
        // Cached and in-flight tiles are skipped first; adding to warmPending is the atomic claim
        // that keeps a key queued at most once.
        if (!warmPending.add(key)) return;
        ThreadPoolExecutor ex = warmExec;
        if (ex == null) { warmPending.remove(key); return; }
        try {
            ex.execute(() -> warmRun(key, tx, tz));
            prefetchSubmits.incrementAndGet();
        } catch (RejectedExecutionException e) {
            // The queue was full; releasing the claim lets a later move resubmit this key.
            warmPending.remove(key);
        }
    }

    private void warmRun(long key, int tx, int tz) {
        try {
            inWarm.set(Boolean.TRUE);
            int cx, cz;
            synchronized (warmLock) { cx = warmCurTx; cz = warmCurTz; }
            // Drop the task if the center has moved more than 2 tiles from the target since
            // submission.
            if (cx != Integer.MIN_VALUE && (Math.abs(tx - cx) > 2 || Math.abs(tz - cz) > 2)) {
                prefetchDropped.incrementAndGet();
                return;
            }
            tile(tx, tz);
            prefetchBuilds.incrementAndGet();
        } catch (Throwable e) {
            if (PREFETCH_FAILED_WARNED.compareAndSet(false, true)) {
                LOG.warn("[sysator] river tile prefetch failed (speculative — the demand path will rebuild and surface any real error); logging once", e);
            }
        } finally {
            inWarm.set(Boolean.FALSE);
            // Always release the claim so the key can be prefetched again.
            warmPending.remove(key);
        }
    }

    private static final class Tile {
        double[] x1, z1, x2, z2, w1, w2, wet1, wet2;

        double[] bed1, bed2;

        double[] gnd1, gnd2;

        double[] bend1, bend2;

        double[] isl1, isl2;
        double[] slp;
        int[] ord;
        int[] eid, eid2;
        int[] lid;
        final List<double[]> lakes = new ArrayList<>();
        final HashMap<Long, int[]> cells = new HashMap<>();
        final HashMap<Long, int[]> lakeCells = new HashMap<>();
        double[] ux1, uz1, ux2, uz2, uw1, uw2;
        double[] uwet;
        final HashMap<Long, int[]> uCells = new HashMap<>();
        final List<double[]> arches = new ArrayList<>();
        final List<double[]> falls = new ArrayList<>();
        final HashMap<Long, int[]> fallCells = new HashMap<>();
        final List<double[]> seeps = new ArrayList<>();
        double[] seepLevel;
    }

    private double[] archAt(int x, int z) {
        Tile t = tile(Math.floorDiv(x, tileBlocks), Math.floorDiv(z, tileBlocks));
        for (double[] ar : t.arches) {
            // Oriented-rectangle test: u is the offset along (ar[2], ar[3]) and v is across it,
            // assuming a unit direction; ar[4] and ar[5] bound |u| and |v|.
            double u = (x - ar[0]) * ar[2] + (z - ar[1]) * ar[3];
            double v = -(x - ar[0]) * ar[3] + (z - ar[1]) * ar[2];
            if (Math.abs(u) <= ar[4] && Math.abs(v) <= ar[5]) return ar;
        }
        return null;
    }

    private double[] fallAt(int x, int z) {
        Tile t = tile(Math.floorDiv(x, tileBlocks), Math.floorDiv(z, tileBlocks));
        // Falls are indexed by 256-block cell, using the same key packing as tiles.
        long cellKey = ((long) Math.floorDiv(x, CELL) << 32) ^ (Math.floorDiv(z, CELL) & 0xffffffffL);
        int[] idx = t.fallCells.get(cellKey);
        if (idx == null) return null;
        for (int fi : idx) {
            double[] f = t.falls.get(fi);
            double u = (x - f[0]) * f[2] + (z - f[1]) * f[3];
            double v = -(x - f[0]) * f[3] + (z - f[1]) * f[2];
            // Records without index 10 are treated as having a pool half-length of 0.
            double poolHalfLen = f.length > 10 ? f[10] : 0.0;
            if (u < -f[9] - 1 || u > f[7] + 2 + f[8]) continue;
            if (Math.abs(v) > Math.max(f[6] + 2, f[8] + poolHalfLen)) continue;
            return f;
        }
        return null;
    }

    private double[] fallNearAt(int x, int z) {
        Tile t = tile(Math.floorDiv(x, tileBlocks), Math.floorDiv(z, tileBlocks));
        long cellKey = ((long) Math.floorDiv(x, CELL) << 32) ^ (Math.floorDiv(z, CELL) & 0xffffffffL);
        int[] idx = t.fallCells.get(cellKey);
        if (idx == null) return null;
        double[] best = null;
        // Search radius is 32 blocks; with <=, ties go to the later fall.
        double bestD2 = FALLS_NEAR_R * FALLS_NEAR_R;
        for (int fi : idx) {
            double[] f = t.falls.get(fi);
            double dx = x - f[0], dz = z - f[1];
            double d2 = dx * dx + dz * dz;
            if (d2 <= bestD2) { bestD2 = d2; best = f; }
        }
        return best;
    }

    private double seepLevelAt(int x, int z) {
        Tile t = tile(Math.floorDiv(x, tileBlocks), Math.floorDiv(z, tileBlocks));
        int n = t.seeps.size();
        if (n == 0) return Double.NaN;
        for (int i = 0; i < n; i++) {
            double[] s = t.seeps.get(i);
            double dx = x - s[0], dz = z - s[1];
            // The first seep whose radius s[2] contains the point decides the result.
            if (dx * dx + dz * dz > s[2] * s[2]) continue;
            double lv = t.seepLevel[i];
            // The level is computed lazily and stored: NaN means not yet computed, -infinity means
            // computed but no pool.
            if (Double.isNaN(lv)) {
                double ringMin = Double.POSITIVE_INFINITY;
                for (int k = 0; k < SEEP_RING_N; k++) {
                    double ang = k * (Math.PI / 4.0);
                    ringMin = Math.min(ringMin, surfaceYAt((int) Math.round(s[0] + Math.cos(ang) * s[2]),
                            (int) Math.round(s[1] + Math.sin(ang) * s[2])));
                }
                double anchor = surfaceYAt((int) Math.round(s[0]), (int) Math.round(s[1]));
                // Half a block below the lowest of 8 rim samples, capped at anchor + s[3]; a rim
                // minimum of 70, anchor 66 and s[3]=3 give min(69.5, 69) = 69.
                lv = Math.min(ringMin - 0.5, anchor + s[3]);
                // A level below the centre surface means no pool; it is stored as -infinity so it
                // is not recomputed.
                if (lv < anchor) lv = Double.NEGATIVE_INFINITY;
                t.seepLevel[i] = lv;
            }
            return Double.isInfinite(lv) ? Double.NaN : lv;
        }
        return Double.NaN;
    }

    private Tile tile(int tx, int tz) {
        long key = ((long) tx << 32) ^ (tz & 0xffffffffL);
        requestsTotal.incrementAndGet();
        keysRequested.add(key);
        // Runs before the cache check so every request, cached or not, moves the prefetch center.
        noteCenter(tx, tz);
        Object[] last = lastTile.get();
        if (last[0] instanceof Long l && l == key) {
            return (Tile) last[1];
        }
        Tile t;
        synchronized (lock) {
            t = tiles.get(key);
        }
        if (t == null) {
            CompletableFuture<Tile> mine = new CompletableFuture<>();
            // putIfAbsent gives each key exactly one builder; other threads wait on its future,
            // and join rethrows a build failure to them as CompletionException.
            CompletableFuture<Tile> theirs = inFlight.putIfAbsent(key, mine);
            if (theirs != null) {

                t = theirs.join();
            } else {
                try {
                    synchronized (lock) {
                        // Re-check after claiming: another builder may have cached the tile and
                        // removed its future between the first lookup and putIfAbsent.
                        t = tiles.get(key);
                    }
                    if (t == null) {
                        long t0 = System.nanoTime();
                        // Built outside lock so lookups of other tiles are not blocked during a
                        // build.
                        t = build(tx, tz);
                        buildNanos.addAndGet(System.nanoTime() - t0);
                        tileBuilds.incrementAndGet();
                        synchronized (lock) {
                            Tile prev = tiles.putIfAbsent(key, t);
                            if (prev != null) t = prev;
                        }
                    }
                    mine.complete(t);
                } catch (Throwable e) {
                    mine.completeExceptionally(e);
                    // Nothing is cached on failure, so the next request for this key builds again.
                    throw e;
                } finally {
                    // Two-argument remove only drops this thread's own future, never a newer
                    // builder's.
                    inFlight.remove(key, mine);
                }
            }
        }
        last[0] = key;
        last[1] = t;
        return t;
    }

    /**
     * Builds one tile. The node graph covers the tile and marginNodes around it: in node view the
     * drainage network's channel cells ({@link #buildNodeViewDomain}), otherwise the macro lattice,
     * each node draining to its steepest lower neighbour under the geology's route dials. Flow then
     * runs downstream in elevation order (springs, volume, flow count q, Strahler order, area and
     * water level W), and every rill, flowing edge, mouth, pit and spring emits its pieces, clipped
     * to the tile plus corridorMax and indexed by 256-block cell.
     */
    private Tile build(int tx, int tz) {
        TopologyField tp = topology;
        DrainageNetwork dn = drain;
        GeologyField g = geology;
        ClimateField cl = climate;
        boolean nv = nodeView();
        Tile t = new Tile();
        double minX = (double) tx * tileBlocks - corridorMax, maxX = (double) (tx + 1) * tileBlocks + corridorMax;
        double minZ = (double) tz * tileBlocks - corridorMax, maxZ = (double) (tz + 1) * tileBlocks + corridorMax;
        // Warm the topology tiles the window reads, around the extraction tile of the tile centre.
        if (tp != null && dn != null) {
            double c = (tx + 0.5) * tileBlocks, cz = (tz + 0.5) * tileBlocks;
            tp.warmTileKeys(List.of(dn.extractKeyAt(c, cz)),
                    Math.max(dn.extractTilePad(), (marginNodes * nodeStep() + tileBlocks - 1) / tileBlocks));
        }
        HashMap<Long, Node> made = new HashMap<>();
        BiFunction<Integer, Integer, Node> get = (nx, nz) ->
                made.computeIfAbsent(((long) nx << 32) ^ (nz & 0xFFFFFFFFL), k -> new Node(nx, nz));
        List<Node> domain = new ArrayList<>();
        int cells = nv ? TN_CELLS : TN, c0x = tx * cells, c0z = tz * cells;
        if (nv) {
            buildNodeViewDomain(tx, tz, get, domain);
        } else {
            int m = marginNodes, w = cells + 2 * m;
            for (int j = 0; j < w; j++) for (int i = 0; i < w; i++) domain.add(get.apply(c0x - m + i, c0z - m + j));
            // Approximate hop distance to the ocean, as in node view, capped by the sweep count.
            for (int sweep = 0; sweep < 8; sweep++)
                for (Node n : domain)
                    if (!n.ocean) for (int k = 0; k < 8; k++) {
                        Node nb = made.get(((long) (n.nx + TopologyField.DX8[k]) << 32) ^ ((n.nz + TopologyField.DZ8[k]) & 0xFFFFFFFFL));
                        if (nb != null && nb.oceanDist + 1 < n.oceanDist) n.oceanDist = nb.oceanDist + 1;
                    }
            GeologyConfig.RouteDials rd = g != null ? g.routeDials() : null;
            for (Node n : domain) {
                if (n.ocean) continue;
                // Steepest descent to a lower (or ocean) neighbour: soft rock, a shorter way to
                // the sea and a low saddle between the two nodes make a neighbour more likely.
                Node best = null; double bestS = -Double.MAX_VALUE;
                for (int k = 0; k < 8; k++) {
                    Node nb = get.apply(n.nx + TopologyField.DX8[k], n.nz + TopologyField.DZ8[k]);
                    if (!nb.ocean && nb.elev >= n.elev) continue;
                    double len = Math.max(1.0, Math.hypot(nb.px - n.px, nb.pz - n.pz));
                    double s = (n.elev - nb.elev) / len;
                    if (rd != null) {
                        double mx = (n.px + nb.px) * 0.5, mz = (n.pz + nb.pz) * 0.5;
                        s -= rd.hardGain() * (g.hardnessAt((int) Math.round(mx), (int) Math.round(mz)) - 0.5);
                        s += rd.oceanPull() * (n.oceanDist - nb.oceanDist);
                        if (rd.saddleGain() > 0.0 && rd.saddleProbe() > 0) {
                            double top = nb.elev;
                            for (int p = 1; p <= rd.saddleProbe(); p++) {
                                double f = (double) p / (rd.saddleProbe() + 1);
                                top = Math.max(top, macroYAt(n.px + (nb.px - n.px) * f, n.pz + (nb.pz - n.pz) * f));
                            }
                            s -= rd.saddleGain() * Math.max(0.0, top - n.elev) / len;
                        }
                    }
                    if (s > bestS) { bestS = s; best = nb; }
                }
                n.down = best;
                // As in node view, a target outside the window is linked as down only.
                if (best != null && best.nx >= c0x - m && best.nx < c0x - m + w
                        && best.nz >= c0z - m && best.nz < c0z - m + w) best.up.add(n);
            }
            domain.sort((a, b) -> {
                int c1 = Double.compare(b.elev, a.elev);
                return c1 != 0 ? c1 : a.nx != b.nx ? Integer.compare(a.nx, b.nx) : Integer.compare(a.nz, b.nz);
            });
        }
        // ---- flow, in elevation order so every inflow is done before its outflow ----
        // Springs, area and order are counted at most horizon hops upstream, so every tile whose
        // window holds a node and its horizon gets the same values for it.
        int hz = Math.max(1, cfg.horizon());
        double sea = cfg.seaLevel();
        TopologyConfig.ClimateDials cd = tp != null ? tp.config().climate() : null;
        IdentityHashMap<Node, int[]> springs = new IdentityHashMap<>(), orders = new IdentityHashMap<>();
        IdentityHashMap<Node, double[]> areas = new IdentityHashMap<>();
        for (Node n : domain) {
            if (!n.ocean) {
                // A channel head in node view; otherwise a hashed spring, its chance tilted by
                // rain when a climate is attached.
                double ch = cfg.springChance() * coinScale();
                if (cl != null && cl.enabled() && cd != null && cd.springRainGain() > 0.0)
                    ch *= Math.max(cd.springRainFloor(), 1.0 + cd.springRainGain()
                            * (2.0 * cl.rainAt((int) Math.round(n.px), (int) Math.round(n.pz)) - 1.0));
                boolean head = !nv || n.up.stream().noneMatch(u -> dn.isChannel((int) u.qx, (int) u.qz));
                n.spring = head && (nv ? dn.isChannel((int) n.qx, (int) n.qz) : h01(n.nx, n.nz, 3) < ch);
            }
            int[] sp = new int[hz + 1], or = new int[hz + 1];
            double[] ar = new double[hz + 1];
            double q = 0.0;
            Arrays.fill(sp, n.spring ? 1 : 0);
            Arrays.fill(ar, 1.0);
            int[] mo = new int[hz + 1], nm = new int[hz + 1];
            boolean river = n.spring;
            for (Node u : n.up) {
                int[] su = springs.get(u), ou = orders.get(u);
                double[] au = areas.get(u);
                // An inflow not done yet (a non-descending link in node view) counts as dry.
                if (su == null) continue;
                for (int d = 1; d <= hz; d++) {
                    sp[d] += su[d - 1];
                    ar[d] += au[d - 1];
                    if (ou[d - 1] > mo[d]) { mo[d] = ou[d - 1]; nm[d] = 1; } else if (ou[d - 1] > 0 && ou[d - 1] == mo[d]) nm[d]++;
                }
                if (u.volume > 0) { river = true; q = Math.max(q, u.q); }
            }
            // Strahler order of the river within d hops: 1 at a head, one up where two equal
            // orders meet, capped at 5.
            for (int d = 0; d <= hz; d++) or[d] = !river ? 0 : mo[d] == 0 ? 1 : Math.min(5, mo[d] + (nm[d] >= 2 ? 1 : 0));
            springs.put(n, sp); orders.put(n, or); areas.put(n, ar);
            // Without a topology the area is the count of macro cells draining here.
            if (tp == null || !tp.enabled()) { n.A = ar[hz]; n.Aw = n.A; }
            // A river runs from every spring down; its volume counts the springs within the horizon.
            if (!river) continue;
            n.volume = Math.max(1, sp[hz]);
            n.q = Math.min(hz, q + 1.0);
            // In node view the order is the drainage network's Strahler order at the channel cell.
            int st = nv ? dn.strahlerAt((int) Math.round(n.px), (int) Math.round(n.pz)) : 0;
            n.order = st > 0 ? st : or[hz];
        }
        // Water, in the same order once all flow is known: it never rises downstream and stands
        // the reach's stream-power incision (cutNodeOf; at least a block) under the node's ground,
        // so steep, large and soft reaches run incised, but never below the sea.
        Set<Node> wet = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Node n : domain) {
            if (n.volume <= 0) continue;
            double wUp = Double.POSITIVE_INFINITY, cut = cutNodeOf(n);
            for (Node u : n.up) if (wet.contains(u)) wUp = Math.min(wUp, u.W);
            n.W = n.ocean ? sea : Math.max(sea, Math.min(n.elev - Math.max(1.0, Double.isNaN(cut) ? 0.0 : cut), wUp));
            wet.add(n);
        }
        // ---- pieces ----
        List<double[]> segs = new ArrayList<>(), usegs = new ArrayList<>();
        CorridorIndex corridors = new CorridorIndex(domain, nodeStep());
        // Rills (rillReach is 0 while rill_chance is off): in node view the network's rill cells,
        // drawn as rills instead of river edges from their channel heads; otherwise from dry nodes.
        Set<Node> rillRun = Collections.newSetFromMap(new IdentityHashMap<>());
        if (rillReach > 0)
            for (Node s : domain)
                if (rillNode(s, nv, dn) && (!nv || s.spring)
                        && h01(s.nx, s.nz, 235) < cfg.deep().bed().rillChance() * coinScale())
                    emitRill(s, nv, dn, rillRun, segs, minX, maxX, minZ, maxZ);
        FlowConfig fc = cfg.deep().bed().flow();
        BedConfig.OriginDials od = cfg.deep().bed().origin();
        // Deltas fan only where the continental graph has a trunk river mouth within one of its
        // cells (any mouth while the graph is off).
        ContinentalGraph cg = continental;
        boolean trunkOnly = cg != null && cg.enabled();
        List<int[]> mouths = trunkOnly ? cg.mouthsNear(Math.floorDiv((tx * 2 + 1) * tileBlocks / 2, cg.cellBlocks()),
                Math.floorDiv((tz * 2 + 1) * tileBlocks / 2, cg.cellBlocks())) : List.of();
        int lakes0 = t.lakes.size(); long members = 0, junctions = 0, sources = 0, terminal = 0, seeds = 0;
        for (Node a : domain) {
            boolean core = a.nx >= c0x && a.nx < c0x + cells && a.nz >= c0z && a.nz < c0z + cells;
            if (a.lakeSeed && a.volume <= 0) {
                // Endorheic fill lake: a still lake at the filled surface over the pit.
                double lv = tp.filledHeightAt((int) Math.round(a.px), (int) Math.round(a.pz));
                t.lakes.add(new double[]{a.px, a.pz, cfg.lakeRadius() * (0.75 + 0.5 * h01(a.nx, a.nz, 4)), lv,
                        lv - (5.0 + 4.0 * h01(a.nx, a.nz, 5)), 1,
                        h01(a.nx, a.nz, 23) * 6.2832, h01(a.nx, a.nz, 24) * 6.2832, h01(a.nx, a.nz, 25) * 6.2832});
                if (core) seeds++;
            }
            if (a.volume <= 0 || a.ocean) continue;
            if (core) {
                members++;
                int in = 0;
                for (Node u : a.up) if (u.volume > 0) in++;
                if (in >= 2) junctions++;
                if (a.spring) sources++;
            }
            Node b = a.down;
            if (rillRun.contains(a)) {
                // Already drawn as a rill.
            } else if (b == null) {
                // A river ending in a pit: a lake at its level, or the terminal feature of the leaf.
                if (h01(a.nx, a.nz, 7) < cfg.riverLakeChance()) {
                    t.lakes.add(new double[]{a.px, a.pz, Math.min(80, cfg.lakeRadius() * (0.75 + 0.5 * h01(a.nx, a.nz, 4))),
                            a.W, a.W - (5.0 + 4.0 * h01(a.nx, a.nz, 5)), a.order,
                            h01(a.nx, a.nz, 23) * 6.2832, h01(a.nx, a.nz, 24) * 6.2832, h01(a.nx, a.nz, 25) * 6.2832});
                } else {
                    emitEnding(a, t, segs, usegs, get, minX, maxX, minZ, maxZ);
                }
                if (core) terminal++;
            } else if (b.ocean && fc.deltaFanDeg() > 0.0 && (!trunkOnly || mouths.stream().anyMatch(
                    mo -> Math.hypot(mo[0] - a.px, mo[1] - a.pz) <= cg.cellBlocks()))) {
                emitDelta(a, b, a.W, b.W, segs, minX, maxX, minZ, maxZ);
                emitShelfValley(a, b, b.W, segs, minX, maxX, minZ, maxZ);
            } else {
                emitEdge(a, b, a.W, b.W, primaryInflow(a) == null, segs, t.arches, t.lakes, t.falls,
                        minX, maxX, minZ, maxZ, corridors);
                if (b.ocean) emitShelfValley(a, b, b.W, segs, minX, maxX, minZ, maxZ);
            }
            // A spring seeps from a ring around its head.
            if (a.spring && od.seepRingR() > 0.0 && a.px >= minX && a.px <= maxX && a.pz >= minZ && a.pz <= maxZ)
                t.seeps.add(new double[]{a.px, a.pz, od.seepRingR(), od.seepRise()});
        }
        if (netCountersOn) {
            coreMembers.addAndGet(members); coreJunctions.addAndGet(junctions); coreSources.addAndGet(sources);
            if (nv) coreXJunctions.addAndGet(countCoreXJunctions(tx, tz));
            lakeStamps.addAndGet(t.lakes.size() - lakes0); lakeTerminal.addAndGet(terminal); lakeSeeds.addAndGet(seeds);
        }
        // ---- arrays and the 256-block cell indexes over the tile's own columns ----
        int n = segs.size();
        t.x1 = new double[n]; t.z1 = new double[n]; t.x2 = new double[n]; t.z2 = new double[n];
        t.w1 = new double[n]; t.w2 = new double[n]; t.wet1 = new double[n]; t.wet2 = new double[n];
        t.bed1 = new double[n]; t.bed2 = new double[n]; t.gnd1 = new double[n]; t.gnd2 = new double[n];
        t.bend1 = new double[n]; t.bend2 = new double[n]; t.isl1 = new double[n]; t.isl2 = new double[n];
        t.slp = new double[n]; t.ord = new int[n]; t.eid = new int[n]; t.eid2 = new int[n]; t.lid = new int[n];
        for (int i = 0; i < n; i++) {
            double[] s = segs.get(i);
            t.x1[i] = s[0]; t.z1[i] = s[1]; t.x2[i] = s[2]; t.z2[i] = s[3]; t.w1[i] = s[4]; t.w2[i] = s[5];
            t.wet1[i] = s[6]; t.wet2[i] = s[7]; t.bed1[i] = s[8]; t.bed2[i] = s[9];
            t.ord[i] = (int) s[10]; t.slp[i] = s[11]; t.eid[i] = (int) s[12]; t.eid2[i] = (int) s[13]; t.lid[i] = (int) s[14];
            // The 15-wide records (deltas, fans, shelf valleys) carry no ground, bend or islands.
            boolean full = s.length > 15;
            t.gnd1[i] = full ? s[15] : Double.NaN; t.gnd2[i] = full ? s[16] : Double.NaN;
            t.bend1[i] = full ? s[17] : 0.0; t.bend2[i] = full ? s[18] : 0.0;
            t.isl1[i] = full ? s[19] : 0.0; t.isl2[i] = full ? s[20] : 0.0;
            index(t.cells, i, s[0], s[1], s[2], s[3], corridorMax, tx, tz);
        }
        double lakeReach = cfg.deep().shoreFuzz() + lakeD.outReach() + corridorMax;
        for (int i = 0; i < t.lakes.size(); i++) {
            double[] lk = t.lakes.get(i);
            index(t.lakeCells, i, lk[0], lk[1], lk[0], lk[1], lk[2] * (1.0 + Math.abs(cfg.deep().shoreLobe())) + lakeReach, tx, tz);
        }
        int u = usegs.size();
        t.ux1 = new double[u]; t.uz1 = new double[u]; t.ux2 = new double[u]; t.uz2 = new double[u];
        t.uw1 = new double[u]; t.uw2 = new double[u]; t.uwet = new double[u];
        for (int i = 0; i < u; i++) {
            double[] s = usegs.get(i);
            t.ux1[i] = s[0]; t.uz1[i] = s[1]; t.ux2[i] = s[2]; t.uz2[i] = s[3]; t.uw1[i] = s[4]; t.uw2[i] = s[5]; t.uwet[i] = s[6];
            index(t.uCells, i, s[0], s[1], s[2], s[3], s[6] * 1.25 + Math.max(2, cfg.deep().basinReach()), tx, tz);
        }
        for (int i = 0; i < t.falls.size(); i++) {
            double[] f = t.falls.get(i);
            index(t.fallCells, i, f[0], f[1], f[0], f[1], Math.max(32.0, f[6] + f[7] + f[8] + f[9] + f[10] + 3.0), tx, tz);
        }
        t.seepLevel = new double[t.seeps.size()];
        Arrays.fill(t.seepLevel, Double.NaN);
        return t;
    }

    /** A rill node: in node view an order-1 channel node in the drainage network's rill area band
     *  (its Network.rill cells), otherwise a dry land node. */
    private boolean rillNode(Node n, boolean nv, DrainageNetwork dn) {
        return nv ? n.volume > 0 && n.order == 1 && dn.isRillClass(n.A) : n.volume <= 0 && !n.ocean && !n.lakeSeed;
    }

    /**
     * Rill from head s: down over rill nodes, at most rillHops hops, to the first river node b (of
     * order rill_join_order_max at most, when set), its ground sampled every rill step, falling at
     * least rill_min_slope. The water is the free
     * surface: whole-block pools at least {@code free} under the ground, with b's water backing up
     * into the mouth. Where it falls under b's water short of the mouth the rill ends, unless
     * {@code connect} holds it at b's level, perched at most perchMax over the ground; in node view
     * only a rill that reaches b replaces its river edges. Segments have order 0 and no link, and
     * share b's id so that query reads rill and river as related.
     */
    private void emitRill(Node s, boolean nv, DrainageNetwork dn, Set<Node> run, List<double[]> segs,
            double minX, double maxX, double minZ, double maxZ) {
        BedConfig bc = cfg.deep().bed();
        BedConfig.RillDials rd = bc.snap().rill();
        FlowConfig fc = bc.flow();
        List<Node> path = new ArrayList<>(List.of(s));
        Node b = null;
        for (Node cur = s; b == null && path.size() <= bc.rillHops(); ) {
            Node nx = cur.down;
            if (nx == null) return;
            if (rillNode(nx, nv, dn)) path.add(cur = nx); else b = nx;
        }
        if (b == null || b.volume <= 0 || fc.rillJoinOrderMax() > 0 && b.order > fc.rillJoinOrderMax()) return;
        double step = rd.step() > 0.0 ? rd.step() : cfg.deep().channel().step();
        List<double[]> v = new ArrayList<>();  // x, z, ground, run length
        v.add(new double[]{s.px, s.pz, macroYAt(s.px, s.pz), 0.0});
        for (int k = 0; k < path.size(); k++) {
            Node p = path.get(k), q = k + 1 < path.size() ? path.get(k + 1) : b;
            double len = Math.hypot(q.px - p.px, q.pz - p.pz);
            int ns = Math.max(1, (int) Math.ceil(len / step));
            for (int j = 1; j <= ns; j++) {
                double x = p.px + (q.px - p.px) * j / ns, z = p.pz + (q.pz - p.pz) * j / ns;
                v.add(new double[]{x, z, macroYAt(x, z), v.get(v.size() - 1)[3] + len / ns});
            }
        }
        int m = v.size();
        double[] g = new double[m], cum = new double[m], w = new double[m], d = new double[m];
        for (int i = 0; i < m; i++) { g[i] = v.get(i)[2]; cum[i] = v.get(i)[3]; }
        double tot = Math.max(1.0, cum[m - 1]), slope = (g[0] - g[m - 1]) / tot, wet = bc.rillWet(), endW = b.W;
        if (slope < fc.rillMinSlope()) return;
        int end = ProfileSolver.freeSurface(g, cum, m, endW, rd.free(), rd.poolWidths() * 2.0 * wet,
                rd.backwaterRun(), rd.backwaterLift(), w)[1];
        if (end < m && rd.connect() > 0.0) {
            boolean held = true;
            for (int i = end; i < m; i++) held &= endW - g[i] <= rd.perchMax();
            if (held) { for (int i = end; i < m; i++) w[i] = Math.max(w[i], endW); end = m; }
        }
        if (end < 2 || nv && end < m) return;
        if (nv) run.addAll(path);
        for (int i = 0; i < end; i++) {
            int i0 = Math.max(0, i - 1), i1 = Math.max(1, i);
            double sl = Math.max(0.0, (g[i0] - g[i1]) / Math.max(1e-6, cum[i1] - cum[i0]));
            d[i] = ProfileSolver.rillDepthAt(cum[i], tot, wet, wet, bc.rillDepth(), sl, rd.manning());
        }
        long eid = hash(s.nx, s.nz, 47) & 0x7FFFFFFFL, eid2 = hash(b.nx, b.nz, 47) & 0x7FFFFFFFL;
        for (int i = 1; i < end; i++) {
            double[] p = v.get(i - 1), q = v.get(i);
            if (Math.max(p[0], q[0]) < minX || Math.min(p[0], q[0]) > maxX
                    || Math.max(p[1], q[1]) < minZ || Math.min(p[1], q[1]) > maxZ) continue;
            segs.add(new double[]{p[0], p[1], q[0], q[1], w[i - 1], w[i], wet, wet, w[i - 1] - d[i - 1], w[i] - d[i],
                    0, slope, eid, eid2, 0, g[i - 1], g[i], 0, 0, 0, 0});
        }
    }

    /** Adds item {@code i} to every 256-block cell of tile (tx, tz) within {@code r} of the box
     *  spanned by the two points. */
    private void index(HashMap<Long, int[]> cells, int i, double ax, double az, double bx, double bz, double r,
            int tx, int tz) {
        int x0 = Math.max(tx * tileBlocks, (int) Math.floor(Math.min(ax, bx) - r));
        int x1 = Math.min((tx + 1) * tileBlocks - 1, (int) Math.ceil(Math.max(ax, bx) + r));
        int z0 = Math.max(tz * tileBlocks, (int) Math.floor(Math.min(az, bz) - r));
        int z1 = Math.min((tz + 1) * tileBlocks - 1, (int) Math.ceil(Math.max(az, bz) + r));
        if (x0 > x1 || z0 > z1) return;
        for (int cx = Math.floorDiv(x0, CELL); cx <= Math.floorDiv(x1, CELL); cx++)
            for (int cz = Math.floorDiv(z0, CELL); cz <= Math.floorDiv(z1, CELL); cz++)
                cells.merge(((long) cx << 32) ^ (cz & 0xFFFFFFFFL), new int[]{i}, (o, v) -> {
                    int[] a = Arrays.copyOf(o, o.length + 1);
                    a[o.length] = i;
                    return a;
                });
    }


    public long tileBuildCount() { return tileBuilds.get(); }
    public double avgBuildMs() {
        long n = tileBuilds.get();
        // Mean build time in ms; 0 before any build.
        return n == 0 ? 0.0 : (buildNanos.get() / 1e6) / n;
    }
    public int distinctKeysRequested() { return keysRequested.size(); }
    public long requestsTotal() { return requestsTotal.get(); }

    public void publish() { published = true; }

    static final double TERM_REACH_MAX = 80.0;
    private static final double SINK_SHAFT_RUN = 16.0;
    private static final double SINK_SHAFT_DROP_MIN = 18.0;
    private static final double SINK_SHAFT_DROP_SPAN = 14.0;
    private static final double TERM_FAN_DEG = 25.0;
    private static final double TERM_FAN_SPREAD = 1.8;
    private static final boolean ROOF_WET_GATE = true;
    private static final double ROOF_WET_DEPTH = 1.0;

    private double wetRaw(double A) {
        return cfg.widthBase() + (cfg.widthMax() - cfg.widthBase()) * Math.sqrt(vnorm(A));
    }

    private double wetOf(double A) {
        double wet = wetRaw(A);
        // Linear taper for small areas: A=1 gives 0.35 of raw width, A=2 gives 0.675, A=3 gives
        // 1.0.
        if (A <= SMALL_WET_A) return wet * (0.35 + 0.325 * (A - 1)); 
        double support = supportArea();
        double aHi = support * Math.pow(TAPER_A_RATIO, TAPER_HOPS);
        // Between support and 4×support the scale rises log-linearly from f0 to 1, so A=2×support
        // gives t=0.5. The aHi > support test fails for non-positive support, which would break
        // the log.
        if (A < aHi && aHi > support) {
            double rawLo = wetRaw(support);
            double tip = cfg.widthBase() * cfg.tipFrac();
            double f0 = rawLo > 1e-12 ? Math.min(1.0, tip / rawLo) : 1.0;
            double t = Math.log(Math.max(A, support) / support) / Math.log(aHi / support);
            t = Math.max(0.0, Math.min(1.0, t));
            wet *= f0 + (1.0 - f0) * t;
        }
        return wet;
    }

    private double depthOf(double A) {
        return cfg.depthBase() + (cfg.depthMax() - cfg.depthBase()) * Math.pow(vnorm(A), 0.4);
    }

    private double wetLaw(double offA, double ladA, int order) {
        WidthLadder wl = cfg.widthLadder();
        return wl.top() > 0 ? wl.wetOf(ladA, order) : wetOf(offA);
    }

    private double depthLaw(double offA, double ladA, int order) {
        WidthLadder wl = cfg.widthLadder();
        return wl.top() > 0 ? wl.depthOf(ladA, order) : depthOf(offA);
    }

    private boolean smallCut(double A) {
        // With the ladder active the cut is a fixed area threshold; otherwise it is a wet width
        // under 3.
        return cfg.widthLadder().top() > 0 ? A < A_SMALL_CUT : wetOf(A) < 3.0;
    }

    private double joinT(double t, boolean source) {
        WidthLadder wl = cfg.widthLadder();
        if (source || !(wl.top() > 0)) return t;
        double jf = wl.joinFrac();
        // Values at or below jf clamp to 0 and the rest are rescaled to [0,1]; with jf=0.25,
        // t=0.625 becomes 0.5.
        return jf <= 0.0 ? t : Math.max(0.0, Math.min(1.0, (t - jf) / (1.0 - jf)));
    }

    private void buildNodeViewDomain(int tx, int tz, BiFunction<Integer, Integer, Node> get, List<Node> domain) {
        TopologyField tp = topology;
        DrainageNetwork dn = drain;
        int sub = nodeStep();
        int m = marginNodes;
        // The window is 16 nodes per tile plus m on each side; m=4 gives w=24 starting at tx*16-4.
        int c0x = tx * TN_CELLS - m, c0z = tz * TN_CELLS - m;
        int w = TN_CELLS + 2 * m;
        if (tp.warmActive()) {
            // Warms blocks one cell beyond the window, padded by ceil(0.38*sub)+1 blocks; sub=8
            // pads by 5.
            int jit = (int) Math.ceil(0.38 * sub) + 1;
            tp.warmBlocks((c0x - 1) * sub - jit, (c0z - 1) * sub - jit, (c0x + w) * sub + jit, (c0z + w) * sub + jit, 0);
        }
        int[] d8 = new int[w * w];
        boolean[] chan = new boolean[w * w];
        int[] od = new int[w * w];
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < w; i++) {
                int c = j * w + i;
                int cx = c0x + i, cz = c0z + j;
                d8[c] = tp.d8AtCell(cx, cz);
                chan[c] = dn.isChannel(cx * sub, cz * sub);
                // d8 == -2 marks ocean cells as distance 0; 99 means not yet reached.
                od[c] = d8[c] == -2 ? 0 : 99;
            }
        }
        // approximate step distance to the nearest ocean cell, capped by the sweep count
        for (int sweep = 0; sweep < 8; sweep++) {
            for (int j = 0; j < w; j++) {
                for (int i = 0; i < w; i++) {
                    int c = j * w + i;
                    if (od[c] == 0) continue;
                    for (int dj = -1; dj <= 1; dj++) {
                        for (int di = -1; di <= 1; di++) {
                            if (di == 0 && dj == 0) continue;
                            int ii = i + di, jj = j + dj;
                            if (ii < 0 || ii >= w || jj < 0 || jj >= w) continue;
                            int v = od[jj * w + ii] + 1;
                            if (v < od[c]) od[c] = v;
                        }
                    }
                }
            }
        }
        boolean[] made = new boolean[w * w];
        ArrayDeque<Node> work = new ArrayDeque<>();
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < w; i++) {
                int c = j * w + i;
                if (!chan[c]) continue;
                Node n = get.apply(c0x + i, c0z + j);
                made[c] = true;
                domain.add(n);
                work.add(n);
            }
        }
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < w; i++) {
                int c = j * w + i;
                if (chan[c] || d8[c] != -1) continue;
                Node n = get.apply(c0x + i, c0z + j);
                if (!isEndorheicFillLake(n)) continue;
                n.lakeSeed = true;
                if (!made[c]) {
                    made[c] = true;
                    domain.add(n);
                    work.add(n);
                }
            }
        }
        // follow D8 links downstream, adding every reached in-window node to the domain
        while (!work.isEmpty()) {
            Node n = work.poll();
            int i = n.nx - c0x, j = n.nz - c0z;
            int c = j * w + i;
            // Halves the step distance, rounding up (3 gives 2); the 99 value is kept as is.
            n.oceanDist = n.ocean ? 0 : od[c] >= 99 ? 99 : (od[c] + 1) / 2;
            int d = d8[c];
            if (n.ocean || d < 0) continue;
            int ti = i + TopologyField.DX8[d], tj = j + TopologyField.DZ8[d];
            // The downstream node may lie outside the window; it is still linked as down, but it
            // is not linked upstream or added to the domain.
            Node t = get.apply(c0x + ti, c0z + tj);
            n.down = t;
            if (ti >= 0 && ti < w && tj >= 0 && tj < w) {
                t.up.add(n);
                int tc = tj * w + ti;
                if (!made[tc]) {
                    made[tc] = true;
                    domain.add(t);
                    work.add(t);
                }
            }
        }
        // Elevation descending, with ties broken by nx then nz so the order is deterministic.
        domain.sort((a, b) -> {
            int c1 = Double.compare(b.elev, a.elev);
            return c1 != 0 ? c1 : a.nx != b.nx ? Integer.compare(a.nx, b.nx) : Integer.compare(a.nz, b.nz);
        });
        int inv = 0;
        for (Node n : domain) {
            // Counts links that do not strictly descend; only links into the ocean are exempt.
            if (n.down != null && !n.down.ocean && n.down.elev >= n.elev) inv++;
        }
        if (inv > 0 && NODE_VIEW_INV_WARNED.compareAndSet(false, true)) {
            LOG.warn("[sysator] node view: {} non-descending D8 links in tile {},{} — Hf strict-drop premise violated; the (elev desc) order is not topological there",
                    inv, tx, tz);
        }
    }

    private long countCoreXJunctions(int tx, int tz) {
        TopologyField tp = topology;
        DrainageNetwork dn = drain;
        if (tp == null || !tp.enabled() || dn == null) return 0L;
        int sub = Math.max(1, cfg.spacing() / 2);
        // Returns 0 unless the cell grid lines up exactly with tile boundaries.
        if (TN_CELLS * sub != tileBlocks) return 0L;
        int c0x = tx * TN_CELLS, c0z = tz * TN_CELLS;
        long xj = 0L;
        for (int j = 0; j < TN_CELLS; j++) {
            for (int i = 0; i < TN_CELLS; i++) {
                int cx = c0x + i, cz = c0z + j;
                if (!dn.isChannel(cx * sub, cz * sub)) continue;
                // count channel neighbours that drain into this cell
                int in = 0;
                for (int k = 0; k < 8; k++) {
                    // The neighbour opposite direction k drains into this cell exactly when its
                    // own D8 is k.
                    int ux = cx - TopologyField.DX8[k], uz = cz - TopologyField.DZ8[k];
                    if (tp.d8AtCell(ux, uz) == k && dn.isChannel(ux * sub, uz * sub)) in++;
                }
                // Two or more inflowing channels make a junction; only the 16×16 core is counted,
                // not a margin.
                if (in >= 2) xj++;
            }
        }
        return xj;
    }

    private static void addUseg(List<double[]> usegs, double x1, double z1, double x2, double z2, double w1, double w2,
            double wet, double minX, double maxX, double minZ, double maxZ) {
        // Rejects a piece only when its bounding box lies wholly outside the tile rectangle.
        // Pieces touching an edge are kept.
        if (Math.max(x1, x2) < minX || Math.min(x1, x2) > maxX || Math.max(z1, z2) < minZ || Math.min(z1, z2) > maxZ)
            return;
        usegs.add(new double[] { x1, z1, x2, z2, w1, w2, wet });
    }

    /*
     * Terrain class at a leaf: says which kind of terminal feature could end
     * the run there.
     */
    private enum TermClass {
        /** Concave depression (lattice concavity at or above concMin). */
        BASIN,
        /** Flat, open ground (slope <= flatMax). */
        FLAT,
        /** Steep face over hard rock (slope > steepMin, hardness >= hardMin). */
        STEEP_HARD,
        NONE
    }

    private TermClass termClassOf(Node n, BedConfig.SnapDials.TermDials td) {
        // Each volatile field is read once into a local, so one call sees a single field even if
        // it is replaced meanwhile.
        TopologyField tp = topology;
        if (tp == null || !tp.enabled()) return TermClass.NONE;
        int x = (int) Math.round(n.px), z = (int) Math.round(n.pz);
        if (tp.latticeConcavity(x, z) >= td.concMin()) return TermClass.BASIN;
        double slope = tp.cellSlope(x, z);
        if (slope <= td.flatMax()) return TermClass.FLAT;
        GeologyField g = geology;
        // With no geology field, hardness is taken as 0.5.
        if (slope > td.steepMin() && (g == null ? 0.5 : g.hardnessAt(x, z)) >= td.hardMin()) return TermClass.STEEP_HARD;
        return TermClass.NONE;
    }

    /**
     * Emits the terminal feature of a leaf node. Nothing is emitted when every
     * terminus dial is off or the terrain class is NONE. A cold leaf gets a
     * glacier snout ahead of anything else; otherwise a basin gets a terminal
     * lake, flat ground a dry fan when arid or else a marsh, and a steep hard
     * face a sinkhole.
     */
    private void emitEnding(Node n, Tile t, List<double[]> segs, List<double[]> usegs,
            BiFunction<Integer, Integer, Node> get,
            double tileMinX, double tileMaxX, double tileMinZ, double tileMaxZ) {
        BedConfig.SnapDials.TermDials td = cfg.deep().bed().snap().term();
        if (td.termLake() <= 0 && td.termMarsh() <= 0 && td.termSinkhole() <= 0
                && td.termWadi() <= 0 && td.termGlacier() <= 0) return;
        TermClass tc = termClassOf(n, td);
        if (tc == TermClass.NONE) return;

        // This runs only after termClassOf rejects NONE. A cold leaf on unclassed terrain gets no
        // snout, while any classed cold leaf gets a snout in place of its class feature.
        if (td.termGlacier() > 0 && coldAt((int) Math.round(n.px), (int) Math.round(n.pz))) {
            emitGlacierSnout(n, t, segs, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
            return;
        }
        switch (tc) {
            case BASIN -> {
                // Radius is lakeRadius scaled by 0.75 + 0.5·h01, never above 80. For example,
                // lakeRadius 40 with h01 = 0.5 gives 40.
                if (td.termLake() > 0)
                    emitTerminalLake(n, Math.min(80, cfg.lakeRadius() * (0.75 + 0.5 * h01(n.nx, n.nz, 4))),
                            t, usegs, get, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
            }
            case FLAT -> {
                if (td.termWadi() > 0 && aridAt(n))
                    emitTermFan(n, segs, SALT_TERM_FAN, true, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
                else if (td.termMarsh() > 0)
                    emitTermMarsh(n, t, td);
            }
            case STEEP_HARD -> {
                if (td.termSinkhole() > 0)
                    emitSinkhole(n, usegs, get, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
            }
            default -> { /* TermClass is exhaustive; NONE returned above */ }
        }
    }

    /** Arid when the rain at the node falls below the climate's lakeDryAt threshold. */
    private boolean aridAt(Node n) {
        TopologyField tp = topology;
        ClimateField cl = climate;
        if (tp == null || !tp.enabled() || cl == null || !cl.enabled()) return false;
        double dryAt = tp.config().climate().lakeDryAt();
        return dryAt > 0 && cl.rainAt((int) Math.round(n.px), (int) Math.round(n.pz)) < dryAt;
    }

    /**
     * Marsh mouth: termHops small pools placed alternately to either side of
     * the inflow direction. Each further pool sits farther out and is smaller,
     * and the pool levels step down from just above W.
     */
    private void emitTermMarsh(Node n, Tile t, BedConfig.SnapDials.TermDials td) {
        int hops = td.termHops();
        if (hops <= 0) return;
        Node in = primaryInflow(n);
        if (in == null) return;                       // no inflow to orient the pools
        double len = Math.max(1, Math.hypot(n.px - in.px, n.pz - in.pz));
        // This is the unit vector perpendicular to the inflow. The hypot floor of 1 keeps a
        // coincident inflow node from dividing by zero.
        double fpX = -(n.pz - in.pz) / len, fpZ = (n.px - in.px) / len;
        double w0 = n.W + 0.3, wEnd = n.W - 1.2;
        double side = 1;
        for (int k = 1; k <= hops; k++, side = -side) {
            // f stays strictly inside (0, 1). For example, hops = 3 gives offsets 20, 40, 60 and
            // radii 60, 40, 20. Levels come out as W - 0.2, W - 0.7 and W - 1.2, with the last
            // pool exactly at wEnd.
            double f = k / (hops + 1.0);
            double d = 80 * f;                         // lateral offset grows with k
            double r = 80 * (1 - f);                   // radius shrinks with k
            double wK = w0 + (wEnd - w0) * ((double) k / hops);
            // Lake layout is x, z, radius, level, bottom, order, then three angles scaled by
            // 6.2832, about 2π.
            t.lakes.add(new double[] { n.px + fpX * side * d, n.pz + fpZ * side * d,
                    r, wK, wK - 1.5, n.order,
                    h01(n.nx + k, n.nz + k, 23) * 6.2832,
                    h01(n.nx + k, n.nz + k, 24) * 6.2832,
                    h01(n.nx + k, n.nz + k, 25) * 6.2832 });
        }
    }

    /**
     * Sinkhole: a bore leads from the leaf to a foot 16 blocks away in a hashed
     * direction and 18-32 blocks lower (never below seaLevel - 8), from where
     * the run continues as a karst outflow.
     */
    private void emitSinkhole(Node n, List<double[]> usegs,
            BiFunction<Integer, Integer, Node> get,
            double tileMinX, double tileMaxX, double tileMinZ, double tileMaxZ) {
        double bore = cfg.deep().tunnelRadius() * (1.3 + 0.6 * h01(n.nx, n.nz, SALT_SINK_SHAFT));
        double drop = SINK_SHAFT_DROP_MIN + SINK_SHAFT_DROP_SPAN * h01(n.nx + 1, n.nz + 1, SALT_SINK_SHAFT);
        double ang = h01(n.nx + 2, n.nz + 2, SALT_SINK_SHAFT) * 6.2832;
        double fx = n.px + Math.cos(ang) * SINK_SHAFT_RUN, fz = n.pz + Math.sin(ang) * SINK_SHAFT_RUN;
        // The foot is never lower than seaLevel - 8, whatever the drop.
        double foot = Math.max(cfg.seaLevel() - 8, n.elev - drop);
        // The bore radius goes in the wet slot. The tunnel starts 1 below W rather than at elev.
        addUseg(usegs, n.px, n.pz, fx, fz, n.W - 1.0, foot, bore, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
        emitKarstOutflow(n, fx, fz, foot, usegs, get, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
    }

    /**
     * Fan of two or three channels spreading 80 blocks downstream from the leaf
     * along the inflow direction, each taking a hashed share of the flow and
     * bowing sideways. A dry fan drops its surface below the bed and keeps only
     * a shallow depth.
     */
    private void emitTermFan(Node n, List<double[]> segs, int salt, boolean dry,
            double minX, double maxX, double minZ, double maxZ) {
        Node in = primaryInflow(n);
        if (in == null) return;
        double len = Math.max(1, Math.hypot(n.px - in.px, n.pz - in.pz));
        double ux = (n.px - in.px) / len, uz = (n.pz - in.pz) / len;
        int branches = 2 + (h01(n.nx, n.nz, salt) < 0.5 ? 1 : 0);
        double[] f = new double[branches];
        double fSum = 0;
        for (int i = 0; i < branches; i++) {
            // Weights start at 0.5 + h01 and are normalised to sum to 1, so every branch keeps a
            // nonzero share.
            f[i] = 0.5 + h01(n.nx * 3 + i, n.nz * 3 + i, salt);
            fSum += f[i];
        }
        for (int i = 0; i < branches; i++) f[i] /= fSum;
        double wet0 = wetLaw(n.A, n.Aw, n.order), dep0 = depthLaw(n.A, n.Aw, n.order);
        int eid = (int) (hash(n.nx, n.nz, 47) & 0x7fffffffL);
        double lidv = linkIdOf(n);
        // At least two steps per branch. For example, a channel step of 16 gives ceil(80 / 16) = 5
        // steps.
        int nSteps = Math.max(2, (int) Math.ceil(TERM_REACH_MAX / cfg.deep().channel().step()));
        for (int i = 0; i < branches; i++) {
            // Two branches sit at -1 and +1. Three sit at -1, 0 and +1, so the middle one follows
            // the inflow line.
            double spread = branches == 2 ? (i == 0 ? -1.0 : 1.0) : i - 1.0;
            double jit = (h01(n.nx * 7 + i, n.nz * 7 + i, salt) - 0.5) * 0.5;
            double ang = Math.toRadians(TERM_FAN_DEG) * (spread * 0.85 + jit);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // Rotates the inflow direction (ux, uz) by ang.
            double hx = ux * ca - uz * sa, hz = ux * sa + uz * ca;
            // Width scales with the square root of the share and widens 1.8x by the fan end. Depth
            // scales with share^0.4 and thins to 0.35 of that.
            double wetA2 = Math.max(1.2, wet0 * Math.sqrt(f[i]));
            double wetB2 = Math.max(1.2, wetA2 * TERM_FAN_SPREAD);
            double depA2 = Math.max(0.8, dep0 * Math.pow(f[i], 0.4));
            double depB2 = Math.max(0.4, depA2 * 0.35);
            double wA = n.W, wB = n.W;
            if (dry) {
                wA = wA - depA2 - 1.0;
                depA2 = 0.5;
                wB = wB - depB2 - 1.0;
                depB2 = 0.5;
                // For a dry fan, depB2 is always below depA2, so wB here is never below wA. This
                // min holds the whole dry surface level at wA.
                wB = Math.min(wB, wA);
            }
            // Sideways bow amplitude is a hashed fraction of 8 blocks (80 * 0.1) either way.
            double bow = (h01(n.nx * 5 + i, n.nz * 5 + i, salt) - 0.5) * 2.0 * TERM_REACH_MAX * 0.1;
            double pX = -hz, pZ = hx;
            // Adding 1 + i gives each branch its own id, distinct from the base eid.
            int eid2 = (int) ((hash(n.nx, n.nz, 47) + 1L + i) & 0x7fffffffL);
            double prevX = n.px, prevZ = n.pz, prevW = wA, prevWet = wetA2, prevBed = wA - depA2;
            for (int s = 1; s <= nSteps; s++) {
                double tt = (double) s / nSteps;
                // sin(π t) is zero at both ends, so each branch starts at the leaf and ends on its
                // straight-line target.
                double o = bow * Math.sin(Math.PI * tt);
                double x = n.px + hx * TERM_REACH_MAX * tt + pX * o;
                double z = n.pz + hz * TERM_REACH_MAX * tt + pZ * o;
                double w = wA + (wB - wA) * tt;
                double wet = wetA2 + (wetB2 - wetA2) * tt;
                double bed = w - (depA2 + (depB2 - depA2) * tt);
                // Same inclusive bounding-box test as addUseg. Only pieces lying wholly outside
                // the tile are dropped.
                if (Math.max(prevX, x) >= minX && Math.min(prevX, x) <= maxX
                        && Math.max(prevZ, z) >= minZ && Math.min(prevZ, z) <= maxZ)
                    segs.add(new double[] { prevX, prevZ, x, z, prevW, w, prevWet, wet, prevBed, bed, n.order, 0.0,
                            eid, eid2, lidv });
                prevX = x; prevZ = z; prevW = w; prevWet = wet; prevBed = bed;
            }
        }
    }

    /** Glacier snout: a small lake at the leaf plus a wet outwash fan below it. */
    private void emitGlacierSnout(Node n, Tile t, List<double[]> segs,
            double minX, double maxX, double minZ, double maxZ) {
        double r = 80 * (0.2 + 0.2 * h01(n.nx, n.nz, SALT_GLACIER));
        t.lakes.add(new double[] { n.px, n.pz, r, n.W, n.W - (3.0 + 3.0 * h01(n.nx + 1, n.nz + 1, SALT_GLACIER)), n.order,
                h01(n.nx, n.nz, 23) * 6.2832, h01(n.nx, n.nz, 24) * 6.2832, h01(n.nx, n.nz, 25) * 6.2832 });
        emitTermFan(n, segs, SALT_GLACIER, false, minX, maxX, minZ, maxZ);
    }

    private void emitTerminalLake(Node n, double r, Tile t, List<double[]> usegs,
            BiFunction<Integer, Integer, Node> get,
            double tileMinX, double tileMaxX, double tileMinZ, double tileMaxZ) {
        // With the levelset on, the lake takes the topology's lake level when it
        // lies within [W - 4, W + 0.5], never rising above W.
        double lwT = n.W;
        TopologyField tpT = topology;
        if (lakeD.levelset() > 0 && tpT != null && tpT.enabled()) {
            double lvlT = tpT.lakeLevelAt((int) Math.round(n.px), (int) Math.round(n.pz));
            // A NaN level, or one outside the window, leaves the lake at W.
            if (!Double.isNaN(lvlT) && lvlT >= n.W - 4.0 && lvlT <= n.W + 0.5) lwT = Math.min(n.W, lvlT);
        }
        t.lakes.add(new double[] { n.px, n.pz, r, lwT, lwT - (5.0 + 4.0 * h01(n.nx, n.nz, 5)), n.order,
                h01(n.nx, n.nz, 23) * 6.2832, h01(n.nx, n.nz, 24) * 6.2832, h01(n.nx, n.nz, 25) * 6.2832 });
        // The outflow starts 8 plus up to 4 below the leaf elevation, at the lake centre.
        emitKarstOutflow(n, n.px, n.pz, n.elev - 8 - 4 * h01(n.nx, n.nz, 5), usegs, get, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
    }

    /**
     * Underground outflow starting at (sx, sz) at height uy0: walks up to
     * hops(karstHops) lattice steps, each to the lowest neighbour other than
     * the previous node. Every step is bent once at its midpoint and drops 9
     * (not below seaLevel - 8, and straight to it at the ocean); the walk ends
     * at the ocean.
     */
    private void emitKarstOutflow(Node n, double sx, double sz, double uy0, List<double[]> usegs,
            BiFunction<Integer, Integer, Node> get,
            double tileMinX, double tileMaxX, double tileMinZ, double tileMaxZ) {
        double uwet = cfg.deep().tunnelRadius() * (0.85 + 0.5 * h01(n.nx, n.nz, 21));
        double uy = uy0, frX = sx, frZ = sz;
        Node cur = n, prev = null;
        for (int hop = 0; hop < hops(cfg.deep().karstHops()); hop++) {
            Node next = null;
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Node m2 = get.apply(cur.nx + dx, cur.nz + dz);
                    // Only the node just left is excluded, so longer loops are possible. The
                    // karstHops bound is what ends them.
                    if (m2 == prev) continue;              // never walk straight back
                    // On equal elevations, the first neighbour in scan order (dx, then dz, from
                    // -1) wins.
                    if (next == null || m2.elev < next.elev) next = m2;
                }
            if (next == null) break;
            // Each hop descends 9 until seaLevel - 8. Entering an ocean node jumps straight to
            // that floor.
            double uyEnd = next.ocean ? cfg.seaLevel() - 8 : Math.max(cfg.seaLevel() - 8, uy - 9);
            double len = Math.max(1, Math.hypot(next.px - cur.px, next.pz - cur.pz));
            // The midpoint is offset sideways by up to 0.2 of a hop, in either direction, by hash.
            double jit = (h01(cur.nx + next.nx, cur.nz + next.nz, 22) - 0.5) * hop() * 0.4;
            double mx = (cur.px + next.px) * 0.5 - (next.pz - cur.pz) / len * jit;
            double mz = (cur.pz + next.pz) * 0.5 + (next.px - cur.px) / len * jit;
            double uyMid = (uy + uyEnd) * 0.5;            // one bend at the midpoint
            addUseg(usegs, frX, frZ, mx, mz, uy, uyMid, uwet, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
            addUseg(usegs, mx, mz, next.px, next.pz, uyMid, uyEnd, uwet, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
            // Only the first hop starts at (sx, sz). Later hops start at the node reached.
            uy = uyEnd; prev = cur; cur = next; frX = cur.px; frZ = cur.pz;
            if (cur.ocean) break;
        }
    }

    /**
     * Grid of flowing edges (node to its downstream node) keyed by the cell of
     * each edge's midpoint, for finding the nearest other edge.
     */
    private static final class CorridorIndex {
        private final Node[] na;
        private final Node[] nb;
        private final Map<Long, int[]> grid = new HashMap<>();
        private final double cell;

        CorridorIndex(List<Node> domain, int spacing) {
            cell = Math.max(1.0, spacing);
            List<Node> ea = new ArrayList<>();
            List<Node> eb = new ArrayList<>();
            Map<Long, List<Integer>> g = new HashMap<>();
            for (Node n : domain) {
                // Only edges with a downstream node and positive volume are indexed.
                if (n.down != null && n.volume > 0) {
                    int idx = ea.size();
                    ea.add(n);
                    eb.add(n.down);
                    double mx = (n.px + n.down.px) * 0.5, mz = (n.pz + n.down.pz) * 0.5;
                    // Edges are binned by midpoint only. The clearance search sees an edge only if
                    // its midpoint falls within one cell of the query midpoint, even when its span
                    // passes closer.
                    long key = key((int) Math.floor(mx / cell), (int) Math.floor(mz / cell));
                    g.computeIfAbsent(key, k -> new ArrayList<>()).add(idx);
                }
            }
            na = ea.toArray(new Node[0]);
            nb = eb.toArray(new Node[0]);
            for (Map.Entry<Long, List<Integer>> e : g.entrySet()) {
                int[] arr = new int[e.getValue().size()];
                for (int i = 0; i < arr.length; i++) arr[i] = e.getValue().get(i);
                grid.put(e.getKey(), arr);
            }
        }

        private static long key(int cx, int cz) {
            // The z half is masked to 32 bits before the xor. Without the mask, a negative cz
            // would sign-extend and overwrite cx in the high word.
            return ((long) cx << 32) ^ (cz & 0xffffffffL);
        }

        /** Distance from the midpoint of edge ea-eb to the nearest other indexed edge in the surrounding cells. */
        double clearance(Node ea, Node eb) {
            double mx = (ea.px + eb.px) * 0.5, mz = (ea.pz + eb.pz) * 0.5;
            int gx = (int) Math.floor(mx / cell), gz = (int) Math.floor(mz / cell);
            // Stays at 1E18 when no other edge is found nearby. ampCapFor then falls back to its
            // remaining-share bound.
            double best = 1E18;
            for (int ix = gx - 1; ix <= gx + 1; ix++)
                for (int iz = gz - 1; iz <= gz + 1; iz++) {
                    int[] idxs = grid.get(key(ix, iz));
                    if (idxs == null) continue;
                    for (int idx : idxs) {
                        // The query edge is skipped only when it matches in the same direction.
                        // The reverse edge b-a, if indexed, still counts as another edge.
                        if (na[idx] == ea && nb[idx] == eb) continue;
                        double d = pointSegDist(mx, mz, na[idx].px, na[idx].pz, nb[idx].px, nb[idx].pz);
                        if (d < best) best = d;
                    }
                }
            return best;
        }
    }

    private static double pointSegDist(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double l2 = dx * dx + dz * dz;
        // A zero-length segment degenerates to the distance to its single point.
        if (l2 <= 1e-09) return Math.hypot(px - ax, pz - az);
        double t = Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / l2));
        return Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
    }

    /** Largest drop of the sampled profile wv across any stretch of length window, looking both ahead and behind each sample. */
    private static double cascadeWindowGrade(double[] wv, int nSteps, double edgeLen, double window) {
        double step = edgeLen / nSteps;
        double best = 0.0;
        // When window exceeds edgeLen, neither check ever runs and the grade is 0.
        double span = edgeLen - window;
        for (int i = 0; i <= nSteps; i++) {
            double s = i * step;
            if (s <= span) {
                double drop = wv[i] - cascadeHAt(wv, nSteps, step, s + window);
                if (drop > best) best = drop;
            }
            double e = s - window;
            if (e >= 0.0) {
                double drop = cascadeHAt(wv, nSteps, step, e) - wv[i];
                if (drop > best) best = drop;
            }
        }
        return best;
    }

    /** Profile height at distance pos, linearly interpolated and clamped to the ends. */
    private static double cascadeHAt(double[] wv, int nSteps, double step, double pos) {
        double ii = pos / step;
        if (ii <= 0.0) return wv[0];
        if (ii >= nSteps) return wv[nSteps];
        // ii is below nSteps here, so j0 + 1 stays in range.
        int j0 = (int) ii;
        double f = ii - j0;
        return wv[j0] + (wv[j0 + 1] - wv[j0]) * f;
    }

    private static boolean cascadeTerraceTrigger(double windowDrop, double dlim, int edgeRegistered) {
        // Fires only on an edge not yet registered, so each edge triggers at most once.
        return windowDrop > dlim && edgeRegistered == 0;
    }

    /**
     * Cap on an edge's lateral amplitude: fixed fractions of a hop when not
     * snapping or when clearance scaling is off; otherwise clearanceAmpFrac of
     * the corridor clearance, bounded by what is left of half a hop after the
     * snap and fbm shares, and never under ampFloorFrac of a hop.
     */
    private double ampCapFor(BedConfig.SnapDials snd, ChannelConfig ch, boolean snapping, CorridorIndex corridors,
            Node a, Node b) {
        if (!snapping) return 0.3 * hop();
        if (snd.clearanceAmpFrac() <= 0.0) return 0.22 * hop();
        // For example, hop 100, snapBudget 0.1 and fbmGain 0.1 give snapMax 17.5, fixed 15.5 and
        // remaining 17. Clearance 40 at clearanceAmpFrac 0.3 then yields 12. If remaining goes
        // negative, ampFloorFrac · hop wins.
        double snapMax = 1.75 * snd.snapBudget() * hop();
        double fixed = ch.fbmGain() * hop() + 0.055 * hop();
        double remaining = 0.5 * hop() - snapMax - fixed;
        // Without an index, clearance is effectively unbounded and remaining alone caps the
        // amplitude.
        double clearance = corridors != null ? corridors.clearance(a, b) : 1E18;
        return Math.max(snd.ampFloorFrac() * hop(), Math.min(snd.clearanceAmpFrac() * clearance, remaining));
    }

    /**
     * Emits the pieces for edge a→b: channel segments, arches, oxbow lakes and falls, all clipped
     * to the query bounds. wA and wB are the end water levels, and a source edge caps wetA and
     * depA.
     */
    private void emitEdge(Node a, Node b, double wA, double wB, boolean source,
                          List<double[]> segs, List<double[]> arches, List<double[]> lakes, List<double[]> falls,
                          double minX, double maxX, double minZ, double maxZ,
                          CorridorIndex corridors) {
        ChannelConfig ch = cfg.deep().channel();
        BedConfig.SnapDials snd = cfg.deep().bed().snap();
        boolean snapping = snd.snapBudget() > 0.0;
        // An edge whose chord box misses the bounds by more than this pad cannot reach them. The
        // pad is larger when snapping, because snapped nodes can move sideways by up to the snap
        // budget.
        double edgePad = corridorMax + (snapping ? 0.45 : 0.35) * hop() + 256.0;
        if (Math.max(a.px, b.px) < minX - edgePad || Math.min(a.px, b.px) > maxX + edgePad
                || Math.max(a.pz, b.pz) < minZ - edgePad || Math.min(a.pz, b.pz) > maxZ + edgePad) {
            return; // edge and its padded corridor lie outside the query bounds
        }

        double dx = b.px - a.px, dz = b.pz - a.pz;
        // The floor of 1 avoids dividing by zero. Coincident nodes then get a zero perpendicular,
        // so no lateral offset applies.
        double len = Math.max(1.0, Math.hypot(dx, dz));
        double perpX = -dz / len, perpZ = dx / len; // unit perpendicular of the chord

        // ---- parameter laws (pure functions of this edge's own data) ----
        // An edge into the sea takes a capped area so the mouth keeps a sensible width.
        double AB = b.ocean ? Math.min(areaRef(), a.A + 1.0) : Math.max(b.A, a.A);
        double AwB = b.ocean ? a.Aw : Math.max(b.Aw, a.Aw);
        int orderB = (!b.ocean && b.order > 0) ? b.order : a.order;

        // Steeper reaches run narrower.
        double slope = Math.max(0.0, (a.elev - b.elev) / Math.max(32.0, len));
        // Worked example: slope 0.1 gives 1 / 1.3 ≈ 0.77. Any slope from about 0.27 upward hits
        // the 0.55 floor.
        double sw = Math.max(0.55, Math.min(1.0, 1.0 / (1.0 + 3.0 * slope)));
        double swA = sw, swB = swNodeOf(b, sw);

        double wetA = wetLaw(a.A, a.Aw, a.order) * swA;
        double wetB = wetLaw(AB, AwB, orderB) * swB;
        if (source) wetA = Math.min(wetA, 0.9);

        GeologyField g = geology;
        double hard = g == null ? 0.5
                : g.hardnessAt((int) Math.round((a.px + b.px) * 0.5), (int) Math.round((a.pz + b.pz) * 0.5));
        double sat = Math.min(1.0, slope / 0.25); // slope saturation, 1 at and above a 25% grade
        // ---- basin lean of this edge's link: age and meander axes, relict systems ----
        long uidE = linkIdOf(a);
        double ageL = 0.5, mLean = 0.5;
        boolean relictSys = false;
        TopologyConfig.BasinDials bdE = basinDials();
        if (uidE != 0L && topology != null && topology.enabled()) {
            ageL = basinAxis(uidE, 5);
            mLean = basinAxis(uidE, 2);
            // A relictAt of 1 or more turns relict courses off.
            relictSys = bdE.relictAt() < 1.0 && ageL > bdE.relictAt();
        }
        TopologyField tpE = topology;
        double cut;
        if (tpE != null && tpE.enabled()) {
            TopologyConfig.ErosionDials ed = tpE.config().erosion();
            double vnA = vnorm(Math.max(1.0, a.A));
            // Normalized drainage area: small streams use their flow count, larger ones blend the field's
            // drainage area at the edge midpoint with the node area.
            double aN;
            if (smallCut(a.A)) {
                // Maps flow count q from 1..horizon onto 0..1. The ratio needs a horizon above 1.
                aN = Math.min(1.0, Math.max(0.0, (Math.max(1.0, a.q) - 1.0) / (cfg.horizon() - 1)));
            } else {
                double aMid = tpE.drainArea((int) Math.round((a.px + b.px) * 0.5), (int) Math.round((a.pz + b.pz) * 0.5));
                // Node area is weighted 3:1 against field area. With aMid = areaRef and vnA = 0.5
                // this gives (1 + 1.5) / 4 = 0.625.
                aN = Math.min(1.0, (aMid / ed.areaRef() + 3.0 * vnA) / 4.0);
            }
            // Stream-power incision: softer rock and older basins cut deeper.
            double kGeo = 1.0 + (0.5 - hard) * ed.hardCutGain();
            // The basin age spread fades as normalized area grows, and an axis value of 0.5 leaves
            // the base age unchanged.
            double ageAtE = ed.age() * (1.0 + bdE.ageSpread() * (2.0 * ageL - 1.0) * (1.0 - vnA));
            cut = cfg.deep().incisionBase() + cfg.deep().incisionSlopeGain() * ageAtE * kGeo * Math.pow(aN, ed.mExp()) * Math.pow(sat, ed.nExp());
        } else {
            cut = cfg.deep().incisionBase() + cfg.deep().incisionSlopeGain() * sat * (0.3 + 0.7 * Math.sqrt(vnorm(Math.max(1.0, a.A))));
        }
        // Depth is capped at the wet width.
        double depA = Math.min(depthLaw(a.A, a.Aw, a.order) * cut, WD_ASPECT_K * wetA);
        // Downstream node's own cut, or this edge's cut when the node has none.
        double cutB = cutNodeOf(b);
        if (Double.isNaN(cutB)) cutB = cut;
        double depB = Math.min(depthLaw(AB, AwB, orderB) * cutB, WD_ASPECT_K * wetB);
        if (source) depA = Math.min(depA, 1.0);
        TopologyConfig.FallsDials fdDecor = (tpE != null && tpE.enabled()) ? tpE.config().falls() : null;
        if (b.ocean) { wetB *= 1.6; depB *= 0.6; } // mouth: wider and shallower at the sea
        wB = Math.min(wB, wA); // monotone envelope
        if (relictSys) {
            // Relict course: drop the water surface onto the bed and leave a shallow trough at the
            // ends that belong to the same link.
            boolean upRelict = (a.up == null || a.up.isEmpty());
            // The upstream end is relict when a has no inflow or when any inflow belongs to the
            // same link.
            if (!upRelict) for (Node un : a.up) if (linkIdOf(un) == uidE) { upRelict = true; break; }
            // The surface moves one block below the old bed (wA - depA), leaving a 0.5-deep
            // trough.
            if (upRelict) { wA = wA - depA - 1.0; depA = 0.5; }
            if (linkIdOf(b) == uidE) { wB = wB - depB - 1.0; depB = 0.5; }
            wB = Math.min(wB, wA);
        }
        // ---- preliminary profile along the straight chord, used for the cascade decision ----
        BedConfig.XsecDials xsPre = snd.xsec();
        int nStepsPre = Math.max(2, (int) Math.ceil(len / ch.step()));
        double[] wvPre = new double[nStepsPre + 1];
        wvPre[0] = wA;
        if (xsPre.profileDropMax() > 0.0) {
            for (int i = 1; i < nStepsPre; i++) {
                double t = (double) i / nStepsPre;
                double wLin = wA + (wB - wA) * t;
                double gY = macroYAt(a.px + dx * t, a.pz + dz * t);
                // Each sample is no higher than the one before it and no lower than wB, so the
                // preliminary surface never rises downstream.
                wvPre[i] = Math.max(wB, Math.min(wvPre[i - 1],
                        Math.max(gY - xsPre.profileFree(), wLin - xsPre.profileDropMax())));
            }
        } else {
            for (int i = 1; i < nStepsPre; i++) wvPre[i] = wA + (wB - wA) * ((double) i / nStepsPre);
        }
        wvPre[nStepsPre] = wB;
        // Cascade: the net drop over the whole edge, or the worst windowed drop, exceeds a 0.5 grade.
        double windowDropPre; boolean cascade;
        // A window as long as the edge falls back to the net grade. For example, a drop of 20 over
        // a 32-block edge gives 0.625, which is a cascade. Edges shorter than 32 still divide by
        // 32.
        if (xsPre.cascadeWindow() >= len) {
            windowDropPre = wA - wB;
            cascade = (windowDropPre / Math.max(32.0, len)) > 0.5;
        } else {
            windowDropPre = cascadeWindowGrade(wvPre, nStepsPre, len, xsPre.cascadeWindow());
            cascade = (windowDropPre / xsPre.cascadeWindow()) > 0.5; // worst moving grade, windowed
        }
        double dlimPre = (tpE != null && tpE.enabled()) ? tpE.config().basin().drain().descentLimit() : 0.0;
        int edgeRegisteredPre = 0; // steps whose descent exceeds the drain descent limit
        // Without topology the limit is 0, so every descending step counts.
        for (int i = 0; i < nStepsPre; i++) if (wvPre[i] - wvPre[i + 1] > dlimPre) edgeRegisteredPre++;
        if (cascadeTerraceTrigger(windowDropPre, dlimPre, edgeRegisteredPre)) cascade = true;
        // Hermite tangents from the neighbouring nodes
        Node prevN = primaryInflow(a);
        // With no inflow or outflow, the missing neighbour is mirrored across the node, so the
        // tangent becomes the chord itself (dx, dz).
        double p0x = prevN != null ? prevN.px : a.px - dx, p0z = prevN != null ? prevN.pz : a.pz - dz;
        double p3x = b.down != null ? b.down.px : b.px + dx, p3z = b.down != null ? b.down.pz : b.pz + dz;
        double tax = 0.5 * (b.px - p0x), taz = 0.5 * (b.pz - p0z);
        double tbx, tbz;
        // Junctions: when b's primary inflow is another edge, leave b along its outflow direction.
        if (!b.ocean && b.down != null && primaryInflow(b) != a) {
            tbx = 0.75 * (b.down.px - b.px); tbz = 0.75 * (b.down.pz - b.pz);
        } else {
            tbx = 0.5 * (p3x - a.px); tbz = 0.5 * (p3z - a.pz);
        }
        // Clamp the lateral component of each tangent to 0.22 of the chord length.
        double perpCap = 0.22 * len;
        double pa = tax * perpX + taz * perpZ;
        // Only the perpendicular component is moved, to exactly ±perpCap; the along-chord part is
        // kept. For example, a 100-block chord caps the sideways tangent at 22.
        if (Math.abs(pa) > perpCap) { tax += (Math.copySign(perpCap, pa) - pa) * perpX; taz += (Math.copySign(perpCap, pa) - pa) * perpZ; }
        double pb = tbx * perpX + tbz * perpZ;
        if (Math.abs(pb) > perpCap) { tbx += (Math.copySign(perpCap, pb) - pb) * perpX; tbz += (Math.copySign(perpCap, pb) - pb) * perpZ; }
        double tAX = tax, tAZ = taz, tBX = tbx, tBZ = tbz;
        TopologyConfig.DrainDials ddE = (tpE != null && tpE.enabled()) ? tpE.config().basin().drain() : null;
        DoubleUnaryOperator baseX = t -> { double t2 = t*t, t3 = t2*t; return (2*t3-3*t2+1)*a.px + (t3-2*t2+t)*tAX + (-2*t3+3*t2)*b.px + (t3-t2)*tBX; };
        DoubleUnaryOperator baseZ = t -> { double t2 = t*t, t3 = t2*t; return (2*t3-3*t2+1)*a.pz + (t3-2*t2+t)*tAZ + (-2*t3+3*t2)*b.pz + (t3-t2)*tBZ; };

        // ---- snap: move the 9 polyline nodes sideways toward the lowest flanking ground ----
        // Coarse to fine: node 4, then 2 and 6, then the odd nodes, halving the budget each level.
        double snapExcess = 0.0, polyLen = len;
        if (snapping) {
            double[] cx9 = new double[9], cz9 = new double[9];
            // Samples the base curve at t = i/8. Node 4 is snapped first, then 2 and 6, then the
            // odd nodes.
            for (int i = 0; i <= 8; i++) { cx9[i] = baseX.applyAsDouble(i / 8.0); cz9[i] = baseZ.applyAsDouble(i / 8.0); }
            double b1 = snd.snapBudget() * hop();
            if (snd.snapPerClass() > 0.0) {
                // Unused meander room under the amplitude cap adds to the snap budget.
                double ampCap = ampCapFor(snd, ch, snapping, corridors, a, b);
                double ampE = Math.min(ch.msinAmpW() * (wetA + wetB)
                        * (1.0 + bdE.basinMeanderAmp()) * (1.0 + snd.skewAmp()), ampCap);
                b1 += (ampCap - ampE) / 1.75;
            }
            double bl = b1;
            for (int[] ids : new int[][]{{4}, {2, 6}, {1, 3, 5, 7}}) {
                for (int ip : ids) {
                    // The smallest score wins and ties keep the earlier candidate. With no
                    // candidates the node stays put.
                    double bx0 = cx9[ip], bz0 = cz9[ip], by = 0, bD = 0, bS = Double.MAX_VALUE;
                    for (double df : SNAP_CANDS) {
                        double d0 = df * bl, px2 = bx0 + perpX * d0, pz2 = bz0 + perpZ * d0;
                        double gy = macroYAt(px2, pz2);
                        double side = Math.min(macroYAt(px2 + perpX * SNAP_CONC_R, pz2 + perpZ * SNAP_CONC_R),
                                               macroYAt(px2 - perpX * SNAP_CONC_R, pz2 - perpZ * SNAP_CONC_R));
                        double sc = -side + snd.snapTurn() * (d0 / bl) * (d0 / bl); // turn cost grows with displacement
                        if (sc < bS) { bS = sc; bD = d0; by = gy; }
                    }
                    cx9[ip] = bx0 + perpX * bD; cz9[ip] = bz0 + perpZ * bD;
                    // Records how far the chosen ground stands above the straight water line; this
                    // feeds the cascade test after snapping.
                    snapExcess = Math.max(snapExcess, by - (wA + (wB - wA) * (ip / 8.0)));
                }
                bl *= 0.5;
            }
            // Piecewise Hermite through the snapped nodes:
            double[] ctx9 = new double[9], ctz9 = new double[9];
            // End tangents are divided by 8 because each piece spans an eighth of the parameter
            // range. Nodes 0 and 8 are never snapped, so the ends keep the neighbour-based
            // tangents.
            ctx9[0] = tAX / 8.0; ctz9[0] = tAZ / 8.0; ctx9[8] = tBX / 8.0; ctz9[8] = tBZ / 8.0;
            for (int i = 1; i < 8; i++) {
                ctx9[i] = 0.5 * (cx9[i + 1] - cx9[i - 1]); ctz9[i] = 0.5 * (cz9[i + 1] - cz9[i - 1]);
            }
            // The snapped path length sets the step count, not the chord length.
            polyLen = 0;
            for (int i = 1; i <= 8; i++) polyLen += Math.hypot(cx9[i] - cx9[i - 1], cz9[i] - cz9[i - 1]);
            final double[] fx = cx9, fz = cz9, ftx = ctx9, ftz = ctz9;
            baseX = t -> {
                // The clamp to 7.999999 puts t = 1 in piece 7 with u near 1, so fx[i + 1] never
                // indexes past node 8.
                double u8 = Math.min(7.999999, Math.max(0.0, t * 8.0)); int i = (int) u8; double u = u8 - i, u2 = u * u, u3 = u2 * u;
                return (2*u3-3*u2+1)*fx[i] + (u3-2*u2+u)*ftx[i] + (-2*u3+3*u2)*fx[i+1] + (u3-u2)*ftx[i+1];
            };
            baseZ = t -> {
                double u8 = Math.min(7.999999, Math.max(0.0, t * 8.0)); int i = (int) u8; double u = u8 - i, u2 = u * u, u3 = u2 * u;
                return (2*u3-3*u2+1)*fz[i] + (u3-2*u2+u)*ftz[i] + (-2*u3+3*u2)*fz[i+1] + (u3-u2)*ftz[i+1];
            };
            // ground still standing above the water line after snapping forces a cascade
            if (snd.snapCascadeAt() > 0.0 && snapExcess > snd.snapCascadeAt()) cascade = true;
        }

        // ---- meander: sinuosity = rock softness × valley openness ----
        double softness = Math.max(ch.msinHardFloor(), Math.min(1.0, (0.65 - hard) * 2.0));
        double confine;
        if (snd.confRef() > 0.0) {
            // Average wall rise 48 blocks to either side at t = 0.25, 0.5 and 0.75.
            double acc = 0.0;
            // The 0.751 bound tolerates rounding so that 0.75 is sampled. Three samples give the
            // divide by 3.
            for (double tc = 0.25; tc <= 0.751; tc += 0.25) {
                double px2 = baseX.applyAsDouble(tc), pz2 = baseZ.applyAsDouble(tc), wLin = wA + (wB - wA) * tc;
                double wallRise = Math.max(0.0, Math.min(macroYAt(px2 + perpX * 48, pz2 + perpZ * 48),
                        macroYAt(px2 - perpX * 48, pz2 - perpZ * 48)) - wLin);
                // No wall rise scores 1 (open); a rise of confRef or more scores 0.
                acc += Math.max(0.0, Math.min(1.0, 1.0 - wallRise / snd.confRef()));
            }
            confine = acc / 3.0;
        } else {
            confine = Math.max(0.0, Math.min(1.0, 1.0 - slope / ch.confineSlope()));
        }
        double sinuosity = softness * confine;
        double fullW = wetA + wetB;
        // The wavelength never drops below four steps, so each half-wave gets at least two steps.
        double lam = Math.max(Math.min(ch.msinWaveW() * fullW, snd.msinWaveCap()), 4.0 * ch.step());
        // For example, len 200 with lam 80 gives 5 half-waves.
        int kHalf = Math.max(1, (int) Math.round(2.0 * len / lam)); // half-waves along the edge
        double ampCap = ampCapFor(snd, ch, snapping, corridors, a, b);
        double mFac = 1.0 + bdE.basinMeanderAmp() * (2.0 * mLean - 1.0);
        double aSin = Math.min(ch.msinAmpW() * fullW * sinuosity * mFac, ampCap);
        double sk = snd.skewAmp() > 0.0
                ? snd.skewAmp() * (h01(a.nx*7 + b.nx, a.nz*7 + b.nz, 114) < 0.5 ? -1 : 1) : 0.0;
        double h2 = (h01(a.nx + b.nx, a.nz + b.nz, 28) - 0.5) * 2.0; // deterministic shape variance
        double irr = 0.3 + 0.7 * sinuosity; // harder rock + more confinement → straighter
        // Snapping already displaces the path, so the macro wander is dropped when snapping.
        double dMac = snapping ? 0.0 : (h01(a.nx + b.nx, a.nz + b.nz, 6) - 0.5) * 2.0 * cfg.meander() * len * 0.25 * irr;
        double fb1 = (h01(a.nx * 3 + b.nx, a.nz * 3 + b.nz, 29) - 0.5) * 2.0 * ch.fbmGain() * len * irr;
        double fb2 = (h01(a.nx + b.nx * 3, a.nz + b.nz * 3, 30) - 0.5) * 2.0 * ch.fbmGain() * len * 0.5 * irr;
        double hE = (h01(a.nx * 5 + b.nx * 3, a.nz * 5 + b.nz * 3, 33) - 0.5) * 2.0; // ±: amplitude envelope
        // These feed the lateral offset below. Every term of it is a sine that is zero at t = 0
        // and t = 1 (kHalf is an integer), so the offset path still starts exactly at a and ends
        // exactly at b.
        // Lateral offset from the base curve: enveloped meander wave, skew harmonic, and low-frequency wander.
        DoubleUnaryOperator off = t -> aSin * (1.0 + 0.35 * hE * Math.sin(2 * Math.PI * t))
                * (Math.sin(Math.PI * kHalf * t) + 0.35 * h2 * Math.sin(Math.PI * (kHalf + 1) * t))
                + aSin * sk * Math.sin(3 * Math.PI * kHalf * t)
                + dMac * Math.sin(Math.PI * t) + fb1 * Math.sin(2 * Math.PI * t) + fb2 * Math.sin(4 * Math.PI * t);
        int nSteps = Math.max(2, (int) Math.ceil(polyLen / ch.step())); // on the (possibly snapped) polyline
        BedConfig.XsecDials xs = snd.xsec();
        WaterfallRegistry wreg = new WaterfallRegistry(fdDecor != null ? fdDecor.plungeR() : 4.0,
                ddE != null ? ddE.approachRun() : 3);
        // The hash is masked to non-negative; the same value is stored in every seg as the
        // upstream id.
        long edgeIdE = hash(a.nx, a.nz, 47) & 0x7FFFFFFFL;
        final DoubleUnaryOperator pbX = baseX, pbZ = baseZ; final int nStepsF = nSteps;
        // Falls found by the solver go into wreg and are read back per vertex in the emit loop.
        // The braid test also needs wreg, so it must come after this call.
        double[] wProf = ProfileSolver.solveEdge(wA, wB, nSteps,
                i -> macroYAt(pbX.applyAsDouble((double) i / nStepsF), pbZ.applyAsDouble((double) i / nStepsF)),
                i -> pbX.applyAsDouble((double) i / nStepsF), i -> pbZ.applyAsDouble((double) i / nStepsF),
                xs.profileFree(), xs.profileDropMax(), cascade,
                ddE != null ? ddE.descentLimit() : 0.0, edgeIdE, wreg);
        // Bend field: signed turn at each inner vertex of the offset polyline, squashed by tanh.
        double[] bendArr = null;
        if (xs.asymAmp() > 0.0) {
            bendArr = new double[nSteps + 1];
            double asymRef = Math.max(1e-6, xs.asymBendRef());
            for (int i = 1; i < nSteps; i++) {
                // Only inner vertices get a bend; bendArr[0] and bendArr[nSteps] stay 0.
                double tm = (double) (i - 1) / nSteps, tc = (double) i / nSteps, tp = (double) (i + 1) / nSteps;
                double sm = off.applyAsDouble(tm), scv = off.applyAsDouble(tc), spv = off.applyAsDouble(tp);
                double xm = baseX.applyAsDouble(tm) + perpX * sm, zm = baseZ.applyAsDouble(tm) + perpZ * sm;
                double xc = baseX.applyAsDouble(tc) + perpX * scv, zc = baseZ.applyAsDouble(tc) + perpZ * scv;
                double xp = baseX.applyAsDouble(tp) + perpX * spv, zp = baseZ.applyAsDouble(tp) + perpZ * spv;
                double ang1 = Math.atan2(zc - zm, xc - xm);
                double ang2 = Math.atan2(zp - zc, xp - xc);
                // Wraps the heading change into (−π, π].
                double turn = Math.atan2(Math.sin(ang2 - ang1), Math.cos(ang2 - ang1));
                bendArr[i] = Math.tanh(turn / asymRef);
            }
        }
        // Braid islands: periodic lens-shaped island field on large, gentle, warm, fall-free reaches.
        BedConfig.XsecDials.BraidDials bd = xs.braid();
        double[] islArr = null;
        WidthLadder wlB = cfg.widthLadder();
        // Uses the width-ladder rung when the ladder has rungs, otherwise the stream order.
        int braidRung = wlB.top() > 0 ? wlB.rungOf(a.Aw) : a.order;
        if (bd.braidChance() > 0.0 && braidRung >= 4 && slope <= bd.braidSlopeMax() && !b.ocean && !cascade
                && wreg.falls().isEmpty()
                && !coldAt((int) Math.round((a.px + b.px) * 0.5), (int) Math.round((a.pz + b.pz) * 0.5))
                && h01(a.nx, a.nz, SALT_BRAID) < bd.braidChance() * coinScale()) {
            int kIsl = bd.braidWave() > 0.0 ? Math.max(1, (int) Math.round(polyLen / bd.braidWave())) : 1;
            double ph = h01(a.nx, a.nz, SALT_BRAID_PHASE);
            double duty = bd.braidDuty();
            double fade = bd.braidEndFade();
            if (duty > 0.0 && fade > 0.0) {
                islArr = new double[nSteps + 1];
                for (int i = 0; i <= nSteps; i++) {
                    double u = (double) i / nSteps;
                    // p is the phase within one island period and q the distance from the lens
                    // centre. lens is 1 at the centre and 0 once q reaches duty; endT fades
                    // islands out within fade of either end.
                    double p = (u * kIsl + ph) % 1.0;
                    double q = Math.abs(p - 0.5) * 2.0;
                    double lens = 1.0 - smooth(Math.min(1.0, q / duty));
                    double endT = smooth(Math.min(1.0, Math.min(u, 1.0 - u) / fade));
                    islArr[i] = lens * endT;
                }
            }
        }
        // Carries the previous vertex state so that each seg spans exactly one step.
        double prevX = a.px, prevZ = a.pz, prevW = wA, prevWet = wetA, prevBed = wA - depA, prevGnd = a.elev;
        for (int i = 1; i <= nSteps; i++) {
            double t = (double) i / nSteps;
            double s = off.applyAsDouble(t);
            double x = baseX.applyAsDouble(t) + perpX * s, z = baseZ.applyAsDouble(t) + perpZ * s;
            double w = wProf[i];
            boolean fellHere = false; // a fall splits this span into a run-up and a pool below the foot
            double footX = 0, footZ = 0, footW = 0, footWet = 0, footBed = 0, footGnd = 0;
            double footFrac = 0;
            // The solver's falls are keyed by edge id and the vertex before this step, so a fall
            // splits the span that leaves it.
            WaterfallRegistry.Fall fallHere = wreg.fallAtVertex(edgeIdE, i - 1);
            if (fallHere != null && fdDecor != null && fdDecor.fallChance() > 0.0 && !relictSys && !b.ocean
                    && fallHere.drop >= fdDecor.fallDropMin() && prevW > cfg.seaLevel() + 8
                    && prevWet <= Math.max(fdDecor.fallWidthMax(), fdDecor.cataractWidthMax())) {
                boolean cataract = prevWet > fdDecor.fallWidthMax();
                double runL = Math.max(1e-9, Math.hypot(x - prevX, z - prevZ));
                // The foot sits overhang + 1 blocks down the step, but no further than the step.
                // With footFrac at 1 the foot is this vertex, and the lower half is skipped.
                double footD = Math.min(fdDecor.fallOverhang() + 1.0, runL);
                footFrac = footD / runL;
                footX = prevX + (x - prevX) * footFrac;
                footZ = prevZ + (z - prevZ) * footFrac;
                fellHere = true;
                // The foot already takes the downstream level w, so the whole drop lies in the
                // upper part.
                footW = w;
                double tFoot = t - (1.0 - footFrac) / nSteps;
                footWet = wetA + (wetB - wetA) * joinT(tFoot, source);
                footBed = w - (depA + (depB - depA) * tFoot);
                footGnd = a.elev + (b.elev - a.elev) * tFoot;
                // A fall is kept when the full step's box overlaps the bounds, even if the foot's
                // box does not.
                if (Math.max(prevX, x) >= minX && Math.min(prevX, x) <= maxX
                        && Math.max(prevZ, z) >= minZ && Math.min(prevZ, z) <= maxZ) {
                    int rx = (int) Math.round(prevX), rz = (int) Math.round(prevZ);
                    double halfW = cataract ? prevWet * (0.9 + 0.2 * h01(rx, rz, 221)) : prevWet;
                    double poolHalfLen = cataract ? Math.max(0.0, halfW - 1.0) : 0.0;
                    falls.add(new double[]{prevX, prevZ, (x - prevX) / runL, (z - prevZ) / runL,
                            prevW, w, halfW,
                            fdDecor.fallOverhang(),
                            fdDecor.plungeR() * (0.8 + 0.4 * h01(rx, rz, 70)),
                            fdDecor.alcoveDepth(),
                            poolHalfLen});
                }
            }
            double wet = wetA + (wetB - wetA) * joinT(t, source);
            double bed = w - (depA + (depB - depA) * t), gnd = a.elev + (b.elev - a.elev) * t;
            double bend1 = bendArr != null ? bendArr[i - 1] : 0, bend2 = bendArr != null ? bendArr[i] : 0;
            double isl1 = islArr != null ? islArr[i - 1] : 0, isl2 = islArr != null ? islArr[i] : 0;
            if (fellHere) {
                // upper part: from the previous vertex to the fall's foot
                if (Math.max(prevX, footX) >= minX && Math.min(prevX, footX) <= maxX
                        && Math.max(prevZ, footZ) >= minZ && Math.min(prevZ, footZ) <= maxZ) {
                    // Seg layout: start x,z, end x,z, water, wet and bed at both ends, order,
                    // slope, upstream and downstream ids, link id, ground, bend and island at both
                    // ends. Both halves of a fall reuse a.order and slope.
                    segs.add(new double[]{prevX, prevZ, footX, footZ, prevW, footW, prevWet, footWet,
                        prevBed, footBed, a.order, slope, hash(a.nx, a.nz, 47) & 0x7FFFFFFFL,
                        hash(b.nx, b.nz, 47) & 0x7FFFFFFFL, uidE, prevGnd, footGnd, bend1, bend2, isl1, isl2});
                }
                // lower part: from the foot to this vertex
                if (footFrac < 0.999999999 && Math.max(footX, x) >= minX && Math.min(footX, x) <= maxX
                        && Math.max(footZ, z) >= minZ && Math.min(footZ, z) <= maxZ) {
                    segs.add(new double[]{footX, footZ, x, z, footW, w, footWet, wet,
                        footBed, bed, a.order, slope, hash(a.nx, a.nz, 47) & 0x7FFFFFFFL,
                        hash(b.nx, b.nz, 47) & 0x7FFFFFFFL, uidE, footGnd, gnd, bend1, bend2, isl1, isl2});
                }
            } else if (Math.max(prevX, x) >= minX && Math.min(prevX, x) <= maxX
                    && Math.max(prevZ, z) >= minZ && Math.min(prevZ, z) <= maxZ) {
                segs.add(new double[]{prevX, prevZ, x, z, prevW, w, prevWet, wet, prevBed, bed, a.order, slope,
                    hash(a.nx, a.nz, 47) & 0x7FFFFFFFL, hash(b.nx, b.nz, 47) & 0x7FFFFFFFL,
                    uidE, prevGnd, gnd, bend1, bend2, isl1, isl2});
            }
            prevX = x; prevZ = z; prevW = w; prevWet = wet; prevBed = bed; prevGnd = gnd;
        }

        // ---- oxbow lakes (mirrored meander lobes) ----
        FlowConfig fcx = cfg.deep().bed().flow();
        if (fcx.oxbowChance() > 0.0 && !b.ocean && !source && a.volume >= 24
                && a.order >= fcx.oxbowOrderMin() && slope <= 0.012 && a.oceanDist > 2
                && h01(a.nx * 11 + b.nx, a.nz * 11 + b.nz, 52) < fcx.oxbowChance() * coinScale()) {
            // The base lake radius is held within 8..20.
            double rox = Math.max(8.0, Math.min(0.8 * (wetA + wetB), 20.0));
            for (int k = 0; k < 3; k++) {
                // Three lobes near t = 0.38, 0.50 and 0.62, each jittered by up to ±0.03.
                double tk = 0.38 + 0.12 * k + (h01(a.nx * 13 + k, a.nz * 13 + k, 53) - 0.5) * 0.06;
                double s = off.applyAsDouble(tk), rk = rox * (0.75 + 0.5 * h01(a.nx * 17 + k, a.nz * 17 + k, 54));
                double wetMid = wetA + (wetB - wetA) * joinT(tk, source);
                if (Math.abs(s) < rk + wetMid + 2.0) continue; // lobe too small to clear the channel
                // the lake sits on the opposite side of the chord from the meander offset
                double lx = baseX.applyAsDouble(tk) - perpX * s, lz = baseZ.applyAsDouble(tk) - perpZ * s;
                // The lake surface sits half a block below the interpolated water level.
                double lw = wA + (wB - wA) * tk - 0.5;
                if (lx < minX || lx > maxX || lz < minZ || lz > maxZ) continue;
                lakes.add(new double[]{lx, lz, rk, lw, lw - fcx.oxbowDepth(), a.order,
                    h01(a.nx + k, a.nz + k, 23) * 6.2832, h01(a.nx + k, a.nz + k, 24) * 6.2832,
                    h01(a.nx + k, a.nz + k, 25) * 6.2832});
            }
        }

        // ---- natural arch over a narrow, incised reach in hard rock ----
        if (ch.archChance() > 0.0 && hard >= ch.archHardMin() && !b.ocean && !source
                && h01(a.nx + b.nx * 5, a.nz + b.nz * 5, 31) < ch.archChance()) {
            double tA = 0.3 + 0.4 * h01(a.nx * 5 + b.nx, a.nz * 5 + b.nz, 32);
            double wAt = wA + (wB - wA) * tA, wetAt = wetA + (wetB - wetA) * joinT(tA, source),
                    elevAt = a.elev + (b.elev - a.elev) * tA;
            // An arch needs water more than 8 above sea level, a wet width of at most 6, and
            // ground at least 10 above the water.
            if (wAt <= cfg.seaLevel() + 8 || wetAt > 6.0 || elevAt - wAt < 10.0) { }
            else {
                double sA = off.applyAsDouble(tA);
                double cx = baseX.applyAsDouble(tA) + perpX * sA, cz = baseZ.applyAsDouble(tA) + perpZ * sA;
                // A central difference with e = 0.02 gives the path direction. Since tA lies in
                // 0.3..0.7, both samples stay inside the edge.
                double e = 0.02, sB2 = off.applyAsDouble(tA + e), sA2 = off.applyAsDouble(tA - e);
                double txv = baseX.applyAsDouble(tA + e) - baseX.applyAsDouble(tA - e) + perpX * (sB2 - sA2);
                double tzv = baseZ.applyAsDouble(tA + e) - baseZ.applyAsDouble(tA - e) + perpZ * (sB2 - sA2);
                double tl = Math.max(1e-6, Math.hypot(txv, tzv));
                double halfSpan = wetAt + 4.0, halfWidth = 1.5 + h01(a.nx * 7 + b.nx, a.nz * 7 + b.nz, 32) * 1.0,
                        deckY = wAt + 1.0 + cfg.levee() + 5.0;
                if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) { }
                else {
                    // The span axis is the across-channel normal of the path direction, so the
                    // slab reaches from bank to bank instead of running along the water.
                    arches.add(new double[]{cx, cz, -tzv / tl, txv / tl, halfSpan, halfWidth, deckY});
                }
            }
        }
    }

    /** Fans a river mouth into 2 or 3 distributary arms, each a bowed polyline clipped to the given bounds. */
    private void emitDelta(Node a, Node b, double wA, double wB, List<double[]> segs, double minX, double maxX,
            double minZ, double maxZ) {
        FlowConfig fc = cfg.deep().bed().flow();
        ChannelConfig ch = cfg.deep().channel();
        double dx = b.px - a.px, dz = b.pz - a.pz; double len = Math.max(1.0, Math.hypot(dx, dz));
        int arms = 2 + (h01(a.nx, a.nz, 59) < fc.deltaArms3() ? 1 : 0);
        // per-arm discharge fractions, normalised to sum to 1
        double[] f = new double[arms]; double fSum = 0.0;
        // Each raw share lies between 0.5 and 1.5 before normalising. For example, 0.7, 1.0 and
        // 1.3 sum to 3.0 and become about 0.23, 0.33 and 0.43.
        for (int i = 0; i < arms; i++) { f[i] = 0.5 + h01(a.nx * 3 + i, a.nz * 3 + i, 60); fSum += f[i]; }
        for (int i = 0; i < arms; i++) f[i] /= fSum;
        double AM = Math.min(areaRef(), a.A + 1.0);
        double wetM = wetLaw(AM, a.Aw, a.order); double depM = depthLaw(AM, a.Aw, a.order);
        // The length floor of 32 limits the slope on short links, and the clamp keeps reversed
        // water levels from giving a negative slope.
        double slope = Math.max(0.0, (wA - wB) / Math.max(32.0, len));
        int eid = (int) (hash(a.nx, a.nz, 47) & 0x7fffffffL);
        for (int i = 0; i < arms; i++) {
            // With two arms they fan to -1 and +1; with three, the middle arm (0) runs along the
            // trunk apart from jitter.
            double spread = arms == 2 ? (i == 0 ? -1.0 : 1.0) : i - 1.0;
            double jit = (h01(a.nx * 7 + i, a.nz * 7 + i, 59) - 0.5) * 0.5;
            double ang = Math.toRadians(fc.deltaFanDeg()) * (spread * 0.85 + jit);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // arm end: the trunk vector rotated by the fan angle
            double ex = a.px + dx * ca - dz * sa, ez = a.pz + dx * sa + dz * ca;
            // Width scales with the square root of the share, so two equal arms are each about
            // 0.71 of the trunk width.
            double wetA2 = Math.max(1.2, wetLaw(a.A, a.Aw, a.order) * Math.sqrt(f[i]));
            double wetB2 = Math.max(1.2, wetM * Math.sqrt(f[i]) * 1.6);
            // Depth scales with share^0.4, so a 0.5 share keeps about 0.76 of the depth.
            double depA2 = Math.max(0.8, depthLaw(a.A, a.Aw, a.order) * Math.pow(f[i], 0.4));
            double depB2 = Math.max(0.8, depM * Math.pow(f[i], 0.4) * 0.6);
            double bow = (h01(a.nx * 5 + i, a.nz * 5 + i, 61) - 0.5) * 2.0 * len * 0.1;
            double pX = -(ez - a.pz) / len, pZ = (ex - a.px) / len;
            // Addition binds tighter than the mask, so this is (hash + i) masked. Arms share eid
            // with the trunk but get distinct eid2 values, so query treats them as separate but
            // related channels.
            int eid2 = (int) (hash(b.nx, b.nz, 47) + i & 0x7fffffffL);
            double lidv = linkIdOf(a);
            int nSteps = Math.max(2, (int) Math.ceil(len / ch.step()));
            double prevX = a.px, prevZ = a.pz, prevW = wA, prevWet = wetA2, prevBed = wA - depA2;
            for (int s = 1; s <= nSteps; s++) {
                double t = (double) s / nSteps;
                // sin(πt) is zero at both ends, so the bow never moves the arm's start or end
                // point.
                double o = bow * Math.sin(Math.PI * t);
                double x = a.px + (ex - a.px) * t + pX * o, z = a.pz + (ez - a.pz) * t + pZ * o;
                double w = wA + (wB - wA) * t;
                double wet = wetA2 + (wetB2 - wetA2) * t;
                double bed = w - (depA2 + (depB2 - depA2) * t);
                // Drops segments whose bounding box misses the bounds. The prev values still
                // advance below, so later segments stay continuous.
                if (Math.max(prevX, x) >= minX && Math.min(prevX, x) <= maxX && Math.max(prevZ, z) >= minZ
                        && Math.min(prevZ, z) <= maxZ) {
                    // Layout: x1, z1, x2, z2, water1, water2, wet1, wet2, bed1, bed2, order,
                    // slope, eid, eid2, link id.
                    segs.add(new double[]{prevX, prevZ, x, z, prevW, w, prevWet, wet, prevBed, bed, a.order, slope, eid,
                            eid2, lidv});
                }
                prevX = x; prevZ = z; prevW = w; prevWet = wet; prevBed = bed;
            }
        }
    }

    /** Continues a river past its mouth as a tapering relict valley that greedily follows the falling seabed. */
    private void emitShelfValley(Node a, Node b, double wB, List<double[]> segs, double minX, double maxX, double minZ,
            double maxZ) {
        TopologyField tpSh = topology;
        if (tpSh != null && tpSh.enabled()) {
            TopologyConfig.ShelfDials shelf = tpSh.config().shelf();
            if (shelf.shelfReach() <= 0.0) return;
            double heading = Math.atan2(b.pz - a.pz, b.px - a.px);
            double wobbleHeading = heading + (h01(b.nx, b.nz, 223) - 0.5) * 2.0 * SHELF_WOBBLE_ARC;
            double taperJ = shelf.shelfWidthTaper() * (0.6 + 0.8 * h01(b.nx, b.nz, 222));
            double AM = Math.min(areaRef(), a.A + 1.0);
            double wet0 = Math.max(1.2, wetLaw(AM, a.Aw, a.order));
            double seabed0 = macroYAt(b.px, b.pz);
            int eid = (int) (hash(a.nx, a.nz, 47) & 0x7fffffffL);
            int eid2 = (int) (hash(b.nx, b.nz, 47) & 0x7fffffffL);
            double lidv = linkIdOf(a);
            double step = cfg.deep().channel().step();
            double cx = b.px, cz = b.pz, cSeabed = seabed0;
            double prevX = cx, prevZ = cz, prevWet = wet0, prevBed = seabed0 - shelf.shelfDepthMax();
            double hd = heading; double walked = 0.0;
            while (walked < shelf.shelfReach()) {
                double bestAng = hd, bestX = cx, bestZ = cz, bestSeabed = cSeabed; double bestScore = -1E18;
                // pick the steepest of 8 directions, penalising turns and favouring the wobble heading
                for (int dir = 0; dir < SHELF_DIRS; dir++) {
                    double ang = dir * (2.0 * Math.PI) / SHELF_DIRS;
                    double tx = cx + Math.cos(ang) * step, tz = cz + Math.sin(ang) * step;
                    double tSeabed = macroYAt(tx, tz);
                    double drop = (cSeabed - tSeabed) / step;
                    // Wraps the heading change into [0, π]. Java's % can return a negative value,
                    // so 2π is added before the second modulo.
                    double turn = Math.abs(((ang - hd + Math.PI) % (2.0 * Math.PI) + 2.0 * Math.PI)
                            % (2.0 * Math.PI) - Math.PI);
                    double wobbleAlign = Math.cos(ang - wobbleHeading);
                    // A full reversal costs 0.35·π ≈ 1.1, so it wins only on a much steeper drop.
                    double score = drop - SHELF_TURN_COST * turn + SHELF_WOBBLE_GAIN * wobbleAlign;
                    // The strict > means ties keep the lowest direction index.
                    if (score > bestScore) { bestScore = score; bestAng = ang; bestX = tx; bestZ = tz; bestSeabed = tSeabed; }
                }
                // Stops before stepping once the valley's seabed is more than shelfRelictDepth
                // below the mouth, so that step is not emitted.
                if (seabed0 - bestSeabed > shelf.shelfRelictDepth()) break;
                walked += step;
                // walked is advanced first, so a step that would overshoot the reach is never
                // emitted.
                if (walked > shelf.shelfReach()) break;
                // Linear taper. For example, wet0 = 8 and taperJ = 0.05 reach zero width after 160
                // blocks.
                double wet = wet0 - taperJ * walked;
                if (wet <= 0.0) break;
                // The channel depth below the seabed shrinks in proportion to the remaining width,
                // from shelfDepthMax at the mouth to 0.
                double bed = bestSeabed - shelf.shelfDepthMax() * (wet / wet0);
                if (Math.max(prevX, bestX) >= minX && Math.min(prevX, bestX) <= maxX && Math.max(prevZ, bestZ) >= minZ
                        && Math.min(prevZ, bestZ) <= maxZ) {
                    // The water level is held at the mouth level and the slope is 0 along the
                    // whole shelf valley.
                    segs.add(new double[]{prevX, prevZ, bestX, bestZ, wB, wB, prevWet, wet, prevBed, bed, a.order, 0.0,
                            eid, eid2, lidv});
                }
                cx = bestX; cz = bestZ; cSeabed = bestSeabed; hd = bestAng;
                prevX = bestX; prevZ = bestZ; prevWet = wet; prevBed = bed;
            }
            return;
        }
    }

    /**
     * Sentinels: -1E09 in coverW or coverBed and 1E09 in finD mean none; chanGnd is NaN when there
     * is no ground value.
     */
    public record Hit(double dist, double wetHalf, double waterY, double bedY, boolean lake, int order,
                      double coverW, double classR, double slope, double coverBed,
                      double finD, double finW, double finWet, boolean finRelated,
                      double chanGnd, Hit second, int side, double bend, double braid) {
        public boolean hasGnd() { return !Double.isNaN(chanGnd); }
        /** Same channel hit, with the bank-run second-best attached. */
        public Hit withSecond(Hit s2) {
            return new Hit(dist, wetHalf, waterY, bedY, lake, order, coverW, classR, slope, coverBed,
                    finD, finW, finWet, finRelated, chanGnd, s2, side, bend, braid);
        }
    }
    /** Effective bank radius of a lake at the given column. */
    private double lakeShore(double[] lk, int x, int z, double e, double macroY) {
        // Reads the volatile dials once so the whole call uses one consistent set.
        var ld = lakeD;
        if (ld.levelset() > 0) {
            // level-set bank: disc radius plus edge fuzz, pressed inward where the land stands above the
            // water level and pushed outward near the level by the squared tent.
            double W = lk[3];
            // land more than 4 blocks above the water pulls the bank in, capped at 24 blocks of rise
            double pressIn = -1.2 * Math.max(0.0, Math.min(24.0, macroY - (W + 4.0)));
            // tent peaks one block below the water level and fades over sinkBand
            double tent = Math.max(0.0, Math.min(1.0, 1.0 - Math.abs(macroY - (W - 1.0)) / ld.sinkBand()));
            double r = lk[2] + cfg.deep().shoreFuzz() * e + pressIn + ld.outReach() * tent * tent;
            return Math.max(lk[2] * ld.coreFrac(), r);
        }
        double th = Math.atan2(z - lk[1], x - lk[0]);
        // The lobe weights sum to 1, so the radius varies by at most ±shoreLobe.
        double lobe = cfg.deep().shoreLobe() * (0.45 * Math.sin(2 * th + lk[6])
                + 0.32 * Math.sin(3 * th + lk[7]) + 0.23 * Math.sin(5 * th + lk[8]));
        double r = lk[2] * (1.0 + lobe) + cfg.deep().shoreFuzz() * e
                - 1.2 * Math.max(0.0, Math.min(24.0, macroY - lk[3] - 4.0));
        return Math.max(lk[2] * 0.35, r);
    }
    /** Lake island factor: land rising above water level plus headroom, times a radial ramp from the
     *  lake core out to the class radius. The core itself never holds an island. */
    private double lakeIslandFi(Hit h, double macroYv, TopologyConfig.LakeDials ld) {
        double r0 = h.classR(); double coreR = ld.coreFrac() * r0; double d = h.dist();
        if (d <= coreR) return 0.0;
        double a = smooth(Math.max(0, Math.min(1, (macroYv - (h.waterY() + ld.islandHeadroom())) / ISLAND_RAMP)));
        // The floor of 1 avoids dividing by zero when coreFrac is close to 1.
        double b = smooth(Math.max(0, Math.min(1, (d - coreR) / Math.max(1.0, r0 - coreR))));
        return a * b;
    }

    private double braidFi(Hit h, BedConfig.XsecDials.BraidDials bd) {
        if (h.braid() <= 0 || bd.braidChance() <= 0) return 0;
        // The core is capped so each outer arm keeps at least braidArmMin; a non-positive core
        // means no braid.
        double wet = h.wetHalf(); double coreHalf = Math.min(bd.braidCoreFrac() * wet, wet - bd.braidArmMin());
        if (coreHalf <= 0) return 0;
        return h.braid() * (1.0 - smooth(Math.min(1.0, h.dist() / coreHalf)));
    }
    private double influence(double wet, boolean lake) {
        // finite reach beyond the wetted half-width within which a hit still shapes the terrain
        return lake ? wet + cfg.bank() + 48.0 : (wet * 2.5 + cfg.bank() + 110.0) * 1.4;
    }
    public Hit query(int x, int z) {
        var qctx = new DensityFunction.SinglePointContext(x, 0, z);
        return query(x, z, yFor(macroOff(x, z, continents.compute(qctx), erosion.compute(qctx), ridges.compute(qctx))));
    }
    public HydroConstraint hydroConstraint() { return hydro; }

    public Hit query(int x, int z, double macroY) {
        // floorDiv maps negative coordinates to the correct tile.
        Tile t = tile(Math.floorDiv(x, tileBlocks), Math.floorDiv(z, tileBlocks));
        // Packs 256-block cell coordinates into one key, with x in the high 32 bits; z is masked
        // so a negative z does not sign-extend over x.
        long cellKey = ((long) Math.floorDiv(x, CELL) << 32) ^ (Math.floorDiv(z, CELL) & 0xFFFFFFFFL);
        int[] segIdx = t.cells.get(cellKey), lakeIdx = t.lakeCells.get(cellKey);
        if (segIdx == null && lakeIdx == null) return null;
        double e = edgeNoise(x, z);
        // Lakes further outside their shore than corridorMax never become bLk. cLk is the covering
        // lake with the lowest score, meaning the deepest inside its shore. coverW is the highest
        // water among covering lakes.
        double coverW = -1E09; double[] cLk = null, bLk = null; double cD = 0, cR = 0, cScore = 0, bD = 0, bR = 0; double bestLakeScore = corridorMax;
        if (lakeIdx != null) for (int i : lakeIdx) {
            double[] lk = t.lakes.get(i); double d = Math.hypot(x - lk[0], z - lk[1]); double rEff = lakeShore(lk, x, z, e, macroY);
            double score = d - rEff;
            if (d < rEff) { coverW = Math.max(coverW, lk[3]); if (cLk == null || score < cScore) { cLk = lk; cD = d; cR = rEff; cScore = score; } }
            if (score < bestLakeScore) { bestLakeScore = score; bLk = lk; bD = d; bR = rEff; }
        }
        Hit chan = null; double coverSeg = -1E09; double chanScore = corridorMax; int chanEid = -1, chanEid2 = -1;
        double c2Score = corridorMax; double c2D = 0, c2W = 0, c2Wet = 0; int c2Eid = -1, c2Eid2 = -1;
        double c2Bed = 0, c2Slp = 0; double c2Gnd = Double.NaN; int c2Ord = 0;
        if (segIdx != null) for (int i : segIdx) {
            double vx = t.x2[i] - t.x1[i], vz = t.z2[i] - t.z1[i]; double ll = vx * vx + vz * vz;
            // Projection clamped onto the segment; a degenerate segment uses its first endpoint.
            double u = ll < 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - t.x1[i]) * vx + (z - t.z1[i]) * vz) / ll));
            double dx = x - (t.x1[i] + vx * u), dz = z - (t.z1[i] + vz * u); double d = Math.sqrt(dx * dx + dz * dz);
            double wet = t.wet1[i] + (t.wet2[i] - t.wet1[i]) * u;
            double wetEff = Math.max(1.0, wet + cfg.deep().edgeFuzz() * e * Math.min(1.0, wet / 6.0)); // fuzz fades out on narrow channels
            double w = t.w1[i] + (t.w2[i] - t.w1[i]) * u;
            // Skip channel water standing above a lake, well inside that lake's shore.
            if (!(cLk != null && cD < cR - 6.0 && w > cLk[3] + 0.5)) {
                if (d < wetEff) coverSeg = Math.max(coverSeg, w);
                // Same eid and eid2 as the current best means another piece of the same channel,
                // which must never become the second-best.
                double score = d - wetEff; boolean sameIdent = (t.eid[i] == chanEid && t.eid2[i] == chanEid2);
                if (score < chanScore) {
                    // A displaced best drops to second-best only if it is a different channel and
                    // beats the current second.
                    if (!sameIdent && chan != null && chanScore < c2Score) {
                        c2Score = chanScore; c2D = chan.dist(); c2W = chan.waterY(); c2Wet = chan.wetHalf();
                        c2Eid = chanEid; c2Eid2 = chanEid2; c2Bed = chan.bedY();
                        c2Slp = chan.slope(); c2Ord = chan.order(); c2Gnd = chan.chanGnd();
                    }
                    chanScore = score; chanEid = t.eid[i]; chanEid2 = t.eid2[i];
                    // Sign of the cross product of the segment direction and the offset; 0 when
                    // the column lies on the segment line.
                    int side = (int) Math.signum(vx * dz - vz * dx);
                    double bend = t.bend1[i] + (t.bend2[i] - t.bend1[i]) * u;
                    double braid = t.isl1[i] + (t.isl2[i] - t.isl1[i]) * u;
                    chan = new Hit(d, wetEff, w, t.bed1[i] + (t.bed2[i] - t.bed1[i]) * u, false, t.ord[i], -1E09, wetEff, t.slp[i], -1E09, 1E09, 0, 0, false, t.gnd1[i] + (t.gnd2[i] - t.gnd1[i]) * u, null, side, bend, braid);
                } else if (!sameIdent && score < c2Score) {
                    c2Score = score; c2D = d; c2W = w; c2Wet = wetEff; c2Eid = t.eid[i]; c2Eid2 = t.eid2[i];
                    c2Bed = t.bed1[i] + (t.bed2[i] - t.bed1[i]) * u;
                    c2Slp = t.slp[i]; c2Ord = t.ord[i]; c2Gnd = t.gnd1[i] + (t.gnd2[i] - t.gnd1[i]) * u;
                }
            }
        }
        // relation-aware coverW. `coverSeg` is cell-wide and can come from an unrelated channel the column also
        // crosses. When it lies above the matched channel's water, recompute it over segments sharing an id with
        // the matched channel only.
        if (coverSeg > -1E08 && chan != null && coverSeg > chan.waterY()
                && cfg.deep().bed().snap().bank().coverRelate() > 0) {
            double rel = -1E09;
            // segIdx is non-null here because chan can only be set from segments.
            for (int i : segIdx) {
                if (!(t.eid[i] == chanEid || t.eid[i] == chanEid2 || t.eid2[i] == chanEid || t.eid2[i] == chanEid2)) continue;
                double vx = t.x2[i] - t.x1[i], vz = t.z2[i] - t.z1[i]; double ll = vx * vx + vz * vz;
                double u = ll < 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - t.x1[i]) * vx + (z - t.z1[i]) * vz) / ll));
                double dx = x - (t.x1[i] + vx * u), dz = z - (t.z1[i] + vz * u); double d = Math.sqrt(dx * dx + dz * dz);
                double wet = t.wet1[i] + (t.wet2[i] - t.wet1[i]) * u;
                double wetEff = Math.max(1.0, wet + cfg.deep().edgeFuzz() * e * Math.min(1.0, wet / 6.0));
                double w = t.w1[i] + (t.w2[i] - t.w1[i]) * u;
                if (cLk != null && cD < cR - 6.0 && w > cLk[3] + 0.5) continue;
                if (d < wetEff) rel = Math.max(rel, w);
            }
            // If no related segment covers the column, rel stays at -1E09 and the cover from
            // unrelated channels is dropped.
            coverSeg = rel;
        }
        if (coverSeg > coverW) coverW = coverSeg;
        // Copies the second-best channel into the fin fields. finRelated is true when any id is
        // shared, which is the case for delta arms of one mouth.
        if (chan != null && c2Eid != -1) {
            chan = new Hit(chan.dist(), chan.wetHalf(), chan.waterY(), chan.bedY(), false, chan.order(), chan.coverW(), chan.classR(), chan.slope(), chan.coverBed(),
                    c2D, c2W, c2Wet, (c2Eid == chanEid || c2Eid == chanEid2 || c2Eid2 == chanEid || c2Eid2 == chanEid2),
                    chan.chanGnd(), chan.second(), chan.side(), chan.bend(), chan.braid());
        }
        Hit best;
        // Precedence: being inside a channel's wetted width wins, then a lake that covers the
        // column, then the nearest lake if it scores better than the channel, else the channel,
        // which may be outside its width or null.
        if (chan != null && chan.dist() < chan.wetHalf()) best = chan; else if (cLk != null) best = new Hit(cD, cR, cLk[3], cLk[4], true, (int) cLk[5], -1E09, cLk[2], 0, -1E09, 1E09, 0, 0, false, Double.NaN, null, 0, 0, 0);
        else if (bLk != null && bD - bR < chanScore) best = new Hit(bD, bR, bLk[3], bLk[4], true, (int) bLk[5], -1E09, bLk[2], 0, -1E09, 1E09, 0, 0, false, Double.NaN, null, 0, 0, 0);
        else best = chan;
        if (best == null) return null;
        // Cover applies only inside the hit's wetted width and only when the covering water is
        // higher.
        if (coverW > best.waterY() && best.dist() < best.wetHalf()) {
            // A channel under higher lake water takes that lake's bed as its cover bed; otherwise -1E09 (none).
            double coverBed = (!best.lake() && cLk != null && cLk[3] > best.waterY()) ? cLk[4] : -1E09;
            best = new Hit(best.dist(), best.wetHalf(), best.waterY(), best.bedY(), best.lake(), best.order(), coverW,
                    best.classR(), best.slope(), coverBed,
                    best.finD(), best.finW(), best.finWet(), best.finRelated(), best.chanGnd(), best.second(),
                    best.side(), best.bend(), best.braid());
        }
        // Second-best unrelated channel for the bank-run, attached only to a channel hit and only when
        // the column lies within that second channel's influence.
        if (!best.lake() && c2Eid != -1 && !best.finRelated() && cfg.deep().bed().snap().bank().bankRun() > 0 && c2D < influence(c2Wet, false)) {
            best = best.withSecond(new Hit(c2D, c2Wet, c2W, c2Bed, false, c2Ord, -1E09, c2Wet, c2Slp, -1E09,
                    1E09, 0, 0, false, c2Gnd, null, 0, 0, 0));
        }
        // Final cutoff: hits beyond their influence reach are discarded.
        return best.dist() < influence(best.wetHalf(), best.lake()) ? best : null;
    }
    /** Underground-river hit: distance to the nearest span, its fuzzed wet half-width and the interpolated water altitude. */
    public record UnderHit(double dist, double wet, double waterY) {}

    /** Nearest underground span in the cell of {@code (x,z)}, or {@code null} if none is close enough. */
    public UnderHit underHit(int x, int z) {
        Tile t = tile(Math.floorDiv(x, tileBlocks), Math.floorDiv(z, tileBlocks));
        long cellKey = ((long) Math.floorDiv(x, CELL) << 32) ^ (Math.floorDiv(z, CELL) & 0xFFFFFFFFL);
        int[] idx = t.uCells.get(cellKey);
        if (idx == null) return null;
        double e = edgeNoise(x, z);
        UnderHit best = null; double bestScore = 1e9;
        for (int i : idx) {
            double vx = t.ux2[i] - t.ux1[i], vz = t.uz2[i] - t.uz1[i]; double ll = vx * vx + vz * vz;
            double u = ll < 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - t.ux1[i]) * vx + (z - t.uz1[i]) * vz) / ll));
            double dx = x - (t.ux1[i] + vx * u), dz = z - (t.uz1[i] + vz * u); double d = Math.sqrt(dx * dx + dz * dz);
            double wet = t.uwet[i] * (1.0 + 0.25 * e); // mild edge fuzz
            if (d - wet < bestScore) { bestScore = d - wet;
                best = new UnderHit(d, wet, t.uw1[i] + (t.uw2[i] - t.uw1[i]) * u); }
        }
        // accept within the wet half-width plus the basin reach (at least 2 blocks)
        return best != null && best.dist() < best.wet() + Math.max(2, cfg.deep().basinReach()) ? best : null;
    }

    private static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    public double reliefOffset(int x, int z, double macroOff) {
        Hit h = query(x, z, yFor(macroOff));
        return reliefFromHit(x, z, h, macroOff);
    }

    private double reliefFromHit(int x, int z, Hit h, double macroOff) {
        if (h == null) return macroOff;
        GeologyField g = geology;
        // Falls back to a hardness of 0.5 while no geology field is set.
        return reliefFromHit(x, z, h, macroOff, g == null ? 0.5 : g.hardnessAt(x, z));
    }

    private double reliefFromHit(int x, int z, Hit h, double macroOff, double hardRaw) {
        if (h == null) return macroOff;
        double macroYv = yFor(macroOff);
        double wet = h.wetHalf(), d = h.dist(), W = h.waterY();
        double shoreF = shoreFactor(h, macroYv, x, z, hardRaw);
        double rimW = h.coverW() > W ? h.coverW() : W;
        double rim = rimFor(rimW, shoreF);
        double hard = h.lake() ? 0.5 : hardRaw;
        // Soft ground widens the valley: hard = 0 gives 1.4 and hard = 1 gives 0.6.
        double widthMul = 1.0 + (0.5 - hard) * EROSION_WIDTH_GAIN;
        double perchDeep = Math.max(0.0, rim - macroYv);
        double incision = Math.max(0.0, macroYv - rim) + perchDeep * cfg.deep().bed().snap().bank().perchReach();
        double base = h.lake() ? wet + cfg.bank() : wet * 2.5 + cfg.bank();
        // For wet = 5 the rate is 1.2 * 0.5 = 0.6. It bottoms out at 0.54 for wet up to 4.5 and
        // reaches 1.2 at wet 10.
        double incRate = 1.2 * Math.max(0.45, Math.min(1.0, wet / 10.0));
        // Incision adds at most 110 blocks of reach, and the result never exceeds influence().
        double R = Math.min(influence(wet, h.lake()),
            (base + Math.min(110.0, incision * incRate)) * widthMul);
        if (d >= R) return macroOff;
        // alt is 0 when the water is at sea level and 1 from 8 blocks above it. At 0 the ground is
        // never raised above the terrain.
        double alt = Math.max(0.0, Math.min(1.0, (W - cfg.seaLevel()) / 8.0));
        // A coverBed at or below -1e8 means the hit has no cover.
        boolean covered = h.coverBed() > -100_000_000.0;

        if (d < wet) {
            double prof = channelBed(h, x, z, rim, shoreF, hardRaw);
            if (h.lake() && lakeD.levelset() > 0.0) {
                double fi = lakeIslandFi(h, macroYv, lakeD);
                if (fi > 0.0) prof = prof * (1.0 - fi) + macroYv * fi;
            }
            BedConfig.XsecDials.BraidDials bdC = cfg.deep().bed().snap().xsec().braid();
            double fb = braidFi(h, bdC);
            if (fb > 0.0) prof = prof * (1.0 - fb) + (W + bdC.braidRise()) * fb;
            double v = prof * alt + Math.min(prof, macroYv) * (1.0 - alt);
            if (covered || (W <= cfg.seaLevel() + 3.0 && macroYv < cfg.seaLevel())) v = Math.min(v, macroYv);
            return offFor(v);
        }

        // The wall exponent goes from 0.8 for hard = 0 to 1.6 for hard = 1, so hard walls stay low
        // longer and then rise steeply.
        double p = 1.2 + (hard - 0.5) * 0.8;
        double wallH = Math.max(macroYv, rim) - rim;
        double fp = 0.0, eroN = 0.0; // floodplain half-width; normalized erosion index
        BedConfig bdE = cfg.deep().bed();
        // The volatile fields are read once into locals, so one call works from a single snapshot
        // even if they are replaced concurrently.
        TopologyField topo = this.topology;
        // Lakes, and disabled or absent topology, get no floodplain.
        TopologyConfig.FloodplainDials fl = topo == null || !topo.enabled() || h.lake() ? null : topo.floodplain();
        // Perched rivers (rim at or above the terrain) get no floodplain while perchTaper is on;
        // the taper then bridges the rim into the terrain instead.
        boolean perched = macroYv <= rim;
        if (fl != null && alt >= 1.0 && wet > 2.0 && wallH < 40.0 && (!perched || !(bdE.snap().xsec().perchTaper() > 0.0))
                && (fl.floodHalfBase() + fl.floodHalfGain() + fl.floodAgeGain()) > 0.0) {
            double aN = topo.areaNorm(x, z);
            eroN = fl.eroRef() > 0.0 ? Math.min(1.0, topo.erosionIndex(x, z) / fl.eroRef()) : 0.0;
            fp = fl.floodHalfBase() + fl.floodHalfGain() * smooth(aN) + fl.floodAgeGain() * smooth(eroN);
            fp *= smooth(1.0 - (wallH - 16.0) / 24.0)
                * Math.max(smooth((wet - 6.0) / 4.0), 0.25 * smooth((wet - 2.0) / 4.0));
            // The cap keeps R - riseStart at least 1, so the rise division below never hits zero.
            // When R - wet - 1 is negative, fp falls to 0 and there is no floodplain.
            fp = Math.max(0.0, Math.min(fp, R - wet - 1.0));
        }
        double riseStart = wet + fp;
        // Floodplain floor, optionally graded down away from the bank but kept at least one block
        // above the water.
        double floorY = rim + (fp > 0.0 ? fl.floorLift() : 0.0);
        double Vwet = floorY; // ungraded floor, used by the bank run below
        double fpGrade = bdE.snap().bank().fpGrade();
        if (fp > 0.0 && fpGrade > 0.0 && d > wet)
            floorY = Math.max(floorY - fpGrade * (d - wet), W + 1.0);
        // Wall warp: jitter the rise coordinate with noise, windowed to the wall span.
        double dW = d;
        double wallFuzz = bdE.snap().xsec().wallFuzz();
        if (wallFuzz > 0.0) {
            double warpStart = Math.max(riseStart, wet + Math.max(2.5, bdE.snap().bank().bankRun()));
            double warpSpan = R - warpStart;
            if (warpSpan > 2.0) {
                // With wallFuzz = 2 the ramp is max(12, 8) = 12, but never more than half the warp
                // span.
                double ramp = Math.min(Math.max(WALL_FUZZ_RAMP, WALL_FUZZ_RAMP_K * wallFuzz), warpSpan * 0.5);
                // The amplitude is capped at a quarter of the ramp, so the warp stays small
                // relative to its window.
                double amp = Math.min(wallFuzz, ramp / 4.0);
                double win = smooth((d - warpStart) / ramp) * smooth((R - d) / ramp);
                dW = d + amp * wallNoise(x, z) * win;
            }
        }
        double perchTaper = bdE.snap().xsec().perchTaper();
        double V;
        if (perchTaper > 0.0 && perched) {
            // The 1e-6 keeps R - dS positive for both taper branches.
            double dS = Math.min(wet + 2.5, R - 1e-6);
            double talus = cfg.deep().bed().snap().bank().talusSlope();
            if (talus > 0.0) {
                // The slope is at least steep enough to fall perchDeep (rim - macroYv) over R -
                // dS, so the talus reaches the terrain by R. The max with macroYv then stops it
                // there.
                double tal = Math.max(talus, perchDeep / Math.max(1e-6, R - dS));
                V = d <= dS ? rim : Math.max(macroYv, rim - tal * (dW - dS));
            } else {
                V = d <= dS ? rim : rim + (macroYv - rim) * perchTaper
                    * Math.pow(smooth((dW - dS) / (R - dS)), p);
            }
        } else {
            V = (fp > 0.0 && d < riseStart) ? floorY
                : rim + (Math.max(macroYv, rim) - rim) * Math.pow(smooth((dW - riseStart) / (R - riseStart)), p);
            if (fp > 0.0) V = Math.max(V, floorY);
        }
        // Floodplain terraces: step the ground above the floor, weighted by the erosion index.
        if (fp > 0.0 && fl.terracePitch() > 0.0 && fl.terraceMax() > 0 && V > floorY) {
            double pitch = fl.terracePitch();
            double kf = Math.floor((V - floorY) / pitch);
            if (kf < fl.terraceMax()) {
                double fr2 = (V - floorY) / pitch - kf;
                // A terrace step starts at fraction 0.35 and completes at 0.9 of a pitch.
                double cliff2 = smooth(Math.min(1.0, Math.max(0.0, (fr2 - 0.35) / 0.55)));
                double tw2 = 0.55 * smooth(eroN);
                V = V * (1.0 - tw2) + (floorY + (kf + cliff2) * pitch) * tw2;
            }
        }
        // Benches on tall walls, in steps of B blocks.
        double riseV = V - rim;
        double benchW = bdE.snap().xsec().benchWeight();
        if (wallH > 16.0 && riseV > 0.0 && wet >= 3.0 && benchW > 0.0) {
            double B = 7.0;
            // For example riseV = 17 gives k = 2 and fr ≈ 0.43.
            double k = Math.floor(riseV / B), fr = riseV / B - k;
            double cliff = smooth(Math.min(1.0, Math.max(0.0, (fr - 0.35) / 0.55)));
            double benched = rim + (k + cliff) * B;
            // Benches weigh in from 16 blocks of wall height to 40, and harder rock benches more.
            double tw = smooth(Math.min(1.0, (wallH - 16.0) / 24.0)) * (0.35 + 0.55 * hard) * benchW;
            V = V * (1.0 - tw) + benched * tw;
        }
        // Bank run: near the wet edge, pull the ground down toward the water level.
        double bankRun = bdE.snap().bank().bankRun();
        if (bankRun > 0.0) {
            double run = bankRun * (0.35 + 0.65 * shoreF);
            double vWet = Math.max(0.0, Vwet - W);
            V -= vWet * (1.0 - smooth((d - wet) / run));
        }
        double out = V * alt + Math.min(macroYv, V) * (1.0 - alt);
        double ringFloor = -1E18;
        // The bank ring applies only to water more than one block above sea level, within the bank
        // run of the wet edge.
        if (W > cfg.seaLevel() + 1 && d < wet + Math.max(2.5, bankRun)) {
            double ring = Math.min(bankY(d, wet, W, rim, shoreF), V);
            ringFloor = ring * alt + Math.min(macroYv, ring) * (1.0 - alt);
            out = Math.max(out, ringFloor);
        }
        // Lake shore: ground near the lake is held at least slightly above the water line.
        if (h.lake() && lakeD.levelset() > 0.0
                && d >= wet && d < h.classR() + lakeD.outReach() + 8.0) {
            double levee = (W + 0.8) * alt + Math.min(macroYv, W + 0.8) * (1.0 - alt);
            out = Math.max(out, levee);
        }
        Hit h2 = h.second();
        // The second hit's surface is taken only when the lower of the two does not drop below
        // ringFloor, so a neighbouring channel cannot cut through this channel's bank ring. h2 can
        // carry its own second hit, and this recursion follows it.
        if (h2 != null) {
            double y2 = yFor(reliefFromHit(x, z, h2, macroOff, hardRaw));
            double combined = Math.min(out, y2);
            if (combined >= ringFloor) out = combined;
        }
        BedConfig fbc = cfg.deep().bed();
        // This is a thin-fin check between two channels whose water levels are within finMergeDw.
        // A finD of 1e8 or more means there is no fin. With d - wet = 1.5 and finD - finWet = 2,
        // finThick is 3.5, and if that is below finMin the fin is cut to 0.8 above the higher
        // water.
        if (fbc.finMin() > 0.0 && !h.finRelated() && h.finD() < 100_000_000.0 && d > wet && h.finD() > h.finWet()
                && Math.abs(h.finW() - W) <= fbc.finMergeDw()) {
            double finThick = (d - wet) + (h.finD() - h.finWet());
            if (finThick < fbc.finMin()) out = Math.min(out, Math.max(W, h.finW()) + 0.8);
        }
        // Coast: near sea-level water below the sea surface, never raise ground above the terrain.
        if (W <= cfg.seaLevel() + 3.0 && macroYv < cfg.seaLevel()) out = Math.min(out, macroYv);
        // Delta lobe: near river mouths at sea level, lift the seabed toward, but below, the sea surface.
        double lobeLift = fbc.flow().deltaLobeLift();
        if (lobeLift > 0.0 && !h.lake() && W <= cfg.seaLevel() + 2.0
                && h.finD() < 100_000_000.0 && h.finW() <= cfg.seaLevel() + 2.0
                && macroYv < cfg.seaLevel()) {
            double bl = smooth(Math.max(0.0, 1.0 - d / (wet * 4.0)))
                      * smooth(Math.max(0.0, 1.0 - h.finD() / (Math.max(1.0, h.finWet()) * 4.0)));
            // The lift is capped at seaLevel - 0.8 so the lobe stays submerged.
            if (bl > 0.0) out = Math.max(out, Math.min(macroYv + lobeLift * bl, cfg.seaLevel() - 0.8));
        }
        return offFor(out);
    }

    /**
     * Shore factor in 0..1 gating the shore mechanics (bank run, rim, wade margin). It is the product
     * of smooth relief, softness and slope conditions; 0 when there is no hit or shore relief is off.
     */
    private double shoreFactor(Hit h, double macroY, int x, int z, double hardRaw) {
        ChannelConfig ch = cfg.deep().channel();
        if (h == null || ch.shoreReliefMax() <= 0.0) return 0.0;
        BedConfig.BankDials bk = cfg.deep().bed().snap().bank();
        // Relief is measured from a datum blended from the terrain toward the channel ground.
        double datum = macroY;
        if (bk.shoreDatum() > 0.0 && h.hasGnd())
            datum = macroY + (h.chanGnd() - macroY) * bk.shoreDatum();
        // sRelief is full when the datum sits at the water level and falls off as the gap nears
        // shoreReliefMax.
        double sRelief = smooth(Math.min(1.0, Math.max(0.0, 1.0 - Math.abs(datum - h.waterY()) / ch.shoreReliefMax())));
        // Softness ramps in over 0.2 of hardness below shoreHardMax, and is 0 at or above it.
        double sHard = smooth(Math.min(1.0, Math.max(0.0, (ch.shoreHardMax() - hardRaw) / 0.2)));
        // Alluvial floor: large drainage area counts as a soft bank.
        TopologyField tpS = this.topology;
        if (bk.shoreAlluvium() > 0.0 && tpS != null && tpS.enabled() && !h.lake())
            sHard = Math.max(sHard, bk.shoreAlluvium() * smooth(Math.min(1.0, Math.max(0.0, tpS.areaNorm(x, z)))));
        double sSlope = smooth(Math.min(1.0, Math.max(0.0, 1.0 - h.slope() / ch.shoreSlopeMax())));
        double prod = sRelief * sHard * sSlope;
        // Optional softening: raise the product to a power below 1.
        if (!(prod <= 0.0) && !(bk.shoreSoften() <= 0.0))
            return Math.pow(prod, 1.0 / (1.0 + 2.0 * bk.shoreSoften()));
        return prod;
    }

    /** Slope factor 0.55..1 from a node to its downstream node; the fallback when there is none. */
    private double swNodeOf(Node n, double fallback) {
        if (n == null || n.down == null) return fallback;
        double dxn = n.down.px - n.px, dzn = n.down.pz - n.pz;
        double lenN = Math.max(1.0, Math.hypot(dxn, dzn));
        // The length is floored at 32 so short reaches do not produce spiky slopes.
        double slopeN = Math.max(0.0, (n.elev - n.down.elev) / Math.max(32.0, lenN));
        // A slope of 0.15 gives about 0.69. The floor of 0.55 is reached from a slope of about
        // 0.27.
        return Math.max(0.55, Math.min(1.0, 1.0 / (1.0 + 3.0 * slopeN)));
    }

    /**
     * Incision rate for the reach from a node to its downstream node, from slope, hardness and,
     * when topology is on, drainage area and basin age; NaN when the node has no downstream node.
     */
    private double cutNodeOf(Node n) {
        if (n == null || n.down == null) return Double.NaN;
        Node d2 = n.down;
        double lenN = Math.max(1.0, Math.hypot(d2.px - n.px, d2.pz - n.pz));
        double slopeN = Math.max(0.0, (n.elev - d2.elev) / Math.max(32.0, lenN));
        // The slope factor saturates at a slope of 0.25.
        double satN = Math.min(1.0, slopeN / 0.25);
        GeologyField g = this.geology;
        // Hardness is sampled at the midpoint of the reach.
        int mx = (int) Math.round((n.px + d2.px) * 0.5), mz = (int) Math.round((n.pz + d2.pz) * 0.5);
        double hardN = g == null ? 0.5 : g.hardnessAt(mx, mz);
        TopologyField tpE = this.topology;
        if (tpE == null || !tpE.enabled())
            return cfg.deep().incisionBase() + cfg.deep().incisionSlopeGain() * satN
                * (0.3 + 0.7 * Math.sqrt(vnorm(Math.max(1.0, n.A))));
        TopologyConfig.ErosionDials ed = tpE.config().erosion();
        double vnN = vnorm(Math.max(1.0, n.A));
        double aN;
        if (smallCut(n.A)) {
            // This maps q = 1 to 0 and q = horizon to 1.
            aN = Math.min(1.0, Math.max(0.0, (Math.max(1.0, n.q) - 1.0) / (cfg.horizon() - 1)));
        } else {
            double aMid = tpE.drainArea(mx, mz);
            aN = Math.min(1.0, (aMid / ed.areaRef() + 3.0 * vnN) / 4.0);
        }
        double kGeo = 1.0 + (0.5 - hardN) * ed.hardCutGain();
        TopologyConfig.BasinDials bdN = basinDials();
        long lidN = linkIdOf(n);
        // A link id of 0 takes the neutral lean 0.5, which leaves the age unscaled.
        double ageLeanN = lidN != 0L ? basinAxis(lidN, 5) : 0.5;
        // The spread fades to nothing as vnN approaches 1.
        double ageAtN = ed.age() * (1.0 + bdN.ageSpread() * (2.0 * ageLeanN - 1.0) * (1.0 - vnN));
        return cfg.deep().incisionBase() + cfg.deep().incisionSlopeGain() * ageAtN * kGeo
            * Math.pow(aN, ed.mExp()) * Math.pow(satN, ed.nExp());
    }

    /** Bank height at distance d: waterY at the wet edge, rising smoothly to the rim over the bank
     *  run scaled by shoreF; the rim itself when the run is zero. */
    private double bankY(double d, double wet, double waterY, double rim, double shoreF) {
        double run = cfg.deep().bed().snap().bank().bankRun() * (0.35 + 0.65 * shoreF);
        if (run <= 0.0) return rim;
        return waterY + (rim - waterY) * smooth((d - wet) / run);
    }

    private double rimFor(double w, double shoreF) {
        return w + 1.0 + cfg.levee() * (1.0 - shoreF) - 0.5 * shoreF;
    }

    private double channelBed(Hit h, int x, int z, double rim) {
        return channelBed(h, x, z, rim, 0.0);
    }

    private double channelBed(Hit h, int x, int z, double rim, double shoreF) {
        GeologyField g = this.geology;
        return channelBed(h, x, z, rim, shoreF, g == null ? 0.5 : g.hardnessAt(x, z));
    }

    private double channelBed(Hit h, int x, int z, double rim, double shoreF, double hardRaw) {
        double wet = h.wetHalf();
        double t = Math.min(1.0, h.dist() / wet);
        BedConfig bc = cfg.deep().bed();
        if (bc.expSoft() <= 0.0) return h.bedY() + (rim - h.bedY()) * smooth((t - 0.7) / 0.3);
        double hard = h.lake() ? 0.5 : hardRaw;
        double exp = bc.expSoft() + (bc.expHard() - bc.expSoft()) * hard;
        double localT = t;
        BedConfig.XsecDials xsd = bc.snap().xsec();
        // Asymmetric cross-section: shift the deepest point across the channel with the bend.
        if (xsd.asymAmp() > 0.0 && h.side() != 0) {
            // u0 is clamped to ±0.85 so the shorter side run is always at least 0.15 wide.
            double u0 = Math.max(-0.85, Math.min(0.85, xsd.asymAmp() * h.bend() / Math.max(1.0, wet)));
            double signedT = h.side() * t;
            // run is the distance from the shifted deepest point to the edge on this side, so
            // localT is 0 at u0 and 1 at both edges. With u0 = 0.3, signedT = 1 gives 0.7 / 0.7
            // and signedT = -1 gives 1.3 / 1.3.
            double run = signedT >= u0 ? 1.0 - u0 : 1.0 + u0;
            localT = run > 1e-9 ? Math.abs(signedT - u0) / run : 0.0;
        }
        double wade = bc.snap().bank().wadeMargin() * shoreF;
        // With wade = 0.2, tEff reaches 1 at localT = 0.8, so the outer fifth of the channel sits
        // at subTop.
        double tEff = wade > 0.0 ? Math.min(1.0, localT / (1.0 - wade)) : localT;
        // subTop is one block under the water, but never below the bed.
        double subTop = Math.max(h.bedY(), h.waterY() - 1.0);
        double prof = h.bedY() + (subTop - h.bedY()) * Math.pow(smooth(tEff), exp);
        // Blend into the bank height at the channel lip.
        double lipT = smooth((t - bc.lip()) / Math.max(1e-6, 1.0 - bc.lip()));
        // The lip blends into the bank height at the wet edge.
        double lipTo = bankY(wet, wet, h.waterY(), rim, shoreF);
        return prof * (1.0 - lipT) + lipTo * lipT;
    }

    private record WallCol(double allow, double clearEff, double waterEff, double fill, boolean subRule,
                           boolean subKeep, boolean fillGate, boolean roofWet) {}

    /** Per-column wall carving parameters for a channel hit at surface height surf. */
    private WallCol wallCol(Hit h, double surf, double macroY, int x, int z) {
        ChannelConfig ch = cfg.deep().channel();
        double carve = macroY - surf;
        double ramp = ch.wallRamp() > 0.0 ? smooth(Math.min(1.0, Math.max(0.0, carve / ch.wallRamp())))
            : carve > 0.0 ? 1.0 : 0.0;
        double allow = ch.wallAllow() * (1.0 - ramp);
        double waterEff = Math.max(h.waterY(), h.coverW());
        boolean subRule = h.dist() < h.wetHalf() + 2.0 && surf <= waterEff + 1.5;
        boolean subKeep = macroY - waterEff < ROOF_KEEP;
        double clear = ch.wallShaveH();
        double span = h.wetHalf() + cfg.bank() * 0.5;
        boolean roofLegit = macroY - Math.max(h.waterY(), h.coverW()) >= ROOF_KEEP;
        if (h.dist() < span) {
            // a = sqrt(1 - (d/span)²) gives an elliptical shave profile across the span.
            double a = Math.sqrt(Math.max(0.0, 1.0 - h.dist() / span * (h.dist() / span)));
            clear += ch.wallShaveH() * (0.55 + 0.3 * edgeNoise(x, z)) * a;
        }
        if (!(h.dist() < span) || !roofLegit)
            clear = Math.max(clear, Math.min(macroY - surf + 24.0, 390.0 - surf));
        double clearEff = allow + (clear - allow) * ramp;
        boolean fillGate = ch.wallFill() > 0.0 && carve > ch.wallRamp() * 0.5;
        // Audit the column against the hydro constraint; only counted.
        hydroAuditCalls.incrementAndGet();
        HydroConstraint.Column col = new HydroConstraint.Column(true, h.dist() < h.wetHalf(), surf, waterEff,
            h.bedY(), Double.NaN, Double.NaN);
        if (!HydroConstraint.check(col, surf).ok()) hydroAuditFlagged.incrementAndGet();
        boolean roofWet = waterEff - h.bedY() >= ROOF_WET_DEPTH;
        return new WallCol(allow, clearEff, waterEff, ch.wallFill(), subRule, subKeep, fillGate, roofWet);
    }

    /** Block override for the wall at height y: air where carved, stone where filled, null otherwise. */
    private BlockState wallBlockAt(WallCol wc, double surf, double macroY, int y, double density) {
        if (density > 0.0) {
            if (wc.subRule() && y > wc.waterEff() + 0.5) {
                if (wc.subKeep()) {
                    if (y <= macroY + 24.0) return AIR;
                } else if (wc.roofWet() && y <= wc.waterEff() + ROOF_HEADROOM) {
                    return AIR;
                }
            }
            if (y > surf + wc.allow() && y <= surf + wc.clearEff()) return AIR;
        } else if (wc.fillGate() && y <= surf && y > surf - wc.fill() && y > wc.waterEff() + 0.5) {
            // Fill below y = 0 uses deepslate.
            return y < 0 ? DEEPSLATE : STONE;
        }
        return null;
    }

    double surfaceYAt(int x, int z) {
        // Sampled at y = 0.
        DensityFunction.SinglePointContext pctx = new DensityFunction.SinglePointContext(x, 0, z);
        double cont = continents.compute(pctx);
        double mo = macroOff(x, z, cont, erosion.compute(pctx), ridges.compute(pctx));
        Hit hh = query(x, z, yFor(mo));
        return yFor(reliefFromHit(x, z, hh, mo));
    }

    /** Per-thread column cache, 256 columns. */
    private static final class AqCols {
        final long[] key = new long[256];
        final Hit[] hit = new Hit[256];
        final UnderHit[] under = new UnderHit[256];
        final double[][] arch = new double[256][];
        final double[][] fall = new double[256][];
        final double[] cont = new double[256];
        final double[] macro = new double[256];
        final double[] pocket = new double[256];
        final double[] surf = new double[256];
        final double[] shore = new double[256];
        final double[] tbl = new double[256];
        final double[] lakeL = new double[256];
        final double[] seepL = new double[256];
        final double[] hard = new double[256];
        final boolean[] wetOk = new boolean[256];
        final boolean[] wetIsland = new boolean[256];
        final double[] wetEff = new double[256];
        final double[] wetBedEff = new double[256];
        final int[] wetBedFloor = new int[256];
        final int[] wetTop = new int[256];
        final int[] wetFillFloor = new int[256];
        final int[] wetShaveTop = new int[256];
        final boolean[] armorOk = new boolean[256];
        final double[] armorTop = new double[256];
        final byte[] cold = new byte[256];
        final WallCol[] wall = new WallCol[256];

        AqCols() {
            // Slots start at Long.MIN_VALUE rather than the array default of zero.
            Arrays.fill(key, Long.MIN_VALUE);
        }
    }

    /**
     * Each thread gets its own cache, so the arrays are filled without locking.
     */
    private final ThreadLocal<AqCols> aqCols = ThreadLocal.withInitial(AqCols::new);

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState ICE = Blocks.ICE.defaultBlockState();

    /** Memoized per-column cold probe: 0 = unset, 1 = cold, 2 = not cold. */
    private boolean coldCol(AqCols cc, int slot, int x, int z) {
        // Cold lookup is memoized per column. It resets to 0 whenever the slot changes column.
        byte c = cc.cold[slot];
        if (c == 0) {
            c = (byte) (coldAt(x, z) ? 1 : 2);
            cc.cold[slot] = c;
        }
        return c == 1;
    }

    // A fall freezes when the frozen sheet is on, its drop is below fallLiquidDrop
    // and the column is cold.
    private boolean icefallAt(AqCols cc, int slot, int x, int z, double[] fall) {
        BedConfig.SnapDials.IceDials ic = cfg.deep().bed().snap().ice();
        // The drop is the cliff Y minus the base pane Y.
        return ic.frozenSheet() > 0.0
            && (fall[4] - fall[5]) < ic.fallLiquidDrop()
            && coldCol(cc, slot, x, z);
    }

    // Open-water leads in a frozen sheet: one hashed roll per leadCell grid cell.
    private boolean iceLeadAt(BedConfig.SnapDials.IceDials ic, int x, int z) {
        double cell = ic.leadCell();
        if (ic.leadChance() <= 0.0 || cell <= 0.0) return false;
        // The cell is rounded to whole blocks, at least 1. floorDiv keeps negative coordinates out
        // of cell 0, so -1 falls in cell -1.
        int cx = Math.floorDiv(x, (int) Math.max(1, Math.round(cell)));
        int cz = Math.floorDiv(z, (int) Math.max(1, Math.round(cell)));
        return h01(cx, cz, SALT_ICE_LEAD) < ic.leadChance();
    }

    public Aquifer hydrology(Aquifer delegate) {
        // The memo is per thread, so the cache arrays are never shared between threads.
        ThreadLocal<AqCols> colCache = aqCols;
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext ctx, double density) {
                int x = ctx.blockX(), y = ctx.blockY(), z = ctx.blockZ();
                AqCols cc = colCache.get();
                // One slot per column of a 16x16 block grid. Columns 16 apart share a slot, so the
                // key check below decides whether the memo is valid.
                int slot = (x & 15) << 4 | (z & 15);
                // x goes in the high 32 bits and z in the low 32. The mask stops a negative z from
                // sign-extending over x.
                long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
                Hit h; UnderHit uh; double[] arch, fall;
                double cont, macroY, pocketW, surf, shoreF, table, lakeL, seepL;
                if (cc.key[slot] == key) {
                    h = cc.hit[slot]; uh = cc.under[slot]; arch = cc.arch[slot];
                    fall = cc.fall[slot]; cont = cc.cont[slot]; macroY = cc.macro[slot];
                    pocketW = cc.pocket[slot]; surf = cc.surf[slot];
                    shoreF = cc.shore[slot]; table = cc.tbl[slot];
                    lakeL = cc.lakeL[slot]; seepL = cc.seepL[slot];
                } else {
                    // One coordinate context for all three fields.
                    var pctx = new DensityFunction.SinglePointContext(x, 0, z);
                    // y is fixed at 0 because these inputs are treated as constant over the
                    // column.
                    cont = continents.compute(pctx);
                    double mo = macroOff(x, z, cont, erosion.compute(pctx), ridges.compute(pctx));
                    macroY = yFor(mo);
                    h = query(x, z, macroY);
                    // Hardness is only read for columns with a river hit.
                    GeologyField gA = geology;
                    // 0.5 is the neutral hardness used when there is no hit or no geology field.
                    double hardA = (h == null || gA == null)
                        ? 0.5 : gA.hardnessAt(x, z);
                    surf = yFor(reliefFromHit(x, z, h, mo, hardA));
                    // Outside the winner's water: yield to the runner-up when it covers
                    // this column and the surface is not above its water.
                    if (h != null && h.second() != null && h.dist() >= h.wetHalf()) {
                        Hit hs = h.second();
                        // The runner-up wins only if this column lies in its water and the surface
                        // is at most one block above it.
                        if (hs.dist() < hs.wetHalf() && surf <= hs.waterY() + 1) h = hs;
                    }
                    pocketW = pocketWaterY(x, z);
                    uh = underHit(x, z);
                    arch = archAt(x, z);
                    fall = fallAt(x, z);
                    shoreF = shoreFactor(h, macroY, x, z, hardA);
                    TopologyField tp = topology;
                    table = (tp == null || !tp.enabled()) ? Double.NaN : tp.waterTable(x, z);
                    // Basin age leans the water table: relic basins sink it to full depth,
                    // otherwise it shifts linearly with the basin's age axis.
                    if (!Double.isNaN(table)) {
                        TopologyConfig.BasinDials bdA = basinDials();
                        if (bdA.tableAgeLean() > 0.0) {
                            CatchHit chA = catchKeyAt(x, z);
                            // Key 0 means the column has no catchment, so the table is left as is.
                            if (chA.key() != 0L) {
                                double aL = basinAxis(chA.key(), 5);
                                double dMax = tp.tableDials().tableDepthMax();
                                // A relicAt of 1.0 or more disables relic basins. Otherwise the
                                // table leans by dMax times lean times (2aL-1): dMax 10, lean 0.5
                                // and aL 0.75 lower it by 2.5, and aL 0.25 raises it by 2.5.
                                if (bdA.relictAt() < 1.0 && aL > bdA.relictAt()) {
                                    table = macroY - dMax;
                                } else {
                                    table -= dMax * bdA.tableAgeLean() * (2.0 * aL - 1.0);
                                }
                            }
                        }
                    }
                    // Keep the table from rising above the river's water surface.
                    if (!Double.isNaN(table) && h != null)
                        table = Math.min(table, h.waterY() + 2.0);
                    if (!Double.isNaN(table) && !Double.isNaN(pocketW)) pocketW = Math.min(pocketW, table);
                    double lvB = basinLakeLevel(x, z);
                    // A basin lake level applies only where the surface lies below it.
                    lakeL = (!Double.isNaN(lvB) && surf < lvB) ? lvB : Double.NaN;
                    seepL = seepLevelAt(x, z);
                    cc.key[slot] = key;
                    cc.hit[slot] = h; cc.under[slot] = uh; cc.arch[slot] = arch;
                    cc.fall[slot] = fall; cc.cont[slot] = cont; cc.macro[slot] = macroY;
                    cc.pocket[slot] = pocketW; cc.surf[slot] = surf;
                    cc.shore[slot] = shoreF; cc.tbl[slot] = table;
                    cc.lakeL[slot] = lakeL; cc.seepL[slot] = seepL;
                    cc.hard[slot] = hardA;
                    // These lazily filled products belong to the previous column in this slot.
                    // They must be invalidated here, or a new column would read stale wet, armor,
                    // wall or cold data.
                    cc.wetOk[slot] = false; cc.armorOk[slot] = false; cc.wall[slot] = null;
                    cc.cold[slot] = 0;
                }
                // Arches: a rock slab spanning the channel, thinning away from its center.
                if (arch != null) {
                    // At un 0 the slab spans three blocks below arch[6], and the depth grows with
                    // un squared. At |un| = 1 it reaches nine blocks down.
                    double u = (x - arch[0]) * arch[2] + (z - arch[1]) * arch[3];
                    double un = u / arch[4];
                    double under = arch[6] - 3.0 - 6.0 * un * un;
                    if (y <= arch[6] && y > under) return y < 0 ? DEEPSLATE : STONE;
                }
                // Waterfalls: curtain, lip pane, alcove behind the curtain and plunge pool.
                if (fall != null) {
                    double fu = (x - fall[0]) * fall[2] + (z - fall[1]) * fall[3];   // along lip
                    double fv = -(x - fall[0]) * fall[3] + (z - fall[1]) * fall[2];  // across
                    double halfW = fall[6], over = fall[7], poolR = fall[8], alcD = fall[9];
                    double poolHalfLen = fall.length > 10 ? fall[10] : 0;
                    int cliffY = (int) Math.floor(fall[4]);
                    int basePane = (int) Math.floor(fall[5]);
                    // Alcove roof is at least two above the base pane and at most one below the
                    // cliff. For example, cliff 80 and base 60 give 66, while cliff 64 and base 60
                    // give 62.
                    int alcTop = Math.min(cliffY - 1, Math.max(
                        basePane + 2, Math.min(cliffY - 5, basePane + 6)));
                    // Only cells in this box around the fall are carved. All others fall through
                    // to the pool test.
                    if (Math.abs(fv) <= halfW + 2 && fu >= -alcD - 1 && fu <= over + 2
                            && y >= basePane - 6 && y <= cliffY + 8) {
                        // The curtain sits only beyond the overhang and strictly between the base
                        // pane and the lip.
                        if (fu > over && Math.abs(fv) <= halfW && y > basePane && y < cliffY) {
                            return icefallAt(cc, slot, x, z, fall) ? ICE : FALLING_WATER; // curtain
                        }
                        // Lip pane at the top of the fall.
                        if (fu >= -alcD - 1 && fu <= over && Math.abs(fv) <= halfW && y == cliffY) {
                            return icefallAt(cc, slot, x, z, fall) ? ICE : WATER;
                        }
                        // Order matters: these tests assume the curtain and lip cells were already
                        // returned above.
                        if (y > cliffY) return AIR;                           // clear above the lip
                        if (fu >= -alcD && fu <= over - 1 && y <= alcTop && y > basePane + 1) return AIR;
                        if (fu >= -alcD - 1 && fu <= over && y < cliffY && y > alcTop) return y < 0 ? DEEPSLATE : STONE;
                        if (fu >= -alcD - 1 && fu < -alcD && y <= alcTop && y > basePane) return y < 0 ? DEEPSLATE : STONE; // back wall
                        if (y > basePane) return AIR;
                    }
                    // Distance to a capsule centered one block past the overhang and stretched
                    // across by poolHalfLen. With poolHalfLen 0 the pool is a disc.
                    double pd = Math.hypot(fu - (over + 1), Math.max(0, Math.abs(fv) - poolHalfLen));
                    double poolShellBot = basePane - 5.5;
                    // Only where the surface reaches the pool shell.
                    if (pd <= poolR && surf >= poolShellBot) {
                        // For integer y, water takes basePane-2 to basePane and stone takes
                        // basePane-5 to basePane-3.
                        if (y > basePane - 2.5 && y <= basePane) return WATER;           // pool water
                        if (y > poolShellBot && y <= basePane - 2.5) return y < 0 ? DEEPSLATE : STONE;
                    }
                }

                if (h != null && h.dist() < h.wetHalf()) {
                    double W = h.waterY();
                    // Column-constant water products, computed once per column.
                    if (!cc.wetOk[slot]) {
                        boolean island = false;
                        double eff = Math.max(Math.max(W, cfg.seaLevel() - 1), h.coverW());
                        // A coverBed of -1e8 or lower means no cover bed.
                        double bedEff = (h.coverBed() > -1e8)
                            ? Math.min(h.bedY(), h.coverBed()) : h.bedY();
                        int bedFloor = (int) Math.floor(bedEff);
                        int fillFloor = bedFloor;
                        if (h.coverBed() <= -1e8) {
                            double prof = channelBed(h, x, z,
                                rimFor(W, shoreF), shoreF, cc.hard[slot]);
                            // Lake islands: blend the bed toward the macro surface; where it
                            // clears the water the column is dry land.
                            if (h.lake() && lakeD.levelset() > 0.0) {
                                double fi = lakeIslandFi(h, macroY, lakeD);
                                if (fi > 0.0) {
                                    double blended = prof * (1.0 - fi) + macroY * fi;
                                    // The 1e-9 slack lets a bed exactly at the water level count
                                    // as island.
                                    if (blended >= W - 1e-9) island = true;
                                    prof = blended;
                                }
                            }
                            // Braided channels: bars rise braidRise above the water.
                            BedConfig.XsecDials.BraidDials bdA = cfg.deep().bed().snap().xsec().braid();
                            double fb = braidFi(h, bdA);
                            if (fb > 0.0) {
                                double blended = prof * (1.0 - fb) + (W + bdA.braidRise()) * fb;
                                if (blended >= W - 1e-9) island = true;
                                prof = blended;
                            }
                            // The fill starts at or above the bed floor and never above floor(W -
                            // 0.4). For example, W 64.2 caps it at 63.
                            fillFloor = Math.max(bedFloor, (int) Math.floor(Math.min(prof, W - 0.4)));
                        }
                        // Air is cleared above the water up to the rim.
                        double rimWS = Math.max(W, h.coverW());
                        // Rims at or below one block above sea level get a flat one-block
                        // clearance instead of the rim profile.
                        double rimS = rimWS > cfg.seaLevel() + 1
                            ? rimFor(rimWS, shoreF) : rimWS + 1.0;
                        cc.wetIsland[slot] = island;
                        cc.wetEff[slot] = eff;
                        cc.wetBedEff[slot] = bedEff;
                        cc.wetBedFloor[slot] = bedFloor;
                        cc.wetTop[slot] = (int) Math.floor(eff);
                        cc.wetFillFloor[slot] = fillFloor;
                        cc.wetShaveTop[slot] = (int) Math.floor(rimS);
                        cc.wetOk[slot] = true;
                    }
                    // Island columns are left to the delegate as dry land.
                    if (cc.wetIsland[slot]) return delegate.computeSubstance(ctx, density);
                    double eff = cc.wetEff[slot], bedEff = cc.wetBedEff[slot];
                    int bedFloor = cc.wetBedFloor[slot], top = cc.wetTop[slot];
                    int fillFloor = cc.wetFillFloor[slot];
                    if (y >= fillFloor && y <= top) {
                        // Sloped river tops with a fractional surface become flowing water.
                        boolean crest = y == top && !h.lake() && h.slope() > FLOW_SLOPE_MIN
                            && h.waterY() > cfg.seaLevel() + 3.0
                            && h.coverW() <= h.waterY() + 0.5
                            && (eff - Math.floor(eff)) > 0.06;
                        if (y == top) {
                            BedConfig.SnapDials.IceDials icS =
                                cfg.deep().bed().snap().ice();
                            // Ice caps the top unless this is a crest cell with a lead roll. Leads
                            // therefore open only on crest cells.
                            if (icS.frozenSheet() > 0.0 && coldCol(cc, slot, x, z)
                                    && (!crest || !iceLeadAt(icS, x, z)))
                                return ICE;            // frozen sheet caps the water body
                        }
                        if (crest) {
                            // Surface fraction quantized to a flowing level.
                            int amount = (int) Math.round((eff - Math.floor(eff)) * 9.0);
                            amount = Math.max(1, Math.min(8, amount));
                            if (amount < 8) return FLOWING[amount];
                        }
                        return WATER;
                    }
                    // Shave the air between the water top and the rim.
                    if (y > top && y <= cc.wetShaveTop[slot]) return AIR;
                    BlockState tul = tunnelBlock(uh, surf, cont, h, y);
                    if (tul != null) return tul;
                    // Soak band below the bed stays stone while the surface covers it.
                    if (y < bedFloor && y > bedEff - cfg.deep().soak()
                            && surf >= bedEff - cfg.deep().soak())
                        return y < 0 ? DEEPSLATE : STONE;
                    // Lakes and covered beds fill with water between surface and bed.
                    if ((h.lake() || h.coverBed() > -1e8)
                            && y < bedFloor && y >= (int) Math.floor(surf) && density <= 0)
                        return WATER;
                    if (cc.wall[slot] == null)
                        cc.wall[slot] = wallCol(h, surf, macroY, x, z);
                    BlockState wallW = wallBlockAt(cc.wall[slot], surf, macroY, y, density);
                    if (wallW != null) return wallW;
                    return delegate.computeSubstance(ctx, density);
                } else if (h != null && h.dist()
                        < h.wetHalf() + Math.max(2.5, cfg.deep().bed().snap().bank().bankRun())) {
                    // Bank armor for elevated rivers: stone up to the bank profile.
                    double rimW = Math.max(h.waterY(), h.coverW());
                    // Armor applies only to rivers whose rim is more than eight above sea level.
                    if (rimW > cfg.seaLevel() + 8) {
                        BlockState tul = tunnelBlock(uh, surf, cont, h, y);
                        if (tul != null) return tul;
                        if (!cc.armorOk[slot]) {
                            // Armor never rises above the column surface.
                            cc.armorTop[slot] = Math.min(bankY(h.dist(), h.wetHalf(),
                                rimW, rimFor(rimW, shoreF), shoreF), surf);
                            cc.armorOk[slot] = true;
                        }
                        double armorTop = cc.armorTop[slot];
                        if (y <= Math.floor(armorTop)
                                && y > h.bedY() - cfg.deep().soak()) // nothing below the soak band
                            return y < 0 ? DEEPSLATE : STONE;
                    }
                }
                // Tunnels are also cut outside the wet zone. Wet columns have already returned by
                // now.
                BlockState tun = tunnelBlock(uh, surf, cont, h, y);
                if (tun != null) return tun;
                if (h != null) {
                    if (cc.wall[slot] == null)
                        cc.wall[slot] = wallCol(h, surf, macroY, x, z);
                    BlockState wall = wallBlockAt(cc.wall[slot], surf, macroY, y, density);
                    if (wall != null) return wall;
                }
                // Seeps: surface water at the top block where the surface lies below the seep level.
                if (!Double.isNaN(seepL) && surf <= seepL && y == (int) Math.floor(surf)
                        && (h == null || h.dist() > h.wetHalf() + 3))
                    return WATER;
                // Spring pools: hashed per 16x16 cell, where the table meets the surface
                // and no neighbour column lies lower.
                if (topology != null && topology.enabled() && y == (int) Math.floor(surf)
                        && surf > cfg.seaLevel() + 2 && !Double.isNaN(table)
                        && (h == null || h.dist() > h.wetHalf() + 3)) {
                    TopologyConfig.TableDials tb = topology.tableDials();
                    double poolC = tb.springChance();
                    // Climate scales the spring chance by recharge.
                    ClimateField clP = climate;
                    if (clP != null && clP.enabled() && clP.dials().poolRainGain() > 0.0) {
                        // Recharge tilts the chance by gain times (2r-1) and is clamped at zero.
                        // With gain 0.5, r 1 gives 1.5 times the chance and r 0 gives 0.5 times.
                        poolC *= Math.max(0.0, 1.0 + clP.dials().poolRainGain()
                            * (2.0 * clP.rechargeAt(x, z) - 1.0));
                    }
                    if (tb.springBand() > 0.0 && Math.abs(surf - table) <= tb.springBand()
                            && topology.twiAt(x, z) >= tb.springTwiMin()
                            && topology.hillDelta(x, z) > 0.0
                            && h01(Math.floorDiv(x, 16), Math.floorDiv(z, 16), 110) < poolC
                            && surfaceYAt(x + 1, z) >= surf && surfaceYAt(x - 1, z) >= surf
                            && surfaceYAt(x, z + 1) >= surf && surfaceYAt(x, z - 1) >= surf)
                        return WATER;
                }
                // Solid cells go to the delegate.
                if (density > 0) return delegate.computeSubstance(ctx, density);
                // Basin lakes fill up to their level.
                if (!Double.isNaN(lakeL) && y <= Math.floor(lakeL)) return WATER;
                // Seep water in a band below the seep level.
                if (!Double.isNaN(seepL) && y <= Math.floor(seepL)
                        && y > seepL - (cfg.deep().bed().origin().seepRise() + 2)
                        && (h == null || h.dist() > h.wetHalf() + 3)) return WATER;
                // Underground rivers flood nearby voids up to 48 blocks below their level.
                if (uh != null && uh.dist() < uh.wet()
                        + cfg.deep().basinReach()
                        && y <= Math.floor(uh.waterY()) && y > uh.waterY() - 48)
                    return WATER;
                // Without dry caves, or at or above sea level, the delegate decides open cells.
                if (!cfg.dryCaves() || y >= cfg.seaLevel()) return delegate.computeSubstance(ctx, density);
                // Dry caves below sea level: not in oceans or low coastal land.
                if (cont < TerrainField.OCEAN_CONT) return delegate.computeSubstance(ctx, density);
                if (macroY < cfg.seaLevel() + 2.0) return delegate.computeSubstance(ctx, density);
                // Caves flood up to the water table when enabled.
                if (topology != null && topology.enabled() && !Double.isNaN(table)
                        && topology.tableDials().floodCaves()
                        && y <= Math.min(table, surf - 2)) return WATER;
                // A cave stays dry unless a pocket water level covers this cell.
                if (!Double.isNaN(pocketW) && y <= pocketW) return WATER;
                return AIR;
            }

            // Returning false means no fluid ticks are scheduled. Flowing and falling states stay
            // as placed here.
            @Override
            public boolean shouldScheduleFluidUpdate() { return false; }
        };
    }

    /**
     * Deep-pocket water height at (x, z): the nearest jittered site on a coarse region grid
     * decides the pocket (NaN = no pocket here). A region holds a pocket with probability
     * {@code pocketChance}; each pocket covers a disk of radius 24..48 blocks with a water
     * level uniform over y −20..35. Same seed ⇒ same pockets.
     */
    private double pocketWaterY(int x, int z) {
        int size = cfg.deep().pocketRegion();
        // floorDiv keeps negative coordinates in the right region: with size 64, x = -1 gives
        // region -1, where plain division would give 0.
        int cx = Math.floorDiv(x, size);
        int cz = Math.floorDiv(z, size);
        double bestD = Double.MAX_VALUE;
        long id = 0;
        // A jittered site in a neighbouring region can be nearer than the column's own, so all
        // nine regions in the 3x3 block are checked.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = cx + dx;
                int nz = cz + dz;
                // Jittered pocket center, kept well inside the region.
                double px = (nx + 0.5 + (h01(nx, nz, 15) - 0.5) * 0.8) * size;
                double pz = (nz + 0.5 + (h01(nx, nz, 16) - 0.5) * 0.8) * size;
                double d = (x - px) * (x - px) + (z - pz) * (z - pz);
                if (d < bestD) {
                    bestD = d;
                    id = hash(nx, nz, 17);
                }
            }
        }
        // Karst provinces scale pocket acceptance and radius.
        TopologyField tpP = topology;
        boolean karst = false;
        GeologyField gP = geology;
        if (gP != null && tpP != null && tpP.enabled()) {
            int pi = gP.provinceAt(x, z);
            karst = pi >= 0 && pi < gP.provinceCount() && gP.province(pi).karst();
        }
        // tpP is non-null whenever karst is true, because karst is only set inside the null check
        // above.
        double kMul = karst ? tpP.tableDials().sumpKarstMul() : 1.0;
        double rMul = karst ? tpP.tableDials().sumpRadiusMul() : 1.0;
        // Accept the nearest site with probability pocketChance * kMul.
        if ((id >>> 11) * (1.0 / (1L << 53)) >= cfg.deep().pocketChance() * kMul) return Double.NaN;
        // Per-pocket radius 24..48, scaled by the karst dial.
        double r = (24.0 + 24.0 * ((mix(id ^ 0x51ed2701L) >>> 11) * (1.0 / (1L << 53)))) * rMul;
        // Squared distances are compared, so no square root is needed.
        if (bestD > r * r) return Double.NaN;
        // Water level uniform over −20..35.
        return -20.0 + 55.0 * ((mix(id ^ 0x2c7e9a3fL) >>> 11) * (1.0 / (1L << 53)));
    }

    /**
     * Bernoulli regions on the same grid and site choice as {@link #pocketWaterY}, accepted
     * with the given {@code chance} on an independent hash.
     */
    public boolean karstRegion(int x, int z, double chance) {
        // The grid and site choice must stay identical to pocketWaterY, so both methods agree on
        // which site owns a column.
        int size = cfg.deep().pocketRegion();
        int cx = Math.floorDiv(x, size);
        int cz = Math.floorDiv(z, size);
        double bestD = Double.MAX_VALUE;
        long id = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = cx + dx;
                int nz = cz + dz;
                double px = (nx + 0.5 + (h01(nx, nz, 15) - 0.5) * 0.8) * size;
                double pz = (nz + 0.5 + (h01(nx, nz, 16) - 0.5) * 0.8) * size;
                double d = (x - px) * (x - px) + (z - pz) * (z - pz);
                if (d < bestD) {
                    bestD = d;
                    id = hash(nx, nz, 17);
                }
            }
        }
        return (mix(id ^ 0x7a3d91c5L) >>> 11) * (1.0 / (1L << 53)) < chance;
    }

    /**
     * Block an underground channel places at height y, or null to leave the block alone.
     */
    private BlockState tunnelBlock(UnderHit u, double surf, double cont, Hit h, int y) {
        if (u == null) return null;
        double uW = u.waterY();
        double ceil = uW + cfg.deep().tunnelAir();
        // The bed sits 2.5 blocks under the water line. The shell and cross-section below are
        // measured from it.
        double bed = uW - 2.5;
        // Openings where the tunnel meets a surface lake or channel.
        boolean lakeMouth = h != null && h.lake() && h.dist() < h.wetHalf();
        // Channels reach slightly beyond their measured wetHalf.
        boolean channelMouth = h != null && !h.lake() && h.dist() < h.wetHalf() + 2.0;
        // Ocean or below sea level: the tunnel fills with water up to sea level.
        boolean drowned = cont < TerrainField.OCEAN_CONT || surf < cfg.seaLevel();
        // Without an opening or drowning, the tunnel needs at least 4 blocks of cover under the
        // surface. A NaN surf fails the <= test and also counts as too shallow.
        if (!(ceil <= surf - 4.0) && !lakeMouth && !channelMouth && !drowned) return null;
        // Stone shell under the bed.
        if (y < bed && y >= bed - cfg.deep().tunnelShell() && u.dist() < u.wet())
            return y < 0 ? DEEPSLATE : STONE;
        // Elliptical cross-section between bed and ceiling, narrowing away from its centre height.
        double yc = (bed + ceil) * 0.5;
        // The extra 0.5 keeps the bed and ceiling rows themselves inside the ellipse (|dy| < 1).
        // Example: water 10 and tunnelAir 4 give bed 7.5, ceil 14, yc 10.75, halfH 3.75.
        double halfH = (ceil - bed) * 0.5 + 0.5;
        double dy = (y - yc) / halfH;
        if (dy * dy >= 1.0) return null;
        // The width only narrows to sqrt(0.35), about 0.59 of wet, at the top and bottom, so the
        // floor and roof stay open.
        double wEff = u.wet() * Math.sqrt(1.0 - dy * dy * 0.65);
        if (u.dist() >= wEff) return null;
        // Rows up to floor(uW) hold the tunnel's own water.
        if (y <= Math.floor(uW)) return WATER;
        return (drowned && y < cfg.seaLevel()) ? WATER : AIR;
    }

    /** Per-column summary of river, surface, underground, lake and falls readings. */
    public record ColumnInfo(Hit hit, double macroY, double surfaceY, UnderHit under,
                              double pocketW, double lakeL, double fallsD,
                              int fallsSide, double fallsDrop) {}

    /** Gathers all river readings for one column. */
    public ColumnInfo columnInfo(int x, int z) {
        // Density inputs are sampled at y = 0 only.
        DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(x, 0, z);
        double mo = macroOff(x, z, continents.compute(ctx),
            erosion.compute(ctx), ridges.compute(ctx));
        Hit h = query(x, z, yFor(mo));
        double[] fn = fallNearAt(x, z);
        double fallsD = Double.NaN;
        double fallsDrop = Double.NaN;
        int fallsSide = 0;
        if (fn != null) {
            fallsD = Math.hypot(x - fn[0], z - fn[1]);
            // Position along the falls direction: before it, past its extent, or within.
            double u = (x - fn[0]) * fn[2] + (z - fn[1]) * fn[3];
            // fallsSide is +1 before the falls start along its direction, -1 past its extent
            // fn[7], and 0 within it.
            fallsSide = u < 0.0 ? 1 : u > fn[7] ? -1 : 0;
            fallsDrop = fn[4] - fn[5];
        }
        return new ColumnInfo(h, yFor(mo), yFor(reliefFromHit(x, z, h, mo)), underHit(x, z),
                pocketWaterY(x, z), basinLakeLevel(x, z),
                fallsD, fallsSide, fallsDrop);
    }

    /** Whether the node sits in a filled depression whose continental terminus is endorheic. */
    private boolean isEndorheicFillLake(Node n) {
        TopologyField tp = topology;
        if (tp == null || !tp.enabled()) return false;
        int x = (int) Math.round(n.px);
        int z = (int) Math.round(n.pz);
        // The negated > test also returns false when either height is NaN.
        if (!(tp.filledHeightAt(x, z) > tp.heightAt(x, z))) return false;
        ContinentalGraph cg = continental;
        if (cg == null || !cg.enabled()) return false;
        // sub is half the river spacing and never below 1. For spacing 32, sub is 16.
        int sub = Math.max(1, (int) Math.round(RiverNetwork.this.cfg.spacing() / 2.0));
        // Adding sub/2 rounds to the nearest sub cell. With sub 16, x = 7 maps to 0 and x = 8 maps
        // to 1.
        int sx = Math.floorDiv(x + sub / 2, sub);
        int sz = Math.floorDiv(z + sub / 2, sub);
        // Clamping to at least 1 keeps the floorDiv below from dividing by zero.
        int core = Math.max(1, cg.cellBlocks() / sub);
        return cg.terminusKind(Math.floorDiv(sx, core), Math.floorDiv(sz, core), 0)
            == ContinentalGraph.TerminusKind.ENDORHEIC;
    }

    /** Lake level of the basin owning (x, z), or NaN when there is none, it is too old to
     *  hold a lake, or climate has dried it. */
    double basinLakeLevel(int x, int z) {
        TopologyField tp = topology;
        if (tp == null || !tp.enabled()) return Double.NaN;
        if (tp.tableDials().basinLakeAgeMax() <= 0.0) return Double.NaN;
        double lv = tp.lakeLevelAt(x, z);
        if (Double.isNaN(lv)) return Double.NaN;
        long bkey = tp.lakeOwnerId(x, z);
        // Key 0 means no owning basin.
        if (bkey == 0) return Double.NaN;
        if (basinAxis(bkey, 5) > tp.tableDials().basinLakeAgeMax()) return Double.NaN;
        ClimateField cl = climate;
        // dryAt is 0 when climate is off, which turns off drying.
        double dryAt = cl != null && cl.enabled() ? tp.config().climate().lakeDryAt() : 0.0;
        if (dryAt > 0.0) {
            int[] pit = tp.lakeOwnerPos(x, z);
            // Rain is read at the owning pit, so the whole lake dries or stays wet together.
            if (pit != null && cl.rainAt(pit[0], pit[1]) < dryAt) return Double.NaN;
        }
        return lv;
    }

    /** Whether the surface at (x, z) lies below the level of a basin lake that climate has
     *  dried out. Requires topology and climate to be enabled. */
    boolean playaAt(int x, int z, double surf) {
        TopologyField tp = topology;
        ClimateField cl = climate;
        if (tp == null || !tp.enabled() || cl == null || !cl.enabled()) return false;
        double dryAt = tp.config().climate().lakeDryAt();
        if (dryAt <= 0.0) return false;
        if (tp.tableDials().basinLakeAgeMax() <= 0.0) return false;
        double lv = tp.lakeLevelAt(x, z);
        // Only surfaces below the old lake level form a playa.
        if (Double.isNaN(lv) || surf >= lv) return false;
        int[] pit = tp.lakeOwnerPos(x, z);
        return pit != null && cl.rainAt(pit[0], pit[1]) < dryAt;
    }

    /** Sea level. */
    public int seaLevel() { return cfg.seaLevel(); }
}
