package dev.sysator.worldgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;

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
    private static final AtomicBoolean NODE_VIEW_INV_WARNED;
    /** Net diagnostic counters enabled? Off by default. */
    private volatile boolean netCountersOn;
    private static final double WD_ASPECT_K = 1.0;
    private static final double SMALL_WET_A = 3.0;
    private static final double FALLS_NEAR_R = 32.0;
    private static final int SHELF_DIRS = 8;
    private static final double SHELF_TURN_COST = 0.35;
    private static final double SHELF_WOBBLE_GAIN = 0.15;
    private static final double SHELF_WOBBLE_ARC;
    private static final int SEEP_RING_N = 8;
    private static final double[] SNAP_CANDS;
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
    private final java.util.concurrent.ConcurrentHashMap<Long, CompletableFuture<Tile>> inFlight =
            new java.util.concurrent.ConcurrentHashMap<>();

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
    private static final AtomicLong hydroAuditCalls;
    private static final AtomicLong hydroAuditFlagged;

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
            this.ocean = c < -0.19;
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

}
