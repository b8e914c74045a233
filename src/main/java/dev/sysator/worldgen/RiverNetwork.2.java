package dev.sysator.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RiverNetwork {

    private static final Logger LOG = LoggerFactory.getLogger("sysator");

    final RiverConfig cfg;
    private final int tileBlocks;
    private final int marginNodes;

    private final Object lock = new Object();
    /**
     * Access-ordered LRU capped at 96 tiles; every get reorders entries, so even reads must hold
     * lock.
     */
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Tile> e) { return size() > 96; }
    };
    /**
     * Per-thread one-entry cache of {key, tile}, so repeated lookups in the same tile skip the
     * lock; it may still hand back a tile the LRU has since evicted.
     */
    private final ThreadLocal<Object[]> lastTile = ThreadLocal.withInitial(() -> new Object[]{null, null});
    private final ConcurrentHashMap<Long, CompletableFuture<Tile>> inFlight = new ConcurrentHashMap<>();
    private static final AtomicBoolean NODE_VIEW_INV_WARNED = new AtomicBoolean();
    private final AtomicLong tileBuilds = new AtomicLong();
    private final AtomicLong buildNanos = new AtomicLong();
    private final Set<Long> keysRequested = ConcurrentHashMap.newKeySet();
    private final AtomicLong requestsTotal = new AtomicLong();
    private volatile GeologyField geology;
    private volatile TopologyField topology;
    private volatile ClimateField climate;
    private volatile DrainageNetwork drain;
    private volatile boolean published;

    private volatile boolean riverPrefetch;
    private final Object warmLock = new Object();
    private volatile long warmCenterKey = Long.MIN_VALUE;
    private int warmPrevTx = Integer.MIN_VALUE, warmPrevTz;
    private int warmCurTx = Integer.MIN_VALUE, warmCurTz;
    private int warmAccX, warmAccZ;
    private static final int WARM_ACC_TRIGGER = 2;
    private static final int WARM_ACC_CAP = WARM_ACC_TRIGGER + 1;
    private final Set<Long> warmPending = ConcurrentHashMap.newKeySet();
    private volatile ThreadPoolExecutor warmExec;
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
        long cellKey = ((long) Math.floorDiv(x, 256) << 32) ^ (Math.floorDiv(z, 256) & 0xffffffffL);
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
        long cellKey = ((long) Math.floorDiv(x, 256) << 32) ^ (Math.floorDiv(z, 256) & 0xffffffffL);
        int[] idx = t.fallCells.get(cellKey);
        if (idx == null) return null;
        double[] best = null;
        // Search radius is 32 blocks; with <=, ties go to the later fall.
        double bestD2 = 32.0 * 32.0;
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
                for (int k = 0; k < 8; k++) {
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
        if (A <= 3) return wet * (0.35 + 0.325 * (A - 1)); 
        double support = supportArea();
        double aHi = support * Math.pow(2.0, 2.0);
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
        return cfg.widthLadder().top() > 0 ? A < 4.685912195451614 : wetOf(A) < 3.0;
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
        int c0x = tx * 16 - m, c0z = tz * 16 - m;
        int w = 16 + 2 * m;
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
        if (16 * sub != tileBlocks) return 0L;
        int c0x = tx * 16, c0z = tz * 16;
        long xj = 0L;
        for (int j = 0; j < 16; j++) {
            for (int i = 0; i < 16; i++) {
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
}
