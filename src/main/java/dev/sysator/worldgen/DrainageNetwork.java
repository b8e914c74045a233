package dev.sysator.worldgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Discrete drainage network: channel cells above a drainage-area support
 * threshold, their single D8 downstream links, Strahler stream order, and an
 * edge graph between nodes (sources, confluences and mouths).
 */
public final class DrainageNetwork {

    /**
     * May be null; every query then reads as off-network, and extract() yields a grid with no
     * channel cells.
     */
    private final TopologyField topo;
    /**
     * isChannel, sampleAt and extractKeyAt clamp this to at least 1; extract() multiplies by it as
     * given.
     */
    private final int sub;          // sub-block step of the topology grid (blocks)
    private final double supportArea;   // drain-area support threshold for channel cells
    /** Rill-class band: drainage area in [supportArea, supportArea×rillSpan). */
    private final double rillSpan;
    /** Sub-cell margin added around every per-tile extraction. */
    private final int marginSub;

    // Lazy per-tile extraction cache: extractOwning(sx,sz) builds (once) the
    // network on the fixed macro-tile that owns sub-cell (sx,sz), so every query
    // inside the same tile shares one build.
    private static final int TOPO_TN_SUB = 16;     // macro-tile span in sub-cells
    /** Search radius of sampleAt, in sub-cells. */
    public static final int SAMPLE_RING = 8;
    /** Maximum run length of one edge in extract(). */
    public static final int NODE_INTERVAL = 8;
    /**
     * Guards the tile cache. Access order means even get() reorders the map, so every lookup must
     * hold this monitor.
     */
    private final Object extractLock = new Object();
    /** LRU-bounded (access-order) tile cache. */
    private final LinkedHashMap<Long, Network> extracts = new LinkedHashMap<>(32, 0.75f, true) {
        // Past 96 tiles the least recently used one is dropped. A later request for it builds
        // again, and extractBuildCount counts that rebuild.
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Network> e) { return size() > 96; }
    };
    /** Single-flight: per key, the in-progress build registers and followers
     *  join it. */
    private final ConcurrentHashMap<Long, CompletableFuture<Network>> extractInFlight = new ConcurrentHashMap<>();

    // Parallel-extract switch; default off.
    private final boolean parExtract;

    public DrainageNetwork(TopologyField topo, int subBlocks, double supportArea,
                           double rillSpan, int marginSub) {
        this(topo, subBlocks, supportArea, rillSpan, marginSub, false);
    }
    public DrainageNetwork(TopologyField topo, int subBlocks, double supportArea,
                           double rillSpan, int marginSub, boolean parExtract) {
        this.topo = topo;
        this.sub = subBlocks;
        this.supportArea = supportArea;
        this.rillSpan = rillSpan;
        // A negative margin becomes zero, so a tile grid never falls below TOPO_TN_SUB cells a
        // side.
        this.marginSub = Math.max(0, marginSub);
        this.parExtract = parExtract;
    }

    // ---- perf instrumentation (monotonic counters) ----
    private final AtomicLong extractBuilds = new AtomicLong();
    private final AtomicLong extractNanos = new AtomicLong();
    private final AtomicLong extractRequests = new AtomicLong();
    private final Set<Long> extractKeys = ConcurrentHashMap.newKeySet();

    /** Number of actual extract() builds (cache misses) so far. */
    public long extractBuildCount() { return extractBuilds.get(); }

    /** Number of extractOwning() calls so far (cache hits + misses). */
    public long extractRequestCount() { return extractRequests.get(); }

    /** Number of distinct extract keys ever requested. */
    public int extractDistinctKeys() { return extractKeys.size(); }

    /** Mean wall-clock duration of an extract() build, ms (0 if none yet). */
    public double avgExtractMs() {
        long n = extractBuilds.get();
        return n == 0 ? 0.0 : (extractNanos.get() / 1.0e6) / n;
    }

    /** Is the block column a channel? Drainage-area support threshold —
     *  deterministic, no rng. Cells whose D8 code is -2 are never channels. */
    public boolean isChannel(int x, int z) {
        if (topo == null || !topo.enabled()) return false;
        int step = Math.max(1, sub);
        // Rounds half up, as a float. With sub 4, x = -6 gives -1.5, which becomes cell -1.
        int cx = Math.round((float) x / step), cz = Math.round((float) z / step);
        // The D8 code is read at the cell, but the drainage area is read at the raw block column.
        if (topo.d8AtCell(cx, cz) == -2) return false;
        return topo.drainArea(x, z) >= supportArea;
    }

    /** Is an area in the rill class, i.e. in [supportArea, supportArea×rillSpan)? */
    public boolean isRillClass(double area) {
        return area >= supportArea && area < supportArea * rillSpan;
    }

    /** The network's reading at a horizontal point: Strahler order
     *  (0 off-network) and drainage area. */
    public static final class Sample {
        public final boolean hit; public final double A; public final int strahler;
        Sample(boolean hit, double A, int strahler) {
            this.hit = hit; this.A = A; this.strahler = strahler;
        }
        static final Sample MISS = new Sample(false, 0.0, 0);
    }

    public Sample sampleAt(double x, double z) {
        if (topo == null || !topo.enabled()) return Sample.MISS;
        int step = Math.max(1, sub);
        // Rounds with doubles, unlike isChannel; extractKeyAt must use this same rounding to
        // match.
        int sx0 = (int) Math.round(x / step), sz0 = (int) Math.round(z / step);
        // Nearest channel cell in the search window, taken from the tile
        // owning the query cell.
        Network near = extractOwning(sx0, sz0);
        int bestI = 0, bestJ = 0, bestC = -1; double bestD2 = -1.0;
        // A 17×17 window, ±8 matching SAMPLE_RING. The comparison is strict, so on equal distances
        // the first cell in row-major order wins.
        for (int dz = -SAMPLE_RING; dz <= SAMPLE_RING; dz++) for (int dx = -SAMPLE_RING; dx <= SAMPLE_RING; dx++) {
            int ci = sx0 + dx, cj = sz0 + dz;
            // Window cells outside the tile's grid are skipped, so a margin below 8 can cut the
            // search short near tile edges.
            int i = ci - near.cx0, j = cj - near.cz0;
            if (i < 0 || i >= near.n || j < 0 || j >= near.n) continue;
            int c = j * near.n + i;
            if (!near.cells[c]) continue;
            double ddx = ci * (double) step - x, ddz = cj * (double) step - z;
            double d2 = ddx * ddx + ddz * ddz;
            if (bestD2 < 0 || d2 < bestD2) { bestD2 = d2; bestI = ci; bestJ = cj; bestC = c; }
        }
        if (bestC < 0) return Sample.MISS;
        // Order via the tile that owns the chosen cell; A is read from the field.
        Network own = extractOwning(bestI, bestJ);
        int i = bestI - own.cx0, j = bestJ - own.cz0;
        int st = 0;
        // Always true, since an owning tile spans its own 16 cells plus the margin on each side.
        if (i >= 0 && i < own.n && j >= 0 && j < own.n) {
            int c = j * own.n + i;
            if (own.cells[c]) st = own.strahler[c];
        }
        // A is read at the chosen cell's block position, not at the query point.
        return new Sample(true, topo.drainArea(bestI * step, bestJ * step), st);
    }

    /** Strahler order at a block point: the order of the nearest channel cell
     *  within the sample window, 0 off-network. */
    public int strahlerAt(int x, int z) {
        return sampleAt(x, z).strahler;
    }

    /** Resolve (and lazily build + cache) the network on the macro-tile that owns
     *  sub-cell (sx,sz). The grid starts at (tx*TN - marginSub, tz*TN - marginSub)
     *  and spans TN + 2*marginSub sub-cells, independent of the query cell. */
    private Network extractOwning(int sx, int sz) {
        final int tn = TOPO_TN_SUB, m = marginSub;
        // Floor-div: sub-cells can be negative; a truncating / would map them onto tile 0.
        int tx = Math.floorDiv(sx, tn), tz = Math.floorDiv(sz, tn);
        // tz is masked so its sign bits cannot overwrite tx. tx=1, tz=-1 gives
        // 0x00000001_FFFFFFFF.
        long key = (((long) tx) << 32) ^ (tz & 0xffffffffL);
        extractRequests.incrementAndGet();
        // Keys are never removed, so evicted tiles still count here.
        extractKeys.add(key);
        if (!parExtract) {
            // Default path: one monitor around lookup and build.
            synchronized (extractLock) {
                Network hit = extracts.get(key);
                if (hit != null) return hit;
                final long t0 = System.nanoTime();
                // The grid origin is the tile corner minus the margin. With tn 16, m 4 and tx -1,
                // the origin is -20 and n is 24.
                Network built = extract(tx * tn - m, tz * tn - m, tn + 2 * m);
                extractNanos.addAndGet(System.nanoTime() - t0);
                extractBuilds.incrementAndGet();
                extracts.put(key, built);
                return built;
            }
        }
        // Concurrent path: LRU lookups still serialize on the monitor (the
        // LinkedHashMap is access-ordered), but the build happens outside it,
        // and two readers of the same key single-flight.
        Network hit;
        synchronized (extractLock) { hit = extracts.get(key); }
        if (hit != null) return hit;
        CompletableFuture<Network> mine = new CompletableFuture<>();
        // Only the thread whose future gets in builds. The others block on it, and join() rethrows
        // the builder's failure wrapped in a CompletionException.
        CompletableFuture<Network> prior = extractInFlight.putIfAbsent(key, mine);
        if (prior != null) return prior.join();
        try {
            // Checks again, because an earlier builder may have cached the tile and dropped its
            // future between the first lookup and the putIfAbsent.
            synchronized (extractLock) { hit = extracts.get(key); }
            if (hit == null) {
                final long t0 = System.nanoTime();
                hit = extract(tx * tn - m, tz * tn - m, tn + 2 * m);
                extractNanos.addAndGet(System.nanoTime() - t0);
                extractBuilds.incrementAndGet();
                synchronized (extractLock) {
                    // Keeps any entry already present so that every caller shares one Network
                    // instance.
                    Network prev = extracts.putIfAbsent(key, hit);
                    if (prev != null) hit = prev;
                }
            }
            mine.complete(hit);
            return hit;
        } catch (Throwable t) {
            // Followers waiting on this key receive the same failure. Nothing is cached, so the
            // next request tries again.
            mine.completeExceptionally(t);
            throw t;
        } finally {
            // Removes only this thread's own future, never one a later builder registered.
            extractInFlight.remove(key, mine);
        }
    }

    /** The macro-tile key owning block (x, z) — same derivation as
     *  extractOwning, pure, no build. */
    public long extractKeyAt(double x, double z) {
        int step = Math.max(1, sub);
        int sx = (int) Math.round(x / step), sz = (int) Math.round(z / step);
        int tx = Math.floorDiv(sx, TOPO_TN_SUB), tz = Math.floorDiv(sz, TOPO_TN_SUB);
        return (((long) tx) << 32) ^ (tz & 0xffffffffL);
    }

    /** Number of neighbouring tiles an extraction's margin reaches into,
     *  rounded outward. */
    public int extractTilePad() {
        final int tn = TOPO_TN_SUB, m = marginSub;
        // This is ceil(marginSub / 16): m=0 gives 0, m=4 gives 1, m=17 gives 2.
        int lo = Math.floorDiv(m + tn - 1, tn), hi = Math.floorDiv(tn + m - 1, tn);
        return Math.max(lo, hi);
    }

    /** Connected network on a sub-cell bbox with Strahler order computed. */
    public static final class Network {
        /**
         * All n*n arrays are row-major, with index j*n + i relative to (cx0, cz0).
         */
        public boolean[] cells;     // n*n, true = channel
        public int[] down;          // n*n, downstream sub-cell index (single D8 target) or -1
        public int[] strahler;      // n*n, order (channel cells >=1; 0 = not a channel)
        /** n*n, true = a rill cell: an order-1 channel cell whose drain area
         *  lies in [supportArea, supportArea×rillSpan). */
        public boolean[] rill;
        public List<Edge> edges;
        public int n, cx0, cz0;     // grid size + origin (sub-cell coords)
    }

    /**
     * Builds an n×n grid from (cx0, cz0) on its own; nothing outside the bbox is seen, so orders
     * near the rim count only upstream cells inside it.
     */
    public Network extract(int cx0, int cz0, int n) {
        Network net = new Network();
        net.n = n; net.cx0 = cx0; net.cz0 = cz0;
        boolean[] cells = new boolean[n * n];
        double[] area = new double[n * n];
        boolean on = topo != null && topo.enabled();
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            int c = j * n + i;
            area[c] = on ? topo.drainArea((cx0 + i) * sub, (cz0 + j) * sub) : 0;
            // Cells with D8 code -2 are excluded from the network.
            cells[c] = on && topo.d8AtCell(cx0 + i, cz0 + j) != -2
                    && area[c] >= supportArea;
        }
        int[] down = new int[n * n];
        List<List<Integer>> up = new ArrayList<>(n * n);
        for (int c = 0; c < n * n; c++) { down[c] = -1; up.add(null); }
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            int c = j * n + i;
            if (!cells[c]) continue;
            int d = topo.d8AtCell(cx0 + i, cz0 + j);
            // Negative D8 codes, -2 included, have no downstream cell.
            if (d < 0) continue;
            int ni = i + TopologyField.DX8[d], nj = j + TopologyField.DZ8[d];
            // A target off the grid leaves down at -1, so the cell becomes a mouth.
            if (ni < 0 || ni >= n || nj < 0 || nj >= n) continue;
            int t = nj * n + ni;
            // down is set even when the target is not a channel; edgeWalk treats that as a mouth
            // too.
            down[c] = t;
            if (!cells[t]) continue;        // points out of the network
            if (up.get(t) == null) up.set(t, new ArrayList<>());
            up.get(t).add(c);
        }
        // up holds only channel-to-channel links, each cell having at most one downstream.
        int[] strahler = strahlerOrder(cells, up, n * n);
        // Rill cells: order-1 channel cells in the rill area band.
        boolean[] rill = new boolean[n * n];
        for (int c = 0; c < n * n; c++)
            rill[c] = cells[c] && strahler[c] == 1 && isRillClass(area[c]);
        net.cells = cells; net.down = down; net.strahler = strahler; net.rill = rill;
        // maxRun 8 matches NODE_INTERVAL.
        net.edges = edgeWalk(cells, down, up, strahler, n * n, NODE_INTERVAL);
        return net;
    }

    /** Strahler order on the channel graph (Kahn). Headwaters (no upstream) = 1;
     *  two or more upstreams of the max order = order+1 (capped at 5); else the
     *  max upstream order. */
    public static int[] strahlerOrder(boolean[] cells, List<List<Integer>> up, int nn) {
        int[] indeg = new int[nn];
        int[] downOf = new int[nn];
        int nCh = 0;
        for (int c = 0; c < nn; c++) {
            downOf[c] = -1;
            if (!cells[c]) continue;
            nCh++;
            List<Integer> ups = up.get(c);
            // In-degree counts only upstream channel cells.
            indeg[c] = ups == null ? 0 : ups.size();
        }
        for (int c = 0; c < nn; c++) {
            if (!cells[c]) continue;
            List<Integer> ups = up.get(c);
            if (ups == null) continue;
            for (int u : ups) downOf[u] = c;
        }
        // Each channel cell is queued at most once, since its in-degree reaches zero only once.
        int[] queue = new int[nCh];
        int head = 0, tail = 0;
        for (int c = 0; c < nn; c++) if (cells[c] && indeg[c] == 0) queue[tail++] = c;
        List<Integer> order = new ArrayList<>(nCh);
        boolean[] seen = new boolean[nn];
        while (head < tail) {
            int c = queue[head++];
            order.add(c); seen[c] = true;
            int t = downOf[c];
            if (t >= 0 && cells[t] && --indeg[t] == 0) queue[tail++] = t;
        }
        // Cells on a D8 loop never reach in-degree zero. They are appended in index order, and an
        // upstream not yet ordered reads as 0.
        for (int c = 0; c < nn; c++) if (cells[c] && !seen[c]) order.add(c);   // cycle safety
        int[] strahler = new int[nn];
        for (int c : order) {
            List<Integer> ups = up.get(c);
            if (ups == null || ups.isEmpty()) { strahler[c] = 1; continue; }
            int mo = 0, nm = 0;
            for (int u : ups) {
                int ou = strahler[u];
                if (ou > mo) { mo = ou; nm = 1; } else if (ou == mo) nm++;
            }
            // Upstream orders {2,2,1} give 3, {3,2} give 3, {4,4} give 5, and {5,5} stay at 5.
            strahler[c] = (mo == 0) ? 1 : Math.min(5, mo + (nm >= 2 ? 1 : 0));
        }
        return strahler;
    }

    /** One network edge: the cell path between two nodes + its Strahler order. */
    public static final class Edge {
        public final int id, fromCell, toCell; public final int[] cells; public final int strahler;
        Edge(int id, int from, int to, int[] cells, int s) {
            this.id = id; this.fromCell = from; this.toCell = to; this.cells = cells; this.strahler = s;
        }
    }

    /** Walk the network into nodes (sources / confluences / mouths) and edges
     *  (cell runs between nodes, capped at maxRun). Pure — no world access. */
    public static List<Edge> edgeWalk(boolean[] cells, int[] down, List<List<Integer>> up,
                                      int[] strahler, int nn, int maxRun) {
        boolean[] isNode = new boolean[nn];
        for (int c = 0; c < nn; c++) {
            if (!cells[c]) continue;
            List<Integer> ups = up.get(c);
            int nUps = ups == null ? 0 : ups.size();
            int t = down[c];
            boolean mouth = t < 0 || !cells[t];              // exits the bbox / leaves the network
            // A cell with exactly one upstream and a channel downstream is interior and starts no
            // edge.
            isNode[c] = nUps == 0 || nUps >= 2 || mouth;     // source | confluence | mouth
        }
        List<Edge> edges = new ArrayList<>();
        List<Integer> path = new ArrayList<>();
        // Every interior cell has one upstream, so it lies on exactly one walk from a node. A loop
        // with no node is never walked.
        for (int kc = 0; kc < nn; kc++) {
            if (!cells[kc] || !isNode[kc]) continue;
            int cur = kc, origin = kc, run = 0; path.clear(); path.add(kc);
            while (true) {
                int t = down[cur];
                // A mouth emits no edge of its own; a lone source that is also a mouth yields
                // none.
                if (t < 0 || !cells[t]) break;               // network exits the bbox / no channel downstream
                run++; path.add(t);
                boolean reached = isNode[t];
                // A long run is split every maxRun steps. A 20-step run with maxRun 8 becomes 8, 8
                // and 4, and consecutive pieces share the split cell.
                if (reached || run >= maxRun) {
                    int[] pc = new int[path.size()];
                    for (int i = 0; i < pc.length; i++) pc[i] = path.get(i);
                    // An edge takes its origin cell's order, and ids follow emission order.
                    edges.add(new Edge(edges.size(), origin, t, pc, strahler[origin]));
                    run = 0; origin = t; cur = t; path.clear(); path.add(t);
                    if (reached) break;
                } else cur = t;
            }
        }
        return edges;
    }
}
