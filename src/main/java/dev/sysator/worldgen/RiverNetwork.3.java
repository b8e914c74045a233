package dev.sysator.worldgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public final class RiverNetwork {
    final RiverConfig cfg;
    private volatile GeologyField geology;
    private volatile TopologyField topology;
    private volatile ClimateField climate;
    private volatile TopologyConfig.LakeDials lakeD = TopologyConfig.LakeDials.EMPTY;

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
            java.util.function.BiFunction<Integer, Integer, Node> get,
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
                    emitTermFan(n, segs, 232, true, tileMinX, tileMaxX, tileMinZ, tileMaxZ);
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
            java.util.function.BiFunction<Integer, Integer, Node> get,
            double tileMinX, double tileMaxX, double tileMinZ, double tileMaxZ) {
        double bore = cfg.deep().tunnelRadius() * (1.3 + 0.6 * h01(n.nx, n.nz, 231));
        double drop = 18.0 + 14.0 * h01(n.nx + 1, n.nz + 1, 231);
        double ang = h01(n.nx + 2, n.nz + 2, 231) * 6.2832;
        double fx = n.px + Math.cos(ang) * 16, fz = n.pz + Math.sin(ang) * 16;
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
        int nSteps = Math.max(2, (int) Math.ceil(80.0 / cfg.deep().channel().step()));
        for (int i = 0; i < branches; i++) {
            // Two branches sit at -1 and +1. Three sit at -1, 0 and +1, so the middle one follows
            // the inflow line.
            double spread = branches == 2 ? (i == 0 ? -1.0 : 1.0) : i - 1.0;
            double jit = (h01(n.nx * 7 + i, n.nz * 7 + i, salt) - 0.5) * 0.5;
            double ang = Math.toRadians(25.0) * (spread * 0.85 + jit);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // Rotates the inflow direction (ux, uz) by ang.
            double hx = ux * ca - uz * sa, hz = ux * sa + uz * ca;
            // Width scales with the square root of the share and widens 1.8x by the fan end. Depth
            // scales with share^0.4 and thins to 0.35 of that.
            double wetA2 = Math.max(1.2, wet0 * Math.sqrt(f[i]));
            double wetB2 = Math.max(1.2, wetA2 * 1.8);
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
            double bow = (h01(n.nx * 5 + i, n.nz * 5 + i, salt) - 0.5) * 2.0 * 80.0 * 0.1;
            double pX = -hz, pZ = hx;
            // Adding 1 + i gives each branch its own id, distinct from the base eid.
            int eid2 = (int) ((hash(n.nx, n.nz, 47) + 1L + i) & 0x7fffffffL);
            double prevX = n.px, prevZ = n.pz, prevW = wA, prevWet = wetA2, prevBed = wA - depA2;
            for (int s = 1; s <= nSteps; s++) {
                double tt = (double) s / nSteps;
                // sin(π t) is zero at both ends, so each branch starts at the leaf and ends on its
                // straight-line target.
                double o = bow * Math.sin(Math.PI * tt);
                double x = n.px + hx * 80.0 * tt + pX * o;
                double z = n.pz + hz * 80.0 * tt + pZ * o;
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
        double r = 80 * (0.2 + 0.2 * h01(n.nx, n.nz, 233));
        t.lakes.add(new double[] { n.px, n.pz, r, n.W, n.W - (3.0 + 3.0 * h01(n.nx + 1, n.nz + 1, 233)), n.order,
                h01(n.nx, n.nz, 23) * 6.2832, h01(n.nx, n.nz, 24) * 6.2832, h01(n.nx, n.nz, 25) * 6.2832 });
        emitTermFan(n, segs, 233, false, minX, maxX, minZ, maxZ);
    }

    private void emitTerminalLake(Node n, double r, Tile t, List<double[]> usegs,
            java.util.function.BiFunction<Integer, Integer, Node> get,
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
            java.util.function.BiFunction<Integer, Integer, Node> get,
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
}
