package dev.sysator.worldgen;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.slf4j.Logger;

public final class RiverNetwork {
    private final DensityFunction continents;
    private final DensityFunction erosion;
    private final DensityFunction ridges;
    final RiverConfig cfg;
    private volatile GeologyField geology;
    private volatile TopologyField topology;
    private volatile TopologyConfig.LakeDials lakeD = TopologyConfig.LakeDials.EMPTY;
    private static final AtomicLong hydroAuditCalls;
    private static final AtomicLong hydroAuditFlagged;

    public record Hit(double dist, double wetHalf, double waterY, double bedY,
                      boolean lake, int order, double coverW, double classR, double slope,
                      double coverBed, double finD, double finW, double finWet, boolean finRelated,
                      double chanGnd, Hit second, int side, double bend, double braid) {
        public boolean hasGnd() { return !Double.isNaN(chanGnd); }
        public Hit withSecond(Hit s2) {
            return new Hit(dist, wetHalf, waterY, bedY, lake, order, coverW, classR, slope, coverBed, finD,
                finW, finWet, finRelated, chanGnd, s2, side, bend, braid);
        }
    }

    public record UnderHit(double dist, double wet, double waterY) {}

    private double reliefFromHit(int x, int z, Hit h, double macroOff, double hardRaw) {
        if (h == null) return macroOff;
        double macroYv = yFor(macroOff);
        double wet = h.wetHalf(), d = h.dist(), W = h.waterY();
        double shoreF = shoreFactor(h, macroYv, x, z, hardRaw);
        double rimW = h.coverW() > W ? h.coverW() : W;
        double rim = rimFor(rimW, shoreF);
        double hard = h.lake() ? 0.5 : hardRaw;
        // Soft ground widens the valley: hard = 0 gives 1.4 and hard = 1 gives 0.6.
        double widthMul = 1.0 + (0.5 - hard) * 0.8;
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
                double ramp = Math.min(Math.max(12.0, 4.0 * wallFuzz), warpSpan * 0.5);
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
        boolean subKeep = macroY - waterEff < 26.0;
        double clear = ch.wallShaveH();
        double span = h.wetHalf() + cfg.bank() * 0.5;
        boolean roofLegit = macroY - Math.max(h.waterY(), h.coverW()) >= 26.0;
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
        boolean roofWet = waterEff - h.bedY() >= 1.0;
        return new WallCol(allow, clearEff, waterEff, ch.wallFill(), subRule, subKeep, fillGate, roofWet);
    }

    /** Block override for the wall at height y: air where carved, stone where filled, null otherwise. */
    private BlockState wallBlockAt(WallCol wc, double surf, double macroY, int y, double density) {
        if (density > 0.0) {
            if (wc.subRule() && y > wc.waterEff() + 0.5) {
                if (wc.subKeep()) {
                    if (y <= macroY + 24.0) return AIR;
                } else if (wc.roofWet() && y <= wc.waterEff() + 6.0) {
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
    private static final Logger LOG;
    private static final BlockState AIR;
    private static final BlockState STONE;
    private static final BlockState DEEPSLATE;
    private static final BlockState ICE;
}
