package dev.sysator.worldgen;

import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class RiverNetwork {
    private final DensityFunction continents;
    private final DensityFunction erosion;
    private final DensityFunction ridges;
    final RiverConfig cfg;
    private final int tileBlocks;
    private final double corridorMax;
    private static final double SHELF_WOBBLE_ARC;
    private volatile GeologyField geology;
    private volatile TopologyField topology;
    private volatile TopologyConfig.LakeDials lakeD = TopologyConfig.LakeDials.EMPTY;
    private final HydroConstraint hydro;

    /** Fans a river mouth into 2 or 3 distributary arms, each a bowed polyline clipped to the given bounds. */
    private void emitDelta(Node a, Node b, double wA, double wB, List<double[]> segs, double minX, double maxX,
            double minZ, double maxZ) {
        FlowConfig fc = cfg.deep().bed().flow();
        ChannelConfig ch = cfg.deep().channel();
        double dx = b.px - a.px, dz = b.pz - a.pz; double len = Math.max(1.0, Math.hypot(dx, dz));
        int D1 = 2 + (h01(a.nx, a.nz, 59) < fc.deltaArms3() ? 1 : 0);
        // per-arm discharge fractions, normalised to sum to 1
        double[] f = new double[D1]; double fSum = 0.0;
        // Each raw share lies between 0.5 and 1.5 before normalising. For example, 0.7, 1.0 and
        // 1.3 sum to 3.0 and become about 0.23, 0.33 and 0.43.
        for (int i = 0; i < D1; i++) { f[i] = 0.5 + h01(a.nx * 3 + i, a.nz * 3 + i, 60); fSum += f[i]; }
        for (int i = 0; i < D1; i++) f[i] /= fSum;
        double AM = Math.min(areaRef(), a.A + 1.0);
        double wetM = wetLaw(AM, a.Aw, a.order); double depM = depthLaw(AM, a.Aw, a.order);
        // The length floor of 32 limits the slope on short links, and the clamp keeps reversed
        // water levels from giving a negative slope.
        double slope = Math.max(0.0, (wA - wB) / Math.max(32.0, len));
        int eid = (int) (hash(a.nx, a.nz, 47) & 0x7fffffffL);
        for (int i = 0; i < D1; i++) {
            // With two arms they fan to -1 and +1; with three, the middle arm (0) runs along the
            // trunk apart from jitter.
            double spread = D1 == 2 ? (i == 0 ? -1.0 : 1.0) : i - 1.0;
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
                for (int dir = 0; dir < 8; dir++) {
                    double ang = dir * (2.0 * Math.PI) / 8.0;
                    double tx = cx + Math.cos(ang) * step, tz = cz + Math.sin(ang) * step;
                    double tSeabed = macroYAt(tx, tz);
                    double drop = (cSeabed - tSeabed) / step;
                    // Wraps the heading change into [0, π]. Java's % can return a negative value,
                    // so 2π is added before the second modulo.
                    double turn = Math.abs(((ang - hd + Math.PI) % (2.0 * Math.PI) + 2.0 * Math.PI)
                            % (2.0 * Math.PI) - Math.PI);
                    double wobbleAlign = Math.cos(ang - wobbleHeading);
                    // A full reversal costs 0.35·π ≈ 1.1, so it wins only on a much steeper drop.
                    double score = drop - 0.35 * turn + 0.15 * wobbleAlign;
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
        double a = smooth(Math.max(0, Math.min(1, (macroYv - (h.waterY() + ld.islandHeadroom())) / 6.0)));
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
        long cellKey = ((long) Math.floorDiv(x, 256) << 32) ^ (Math.floorDiv(z, 256) & 0xFFFFFFFFL);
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
        long cellKey = ((long) Math.floorDiv(x, 256) << 32) ^ (Math.floorDiv(z, 256) & 0xFFFFFFFFL);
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

}
