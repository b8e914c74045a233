package dev.sysator.worldgen;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

public final class RiverNetwork {

    final RiverConfig cfg;
    private final double corridorMax;
    /** Relative perpendicular placements tried at each snapped polyline node. */
    private static final double[] SNAP_CANDS;
    private volatile GeologyField geology;
    private volatile TopologyField topology;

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
                double vnQ = Math.min(1.0, Math.max(0.0, (Math.max(1.0, a.q) - 1.0) / (cfg.horizon() - 1)));
                aN = vnQ;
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
        double depA = Math.min(depthLaw(a.A, a.Aw, a.order) * cut, 1.0 * wetA);
        // Downstream node's own cut, or this edge's cut when the node has none.
        double cutB = cutNodeOf(b);
        if (Double.isNaN(cutB)) cutB = cut;
        double depB = Math.min(depthLaw(AB, AwB, orderB) * cutB, 1.0 * wetB);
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
                        double side = Math.min(macroYAt(px2 + perpX * 24, pz2 + perpZ * 24),
                                               macroYAt(px2 - perpX * 24, pz2 - perpZ * 24));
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
        double dM = dMac;
        double f1 = fb1;
        double f2 = fb2;
        double hEnv = hE;
        // Lateral offset from the base curve: enveloped meander wave, skew harmonic, and low-frequency wander.
        DoubleUnaryOperator off = t -> aSin * (1.0 + 0.35 * hEnv * Math.sin(2 * Math.PI * t))
                * (Math.sin(Math.PI * kHalf * t) + 0.35 * h2 * Math.sin(Math.PI * (kHalf + 1) * t))
                + aSin * sk * Math.sin(3 * Math.PI * kHalf * t)
                + dM * Math.sin(Math.PI * t) + f1 * Math.sin(2 * Math.PI * t) + f2 * Math.sin(4 * Math.PI * t);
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
                && h01(a.nx, a.nz, 227) < bd.braidChance() * coinScale()) {
            int kIsl = bd.braidWave() > 0.0 ? Math.max(1, (int) Math.round(polyLen / bd.braidWave())) : 1;
            double ph = h01(a.nx, a.nz, 228);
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
                    arches.add(new double[]{cx, cz, txv / tl, tzv / tl, halfSpan, halfWidth, deckY});
                }
            }
        }
    }
}
