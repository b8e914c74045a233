/*
 * Computes river water levels along sampled paths and scales rill channel depth. solveEdge builds
 * a level array of nSteps + 1 entries between the fixed end levels wA and wB. It can snap the
 * interior to 4-block steps and report steep drops to a WaterfallRegistry. rillDepthAt scales a
 * base depth by length, wetness and slope factors. freeSurface fills a stepped level along a
 * ground line and pins a low-lying tail to endW. Every method is static, and no state is shared
 * between calls.
 */
package dev.sysator.worldgen;

import java.util.function.IntToDoubleFunction;

final class ProfileSolver {
    private ProfileSolver() {}

    // Manning channel-shape fitting
    static final double RILL_S_REF = 0.01;
    static final double RILL_S_MIN = 0.005;
    static final double RILL_L_MIN = 0.25;
    static final double RILL_L_REF = 0.5;
    static final double RILL_DEPTH_LO = 0.8;
    static final double RILL_DEPTH_HI = 2.0;
    static double[] solveEdge(double wA, double wB, int nSteps, IntToDoubleFunction groundAt,
            IntToDoubleFunction xAt, IntToDoubleFunction zAt,
            double profileFree, double profileDropMax, boolean cascade,
            double descentLimit, long edgeId, WaterfallRegistry reg) {
        double[] w = new double[nSteps + 1];
        w[0] = wA;
        if (profileDropMax > 0.0) {
            for (int i = 1; i < nSteps; i++) {
                double t = (double) i / nSteps;
                double wLin = wA + (wB - wA) * t;
                // When profileDropMax is positive, each interior vertex is at most the previous
                // level and at least wB. It is also pulled up to the higher of ground minus
                // profileFree and the straight line minus profileDropMax.
                w[i] = Math.max(wB, Math.min(w[i - 1],
                        Math.max(groundAt.applyAsDouble(i) - profileFree, wLin - profileDropMax)));
            }
        } else {
            for (int i = 1; i < nSteps; i++) w[i] = wA + (wB - wA) * ((double) i / nSteps);
        }
        w[nSteps] = wB;
        if (cascade) {
            // Interior levels snap down onto a 4-block grid anchored at floor(wB); for example,
            // with wB = 62.3 and w[i] = 69.5, qz = 62 and floor(7.5 / 4) = 1, giving 66.
            double qz = Math.floor(wB);
            for (int i = 1; i < nSteps; i++) w[i] = qz + Math.floor((w[i] - qz) / 4.0) * 4.0;
        }
        // Every segment, including the last one into wB, whose drop exceeds descentLimit is
        // registered at its upper vertex's position and level.
        if (reg != null && descentLimit > 0.0) {
            for (int i = 1; i <= nSteps; i++) {
                double drop = w[i - 1] - w[i];
                if (drop > descentLimit) {
                    reg.register(edgeId, i - 1, xAt.applyAsDouble(i - 1), zAt.applyAsDouble(i - 1),
                            w[i - 1], drop);
                }
            }
        }
        for (int i = 1; i < nSteps; i++) {
            // This is checked only when assertions are enabled, and it allows a rise of up to
            // 1.0e-6 for rounding.
            assert w[i] <= w[i - 1] + 1.0e-6 : "ProfileSolver invariant 5 violated at vertex " + i;
        }
        return w;
    }

    static double rillDepthAt(double cum, double tot, double wet, double rillWet,
            double rillDepth, double slope, double manning) {
        // A non-positive manning returns rillDepth unchanged; manning = 1 returns rillDepth times
        // the full shape factor.
        if (manning <= 0.0) return rillDepth;
        double lf = Math.max(RILL_L_MIN, cum / Math.max(1.0e-9, tot)) / RILL_L_REF;
        double wf = Math.pow(rillWet / Math.max(1.0e-6, wet), 0.6);
        double sf = Math.pow(RILL_S_REF / Math.max(RILL_S_MIN, slope), 0.3);
        // For example, with cum / tot = 1, rillWet equal to wet and slope = 0.01, lf = 2, wf = 1
        // and sf = 1. Shape is then 2, so manning = 0.5 gives 1.5 times rillDepth.
        double shape = Math.max(RILL_DEPTH_LO, Math.min(RILL_DEPTH_HI, lf * wf * sf));
        return rillDepth * (1.0 + manning * (shape - 1.0));
    }

    // returns {bw, cut}: bw = start of the tail pinned to endW (n if none),
    // cut = first index before bw whose level is below endW (n if none)
    static int[] freeSurface(double[] g, double[] cum, int n, double endW, double free,
            double poolRun, double bwRun, double bwLift, double[] w) {
        int bw = n - 1;
        // bw steps back from n - 1 while the preceding ground lies below endW, is no more than
        // bwLift under it, and is within bwRun of the last sample.
        while (bw > 0 && g[bw - 1] < endW && endW - g[bw - 1] <= bwLift
                && cum[n - 1] - cum[bw - 1] <= bwRun) {
            bw--;
        }
        // The level starts at floor(g[0] - free) and can only fall. It drops to floor(g[i] - free)
        // when the ground goes below it or, if poolRun is positive, after a run longer than
        // poolRun. run resets only when the level actually drops.
        double level = Math.floor(g[0] - free);
        double run = 0.0;
        w[0] = level;
        for (int i = 1; i < n; i++) {
            run += cum[i] - cum[i - 1];
            double gf = g[i] - free;
            if (gf < level || poolRun > 0.0 && run > poolRun) {
                double nl = Math.min(level, Math.floor(gf));
                if (nl < level) { level = nl; run = 0.0; }
            }
            w[i] = level;
        }
        if (bw < n - 1) {
            for (int i = bw; i < n; i++) w[i] = endW;
        } else {
            // An unmoved bw is reported as n, meaning there is no pinned tail.
            bw = n;
        }
        int cut = n;
        // Only the part before the pinned tail is searched, because the tail itself equals endW.
        for (int i = 0; i < Math.min(bw, n); i++) {
            if (w[i] < endW) {
                cut = i;
                break;
            }
        }
        return new int[] {bw, cut};
    }
}
