/*
 * Builds drainage data for a heightfield sampled from a MacroSurface on a grid of cells, and
 * answers per-cell queries about basins, flow directions, upstream area, divides, trunks and river
 * mouths. Each query is keyed by a cell coordinate and served from a Flow window of
 * 2*marginCells+1 cells centred on that coordinate. The window is built on first use and kept in a
 * small access-ordered cache. A Flow computes raw heights, then a priority-flood watershed
 * labelling with slightly filled heights, then steepest-descent directions on the filled heights,
 * then upstream cell counts, and derives each basin's lowest exit height lazily. When the
 * configured trunk area threshold is not positive, every query returns a neutral default without
 * building a window.
 */
package dev.sysator.worldgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

public final class ContinentalGraph {

    /**
     * Height source; y is sampled at block coordinates, i.e. cell coordinate times cellBlocks.
     */
    @FunctionalInterface
    public interface MacroSurface {
        double y(double x, double z);
    }

    public enum TerminusKind { OCEAN, ENDORHEIC }

    /**
     * Label shared by every at-or-below-sea region that touches its window's rim; packBasin
     * refuses to produce it, so it never clashes with a real basin.
     */
    public static final long OCEAN_BASIN_ID = 0L;

    /**
     * Added to each coordinate so that coordinates within about ±2^20 pack as non-negative halves;
     * packCoord(0, 0) holds 1048576 in both the high and the low 32 bits.
     */
    private static final long PACK_OFFSET = 1_048_576L;

    /**
     * cx goes to the high 32 bits and cz to the low 32 bits; within the offset range the high half
     * dominates, so comparing packed keys orders cells by cx, then by cz.
     */
    private static long packCoord(int cx, int cz) {
        return ((cx + PACK_OFFSET) << 32) | ((cz + PACK_OFFSET) & 0xFFFFFFFFL);
    }

    /** Basin id packed from the absolute cell coordinates. */
    public static long packBasin(int cx, int cz) {
        // packCoord yields 0 only for cx = cz = -1048576.
        long v = packCoord(cx, cz);
        if (v == OCEAN_BASIN_ID)
            throw new IllegalStateException("packed basin id collided with the OCEAN sentinel (cx/cz out of range): " + cx + "," + cz);
        return v;
    }

    /**
     * Reverses packCoord, e.g. unpackBasinCx(packBasin(3, -2)) is 3.
     */
    public static int unpackBasinCx(long basinId) { return (int) ((basinId >>> 32) - PACK_OFFSET); }
    public static int unpackBasinCz(long basinId) { return (int) ((basinId & 0xFFFFFFFFL) - PACK_OFFSET); }

    // Numbers the core's border cells clockwise from the top edge (interior cells get -1).
    private static int borderIndex(int li, int lj, int coreN) {
        // With coreN = 16 each of the 60 border cells gets a distinct index: the top row gets
        // 0..15, the right column 16..30, the bottom row 31..45 and the left column 46..59, which
        // is why BORDER_INDEX_INV has 4*(TILE_CORE-1) slots.
        boolean top = lj == 0, bottom = lj == coreN - 1, left = li == 0, right = li == coreN - 1;
        if (!top && !bottom && !left && !right) return -1;
        if (top) return li;
        if (right) return (coreN - 1) + lj;
        if (bottom) return 2 * (coreN - 1) + (coreN - 1 - li);
        return 3 * (coreN - 1) + (coreN - 1 - lj);
    }

    /**
     * Used only to lay out border indices; query windows are sized by marginCells instead.
     */
    private static final int TILE_CORE = 16;

    /**
     * Border index of the core cell reached by stepping from the core's middle toward direction d;
     * filled in the static block.
     */
    private static final int[] BORDER_INDEX = new int[8];
    /**
     * Inverse of BORDER_INDEX; slots that no direction uses stay -1.
     */
    private static final int[] BORDER_INDEX_INV = new int[4 * (TILE_CORE - 1)];
    /**
     * Squared ratio of cellBlocks to subBlocks, used to scale cell counts in inflowArea; 16 and 4
     * give 16.
     */
    private final double areaUnitRPerC;

    private final MacroSurface macro;
    private final int cell;

    /**
     * Drainage arrays for one window, stored row-major so that cell (cx0+i, cz0+j) is at j*n+i;
     * only the spill caches are filled after construction, under this object's monitor.
     */
    static final class Flow {
        final int cx0, cz0, n, cell;
        final double sea;
        /**
         * Hf is H after the priority flood, raised in FILL_EPS steps where the flood crosses flat
         * or lower ground; directions, accumulation and spill barriers all read Hf.
         */
        final double[] H, Hf;
        /**
         * Basin id per cell: OCEAN_BASIN_ID for rim-connected water, otherwise the packed
         * coordinate of the seed cell whose flood reached the cell.
         */
        final long[] label;
        /**
         * Index into DX8/DZ8, or negative for no outflow: -9 on the rim, -2 below sea, -1 when no
         * neighbour is lower.
         */
        final int[] dirs;
        /**
         * Number of window cells draining through each cell, the cell itself included.
         */
        final double[] A;
        private java.util.Map<Long, Double> spillCache;
        private java.util.Set<Long> rimOpenCache;

        Flow(MacroSurface macro, int cx0, int cz0, int n, int cell, double sea) {
            this.cx0 = cx0;
            this.cz0 = cz0;
            this.n = n;
            this.cell = cell;
            this.sea = sea;
            this.H = new double[n * n];
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    // Casting before multiplying keeps large cell coordinates times cell out of
                    // int overflow.
                    this.H[j * n + i] = macro.y((double) (cx0 + i) * cell, (double) (cz0 + j) * cell);
                }
            }
            this.Hf = new double[n * n];
            this.label = new long[n * n];
            // d8 and accumUncapped read Hf, so watershedFill has to run first.
            watershedFill(this.H, this.Hf, this.label, n, cx0, cz0, sea);
            this.dirs = d8(this.Hf, n, sea);
            this.A = accumUncapped(this.Hf, this.dirs, n);
        }

        int idx(int cx, int cz) {
            int i = cx - cx0, j = cz - cz0;
            if (i < 0 || i >= n || j < 0 || j >= n) throw new IllegalArgumentException("coordinate outside this Flow's window");
            return j * n + i;
        }

        boolean inWindow(int cx, int cz) {
            int i = cx - cx0, j = cz - cz0;
            return i >= 0 && i < n && j >= 0 && j < n;
        }

        boolean isOceanBasin(long basinId) {
            // A non-zero id is unpacked to its seed cell and the raw height there decides, so an
            // enclosed below-sea lake counts as ocean and a land seed does not; idx throws if the
            // seed lies outside this window.
            if (basinId == OCEAN_BASIN_ID) return true;
            int cx = unpackBasinCx(basinId), cz = unpackBasinCz(basinId);
            return H[idx(cx, cz)] <= sea;
        }

        private void buildSpill() {
            // Each interior cell offers its label a crossing to every differently labelled
            // neighbour at the higher of the two filled heights (5 and 7 give 7), and the smallest
            // crossing per label is kept. Labels that own any rim cell are recorded as open
            // instead.
            var spill = new java.util.LinkedHashMap<Long, Double>();
            var rimOpen = new java.util.HashSet<Long>();
            for (int c = 0; c < n * n; c++) {
                int ci = c % n, cj = c / n;
                long lab = label[c];
                boolean onBorder = ci == 0 || ci == n - 1 || cj == 0 || cj == n - 1;
                if (onBorder) {
                    rimOpen.add(lab);
                    continue;
                }
                double hc = Hf[c];
                for (int k = 0; k < 8; k++) {
                    int ni = ci + TopologyField.DX8[k], nj = cj + TopologyField.DZ8[k];
                    if (ni < 0 || ni >= n || nj < 0 || nj >= n) continue;
                    int c2 = nj * n + ni;
                    if (label[c2] == lab) continue;
                    double b = Math.max(hc, Hf[c2]);
                    Double cur = spill.get(lab);
                    if (cur == null || b < cur) spill.put(lab, b);
                }
            }
            this.spillCache = spill;
            this.rimOpenCache = rimOpen;
        }

        /**
         * Synchronized so that the lazy build runs once and both caches are visible together.
         * Infinity means no finite exit level: an ocean id, a rim-open label, or a label with no
         * recorded crossing.
         */
        synchronized double pourLevel(long basinId) {
            if (basinId == OCEAN_BASIN_ID) return Double.POSITIVE_INFINITY;
            if (spillCache == null) buildSpill();
            if (rimOpenCache.contains(basinId)) return Double.POSITIVE_INFINITY;
            Double v = spillCache.get(basinId);
            return v == null ? Double.POSITIVE_INFINITY : v;
        }

        boolean isTrunk(int cx, int cz, double trunkAreaMin) {
            int c = idx(cx, cz);
            return H[c] > sea && A[c] >= trunkAreaMin;
        }

        /**
         * Rim cells compare only against neighbours inside the window.
         */
        boolean isDivide(int cx, int cz) {
            int c = idx(cx, cz), ci = c % n, cj = c / n;
            long lbl = label[c];
            for (int k = 0; k < 8; k++) {
                int ni = ci + TopologyField.DX8[k], nj = cj + TopologyField.DZ8[k];
                if (ni < 0 || ni >= n || nj < 0 || nj >= n) continue;
                if (label[nj * n + ni] != lbl) return true;
            }
            return false;
        }

        /**
         * Keeps interior land cells at or above the area threshold whose steepest-descent
         * neighbour is at or below sea, and returns them in block coordinates. The sea parameter
         * shadows the field.
         */
        List<int[]> mouths(double sea, int cellBlocks, double trunkAreaMin) {
            var out = new ArrayList<int[]>();
            for (int cj = 1; cj < n - 1; cj++) {
                for (int ci = 1; ci < n - 1; ci++) {
                    int c = cj * n + ci;
                    if (H[c] <= sea) continue;
                    if (A[c] < trunkAreaMin) continue;
                    int d = dirs[c];
                    if (d < 0) continue;
                    int ni = ci + TopologyField.DX8[d], nj = cj + TopologyField.DZ8[d];
                    int nc = nj * n + ni;
                    if (H[nc] <= sea) out.add(new int[]{(cx0 + ci) * cellBlocks, (cz0 + cj) * cellBlocks});
                }
            }
            return out;
        }
    }

    private final double sea;
    private final ContinentalConfig cfg;
    /**
     * Guards tiles; an access-ordered LinkedHashMap reorders itself on get, so reads need the lock
     * too.
     */
    private final Object lock = new Object();
    /**
     * The true flag selects access order, and removeEldestEntry drops the least recently used
     * window once a put makes the size 49, so at most 48 windows are kept.
     */
    private final java.util.LinkedHashMap<Long, Flow> tiles = new java.util.LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Long, Flow> e) {
            return size() > 48;
        }
    };

    public ContinentalGraph(long seed, MacroSurface macro, int cellBlocks, int subBlocks, double seaLevel, ContinentalConfig cfg) {
        this.macro = macro;
        this.cell = cellBlocks;
        this.sea = seaLevel;
        this.cfg = cfg;
        double ratio = (double) cellBlocks / subBlocks;
        this.areaUnitRPerC = ratio * ratio;
    }

    public boolean enabled() {
        return cfg.trunkAreaMin() > 0.0;
    }

    public int cellBlocks() {
        return cell;
    }

    public ContinentalConfig config() {
        return cfg;
    }

    private static long tileKey(int tx, int tz) {
        return ((long) tx << 32) | (tz & 0xFFFFFFFFL);
    }

    /**
     * cx0 = tx - m with n = 2m+1 puts (tx, tz) at local (m, m); m = 3 gives a 7x7 window from tx-3
     * to tx+3. The Flow is built while the lock is held, so concurrent callers wait instead of
     * building it twice.
     */
    private Flow tileFlow(int tx, int tz) {
        long key = tileKey(tx, tz);
        synchronized (lock) {
            Flow f = tiles.get(key);
            if (f == null) {
                int m = cfg.marginCells();
                f = new Flow(macro, tx - m, tz - m, 2 * m + 1, cell, sea);
                tiles.put(key, f);
            }
            return f;
        }
    }

    /**
     * i is a border index, and only the 8 slots in BORDER_INDEX_INV map to a direction. The result
     * is the neighbour's scaled area only when the neighbour's steepest descent points straight
     * back: for the slot of (dx, dz) = (1, 0), the cell at tx+1 must flow in direction (-1, 0).
     */
    public double inflowArea(int tx, int tz, int i) {
        if (!enabled()) return 0;
        Flow f = tileFlow(tx, tz);
        int d = (i >= 0 && i < BORDER_INDEX_INV.length) ? BORDER_INDEX_INV[i] : -1;
        if (d < 0) return 0;
        int nx = tx + TopologyField.DX8[d], nz = tz + TopologyField.DZ8[d];
        if (!f.inWindow(nx, nz)) return 0;
        int nc = f.idx(nx, nz), nd = f.dirs[nc];
        if (nd < 0) return 0;
        if (!(TopologyField.DX8[nd] == -TopologyField.DX8[d] && TopologyField.DZ8[nd] == -TopologyField.DZ8[d])) return 0;
        return f.A[nc] * areaUnitRPerC;
    }

    /**
     * Reports the centre cell's direction only to the slot that direction maps to, and -1 to every
     * other i.
     */
    public int outletDir(int tx, int tz, int i) {
        if (!enabled()) return -1;
        Flow f = tileFlow(tx, tz);
        int d = f.dirs[f.idx(tx, tz)];
        if (d < 0) return -1;
        return BORDER_INDEX[d] == i ? d : -1;
    }

    /**
     * i is not used; the result is the label of the window's centre cell.
     */
    public long basinId(int tx, int tz, int i) {
        if (!enabled()) return OCEAN_BASIN_ID;
        Flow f = tileFlow(tx, tz);
        return f.label[f.idx(tx, tz)];
    }

    public TerminusKind terminusKind(int tx, int tz, int i) {
        if (!enabled()) return TerminusKind.OCEAN;
        Flow f = tileFlow(tx, tz);
        long bid = f.label[f.idx(tx, tz)];
        // A basin that reaches the window rim drains out of it (pourLevel reports it open), so it
        // is not endorheic.
        return f.isOceanBasin(bid) || f.pourLevel(bid) == Double.POSITIVE_INFINITY
                ? TerminusKind.OCEAN : TerminusKind.ENDORHEIC;
    }

    /**
     * Consults the window centred on the id's seed cell; if the id is not a label there, no
     * crossing is found and the result is infinity.
     */
    public double pourLevel(long basinId) {
        if (!enabled() || basinId == OCEAN_BASIN_ID) return Double.POSITIVE_INFINITY;
        int cx = unpackBasinCx(basinId), cz = unpackBasinCz(basinId);
        return tileFlow(cx, cz).pourLevel(basinId);
    }

    public boolean isDivide(int cx, int cz) {
        if (!enabled()) return false;
        return tileFlow(cx, cz).isDivide(cx, cz);
    }

    public boolean isTrunk(int cx, int cz) {
        if (!enabled()) return false;
        return tileFlow(cx, cz).isTrunk(cx, cz, cfg.trunkAreaMin());
    }

    public List<int[]> mouthsNear(int cx, int cz) {
        if (!enabled()) return List.of();
        return tileFlow(cx, cz).mouths(sea, cell, cfg.trunkAreaMin());
    }

    /**
     * Flood-fills each 8-connected group of at-or-below-sea cells with an explicit stack, where
     * comp records the group's starting cell so that each cell is pushed once. Land cells keep
     * NO_OCEAN_LABEL.
     */
    private static long[] oceanLabels(double[] H, int n, int cx0, int cz0, double sea) {
        long[] lbl = new long[n * n];
        Arrays.fill(lbl, NO_OCEAN_LABEL);
        int[] comp = new int[n * n];
        Arrays.fill(comp, -1);
        int[] stack = new int[n * n];
        int[] cells = new int[n * n];
        for (int start = 0; start < n * n; start++) {
            if (H[start] > sea || comp[start] >= 0) continue;
            int sp = 0, nc = 0;
            stack[sp++] = start;
            comp[start] = start;
            cells[nc++] = start;
            boolean touchesRim = false;
            // The minimum packed key picks the smallest cx, then cz, so the group's id does not
            // depend on which cell started the fill.
            long best = Long.MAX_VALUE;
            int bestCx = 0, bestCz = 0;
            while (sp > 0) {
                int c = stack[--sp], ci = c % n, cj = c / n;
                if (ci == 0 || ci == n - 1 || cj == 0 || cj == n - 1) touchesRim = true;
                long key = packCoord(cx0 + ci, cz0 + cj);
                if (key < best) {
                    best = key;
                    bestCx = cx0 + ci;
                    bestCz = cz0 + cj;
                }
                for (int k = 0; k < 8; k++) {
                    int ni = ci + TopologyField.DX8[k], nj = cj + TopologyField.DZ8[k];
                    if (ni < 0 || ni >= n || nj < 0 || nj >= n) continue;
                    int c2 = nj * n + ni;
                    if (H[c2] <= sea && comp[c2] < 0) {
                        comp[c2] = start;
                        stack[sp++] = c2;
                        cells[nc++] = c2;
                    }
                }
            }
            // Water that reaches the rim collapses into OCEAN_BASIN_ID; an enclosed group takes
            // the id of its representative cell.
            long shared = touchesRim ? OCEAN_BASIN_ID : packBasin(bestCx, bestCz);
            for (int q = 0; q < nc; q++) lbl[cells[q]] = shared;
        }
        return lbl;
    }

    private static void watershedFill(double[] H, double[] Hf, long[] label, int n, int cx0, int cz0, double sea) {
        System.arraycopy(H, 0, Hf, 0, n * n);
        boolean[] seen = new boolean[n * n];
        long[] oceanLabel = oceanLabels(H, n, cx0, cz0, sea);
        // Entries are {height, packed coordinate, index}; breaking height ties by packed
        // coordinate makes the flood order, and so the labels, independent of insertion order.
        PriorityQueue<double[]> heap = new PriorityQueue<>((a, b) -> {
            int c = Double.compare(a[0], b[0]);
            return c != 0 ? c : Double.compare(a[1], b[1]);
        });
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int c = j * n + i;
                // Seeds every rim cell and every at-or-below-sea cell.
                if (i == 0 || i == n - 1 || j == 0 || j == n - 1 || H[c] <= sea) {
                    seedWatershed(H, label, seen, heap, n, cx0, cz0, i, j, oceanLabel);
                }
            }
        }
        // Remaining interior cells with no strictly lower neighbour are seeded with their own
        // labels, so each cell of a flat floor starts its own basin.
        for (int j = 1; j < n - 1; j++) {
            for (int i = 1; i < n - 1; i++) {
                int c = j * n + i;
                if (seen[c]) continue;
                double h = H[c];
                boolean isMin = true;
                for (int k = 0; k < 8 && isMin; k++) {
                    int ni = i + TopologyField.DX8[k], nj = j + TopologyField.DZ8[k];
                    if (H[nj * n + ni] < h) isMin = false;
                }
                if (isMin) seedWatershed(H, label, seen, heap, n, cx0, cz0, i, j, oceanLabel);
            }
        }
        // Always expands the lowest queued cell; an unseen neighbour takes its label, so each cell
        // joins the seed whose front reaches it first in height order.
        while (!heap.isEmpty()) {
            double[] top = heap.poll();
            double f = top[0];
            int c = (int) top[2];
            int ci = c % n, cj = c / n;
            long lbl = label[c];
            for (int k = 0; k < 8; k++) {
                int ni = ci + TopologyField.DX8[k], nj = cj + TopologyField.DZ8[k];
                if (ni < 0 || ni >= n || nj < 0 || nj >= n) continue;
                int c2 = nj * n + ni;
                if (seen[c2]) continue;
                seen[c2] = true;
                // A neighbour at or below the popped level is lifted just above it: popped at 10,
                // a neighbour at 9.5 becomes 10.000001, while one at 12 stays 12.
                double nv = H[c2] <= f ? f + FILL_EPS : H[c2];
                Hf[c2] = nv;
                label[c2] = lbl;
                heap.add(new double[]{nv, packCoord(cx0 + ni, cz0 + nj), c2});
            }
        }
    }

    /**
     * A water cell takes its ocean-group label; a land seed takes its own packed coordinate.
     */
    private static void seedWatershed(double[] H, long[] label, boolean[] seen, PriorityQueue<double[]> heap, int n, int cx0, int cz0, int i, int j, long[] oceanLabel) {
        int c = j * n + i;
        int wx = cx0 + i, wz = cz0 + j;
        long lbl = oceanLabel[c] != NO_OCEAN_LABEL ? oceanLabel[c] : packBasin(wx, wz);
        label[c] = lbl;
        seen[c] = true;
        heap.add(new double[]{H[c], packCoord(wx, wz), c});
    }

    private static final double FILL_EPS = 1e-6;
    private static final long NO_OCEAN_LABEL = Long.MIN_VALUE;

    private static int[] d8(double[] H, int n, double sea) {
        int[] dirs = new int[n * n];
        Arrays.fill(dirs, -9);
        for (int j = 1; j < n - 1; j++) {
            for (int i = 1; i < n - 1; i++) {
                int c = j * n + i;
                if (H[c] < sea) {
                    dirs[c] = -2;
                    continue;
                }
                int bd = -1;
                // bs starts at 0, so only strictly lower neighbours qualify, and on equal slopes
                // the first k found wins.
                double bs = 0;
                for (int k = 0; k < 8; k++) {
                    int nb = c + TopologyField.DZ8[k] * n + TopologyField.DX8[k];
                    double s = (H[c] - H[nb]) / DIST8[k];
                    if (s > bs) {
                        bs = s;
                        bd = k;
                    }
                }
                dirs[c] = bd;
            }
        }
        return dirs;
    }

    private static double[] accumUncapped(double[] Hf, int[] dirs, int n) {
        int total = n * n;
        Integer[] order = new Integer[total];
        for (int c = 0; c < total; c++) order[c] = c;
        // Processes cells from high to low filled height; because every direction points to a
        // strictly lower Hf, a cell's total is complete before it passes that total downstream.
        Arrays.sort(order, (a, b) -> {
            int c = Double.compare(Hf[b], Hf[a]);
            return c != 0 ? c : Integer.compare(a, b);
        });
        double[] A = new double[total];
        // Each cell counts itself; two headwater cells draining into a third give that cell 3.
        Arrays.fill(A, 1.0);
        for (int boxed : order) {
            int c = boxed, d = dirs[c];
            if (d < 0) continue;
            // Needs no bounds check, because only interior cells have non-negative directions.
            A[c + TopologyField.DZ8[d] * n + TopologyField.DX8[d]] += A[c];
        }
        return A;
    }

    /**
     * Step length per direction, which turns a height drop into a slope in d8.
     */
    private static final double[] DIST8 = new double[8];

    static {
        // mid = 8, so a direction with dx = 1 and dz = 0 lands at (15, 8), border index 23, and
        // one with dx = 0 and dz = -1 lands at (8, 0), index 8.
        int mid = TILE_CORE / 2;
        for (int d = 0; d < 8; d++) {
            int dx = TopologyField.DX8[d], dz = TopologyField.DZ8[d];
            int li = dx < 0 ? 0 : (dx > 0 ? TILE_CORE - 1 : mid);
            int lj = dz < 0 ? 0 : (dz > 0 ? TILE_CORE - 1 : mid);
            BORDER_INDEX[d] = borderIndex(li, lj, TILE_CORE);
        }
        // Slots not hit by any direction stay -1, so inflowArea returns 0 for them.
        Arrays.fill(BORDER_INDEX_INV, -1);
        for (int d = 0; d < 8; d++) BORDER_INDEX_INV[BORDER_INDEX[d]] = d;
        for (int k = 0; k < 8; k++) DIST8[k] = Math.hypot(TopologyField.DX8[k], TopologyField.DZ8[k]);
    }
}
