package dev.sysator.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The topology field: a D8 drainage lattice over the macro surface, built in padded tiles of sub-sample cells, giving
 * drainage area, basins, lakes, impoundments, valley/ridge distances, water table and erosion indices per block.
 *
 * <p>A block's result derives only from its own padded lattice tile, so results are independent of evaluation order.
 */
public final class TopologyField {

  /** Macro surface supplier: the height at a world position. */
  @FunctionalInterface
  public interface MacroSurface {
    double y(double x, double z);
  }

  /** Recharge supplier: 0..1 at a world block position. */
  @FunctionalInterface
  public interface RechargeSource {
    double at(int x, int z);
  }

  /**
   * Lattice cells per tile side in the core; each tile adds marginSub cells of padding on every
   * side, so n = 16 + 2 * marginSub.
   */
  private static final int TN_SUB = 16;
  /** 8-neighborhood steps, starting east and turning through south (z grows southward). */
  static final int[] DX8 = {1, 1, 0, -1, -1, -1, 0, 1};
  static final int[] DZ8 = {0, 1, 1, 1, 0, -1, -1, -1};

  /**
   * Salt for the basin-id mixer.
   */
  private static final int SALT_BASIN = 0x42;

  /**
   * A zero seed is allowed; only the mixed basin and lake ids depend on it, while lattice geometry
   * and packed cell keys do not.
   */
  private final long seed;
  private final MacroSurface macro;
  private final RechargeSource rech;
  private final int sub;
  private final double sea;
  private final TopologyConfig cfg;
  private final int marginSub;
  private final double[] dist8;

  private final Object lock = new Object();
  /** Access-ordered tile cache, bounded to the 256 most recently used tiles. */
  private final LinkedHashMap<Long, TopoTile> tiles = new LinkedHashMap<Long, TopoTile>(64, 0.75F, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, TopoTile> e) {
      return size() > 256;
    }
  };
  /** Builds in progress, so concurrent requests for one tile wait on a single build. */
  private final ConcurrentHashMap<Long, CompletableFuture<TopoTile>> inFlight = new ConcurrentHashMap<>();

  /** Small per-thread cache of recently used tiles, slotted by key hash. */
  private static final class TileSlots {

    final long[] keys = new long[4];
    final TopoTile[] vals = new TopoTile[4];

    TileSlots() {
      // Long.MIN_VALUE marks an empty slot. A real key can equal it (tx = Integer.MIN_VALUE, tz =
      // 0), so tile() also checks that vals is non-null before trusting a slot.
      Arrays.fill(keys, Long.MIN_VALUE);
    }
  }

  private final ThreadLocal<TileSlots> lastTile = ThreadLocal.withInitial(TileSlots::new);

  private final AtomicLong tileBuilds = new AtomicLong();
  private final AtomicLong buildNanos = new AtomicLong();
  private final Set<Long> keysRequested = ConcurrentHashMap.newKeySet();
  private final AtomicLong requestsTotal = new AtomicLong();

  private final PerfDials perf;
  private final AtomicLong warmBuilds = new AtomicLong();
  private final AtomicLong warmFailures = new AtomicLong();
  private static final int PANEL = 16;

  public TopologyField(long seed, MacroSurface macro, RechargeSource rech, int subBlocks, double seaLevel,
      TopologyConfig cfg) {
    this(seed, macro, rech, subBlocks, seaLevel, cfg, PerfDials.OFF);
  }

  /**
   * @param macro surface sampleable at world (x,z)
   * @param rech recharge in [0,1] (may be null)
   * @param subBlocks sub-sample cell size in blocks
   * @param seaLevel world sea level
   */
  public TopologyField(
      long seed, MacroSurface macro, RechargeSource rech, int subBlocks, double seaLevel, TopologyConfig cfg, PerfDials perf) {
    this.seed = seed;
    this.macro = macro;
    this.rech = rech;
    this.sub = subBlocks;
    this.sea = seaLevel;
    this.cfg = cfg;
    this.marginSub = cfg.marginSub();
    this.dist8 = new double[8];
    for (int k = 0; k < 8; k++) {
      // Step lengths in blocks, used as slope denominators: with sub = 4, orthogonal steps are 4.0
      // and diagonal steps about 5.657.
      dist8[k] = subBlocks * Math.hypot(DX8[k], DZ8[k]);
    }
    this.perf = perf == null ? PerfDials.OFF : perf;
    // The warm pool exists only when warming is switched on with at least one thread; every warm
    // entry point tests warmPool through warmActive() before using it.
    this.warmPool = (this.perf.topoWarm() && this.perf.warmThreads() > 0) ? new WarmPool(this.perf.warmThreads()) : null;
  }

  /**
   * The throughput dials this field was built with.
   */
  public PerfDials perf() {
    return perf;
  }

  public TopologyConfig config() {
    return cfg;
  }

  public boolean enabled() {
    // A horizon of 0 or less disables the field; the block accessors then return fixed neutral
    // values and never build tiles.
    return cfg.topoHorizon() > 0;
  }

  /**
   * Field margin (sub-samples) padded around each tile's core.
   */
  public int marginSub() {
    return marginSub;
  }

  /**
   * The floodplain-deposit dials.
   */
  public TopologyConfig.FloodplainDials floodplain() {
    return cfg.floodplain();
  }

  /**
   * The water-table / lake dials.
   */
  public TopologyConfig.TableDials tableDials() {
    return cfg.table();
  }

  /**
   * Total field tiles built (for tests/diagnostics).
   */
  public long tileBuildCount() {
    return tileBuilds.get();
  }

  /**
   * Distinct lattice-tile keys ever requested.
   */
  public long distinctKeysRequested() {
    return keysRequested.size();
  }

  /**
   * Total tile lookups, including those served by the per-thread cache.
   */
  public long requestsTotal() {
    return requestsTotal.get();
  }

  /**
   * Mean wall-time per tile build (ms) since construction.
   */
  public double avgBuildMs() {
    long n = tileBuilds.get();
    return n == 0 ? 0.0 : buildNanos.get() / 1e6 / n;
  }

  /** Tiles built by the background warmer (vs synchronously on a worker's critical path). */
  public long warmBuildCount() {
    return warmBuilds.get();
  }

  /** Warmer jobs that threw. */
  public long warmFailureCount() {
    return warmFailures.get();
  }

  /** Warm jobs dropped as superseded: queued more than the lag horizon behind the newest submission. */
  public long warmStaleCount() {
    return warmStale.get();
  }

  /** Cached raw macro panels. */
  public int rawPanelCount() {
    synchronized (panelLock) {
      return rawPanels.size();
    }
  }

  /**
   * Drainage area (sq cells) at a block. 1.0 when disabled.
   */
  public double drainArea(int x, int z) {
    if (!enabled()) {
      return 1.0;
    }
    TopoTile t = tileAt(x, z);
    return t.A[idx(t, x, z)];
  }

  /**
   * Area normalized to [0,1] by {@link TopologyConfig.ErosionDials#areaRef}.
   */
  public double areaNorm(int x, int z) {
    if (!enabled()) {
      return 0.0;
    }
    return Math.min(1.0, drainArea(x, z) / cfg.erosion().areaRef());
  }

  /**
   * Stable nonzero id of the basin this block drains into (its pit), or 0 when the block sits in no enclosed basin.
   */
  public long basinId(int x, int z) {
    if (!enabled()) {
      return 0L;
    }
    TopoTile t = tileAt(x, z);
    long pit = t.pitCell[idx(t, x, z)];
    if (pit == Long.MIN_VALUE) {
      return 0L;
    }
    // The salt is shifted so it changes different bits than the packed pit. Because 0 means "no
    // basin", a mix result of 0 is mapped to 1. lakeOwnerId uses the same mix, so a lake and its
    // owning pit get equal ids.
    long h = mix(seed ^ pit ^ ((long) SALT_BASIN << 17));
    return h == 0L ? 1L : h;
  }

  /**
   * Id of the basin this block drains into — the packed pit cell identity — or {@code Long.MIN_VALUE} when the block
   * sits in no enclosed basin. Distinct basins never collide; independent of the seed.
   */
  public long legacyBasinKey(int x, int z) {
    if (!enabled()) {
      return Long.MIN_VALUE;
    }
    TopoTile t = tileAt(x, z);
    return t.pitCell[idx(t, x, z)];
  }

  /**
   * Id of the impoundment (connected cells raised by filling) containing this block, or 0 outside any.
   */
  public long impoundId(int x, int z) {
    if (!enabled()) {
      return 0L;
    }
    TopoTile t = tileAt(x, z);
    return t.impoundId[idx(t, x, z)];
  }

  /**
   * Smoothed macro surface height at the nearest sub-sample cell. Diagnostic accessor.
   */
  public double heightAt(int x, int z) {
    if (!enabled()) {
      return Double.NaN;
    }
    TopoTile t = tileAt(x, z);
    return t.H[idx(t, x, z)];
  }

  /**
   * Filled/breached surface at a block (= {@link #heightAt} where nothing was raised or cut). Diagnostic accessor.
   */
  public double filledHeightAt(int x, int z) {
    if (!enabled()) {
      return Double.NaN;
    }
    TopoTile t = tileAt(x, z);
    return t.Hf[idx(t, x, z)];
  }

  /**
   * Spill level of the basin this block drains into — the lowest pour elevation found by the bounded flood around its
   * pit — or {@link Double#NaN} when the block is not in an enclosed basin.
   */
  public double basinFill(int x, int z) {
    if (!enabled()) {
      return Double.NaN;
    }
    TopoTile t = tileAt(x, z);
    return t.fill[idx(t, x, z)];
  }

  /**
   * Distance (blocks) to the nearest valley bottom (Chebyshev to the confluence mask). Disabled fields report a
   * value past the skeleton reach.
   */
  public double valleyDist(int x, int z) {
    if (!enabled()) {
      // Matches the saturated value chebyshevDist writes (reach + 1 cells), so disabled and
      // far-from-valley blocks read the same.
      return (cfg.skelReach() + 1) * (double) sub;
    }
    TopoTile t = tileAt(x, z);
    return t.vdist[idx(t, x, z)] * (double) sub;
  }

  /**
   * Distance (blocks) to the nearest ridge crest (Chebyshev to the inverted-surface confluence mask). Beyond the skeleton
   * reach this saturates just past the reach.
   */
  public double ridgeDist(int x, int z) {
    if (!enabled()) {
      return (cfg.skelReach() + 1) * (double) sub;
    }
    TopoTile t = tileAt(x, z);
    return t.rdist[idx(t, x, z)] * (double) sub;
  }

  /**
   * Channel-head proxy A·S². 0 when disabled.
   */
  public double headIndex(int x, int z) {
    if (!enabled()) {
      return 0.0;
    }
    TopoTile t = tileAt(x, z);
    int c = idx(t, x, z);
    return t.A[c] * t.slope[c] * t.slope[c];
  }

  /**
   * Precomputed stream-power erosion index for a block. 0 when disabled.
   */
  public double erosionIndex(int x, int z) {
    if (!enabled()) {
      return 0.0;
    }
    TopoTile t = tileAt(x, z);
    return t.eroI[idx(t, x, z)];
  }

  /**
   * Water-table level for a block (blocks). NaN when disabled.
   */
  public double waterTable(int x, int z) {
    if (!enabled()) {
      return Double.NaN;
    }
    TopoTile t = tileAt(x, z);
    return t.table[idx(t, x, z)];
  }

  /**
   * Still-lake surface level at a block, or NaN where no lake exists.
   */
  public double lakeLevelAt(int x, int z) {
    if (!enabled()) {
      return Double.NaN;
    }
    TopoTile t = tileAt(x, z);
    return t.lake[idx(t, x, z)];
  }

  /**
   * Stable nonzero id of the lake owning this block, or 0 when no lake owns it.
   */
  public long lakeOwnerId(int x, int z) {
    if (!enabled()) {
      return 0L;
    }
    TopoTile t = tileAt(x, z);
    long pit = t.lakeOwner[idx(t, x, z)];
    if (pit == Long.MIN_VALUE) {
      return 0L;
    }
    long h = mix(seed ^ pit ^ ((long) SALT_BASIN << 17));
    return h == 0L ? 1L : h;
  }

  /**
   * Block position {x, z} of the pit owning this block's lake, or null.
   */
  public int[] lakeOwnerPos(int x, int z) {
    if (!enabled()) {
      return null;
    }
    TopoTile t = tileAt(x, z);
    long pit = t.lakeOwner[idx(t, x, z)];
    if (pit == Long.MIN_VALUE) {
      return null;
    }
    // The high 32 bits hold the absolute cell x and the low 32 bits the cell z; multiplying by sub
    // gives the cell's block corner. Example: pit 0xFFFFFFFF_00000003 with sub = 4 gives {-4, 12}.
    return new int[]{(int) (pit >> 32) * sub, (int) pit * sub};
  }

  /**
   * Block position {x, z} of the pit this block drains into, or null.
   */
  public int[] pitPos(int x, int z) {
    if (!enabled()) {
      return null;
    }
    TopoTile t = tileAt(x, z);
    long pit = t.pitCell[idx(t, x, z)];
    if (pit == Long.MIN_VALUE) {
      return null;
    }
    return new int[]{(int) (pit >> 32) * sub, (int) pit * sub};
  }

  /**
   * Topographic wetness index ln((A + 1) / max(S, 0.001)). 0 when disabled.
   */
  public double twiAt(int x, int z) {
    if (!enabled()) {
      return 0.0;
    }
    TopoTile t = tileAt(x, z);
    return t.twi[idx(t, x, z)];
  }

  /**
   * D8 direction code at a lattice cell: 0..7 into {@link #DX8}/{@link #DZ8}, -1 pit, -2 sea (or disabled), -9 tile edge.
   */
  public int d8AtCell(int cx, int cz) {
    if (!enabled()) {
      return -2;
    }
    TopoTile t = tile(Math.floorDiv(cx, TN_SUB), Math.floorDiv(cz, TN_SUB));
    // Cell coordinates index the padded tile directly. The cell lies in the core of the tile
    // floorDiv(cx, 16), so the subtraction falls in [marginSub, marginSub + 15].
    return t.dirs[(cz - t.cz0) * t.n + (cx - t.cx0)];
  }

  /**
   * Filled surface at a lattice cell.
   */
  public double fillSurfaceAtCell(int cx, int cz) {
    if (!enabled()) {
      return Double.NaN;
    }
    TopoTile t = tile(Math.floorDiv(cx, TN_SUB), Math.floorDiv(cz, TN_SUB));
    return t.Hf[(cz - t.cz0) * t.n + (cx - t.cx0)];
  }

  /**
   * Steepest-descent slope at a block's cell.
   */
  public double cellSlope(int x, int z) {
    if (!enabled()) {
      return 0.0;
    }
    TopoTile t = tileAt(x, z);
    return t.slope[idx(t, x, z)];
  }

  /**
   * Smoothed minus raw height at a block's cell.
   */
  public double hillDelta(int x, int z) {
    if (!enabled()) {
      return 0.0;
    }
    TopoTile t = tileAt(x, z);
    int c = idx(t, x, z);
    return t.H[c] - t.raw[c];
  }

  /**
   * Discrete Laplacian of the smoothed lattice at a block's cell (per square block).
   */
  public double latticeConcavity(int x, int z) {
    if (!enabled()) {
      return 0.0;
    }
    TopoTile t = tileAt(x, z);
    int c = idx(t, x, z);
    // Reads the four orthogonal neighbours of the block's cell. This stays inside the tile because
    // the cell is a core cell and the margin is at least one cell.
    return (t.H[c - 1] + t.H[c + 1] + t.H[c - t.n] + t.H[c + t.n] - 4.0 * t.H[c]) / ((double) sub * sub);
  }

  /**
   * Local terrain shape at a block from finite differences of the macro surface at the configured smoothing radius:
   * gradient, downslope aspect (degrees), plan and profile curvature, Laplacian, and relief at 16 and 48 blocks.
   */
  public TopoHit at(int x, int z) {
    double r = cfg.smoothRadius();
    double hC = macro.y(x, z);
    double hE = macro.y(x + r, z);
    double hW = macro.y(x - r, z);
    double hN = macro.y(x, z - r);
    double hS = macro.y(x, z + r);
    double hNE = macro.y(x + r, z - r);
    double hNW = macro.y(x - r, z - r);
    double hSE = macro.y(x + r, z + r);
    double hSW = macro.y(x - r, z + r);
    double fx = (hE - hW) / (2.0 * r);
    double fz = (hS - hN) / (2.0 * r);
    double fxx = (hE - 2.0 * hC + hW) / (r * r);
    double fzz = (hS - 2.0 * hC + hN) / (r * r);
    double fxy = (hSE - hSW - hNE + hNW) / (4.0 * r * r);
    // The 1e-9 keeps the curvature divisions finite on a perfectly flat stencil; it also sets a
    // floor on grad of about 3.2e-5.
    double g2 = fx * fx + fz * fz + 1e-9;
    double plan = (fxx * fz * fz - 2.0 * fxy * fx * fz + fzz * fx * fx) / g2;
    double prof = (fxx * fx * fx + 2.0 * fxy * fx * fz + fzz * fz * fz) / g2;
    double grad = Math.sqrt(g2);
    // atan2(-fz, -fx) points downslope, measured from east (+x) toward south (+z). Example: fx =
    // -1, fz = 0 (falling eastward) gives 0; floorMod folds negative angles into 0..359.
    int aspect = grad < 0.0001 ? 0 : Math.floorMod(Math.round(Math.toDegrees(Math.atan2(-fz, -fx))), 360);
    // reuse the stencil samples when the smoothing radius already matches a relief radius
    double rel16 = r == 16.0 ? reliefOf(hC, hE, hSE, hS, hSW, hW, hNW, hN, hNE) : relief(x, z, 16.0, hC);
    double rel48 = r == 48.0 ? reliefOf(hC, hE, hSE, hS, hSW, hW, hNW, hN, hNE) : relief(x, z, 48.0, hC);
    return new TopoHit(grad, aspect, plan, prof, fxx + fzz, rel16, rel48);
  }

  public double relief16At(int x, int z) {
    return relief(x, z, 16.0);
  }

  private double relief(int x, int z, double r) {
    return relief(x, z, r, macro.y(x, z));
  }

  /** Max minus min of the macro surface over the center and its 8 neighbors at radius r. */
  private double relief(int x, int z, double r, double hCenter) {
    double mn = hCenter;
    double mx = hCenter;
    for (int k = 0; k < 8; k++) {
      double h = macro.y(x + DX8[k] * r, z + DZ8[k] * r);
      if (h < mn) {
        mn = h;
      }
      if (h > mx) {
        mx = h;
      }
    }
    return mx - mn;
  }

  private static double reliefOf(double hC, double hE, double hSE, double hS, double hSW, double hW, double hNW,
      double hN, double hNE) {
    double mn = hC;
    double mx = hC;
    if (hE < mn) {
      mn = hE;
    }
    if (hE > mx) {
      mx = hE;
    }
    if (hSE < mn) {
      mn = hSE;
    }
    if (hSE > mx) {
      mx = hSE;
    }
    if (hS < mn) {
      mn = hS;
    }
    if (hS > mx) {
      mx = hS;
    }
    if (hSW < mn) {
      mn = hSW;
    }
    if (hSW > mx) {
      mx = hSW;
    }
    if (hW < mn) {
      mn = hW;
    }
    if (hW > mx) {
      mx = hW;
    }
    if (hNW < mn) {
      mn = hNW;
    }
    if (hNW > mx) {
      mx = hNW;
    }
    if (hN < mn) {
      mn = hN;
    }
    if (hN > mx) {
      mx = hN;
    }
    if (hNE < mn) {
      mn = hNE;
    }
    if (hNE > mx) {
      mx = hNE;
    }
    return mx - mn;
  }

  /** Nearest lattice cell of a block coordinate. */
  private int cellOf(int v) {
    // Rounds to the nearest cell centre and floors correctly for negative coordinates. Example
    // with sub = 4: block 5 → floorDiv(7, 4) = 1, block -3 → floorDiv(-1, 4) = -1.
    return Math.floorDiv(v + sub / 2, sub);
  }

  private TopoTile tileAt(int x, int z) {
    int sx = cellOf(x);
    int sz = cellOf(z);
    return tile(Math.floorDiv(sx, TN_SUB), Math.floorDiv(sz, TN_SUB));
  }

  private int idx(TopoTile t, int x, int z) {
    int i = cellOf(x) - t.cx0;
    int j = cellOf(z) - t.cz0;
    return j * t.n + i;
  }

  private TopoTile tile(int tx, int tz) {
    // The mask stops a negative tz from sign-extending over the tx half. Example: tx = -1, tz = 2
    // → 0xFFFFFFFF_00000002.
    long key = ((long) tx << 32) ^ (tz & 0xffffffffL);
    requestsTotal.incrementAndGet();
    keysRequested.add(key);
    TileSlots last = lastTile.get();
    // One of four slots per thread, picked by the low bits of the mixed key. A thread may keep
    // serving a tile that the shared LRU has already evicted; results still agree because a tile
    // is a pure function of its key.
    int slot = (int) (mix(key) & 3L);
    if (last.keys[slot] == key && last.vals[slot] != null) {
      return last.vals[slot];
    }
    TopoTile t;
    synchronized (lock) {
      t = tiles.get(key);
    }
    if (t == null) {
      t = buildOrAwait(key, tx, tz);
    }
    last.keys[slot] = key;
    last.vals[slot] = t;
    return t;
  }

  private TopoTile buildOrAwait(long key, int tx, int tz) {
    return buildOrAwait(key, tx, tz, false);
  }

  /** Builds the tile, or joins a build of the same key already running on another thread. */
  private TopoTile buildOrAwait(long key, int tx, int tz, boolean warming) {
    CompletableFuture<TopoTile> mine = new CompletableFuture<>();
    // Only the thread whose future gets in builds. Others block on join, and if the build threw
    // they receive that failure wrapped in a CompletionException.
    CompletableFuture<TopoTile> prior = inFlight.putIfAbsent(key, mine);
    if (prior != null) {
      return prior.join();
    }
    try {
      TopoTile t;
      // Rechecks the cache after claiming the key, because a build can finish and leave inFlight
      // between tile()'s cache miss and the putIfAbsent above.
      synchronized (lock) {
        t = tiles.get(key);
      }
      if (t == null) {
        long t0 = System.nanoTime();
        t = build(tx, tz);
        buildNanos.addAndGet(System.nanoTime() - t0);
        tileBuilds.incrementAndGet();
        if (warming) {
          warmBuilds.incrementAndGet();
        }
        synchronized (lock) {
          // putIfAbsent keeps whichever tile is already cached, so every caller ends up sharing
          // one instance per key.
          TopoTile prev = tiles.putIfAbsent(key, t);
          if (prev != null) {
            t = prev;
          }
        }
      }
      mine.complete(t);
      return t;
    } catch (Throwable e) {
      mine.completeExceptionally(e);
      throw e;
    } finally {
      // The two-argument remove only clears this thread's own future, never one a later builder
      // has installed for the same key.
      inFlight.remove(key, mine);
    }
  }

  private final Object panelLock = new Object();
  /** Access-ordered cache of raw macro samples per panel of cells, bounded to 2048 panels. */
  private final LinkedHashMap<Long, double[]> rawPanels = new LinkedHashMap<Long, double[]>(256, 0.75F, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, double[]> e) {
      return size() > 2048;
    }
  };
  private static final int WARM_MAX_PER_CALL = 192;
  private final WarmPool warmPool;

  private double[] rawPanel(int px, int pz) {
    long key = ((long) px << 32) ^ (pz & 0xffffffffL);
    double[] p;
    synchronized (panelLock) {
      p = rawPanels.get(key);
    }
    if (p != null) {
      return p;
    }
    // Samples are computed outside panelLock, so two threads may build the same panel. The first
    // putIfAbsent wins and both return that array.
    p = new double[PANEL * PANEL];
    for (int jj = 0; jj < PANEL; jj++) {
      for (int ii = 0; ii < PANEL; ii++) {
        // A panel holds PANEL × PANEL cells starting at cell (px * 16, pz * 16), sampled at the
        // cells' block corners, the same points the direct path in build() uses.
        p[jj * PANEL + ii] = macro.y((double) (px * PANEL + ii) * sub, (double) (pz * PANEL + jj) * sub);
      }
    }
    synchronized (panelLock) {
      double[] prev = rawPanels.putIfAbsent(key, p);
      if (prev != null) {
        p = prev;
      }
    }
    return p;
  }

  /** Fills a tile's raw samples row by row from cached panels, so overlapping tile margins share samples. */
  private void fillRawFromPanels(TopoTile t, int n) {
    int x0 = t.cx0;
    int x1 = t.cx0 + n - 1;
    // Each row is copied from every panel it crosses. Example: x0 = -8, n = 32 → x1 = 23, panels
    // -1 through 1.
    int p0 = Math.floorDiv(x0, PANEL);
    int p1 = Math.floorDiv(x1, PANEL);
    for (int j = 0; j < n; j++) {
      int absZ = t.cz0 + j;
      int pz = Math.floorDiv(absZ, PANEL);
      int jj = absZ - pz * PANEL;
      int rowBase = j * n;
      for (int px = p0; px <= p1; px++) {
        double[] panel = rawPanel(px, pz);
        int lo = Math.max(x0, px * PANEL);
        int hi = Math.min(x1, px * PANEL + PANEL - 1);
        System.arraycopy(panel, jj * PANEL + (lo - px * PANEL), t.raw, rowBase + (lo - x0), hi - lo + 1);
      }
    }
  }

  private static final class WarmPool {

    final ThreadPoolExecutor exec;

    WarmPool(int threads) {
      // The queue is bounded at 2048; once it is full, AbortPolicy throws
      // RejectedExecutionException, which submitWarm catches. Threads are daemon so they never
      // keep the JVM alive, and core threads time out after 30 s idle.
      exec = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2048), r -> {
        Thread th = new Thread(r, "sysator-topo-warm");
        th.setDaemon(true);
        th.setPriority(4);
        return th;
      }, new ThreadPoolExecutor.AbortPolicy());
      exec.allowCoreThreadTimeOut(true);
    }
  }

  public boolean warmActive() {
    return warmPool != null && enabled();
  }

  private final Set<Long> warmQueued = ConcurrentHashMap.newKeySet();
  private final AtomicLong warmSeq = new AtomicLong();
  private static final long WARM_STALE_LAG = 384L;
  private final AtomicLong warmStale = new AtomicLong();
  private static final double FILL_EPS = 1e-6;
  private static final int PACK_OFF = 1048576;

  public void shutdownWarm() {
    if (warmPool == null) {
      return;
    }
    // Queued jobs removed here never run their finally block, so warmQueued is cleared as well;
    // otherwise those keys would stay marked as queued.
    warmPool.exec.getQueue().clear();
    warmQueued.clear();
    warmPool.exec.shutdown();
  }

  /** Builds the tile now unless it is already cached. */
  public void warm(int tx, int tz) {
    long key = ((long) tx << 32) ^ (tz & 0xffffffffL);
    boolean have;
    synchronized (lock) {
      have = tiles.containsKey(key);
    }
    if (!have) {
      buildOrAwait(key, tx, tz, true);
    }
  }

  public int tileOfBlock(int v) {
    return Math.floorDiv(cellOf(v), TN_SUB);
  }

  /** Queues background builds for the tiles covering a block rectangle padded by some cells. */
  public void warmBlocks(int x0, int z0, int x1, int z1, int padCells) {
    if (!warmActive()) {
      return;
    }
    int cx0 = cellOf(Math.min(x0, x1)) - padCells;
    int cx1 = cellOf(Math.max(x0, x1)) + padCells;
    int cz0 = cellOf(Math.min(z0, z1)) - padCells;
    int cz1 = cellOf(Math.max(z0, z1)) + padCells;
    int tx0 = Math.floorDiv(cx0, TN_SUB);
    int tx1 = Math.floorDiv(cx1, TN_SUB);
    int tz0 = Math.floorDiv(cz0, TN_SUB);
    int tz1 = Math.floorDiv(cz1, TN_SUB);
    // The budget counts only jobs actually submitted; cached, in-flight or already-queued tiles do
    // not use it up.
    int budget = WARM_MAX_PER_CALL;
    for (int tz = tz0; tz <= tz1 && budget > 0; tz++) {
      for (int tx = tx0; tx <= tx1 && budget > 0; tx++) {
        if (submitWarm(tx, tz)) {
          budget--;
        }
      }
    }
  }

  /** Queues background builds for the given tile keys and their neighbors within tilePad tiles. */
  public void warmTileKeys(Collection<Long> keys, int tilePad) {
    if (warmActive() && keys != null && !keys.isEmpty()) {
      int budget = WARM_MAX_PER_CALL;
      // The set removes duplicates from overlapping neighbourhoods. HashSet iteration order is
      // unspecified, so when the plan is larger than the budget, which tiles get dropped is not
      // spatially ordered.
      HashSet<Long> plan = new HashSet<>();
      for (long k : keys) {
        int tx = (int) (k >> 32);
        int tz = (int) k;
        for (int dz = -tilePad; dz <= tilePad; dz++) {
          for (int dx = -tilePad; dx <= tilePad; dx++) {
            plan.add(((long) (tx + dx) << 32) ^ ((tz + dz) & 0xffffffffL));
          }
        }
      }
      for (long k : plan) {
        if (budget <= 0) {
          break;
        }
        if (submitWarm((int) (k >> 32), (int) k)) {
          budget--;
        }
      }
    }
  }

  /** Queues one tile for background building; true if a job was actually submitted. */
  private boolean submitWarm(int tx, int tz) {
    long key = ((long) tx << 32) ^ (tz & 0xffffffffL);
    boolean have;
    synchronized (lock) {
      have = tiles.containsKey(key);
    }
    if (!have && !inFlight.containsKey(key)) {
      // add() failing means a job for this key is already queued; returning false leaves the
      // caller's budget unchanged.
      if (!warmQueued.add(key)) {
        return false;
      }
      long ord = warmSeq.incrementAndGet();
      try {
        warmPool.exec.execute(() -> {
          try {
            // skip jobs that fell too far behind newer submissions
            if (warmSeq.get() - ord > WARM_STALE_LAG) {
              warmStale.incrementAndGet();
              return;
            }
            warm(tx, tz);
          } catch (Throwable e1) {
            warmFailures.incrementAndGet();
          } finally {
            warmQueued.remove(key);
          }
        });
        return true;
      } catch (RejectedExecutionException e) {
        // Unmarks the key on rejection (queue full or pool shut down) so a later call can queue it
        // again.
        warmQueued.remove(key);
        return false;
      }
    }
    return false;
  }

  /** One padded tile of n×n lattice cells starting at cell (cx0, cz0). */
  private static final class TopoTile {

    final int cx0;
    final int cz0;
    final int n;
    final double[] raw;
    final double[] H;
    final double[] A;
    final double[] slope;
    final double[] fill;
    final double[] table;
    final double[] lake;
    final double[] eroI;
    final double[] twi;
    /**
     * Not final: it is either a separate filled copy or the very array H when no fill mode is
     * active, so writes through one are visible through the other in that case.
     */
    double[] Hf;
    final int[] dirs;
    final int[] vdist;
    final int[] rdist;
    final long[] pitCell;
    final long[] impoundId;
    final long[] lakeOwner;
    final boolean[] vmask;
    final boolean[] rmask;

    TopoTile(int cx0, int cz0, int n) {
      this.cx0 = cx0;
      this.cz0 = cz0;
      this.n = n;
      int nn = n * n;
      raw = new double[nn];
      H = new double[nn];
      A = new double[nn];
      slope = new double[nn];
      fill = new double[nn];
      table = new double[nn];
      lake = new double[nn];
      eroI = new double[nn];
      twi = new double[nn];
      dirs = new int[nn];
      vdist = new int[nn];
      rdist = new int[nn];
      pitCell = new long[nn];
      impoundId = new long[nn];
      lakeOwner = new long[nn];
      vmask = new boolean[nn];
      rmask = new boolean[nn];
    }
  }

  private TopoTile build(int tx, int tz) {
    int n = TN_SUB + 2 * marginSub;
    // Tile origin in absolute cells. Example: marginSub = 8, tx = 2 → cx0 = 24, n = 32, core cells
    // 32..47.
    TopoTile t = new TopoTile(tx * TN_SUB - marginSub, tz * TN_SUB - marginSub, n);
    int nn = n * n;
    if (perf.panels()) {
      fillRawFromPanels(t, n);
    } else {
      for (int c = 0; c < nn; c++) {
        t.raw[c] = macro.y((double) (t.cx0 + c % n) * sub, (double) (t.cz0 + c / n) * sub);
      }
    }
    // smooth the raw lattice by a few diffusion passes (edge cells stay fixed)
    double[] cur = t.raw.clone();
    for (int p = 0; p < cfg.diffusePasses(); p++) {
      // Each pass reads only the previous pass's array (Jacobi style), so the result does not
      // depend on scan order. Each interior cell moves diffuseK of the way toward its 4-neighbour
      // mean.
      double[] nxt = cur.clone();
      for (int j = 1; j < n - 1; j++) {
        for (int i = 1; i < n - 1; i++) {
          int c = j * n + i;
          double m = (cur[c - 1] + cur[c + 1] + cur[c - n] + cur[c + n]) * 0.25;
          nxt[c] = cur[c] + (m - cur[c]) * cfg.diffuseK();
        }
      }
      cur = nxt;
    }
    System.arraycopy(cur, 0, t.H, 0, nn);
    String fillMode = cfg.basin().accum().fillMode();
    boolean fillOn = fillMode != null && !"off".equals(fillMode);
    if (fillOn) {
      // Routing and area use the filled or breached surface here; the uncapped accumulation is
      // exact because every D8 step on that surface strictly descends.
      t.Hf = fillOrBreach(t.H, n, fillMode, cfg.basin().accum().breachMaxDrop());
      d8(t.Hf, n, sea, t.dirs, t.slope);
      accumUncapped(t.Hf, t.dirs, n, null, null, t.A);
    } else {
      t.Hf = t.H;
      d8(t.H, n, sea, t.dirs, t.slope);
      accum(t.dirs, n, cfg.topoHorizon(), t.A);
    }
    Arrays.fill(t.pitCell, Long.MIN_VALUE);
    Arrays.fill(t.fill, Double.NaN);
    int[] pitLocal = new int[nn];
    Arrays.fill(pitLocal, -1);
    HashMap<Integer, double[]> fillByPit = new HashMap<>();
    boolean raised = false;
    if (fillOn) {
      for (int c = 0; c < nn; c++) {
        // Detects whether filling raised any cell, which selects how basin fill levels and lakes
        // are assigned below.
        if (t.Hf[c] > t.H[c]) {
          raised = true;
          break;
        }
      }
      int[] pitExact = basinOfExact(t.dirs, n);
      System.arraycopy(pitExact, 0, pitLocal, 0, nn);
      // basin identities come from the unfilled surface's routing
      int[] dirs0 = new int[nn];
      double[] slope0 = new double[nn];
      d8(t.H, n, sea, dirs0, slope0);
      int[] pit0 = basinOfExact(dirs0, n);
      for (int c0 = 0; c0 < nn; c0++) {
        int p = pit0[c0];
        if (p >= 0) {
          // Pit ids use absolute cell coordinates, so the same pit seen from two overlapping tiles
          // gets the same key.
          t.pitCell[c0] = ((long) (p % n + t.cx0) << 32) ^ ((p / n + t.cz0) & 0xffffffffL);
        }
      }
      if (!raised) {
        for (int c0 = 0; c0 < nn; c0++) {
          int p = pitLocal[c0];
          if (p >= 0) {
            double[] f = fillByPit.get(p);
            if (f == null) {
              f = floodFillLevel(t.Hf, n, p, cfg.basinPad());
              fillByPit.put(p, f);
            }
            t.fill[c0] = f[0];
          }
        }
      } else {
        for (int c0 = 0; c0 < nn; c0++) {
          if (t.Hf[c0] > t.H[c0]) {
            int p = pit0[c0];
            if (p >= 0) {
              // A raised cell first takes the filled height of the pit it drained to on the
              // unfilled surface; the loop below overwrites cells that still drain to a pit on the
              // filled surface.
              t.fill[c0] = t.Hf[p];
            }
          }
        }
        for (int c0 = 0; c0 < nn; c0++) {
          int p = pitLocal[c0];
          if (p >= 0) {
            double[] f = fillByPit.get(p);
            if (f == null) {
              f = floodFillLevel(t.Hf, n, p, cfg.basinPad());
              fillByPit.put(p, f);
            }
            t.fill[c0] = f[0];
          }
        }
      }
    } else {
      // follow each cell's flow path up to the horizon to find its pit
      for (int c0 = 0; c0 < nn; c0++) {
        if (t.dirs[c0] != -9) {
          int c = c0;
          boolean broke = false;
          // The walk stops at the horizon. Cells whose path reaches the edge (-9) or sea (-2)
          // first get no pit.
          for (int h = 0; h < cfg.topoHorizon(); h++) {
            int d = t.dirs[c];
            if (d == -1) {
              pitLocal[c0] = c;
              broke = true;
              break;
            }
            if (d < 0) {
              broke = true;
              break;
            }
            c += DZ8[d] * n + DX8[d];
          }
          // Covers a pit reached on exactly the last step, which the loop exits without examining.
          if (!broke && t.dirs[c] == -1) {
            pitLocal[c0] = c;
          }
        }
      }
      for (int c0 = 0; c0 < nn; c0++) {
        int p = pitLocal[c0];
        if (p >= 0) {
          double[] f = fillByPit.get(p);
          if (f == null) {
            f = floodFillLevel(t.H, n, p, cfg.basinPad());
            fillByPit.put(p, f);
          }
          t.pitCell[c0] = ((long) (p % n + t.cx0) << 32) ^ ((p / n + t.cz0) & 0xffffffffL);
          t.fill[c0] = f[0];
        }
      }
    }
    labelImpoundments(t.H, t.Hf, n, t.cx0, t.cz0, marginSub, TN_SUB, null, t.impoundId);
    Arrays.fill(t.lake, Double.NaN);
    Arrays.fill(t.lakeOwner, Long.MIN_VALUE);
    if (raised) {
      for (int c = 0; c < nn; c++) {
        if (t.Hf[c] > t.H[c]) {
          t.lake[c] = t.Hf[c];
        }
      }
    }
    TopologyConfig.TableDials wd = cfg.table();
    // Lakes are computed only when basinLakeAgeMax is positive; otherwise lake keeps only
    // filled-surface levels.
    if (wd.basinLakeAgeMax() > 0.0) {
      int sweepL = wd.rimSweep();
      HashMap<Integer, Double> lakeByPit = new HashMap<>();
      for (int c0 = 0; c0 < nn; c0++) {
        int p = pitLocal[c0];
        if (p >= 0) {
          Double lk = lakeByPit.get(p);
          if (lk != null) {
            // With a rim sweep the first visit already painted the whole pool region, so later
            // cells of the same pit skip; without one each cell copies the cached level.
            if (sweepL == 0) {
              t.lake[c0] = lk;
              if (!Double.isNaN(lk)) {
                t.lakeOwner[c0] = t.pitCell[c0];
              }
            }
          } else {
            double[] f = fillByPit.get(p);
            double fl = f[0];
            int pi = p % n;
            int pj = p / n;
            int pad = cfg.basinPad();
            int i0 = Math.max(pi - pad, 0);
            int i1 = Math.min(pi + pad, n - 1);
            int j0 = Math.max(pj - pad, 0);
            int j1 = Math.min(pj + pad, n - 1);
            double saddle = Double.MAX_VALUE;
            if (sweepL > 0) {
              // cells below the spill level connected to the pit
              ArrayDeque<Integer> stack = new ArrayDeque<>();
              HashSet<Integer> dom = new HashSet<>();
              dom.add(p);
              stack.push(p);
              while (!stack.isEmpty()) {
                int cc = stack.pop();
                int ci = cc % n;
                int cj = cc / n;
                for (int k = 0; k < 8; k++) {
                  int ni = ci + DX8[k];
                  int nj = cj + DZ8[k];
                  if (i0 <= ni && ni <= i1 && j0 <= nj && nj <= j1) {
                    int c2 = nj * n + ni;
                    // Confined to the basinPad window around the pit; only cells strictly below
                    // the spill level join the pool.
                    if (!dom.contains(c2) && t.Hf[c2] < fl) {
                      dom.add(c2);
                      stack.push(c2);
                    }
                  }
                }
              }
              double floorRaw = Double.MAX_VALUE;
              for (int cc : dom) {
                floorRaw = Math.min(floorRaw, t.raw[cc]);
              }
              // the pool plus a one-cell rim
              HashSet<Integer> region = new HashSet<>(dom);
              for (int cc : dom) {
                int ci = cc % n;
                int cj = cc / n;
                for (int k = 0; k < 8; k++) {
                  int ni = ci + DX8[k];
                  int nj = cj + DZ8[k];
                  if (i0 <= ni && ni <= i1 && j0 <= nj && nj <= j1) {
                    region.add(nj * n + ni);
                  }
                }
              }
              // sweep the macro surface along each low region edge to find the true saddle height
              for (int cc : region) {
                int ii = cc % n;
                int jj = cc / n;
                for (int a = 0; a < 4; a++) {
                  int adx = a == 0 ? 1 : a == 1 ? -1 : 0;
                  int adz = a == 2 ? 1 : a == 3 ? -1 : 0;
                  int bi = ii + adx;
                  int bj = jj + adz;
                  if (bi >= i0 && bi <= i1 && bj >= j0 && bj <= j1 && !region.contains(bj * n + bi)
                      && !(t.Hf[bj * n + bi] > fl + 6.0)) {
                    double mx = (double) (t.cx0 + ii) * sub + adx * sub * 0.5;
                    double mz = (double) (t.cz0 + jj) * sub + adz * sub * 0.5;
                    for (int s = -sweepL; s <= sweepL; s++) {
                      double off = 16.0 * s;
                      // Samples walk along the edge in 16-block steps and, at each step, take the
                      // higher of two points 8 blocks either side across it. Example: an east edge
                      // (adx = 1) samples (mx ± 8, mz + 16s).
                      double lx = mx - adz * off;
                      double lz = mz + adx * off;
                      double cq = Math.max(macro.y(lx - adx * 8.0, lz - adz * 8.0),
                          macro.y(lx + adx * 8.0, lz + adz * 8.0));
                      saddle = Math.min(saddle, cq);
                    }
                  }
                }
              }
              double rfill = Math.min(fl, saddle);
              // A lake needs a depth of at least 1.5 × freeboard and sits freeboard below the
              // crossing. Example: freeboard 2, rfill 10, floor 6 → 4 ≥ 3, level 8.
              lk = rfill - floorRaw >= 1.5 * wd.basinLakeFreeboard() ? rfill - wd.basinLakeFreeboard() : Double.NaN;
              lakeByPit.put(p, lk);
              if (!Double.isNaN(lk)) {
                long packed = ((long) (p % n + t.cx0) << 32) ^ ((p / n + t.cz0) & 0xffffffffL);
                // higher lake wins; equal levels go to the lower packed owner
                for (int cc : region) {
                  // Resolves overlapping lakes cell by cell, so the outcome is the same whichever
                  // pit is processed first.
                  if (Double.isNaN(t.lake[cc]) || lk > t.lake[cc]
                      || (lk == t.lake[cc] && packed < t.lakeOwner[cc])) {
                    t.lake[cc] = lk;
                    t.lakeOwner[cc] = packed;
                  }
                }
              }
            } else {
              // probe outward through each rim cell of the pool (and the pour cell) for the lowest crossing
              for (int j = j0; j <= j1; j++) {
                for (int i = i0; i <= i1; i++) {
                  int c = j * n + i;
                  // The pour cell from floodFillLevel is always probed, even when it is neither a
                  // rim cell nor low enough to pass the tests below.
                  boolean isPour = i == (int) f[1] && j == (int) f[2];
                  if (!isPour) {
                    if (t.Hf[c] < fl && pitLocal[c] == p || t.Hf[c] > fl + 6.0) {
                      continue;
                    }
                    boolean adj = false;
                    for (int k = 0; k < 8 && !adj; k++) {
                      int ni = i + DX8[k];
                      int nj = j + DZ8[k];
                      if (i0 <= ni && ni <= i1 && j0 <= nj && nj <= j1) {
                        int c2 = nj * n + ni;
                        adj = t.Hf[c2] < fl && pitLocal[c2] == p;
                      }
                    }
                    if (!adj) {
                      continue;
                    }
                  }
                  double dx = i - pi;
                  double dz = j - pj;
                  // When the probed cell is the pit itself, ux = uz = 0 and all thirteen samples
                  // fall on the cell centre.
                  double len = Math.max(1e-9, Math.hypot(dx, dz));
                  double ux = dx / len;
                  double uz = dz / len;
                  double ox = (double) (t.cx0 + i) * sub + sub * 0.5;
                  double oz = (double) (t.cz0 + j) * sub + sub * 0.5;
                  double m = -Double.MAX_VALUE;
                  // Thirteen samples 8 blocks apart span ±48 blocks along the pit-to-rim
                  // direction; the highest is taken as that ray's crossing.
                  for (int k = -6; k <= 6; k++) {
                    m = Math.max(m, macro.y(ox + ux * 8.0 * k, oz + uz * 8.0 * k));
                  }
                  saddle = Math.min(saddle, m);
                }
              }
              double rfill = Math.min(fl, saddle);
              lk = rfill - t.raw[p] >= 1.5 * wd.basinLakeFreeboard() ? rfill - wd.basinLakeFreeboard() : Double.NaN;
              lakeByPit.put(p, lk);
              // This branch sets the lake only on the cell being visited, not across the pool.
              t.lake[c0] = lk;
              if (!Double.isNaN(lk)) {
                t.lakeOwner[c0] = t.pitCell[c0];
              }
            }
          }
        }
      }
    }
    // ridges: drainage of the inverted surface
    double[] inv = new double[nn];
    for (int c = 0; c < nn; c++) {
      inv[c] = -t.H[c];
    }
    int[] idirs = new int[nn];
    double[] islope = new double[nn];
    // NaN sea level turns off sea handling, so sea cells also take part in ridge routing on the
    // inverted surface.
    d8(inv, n, Double.NaN, idirs, islope);
    double[] iA = new double[nn];
    accum(idirs, n, cfg.topoHorizon(), iA);
    for (int c = 0; c < nn; c++) {
      // Values of -1 and up are pits and flowing cells; tile-edge (-9) and sea (-2) cells never
      // enter either mask.
      boolean land = t.dirs[c] >= -1;
      t.vmask[c] = land && t.A[c] >= cfg.skelAreaMin();
      t.rmask[c] = land && iA[c] >= cfg.ridgeAreaMin();
    }
    chebyshevDist(t.vmask, n, cfg.skelReach(), t.vdist);
    chebyshevDist(t.rmask, n, cfg.skelReach(), t.rdist);
    TopologyConfig.TableDials w = cfg.table();
    double trg = cfg.climate().tableRainGain();
    for (int c = 0; c < nn; c++) {
      double scale = 1.0;
      if (rech != null && trg > 0.0) {
        double rc = rech.at((c % n + t.cx0) * sub, (c / n + t.cz0) * sub);
        // Clamped to [0.5, 2]: recharge 0 gives 1 + trg and recharge 1 gives 1 - trg, so wetter
        // ground has a shallower table.
        scale = Math.max(0.5, Math.min(2.0, 1.0 + trg * (1.0 - 2.0 * rc)));
      }
      double tb = t.H[c]
          - Math.min(w.tableDepthMax() * Math.min(scale, 1.5), w.tableDecay() * t.vdist[c] * sub * scale);
      if (!Double.isNaN(t.fill[c])) {
        tb = Math.max(tb, t.fill[c]);
      }
      // Applied last, so the table always ends at least one block below the smoothed surface, even
      // where a basin fill raised it higher.
      t.table[c] = Math.min(tb, t.H[c] - 1.0);
    }
    TopologyConfig.ErosionDials ed = cfg.erosion();
    for (int c = 0; c < nn; c++) {
      t.eroI[c] = ed.age() * Math.pow(Math.min(1.0, t.A[c] / ed.areaRef()), ed.mExp())
          * Math.pow(t.slope[c], ed.nExp());
      // The 0.001 slope floor keeps the index finite on pits and flats.
      t.twi[c] = Math.log((t.A[c] + 1.0) / Math.max(t.slope[c], 0.001));
    }
    return t;
  }

  /**
   * Steepest-descent directions: -9 on the tile edge, -2 below sea level (unless seaLvl is NaN), -1 for a pit,
   * else the neighbor index.
   */
  private void d8(double[] H, int n, double seaLvl, int[] dirs, double[] slope) {
    // Border cells keep -9, which lets the loop below read all eight neighbours without bounds
    // checks.
    Arrays.fill(dirs, -9);
    for (int j = 1; j < n - 1; j++) {
      for (int i = 1; i < n - 1; i++) {
        int c = j * n + i;
        if (!Double.isNaN(seaLvl) && H[c] < seaLvl) {
          dirs[c] = -2;
          slope[c] = 0.0;
        } else {
          int bd = -1;
          double bs = 0.0;
          for (int k = 0; k < 8; k++) {
            double s = (H[c] - H[c + DZ8[k] * n + DX8[k]]) / dist8[k];
            // Strict comparison: flat or upward-only cells stay -1 (pits), and among equal drops
            // the lowest k wins.
            if (s > bs) {
              bd = k;
              bs = s;
            }
          }
          dirs[c] = bd;
          slope[c] = bs;
        }
      }
    }
  }

  /** Drainage area by iterating A = 1 + sum of upstream A, capped at horizon iterations. */
  private void accum(int[] dirs, int n, int horizon, double[] A) {
    int nn = n * n;
    int[] inCount = new int[nn];
    for (int c = 0; c < nn; c++) {
      int d = dirs[c];
      if (d >= 0) {
        // Builds a compressed list of incoming neighbours per cell (counts, prefix offsets, then
        // fill).
        inCount[c + DZ8[d] * n + DX8[d]]++;
      }
    }
    int[] inStart = new int[nn + 1];
    for (int c = 0; c < nn; c++) {
      inStart[c + 1] = inStart[c] + inCount[c];
    }
    int[] inList = new int[inStart[nn]];
    int[] fillPos = inStart.clone();
    for (int c = 0; c < nn; c++) {
      int d = dirs[c];
      if (d >= 0) {
        inList[fillPos[c + DZ8[d] * n + DX8[d]]++] = c;
      }
    }
    Arrays.fill(A, 1.0);
    double[] tmp = new double[nn];
    // After k passes a cell's area counts the cells within k steps upstream, itself included; a
    // horizon of 0 leaves every area at 1.
    for (int k = 0; k < horizon; k++) {
      for (int c = 0; c < nn; c++) {
        double s = 0.0;
        for (int q = inStart[c]; q < inStart[c + 1]; q++) {
          s += A[inList[q]];
        }
        tmp[c] = 1.0 + s;
      }
      System.arraycopy(tmp, 0, A, 0, nn);
    }
  }

  /**
   * Priority flood inward from the edge of the pad window around a pit; returns {spill level, pour i, pour j} for the pit.
   */
  private double[] floodFillLevel(double[] H, int n, int pit, int pad) {
    int pi = pit % n;
    int pj = pit / n;
    int i0 = Math.max(pi - pad, 0);
    int i1 = Math.min(pi + pad, n - 1);
    int j0 = Math.max(pj - pad, 0);
    int j1 = Math.min(pj + pad, n - 1);
    PriorityQueue<double[]> heap = new PriorityQueue<>((a, b) -> {
      int c1 = Double.compare(a[0], b[0]);
      if (c1 != 0) {
        return c1;
      }
      c1 = Double.compare(a[1], b[1]);
      if (c1 != 0) {
        return c1;
      }
      c1 = Double.compare(a[2], b[2]);
      if (c1 != 0) {
        return c1;
      }
      c1 = Double.compare(a[3], b[3]);
      return c1 != 0 ? c1 : Double.compare(a[4], b[4]);
    });
    for (int j = j0; j <= j1; j++) {
      for (int i = i0; i <= i1; i++) {
        if (i == i0 || i == i1 || j == j0 || j == j1) {
          // Every entry carries its level, its position and the cell where that level was set; the
          // full ordering makes ties resolve the same way every run.
          heap.add(new double[]{H[j * n + i], i, j, i, j});
        }
      }
    }
    boolean[] seen = new boolean[n * n];
    while (!heap.isEmpty()) {
      double[] e = heap.poll();
      int i = (int) e[1];
      int j = (int) e[2];
      int c = j * n + i;
      if (seen[c]) {
        continue;
      }
      seen[c] = true;
      if (i == pi && j == pj) {
        // The level on reaching the pit is the lowest possible maximum along any path from the
        // window edge, which is the spill level; e[3], e[4] give the pour cell.
        return new double[]{e[0], e[3], e[4]};
      }
      for (int k = 0; k < 8; k++) {
        int ni = i + DX8[k];
        int nj = j + DZ8[k];
        if (i0 <= ni && ni <= i1 && j0 <= nj && nj <= j1 && !seen[nj * n + ni]) {
          double h2 = H[nj * n + ni];
          // A lower neighbour inherits the current level and pour cell; a higher one starts a new
          // level at its own height.
          if (h2 > e[0]) {
            heap.add(new double[]{h2, ni, nj, ni, nj});
          } else {
            heap.add(new double[]{e[0], ni, nj, e[3], e[4]});
          }
        }
      }
    }
    // Fallback when the pit is never popped: its own height and position.
    return new double[]{H[pit], pi, pj};
  }

  /** Chebyshev distance (cells) to the nearest mask cell, saturating at reach + 1. */
  private void chebyshevDist(boolean[] mask, int n, int reach, int[] dist) {
    int nn = n * n;
    int[] frontier = new int[nn];
    int fLen = 0;
    for (int c = 0; c < nn; c++) {
      dist[c] = mask[c] ? 0 : reach + 1;
      if (mask[c]) {
        frontier[fLen++] = c;
      }
    }
    int[] next = new int[nn];
    // Each pass grows the frontier by one 8-neighbour ring, which gives Chebyshev distance.
    // Example: reach 3 leaves cells farther away at 4.
    for (int d = 1; d <= reach; d++) {
      int nLen = 0;
      for (int f = 0; f < fLen; f++) {
        int c = frontier[f];
        int ci = c % n;
        int cj = c / n;
        for (int k = 0; k < 8; k++) {
          int ni = ci + DX8[k];
          int nj = cj + DZ8[k];
          if (0 <= ni && ni < n && 0 <= nj && nj < n) {
            int c2 = nj * n + ni;
            if (dist[c2] > d) {
              dist[c2] = d;
              next[nLen++] = c2;
            }
          }
        }
      }
      int[] sw = frontier;
      frontier = next;
      next = sw;
      fLen = nLen;
    }
  }

  /** Priority-flood depression filling from the tile edge and sea cells, with a tiny gradient across flats. */
  private double[] fillHeights(double[] H, int n) {
    double[] Hf = H.clone();
    boolean[] seen = new boolean[n * n];
    PriorityQueue<double[]> heap = new PriorityQueue<>((a, b) -> {
      int c1 = Double.compare(a[0], b[0]);
      if (c1 != 0) {
        return c1;
      }
      c1 = Double.compare(a[1], b[1]);
      return c1 != 0 ? c1 : Double.compare(a[2], b[2]);
    });
    for (int j = 0; j < n; j++) {
      for (int i = 0; i < n; i++) {
        int c = j * n + i;
        // Tile-edge and below-sea cells seed the flood at their own heights, so they are never
        // raised.
        if (i == 0 || i == n - 1 || j == 0 || j == n - 1 || H[c] < sea) {
          heap.add(new double[]{H[c], i, j});
        }
      }
    }
    while (!heap.isEmpty()) {
      double[] e = heap.poll();
      int i = (int) e[1];
      int j = (int) e[2];
      int c = j * n + i;
      if (seen[c]) {
        continue;
      }
      seen[c] = true;
      double f = e[0];
      Hf[c] = f;
      for (int k = 0; k < 8; k++) {
        int ni = i + DX8[k];
        int nj = j + DZ8[k];
        if (ni >= 0 && ni < n && nj >= 0 && nj < n) {
          int c2 = nj * n + ni;
          if (!seen[c2]) {
            // Cells at or below the current level are raised FILL_EPS above it, so filled flats
            // keep a small descent and D8 never marks them as pits.
            double nv = H[c2] <= f ? f + FILL_EPS : H[c2];
            heap.add(new double[]{nv, ni, nj});
          }
        }
      }
    }
    return Hf;
  }

  /**
   * Breaches pits, lowest first: finds the least-total-rise path (within maxDrop and maxReach) to a cell lower than the
   * pit and cuts it down to a monotone descent.
   */
  private double[] breachHeights(double[] H, int n, int[] dirs0, double maxDrop, int maxReach) {
    double[] Hb = H.clone();
    List<Integer> pits = new ArrayList<>();
    for (int c = 0; c < n * n; c++) {
      if (dirs0[c] == -1) {
        pits.add(c);
      }
    }
    // Lowest pits go first, ties by index; later searches see the cuts made by earlier ones.
    pits.sort((a, b) -> {
      int cmp = Double.compare(H[a], H[b]);
      return cmp != 0 ? cmp : Integer.compare(a, b);
    });
    for (int c : pits) {
      double h = Hb[c];
      int ci = c % n;
      int cj = c / n;
      HashMap<Integer, Double> dist = new HashMap<>();
      HashMap<Integer, Integer> prev = new HashMap<>();
      HashSet<Integer> seen = new HashSet<>();
      PriorityQueue<double[]> heap = new PriorityQueue<>((a, b) -> {
        int cmp = Double.compare(a[0], b[0]);
        return cmp != 0 ? cmp : Double.compare(a[1], b[1]);
      });
      dist.put(c, 0.0);
      heap.add(new double[]{0.0, c});
      int target = -1;
      while (!heap.isEmpty()) {
        double[] e = heap.poll();
        int u = (int) e[1];
        if (seen.contains(u)) {
          continue;
        }
        seen.add(u);
        // The first popped cell lower than the pit ends the search; it is the one with the least
        // accumulated rise.
        if (u != c && Hb[u] < h) {
          target = u;
          break;
        }
        double d = e[0];
        int ui = u % n;
        int uj = u / n;
        for (int k = 0; k < 8; k++) {
          int vi = ui + DX8[k];
          int vj = uj + DZ8[k];
          if (vi >= 0 && vi < n && vj >= 0 && vj < n
              && (maxReach < 0 || Math.abs(vi - ci) <= maxReach && Math.abs(vj - cj) <= maxReach)) {
            int v = vj * n + vi;
            if (!seen.contains(v)) {
              double rise = Math.max(0.0, Hb[v] - Hb[u]);
              double nd = d + rise;
              Double cur = dist.get(v);
              if (nd <= maxDrop && (cur == null || nd < cur)) {
                dist.put(v, nd);
                prev.put(v, u);
                heap.add(new double[]{nd, v});
              }
            }
          }
        }
      }
      if (target >= 0) {
        List<Integer> path = new ArrayList<>();
        int u = target;
        path.add(u);
        while (u != c) {
          u = prev.get(u);
          path.add(u);
        }
        Collections.reverse(path);
        double parentH = h;
        for (int idx = 1; idx < path.size(); idx++) {
          int cc = path.get(idx);
          // Cuts each path cell to at least FILL_EPS below its predecessor, giving a strictly
          // descending channel from the pit.
          Hb[cc] = Math.min(Hb[cc], parentH - FILL_EPS);
          parentH = Hb[cc];
        }
      }
    }
    return Hb;
  }

  /** Applies the "fill", "breach" or "hybrid" (breach then fill) mode; any other mode returns H unchanged. */
  private double[] fillOrBreach(double[] H, int n, String mode, double maxDrop) {
    if (!"fill".equals(mode) && !"breach".equals(mode) && !"hybrid".equals(mode)) {
      return H;
    }
    int[] dirs0 = new int[n * n];
    double[] slope0 = new double[n * n];
    // These directions only serve breachHeights to find the pits; the pure fill mode ignores them.
    d8(H, n, sea, dirs0, slope0);
    int reach = cfg.topoHorizon();
    if ("fill".equals(mode)) {
      return fillHeights(H, n);
    }
    if ("breach".equals(mode)) {
      return breachHeights(H, n, dirs0, maxDrop, reach);
    }
    return fillHeights(breachHeights(H, n, dirs0, maxDrop, reach), n);
  }

  /** Exact drainage area: passes area downstream in order of decreasing height. */
  private void accumUncapped(double[] H, int[] dirs, int n, double[] base, double[] edgeScale, double[] A) {
    int nn = n * n;
    Integer[] order = new Integer[nn];
    for (int c = 0; c < nn; c++) {
      order[c] = c;
    }
    // Processing highest first hands each cell's full area downstream before the receiver is
    // processed; this relies on every D8 step being strictly downhill.
    Arrays.sort(order, (a, b) -> Double.compare(H[b], H[a]));
    if (base != null) {
      System.arraycopy(base, 0, A, 0, nn);
    } else {
      Arrays.fill(A, 1.0);
    }
    for (int idx = 0; idx < nn; idx++) {
      int c = order[idx];
      int d = dirs[c];
      if (d >= 0) {
        // With edgeScale present, only the scaled share of a cell's area is passed on, while the
        // cell itself keeps its full area.
        A[c + DZ8[d] * n + DX8[d]] += edgeScale == null ? A[c] : A[c] * edgeScale[c];
      }
    }
  }

  /** Pit cell each cell drains to (-1 if none), found by walking upstream from every pit. */
  private int[] basinOfExact(int[] dirs, int n) {
    int nn = n * n;
    int[] cnt = new int[nn];
    for (int c = 0; c < nn; c++) {
      int d = dirs[c];
      if (d >= 0) {
        cnt[c + DZ8[d] * n + DX8[d]]++;
      }
    }
    int[][] inflow = new int[nn][];
    for (int c = 0; c < nn; c++) {
      inflow[c] = new int[cnt[c]];
    }
    int[] pos = new int[nn];
    for (int c = 0; c < nn; c++) {
      int d = dirs[c];
      if (d >= 0) {
        int t = c + DZ8[d] * n + DX8[d];
        inflow[t][pos[t]++] = c;
      }
    }
    int[] pitOf = new int[nn];
    Arrays.fill(pitOf, -1);
    ArrayDeque<Integer> q = new ArrayDeque<>();
    for (int c = 0; c < nn; c++) {
      if (dirs[c] == -1) {
        pitOf[c] = c;
        q.add(c);
      }
    }
    // Breadth-first walk upstream. Each cell has one downstream neighbour, so it is labelled at
    // most once; cells draining to the edge or sea stay -1.
    while (!q.isEmpty()) {
      int c = q.poll();
      for (int u : inflow[c]) {
        if (pitOf[u] < 0) {
          pitOf[u] = pitOf[c];
          q.add(u);
        }
      }
    }
    return pitOf;
  }

  /** Packs a cell into a long that orders like (cx, cz) for offsets within PACK_OFF. */
  private static long packCell(int cx, int cz) {
    // The offset keeps both halves non-negative, so comparing longs matches comparing (cx, cz) for
    // offsets from -2^20 up to below 2^31 - 2^20. Example: cx = -1 → 1048575.
    return ((long) (cx + PACK_OFF) << 32) | ((cz + PACK_OFF) & 0xffffffffL);
  }

  /** Clockwise index of a core cell around the core border starting top-left, or -1 for interior cells. */
  private static int borderIndex(int li, int lj, int coreN) {
    // Example with coreN = 16: top 0..15, right 15..30, bottom 30..45, left 45..60. Corners go to
    // whichever test runs first (top, then right, then bottom), so ids run 0..59 with no shared
    // corners.
    boolean top = lj == 0;
    boolean bottom = lj == coreN - 1;
    boolean left = li == 0;
    boolean right = li == coreN - 1;
    if (!top && !bottom && !left && !right) {
      return -1;
    }
    if (top) {
      return li;
    }
    if (right) {
      return coreN - 1 + lj;
    }
    if (bottom) {
      return 2 * (coreN - 1) + (coreN - 1 - li);
    }
    return 3 * (coreN - 1) + (coreN - 1 - lj);
  }

  private static int findRoot(int[] parent, int a) {
    for (; parent[a] != a; a = parent[a]) {
      // Path halving: each step points a node at its grandparent, which keeps later finds short.
      parent[a] = parent[parent[a]];
    }
    return a;
  }

  /**
   * Labels 8-connected components of raised cells (Hf > H) by their smallest packed cell; components touching the core
   * border may adopt the smallest id given in borderBids.
   */
  private void labelImpoundments(double[] H, double[] Hf, int n, int cx0, int cz0, int core0, int coreN,
      long[] borderBids, long[] out) {
    int nn = n * n;
    boolean[] imp = new boolean[nn];
    for (int c = 0; c < nn; c++) {
      imp[c] = Hf[c] > H[c];
    }
    int[] parent = new int[nn];
    for (int c = 0; c < nn; c++) {
      parent[c] = c;
    }
    for (int j = 0; j < n; j++) {
      for (int i = 0; i < n; i++) {
        int c = j * n + i;
        if (imp[c]) {
          for (int k = 0; k < 8; k++) {
            int ni = i + DX8[k];
            int nj = j + DZ8[k];
            if (ni >= 0 && ni < n && nj >= 0 && nj < n) {
              int c2 = nj * n + ni;
              if (imp[c2]) {
                int ra = findRoot(parent, c);
                int rb = findRoot(parent, c2);
                if (ra != rb) {
                  // The lower index becomes the root. The final label comes from the smallest
                  // packed cell anyway, so it does not depend on union order.
                  if (ra < rb) {
                    parent[rb] = ra;
                  } else {
                    parent[ra] = rb;
                  }
                }
              }
            }
          }
        }
      }
    }
    HashMap<Integer, Long> canon = new HashMap<>();
    for (int c = 0; c < nn; c++) {
      if (imp[c]) {
        int r = findRoot(parent, c);
        long key = packCell(cx0 + c % n, cz0 + c / n);
        Long prev = canon.get(r);
        // The label is the component's smallest absolute packed cell. Two tiles agree on it only
        // when the whole component lies inside both windows.
        if (prev == null || key < prev) {
          canon.put(r, key);
        }
      }
    }
    HashMap<Long, Long> adopt = new HashMap<>();
    if (borderBids != null && coreN > 0) {
      for (int lj = 0; lj < coreN; lj++) {
        for (int li = 0; li < coreN; li++) {
          int idx = borderIndex(li, lj, coreN);
          if (idx >= 0) {
            int c = (core0 + lj) * n + (core0 + li);
            if (imp[c]) {
              long bid = borderBids[idx];
              long local = canon.get(findRoot(parent, c));
              Long old = adopt.get(local);
              // Keeps the smallest border id seen for each local component. With no borderBids
              // every component keeps its own label.
              adopt.put(local, old != null && bid >= old ? old : bid);
            }
          }
        }
      }
    }
    Arrays.fill(out, 0L);
    for (int c = 0; c < nn; c++) {
      if (imp[c]) {
        long local = canon.get(findRoot(parent, c));
        Long ad = adopt.get(local);
        out[c] = ad != null ? ad : local;
      }
    }
  }

  /** SplitMix64 finalizer. */
  private static long mix(long x) {
    x += 0x9E3779B97F4A7C15L;
    x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
    x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
    return x ^ (x >>> 31);
  }
}
