package dev.sysator.worldgen;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orographic rainfall: moisture is picked up over open water and shed on
 * ascent along an upwind march. One on-demand walk per 256-block grid
 * point, with shared cells: the walk is deterministic, so two threads
 * racing on a shared key compute the same value.
 */
public final class ClimateField {
    /**
     * Rain is walked once per cell center at (c + 0.5) * 256.
     */
    static final int RAIN_CELL = 256;
    static final int MARCH_STEPS = 24;
    /**
     * An upwind march reaches MARCH_STEPS * MARCH_STEP = 24 * 128 = 3072 blocks.
     */
    static final double MARCH_STEP = 128.0;
    static final double CONV_BASE = 0.5;
    static final double CELL_ORO_FRAC = 0.5;
    static final double ORO_AMP = 1.0;

    private final TopologyField.MacroSurface macro;
    private final GeologyField geo;
    private final double seaLevel;
    private final TopologyConfig.ClimateDials cd;
    private final boolean enabled;

    /**
     * This is a direct-mapped per-thread cache of 1024 slots. A colliding key overwrites the slot.
     * Long.MIN_VALUE marks an empty slot.
     */
    private static final class RainCells {
        final long[] keys = new long[1024];
        final double[] vals = new double[1024];
        long quadKey = Long.MIN_VALUE;
        double qa, qb, qc, qd;

        RainCells() {
            Arrays.fill(keys, Long.MIN_VALUE);
        }
    }

    private final ThreadLocal<RainCells> cells = ThreadLocal.withInitial(RainCells::new);
    /**
     * Shared across threads, so a cell walked by one thread is reused by the others.
     */
    private final ConcurrentHashMap<Long, Double> cellShared = new ConcurrentHashMap<>();

    public ClimateField(TopologyField.MacroSurface macro, GeologyField geo,
                        int seaLevel, TopologyConfig.ClimateDials cd) {
        this.macro = macro;
        this.geo = geo;
        this.seaLevel = seaLevel;
        this.cd = cd;
        // Zero wind speed (bare geology fixtures) means no climate: the
        // dormant default is a neutral 0.5 everywhere rather than a marched nothing.
        this.enabled = geo != null && geo.config().wind().speedMax() > 0.0;
    }

    public boolean enabled() {
        return enabled;
    }

    public TopologyConfig.ClimateDials dials() {
        return cd;
    }

    /**
     * Continuous rainfall in [0,1]. Bilinear blend over four neighboring
     * cell walks.
     */
    public double rainAt(int x, int z) {
        // With climate disabled, this returns before touching geo, so a null geo is tolerated only
        // in that state.
        if (!enabled) return 0.5;
        // The 0.5 shift makes cell centers the sample points. For example, x = 384 gives gx = 1.0,
        // so cx0 = 1 and fx = 0, which lands exactly on cell 1's center.
        double gx = x / (double) RAIN_CELL - 0.5;
        double gz = z / (double) RAIN_CELL - 0.5;
        int cx0 = (int) Math.floor(gx);
        int cz0 = (int) Math.floor(gz);
        double fx = gx - cx0;
        double fz = gz - cz0;
        RainCells rc = cells.get();
        // The mask keeps a negative cz0 from sign-extending over cx0 in the high 32 bits.
        long qk = ((long) cx0 << 32) ^ (cz0 & 0xFFFFFFFFL);
        final double a, b, c, d;
        if (rc.quadKey == qk) {
            // Hot path: same quad as the last call, all four corners reused.
            a = rc.qa; b = rc.qb; c = rc.qc; d = rc.qd;
        } else {
            a = cellRain(rc, cx0, cz0);
            b = cellRain(rc, cx0 + 1, cz0);
            c = cellRain(rc, cx0, cz0 + 1);
            d = cellRain(rc, cx0 + 1, cz0 + 1);
            rc.qa = a; rc.qb = b; rc.qc = c; rc.qd = d;
            rc.quadKey = qk;
        }
        // a is at (cx0, cz0), b is one step in x, c is one step in z, and d is one step in both.
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
    }

    /**
     * Groundwater recharge in [0,1]: rainfall through the infiltration
     * chain (1 − hardness, karst passthrough) against the reference rate.
     */
    public double rechargeAt(int x, int z) {
        if (!enabled) return 0.5;
        int pi = geo.provinceAt(x, z);
        double infil;
        // A negative province index means no province, which gets a mid infiltration.
        if (pi < 0) {
            infil = 0.5;
        } else {
            GeologyConfig.ProvinceSpec p = geo.config().provinces().get(pi);
            // Infiltration is floored at 0.1, and karst scales it above 1. For example, hardness
            // 0.2 with karst gives 0.8 * 1.5 = 1.2.
            infil = Math.max(0.1, Math.min(1.0, 1.0 - p.hardness()))
                    * (p.karst() ? 1.5 : 1.0);
        }
        return Math.max(0.0, Math.min(1.0, rainAt(x, z) * infil / cd.infilRef()));
    }

    private double cellRain(RainCells rc, int cx, int cz) {
        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        // The mask relies on the slot arrays being 1024 long, a power of two.
        int slot = (int) (mix(key) & 1023);
        if (rc.keys[slot] == key) return rc.vals[slot];
        Double shared = cellShared.get(key);
        double v = shared != null ? shared : computeCell(cx, cz);
        // A racing thread may compute the same cell too. putIfAbsent keeps the first result, and
        // the local v equals it because the walk is deterministic.
        if (shared == null) cellShared.putIfAbsent(key, v);
        rc.keys[slot] = key;
        rc.vals[slot] = v;
        return v;
    }

    private double computeCell(int cx, int cz) {
        double x = (cx + 0.5) * RAIN_CELL;
        double z = (cz + 0.5) * RAIN_CELL;
        double[] w = geo.windAt((int) x, (int) z);
        double spd = Math.hypot(w[0], w[1]);
        // Zero wind returns neutral before the direction divide by spd.
        if (spd <= 0) return 0.5;
        double ux = w[0] / spd;
        double uz = w[1] / spd;

        // Macro surface heights along the upwind line, oldest first.
        double[] es = new double[MARCH_STEPS + 1];
        // es[0] is the farthest upwind sample, 3072 blocks out, and es[MARCH_STEPS] is the cell
        // center.
        for (int k = MARCH_STEPS; k >= 0; k--) {
            es[MARCH_STEPS - k] = macro.y(x - ux * k * MARCH_STEP, z - uz * k * MARCH_STEP);
        }

        double m = cd.rainBase();
        // Speed is floored at 0.2, so slow wind decays faster per step. For example, landDecay
        // 0.02 at speed 0.1 gives 0.1.
        double decay = cd.landDecay() / Math.max(spd, 0.2);
        for (int i = 1; i < es.length; i++) {
            if (es[i] < seaLevel) {
                m = Math.min(1.0, m + cd.oceanPickup());
            } else {
                double ascent = Math.max(0, es[i] - es[i - 1]);
                // Only rising steps shed. The ratio is capped at 1, so a step sheds at most
                // shedFrac of m.
                m -= cd.shedFrac() * m * Math.min(1.0, ascent / cd.oroRef());
                m *= 1.0 - decay;
            }
            m = Math.max(0.0, Math.min(1.0, m));
        }

        // Local orographic forcing from the last step's ascent, on a softer scale.
        double ascentHere = Math.max(0, es[es.length - 1] - es[es.length - 2]);
        // Full forcing is reached at half of oroRef's ascent.
        double forcing = Math.min(1.0, ascentHere / (cd.oroRef() * CELL_ORO_FRAC));
        // The multiplier spans 0.5 to 1.5 before the final clamp to [0,1].
        return Math.max(0.0, Math.min(1.0, m * (CONV_BASE + ORO_AMP * forcing)));
    }

    /**
     * Scrambles the packed key so neighboring cells spread over the slots.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0x9e3779b97f4a7c15L;
        z = (z ^ (z >>> 29)) * 0xbf58476d1ce4e5b9L;
        return z ^ (z >>> 32);
    }
}
