package dev.sysator.worldgen;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The geology query surface: provinces, per-column geology, strata, orogenic lift and plate wind.
 *
 * <ul>
 *   <li><b>Provinces</b> partition the world by Voronoi region of the configured cell size: the
 *       region's id picks a province by weight.</li>
 *   <li><b>Geology</b> is derived from the province, the {@link RiverNetwork} (channel distance,
 *       slope, order) and the climate (temperature, humidity). Alluvium is chosen purely from where
 *       the channels are.</li>
 *   <li><b>Strata</b> are per-column, per-depth bedrock bands anchored to {@link GeoHit#bedrockY()}
 *       and offset by a coarse-grid hashed dip.</li>
 * </ul>
 */
public final class GeologyField {

    private final long seed;
    private final RiverNetwork net;
    private final Climate.Sampler sampler;
    private final GeologyConfig cfg;
    /** Orogeny uplift source ({@link Plates}): lateral ramps around plate boundary cells. */
    private final Plates plates;
    /** Running province weight sums, for weighted selection by cell id. */
    private final int[] cumWeight;
    private final int totalWeight;

    private static final GeoHit NEUTRAL = new GeoHit(-1, GeoHit.Soil.LOAM, 0.5, 0.0, 0.5, false, 4, 60, 0);

    public GeologyField(long seed, RiverNetwork net, Climate.Sampler sampler, GeologyConfig cfg) {
        this.seed = seed;
        this.net = net;
        this.sampler = sampler;
        this.cfg = cfg;
        GeologyConfig.OrogenyDials o = cfg.orogeny();
        // The orogeny dials map onto Plates' parameters in this order (cell, salt, chance, lift, width,
        // foothill, oceanLift, trenchDepth, arcLift, riftChance, oceanCont, plateSpeed, convergeGain,
        // riftDepth, riftShoulder, transformLift); oceanCont is fixed at -0.19.
        this.plates = new Plates(seed, o.cell(), o.salt(), o.chance(),
                o.lift(), o.width(), o.foothill(), o.oceanLift(), o.trenchDepth(), o.arcLift(), o.riftChance(),
                TerrainField.OCEAN_CONT, o.plateSpeed(), o.convergeGain(), o.riftDepth(), o.riftShoulder(), o.transformLift());
        int n = cfg.provinces().size();
        this.cumWeight = new int[n];
        int acc = 0;
        for (int i = 0; i < n; i++) {
            acc += cfg.provinces().get(i).weight();
            cumWeight[i] = acc;
        }
        this.totalWeight = acc;
    }

    public GeologyConfig config() { return cfg; }

    public int provinceCount() { return cfg.provinces().size(); }

    public GeologyConfig.ProvinceSpec province(int i) { return cfg.provinces().get(i); }

    /**
     * Large-scale orogenic lift, in blocks, for the column at world ({@code x},{@code z}). Delegates to
     * the {@link Plates} plate-boundary map; {@code c} is the continentalness, used to fade the lift
     * between land and sea. 0 when the axis is off, the column sits off a boundary, or it lies in the
     * band between the land and sea fades. Signed: ranges uplift, trenches carve (see {@link Plates#lift}).
     * Memoised per thread, keyed by column and continentalness.
     */
    public double orogenyLift(int x, int z, double c) {
        // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
        // sign-extending over x: x=1, z=-1 gives 0x00000001_FFFFFFFF.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // Raw bits are compared, so the same column asked with a different continentalness misses
        // the memo and is recomputed.
        long cb = Double.doubleToRawLongBits(c);
        LiftMemo m = liftMemo.get();
        if (m.key == key && m.cBits == cb) return m.val;
        double v = plates.lift(x, z, c);
        m.key = key; m.cBits = cb; m.val = v;
        return v;
    }

    /** 1-entry per-thread memo for {@link #orogenyLift}. */
    private static final class LiftMemo { long key = Long.MIN_VALUE, cBits; double val; }
    private final ThreadLocal<LiftMemo> liftMemo = ThreadLocal.withInitial(LiftMemo::new);

    /**
     * Two-plate boundary probe. Returns {@code double[]{lift, convergence}}: the signed
     * {@link #orogenyLift} plus the {@link Plates#convergence} of the nearest two plates. The
     * convergence is {@link Double#NaN} when the plate-speed axis is off.
     */
    public double[] seaProbe(int x, int z, double c) {
        double lift = orogenyLift(x, z, c);
        // Callers must test for NaN before using the convergence, because no plate velocities
        // exist when plateSpeed ≤ 0.
        if (cfg.orogeny().plateSpeed() <= 0) return new double[] {lift, Double.NaN};
        double[] d = new double[2];
        long[] s = new long[2];
        plates.siteScan(x, z, d, s);
        // Ids are ordered lo→hi, as in Plates.lift, so the sign of the convergence matches the
        // sign the lift used.
        long lo = Math.min(s[0], s[1]);
        long hi = Math.max(s[0], s[1]);
        return new double[] {lift, plates.convergence(lo, hi)};
    }

    /** The plate (Voronoi-cell id) a column belongs to — the nearest site's cell under the drift warp.
     *  Equal values ⇒ same plate. */
    public long plateIdAt(int x, int z) {
        double[] d = new double[2];
        long[] s = new long[2];
        plates.siteScan(x, z, d, s);
        // s[0] is the nearest site, so every column in that site's warped Voronoi cell gets the
        // same id.
        return s[0];
    }

    /**
     * The wind a plate carries, as a pure function of its id: {@code double[]{vx, vz}}, its magnitude
     * drawn in {@code [speedMin, speedMax]} and its direction a global prevailing bearing (hashed with
     * {@code salt+2}) jittered by up to ±π·{@code angleSpread}. Zeros when the wind axis is off
     * ({@code speedMax ≤ 0}).
     */
    public double[] plateWindAt(long plateId) {
        GeologyConfig.WindDials w = cfg.wind();
        if (w.speedMax() <= 0) return new double[] {0.0, 0.0};
        // Hashes the fixed cell (0,0), so every plate shares one prevailing bearing and only the
        // jitter below differs.
        double prevail = hash01(0, 0, w.salt() + 2) * 2.0 * Math.PI;
        // Unpacks the id that siteScan packed. (int) keeps the low 32 bits, which recovers a
        // negative iz intact.
        int ix = (int) (plateId >> 32), iz = (int) plateId;
        // The jitter is (hash−0.5)·2π·angleSpread; angleSpread 0.25 gives at most ±π/4 around the
        // prevailing bearing.
        double ang = prevail + (hash01(ix, iz, w.salt()) - 0.5) * 2.0 * Math.PI * w.angleSpread();
        double spd = w.speedMin() + (w.speedMax() - w.speedMin()) * hash01(ix, iz, w.salt() + 1);
        return new double[] {Math.cos(ang) * spd, Math.sin(ang) * spd};
    }

    /**
     * The full wind a column feels = its plate wind + the jet stream ({@link #jetStream}).
     * {@code double[]{vx, vz}}.
     */
    public double[] windAt(int x, int z) {
        double[] w = plateWindAt(plateIdAt(x, z));
        double[] j = jetStream(x, z);
        // plateWindAt always returns a new array, so adding in place does not touch shared state.
        w[0] += j[0];
        w[1] += j[1];
        return w;
    }

    /** The jet-stream contribution to {@link #windAt}; currently always zero. */
    private double[] jetStream(int x, int z) {
        return new double[] {0.0, 0.0};
    }

    static final class Plates {
        private final long seed;
        private final int cell;
        private final int salt;
        private final int width;
        private final double chance;
        private final double liftAmt;
        private final double foothill;
        private final double oceanCont;
        // Plate-motion model: per-plate drift velocity; the relative velocity's component along the
        // site-gap bearing is the convergence each margin branch multiplies (> 0 closing, < 0 opening,
        // ≈ 0 transform shear).
        private final double oceanLift;
        private final double trenchDepth;
        private final double arcLift;
        private final double riftChance;
        private final double plateSpeed;
        private final double convergeGain;
        private final double riftDepth;
        private final double riftShoulder;
        private final double transformLift;
        /** Salt offset for the drift-velocity hashes. */
        static final int VEL_SALT = 128;

        Plates(long seed, int cell, int salt, double chance, double lift, int width, double foothill,
               double oceanLift, double trenchDepth, double arcLift, double riftChance,
               double oceanCont, double plateSpeed, double convergeGain,
               double riftDepth, double riftShoulder, double transformLift) {
            this.seed = seed; this.cell = cell; this.salt = salt; this.chance = chance;
            this.liftAmt = lift; this.width = width; this.foothill = foothill;
            this.oceanCont = oceanCont; this.oceanLift = oceanLift; this.trenchDepth = trenchDepth;
            this.arcLift = arcLift; this.riftChance = riftChance; this.plateSpeed = plateSpeed;
            this.convergeGain = convergeGain; this.riftDepth = riftDepth;
            this.riftShoulder = riftShoulder; this.transformLift = transformLift;
        }

        double hash01(int a, int b, int s) {
            long h = mix(seed ^ (((long) a << 32) ^ (b & 0xFFFFFFFFL) ^ ((long) s << 17)));
            // Uses the top 53 bits of the mixed hash, giving a double evenly spaced in [0,1).
            return (h >>> 11) * 0x1.0p-53;
        }
        static long mix(long z) {
            z = (z ^ (z >>> 33)) * -7046029254386353131L;
            z = (z ^ (z >>> 29)) * -4658895280553007687L;
            return z ^ (z >>> 32);
        }
        static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

        /** Smooth coherent noise in [-1,1] for the drift warp (so plates curve). */
        double warp(int x, int z, int s) {
            // Two octaves, 1024- and 341-block wavelengths, with weights adding to 1, so v stays
            // in [0,1] and the result in [-1,1].
            double v = vnoise(x / 1024.0, z / 1024.0, s) * 0.67 + vnoise(x / 341.0, z / 341.0, s + 1) * 0.33;
            return v * 2.0 - 1.0;
        }
        double vnoise(double u, double v, int s) {
            int x0 = (int) Math.floor(u), z0 = (int) Math.floor(v);
            double fu = u - x0, fv = v - z0;
            // Smoothstep fade, so the interpolated surface has no slope break at lattice lines.
            fu = fu * fu * (3 - 2 * fu); fv = fv * fv * (3 - 2 * fv);
            double a = hash01(x0, z0, s), b = hash01(x0 + 1, z0, s);
            double c = hash01(x0, z0 + 1, s), d = hash01(x0 + 1, z0 + 1, s);
            // Expanded bilinear blend of the four corner hashes.
            return a + (b - a) * fu + (c - a) * fv + (a - b - c + d) * fu * fv;
        }

        /**
         * Two-site scan on the drift-warped position: {@code d1} = distance to the nearest site,
         * {@code d2} = to the next-nearest, {@code s1}/{@code s2} their ids. Their gap is the boundary.
         */
        void siteScan(int x, int z, double[] d, long[] s) {
            // Offsets the probe point by up to ±900 blocks. The z offset swaps its arguments and
            // uses a different salt so the two axes are not correlated.
            int wx = x + (int) (warp(x, z, salt + 3) * 900.0);
            int wz = z + (int) (warp(z, x, salt + 5) * 900.0);
            int cx = Math.floorDiv(wx, cell), cz = Math.floorDiv(wz, cell);
            double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE; long s1 = 0, s2 = 0;
            // Each site lies within 0.1–0.9 of its own cell, so a 5×5 scan around the warped cell
            // holds both the nearest and next-nearest sites.
            for (int ix = cx - 2; ix <= cx + 2; ix++) for (int iz = cz - 2; iz <= cz + 2; iz++) {
                double px = (ix + 0.5 + (hash01(ix, iz, salt) - 0.5) * 0.80) * cell;
                double pz = (iz + 0.5 + (hash01(ix, iz, salt + 1) - 0.5) * 0.80) * cell;
                double dx = wx - px, dz = wz - pz; double dist = Math.sqrt(dx * dx + dz * dz);
                long id = ((long) ix << 32) ^ (iz & 0xFFFFFFFFL);
                // Strict < means that on a tie the first cell scanned keeps the nearer slot.
                if (dist < d1) { d2 = d1; s2 = s1; d1 = dist; s1 = id; }
                else if (dist < d2) { d2 = dist; s2 = id; }
            }
            d[0] = d1; d[1] = d2; s[0] = s1; s[1] = s2;
        }
        /** Site X position for a cell (same math {@link #siteScan} uses). */
        double siteX(int ix, int iz) { return (ix + 0.5 + (hash01(ix, iz, salt) - 0.5) * 0.80) * cell; }
        double siteZ(int ix, int iz) { return (iz + 0.5 + (hash01(ix, iz, salt + 1) - 0.5) * 0.80) * cell; }
        /** The drift velocity of the plate whose site is cell {@code id}: two stable hashes in
         *  [-plateSpeed, +plateSpeed]², written into {@code out}. */
        void plateVelocity(long id, double[] out) {
            int ix = (int) (id >> 32), iz = (int) id;
            out[0] = (hash01(ix, iz, VEL_SALT) * 2.0 - 1.0) * plateSpeed;
            out[1] = (hash01(ix, iz, VEL_SALT + 1) * 2.0 - 1.0) * plateSpeed;
        }
        /** Closing factor ∈ [-1,1] of a boundary: the two plates' relative drift projected on the
         *  site-gap bearing (A→B), normalised by {@code 2·plateSpeed}. {@code +1} = the plates drive
         *  head-on; {@code -1} = they open away; ≈ 0 = transform shear. Signed by the lo→hi id order
         *  so every sample of the pair agrees on the sign. */
        double convergence(long lo, long hi) {
            int ax = (int) (lo >> 32), az = (int) lo, bx = (int) (hi >> 32), bz = (int) hi;
            double pax = siteX(ax, az), paz = siteZ(ax, az), pbx = siteX(bx, bz), pbz = siteZ(bx, bz);
            double dx = pbx - pax, dz = pbz - paz, len = Math.sqrt(dx * dx + dz * dz);
            // Sites of distinct cells never coincide, so zero length happens only when both ids
            // name the same site.
            if (len <= 0) return 0.0;
            dx /= len; dz /= len;
            double[] va = new double[2], vb = new double[2];
            plateVelocity(lo, va); plateVelocity(hi, vb);
            double conv = (va[0] - vb[0]) * dx + (va[1] - vb[1]) * dz;
            // |va−vb| can reach 2√2·plateSpeed, so the ratio can reach about 1.41. clampS brings
            // it back into [-1,1].
            double norm = 2.0 * plateSpeed;
            return norm <= 0 ? 0.0 : clampS(conv / norm);
        }
        static double clampS(double v) { return v < -1 ? -1 : v > 1 ? 1 : v; }

        /**
         * The orogenic lift (signed, boundary-only). A stable per-pair hash gates whether a margin
         * carries relief at all; {@code t} is how deep into the {@link #width}-block boundary band the
         * column sits, shaped by {@code foothill}.
         *
         * <ul>
         *   <li>With {@code plateSpeed ≤ 0}: land columns uplift; sea columns either ridge (with
         *       {@code riftChance}) or get an arc bump minus a trench.</li>
         *   <li>Otherwise, by convergence: land uplifts with closing and transform motion, and opening
         *       margins sink with a shouldered rim; the sea side carries a rift ridge on divergence and
         *       an arc plus trench on convergence.</li>
         * </ul>
         */
        double lift(int x, int z, double c) {
            // liftAmt ≤ 0 turns off the whole axis, including the sea-side ridge, arc and trench
            // terms.
            if (liftAmt <= 0) return 0;
            // Land fades in over continentalness [0.05, 0.30]; sea fades in below oceanCont over 0.2.
            double landFade = clamp01((c - 0.05) / 0.25);
            double seaFade = clamp01((oceanCont - c) / 0.20);
            boolean sea = seaFade > 0 && (trenchDepth > 0 || arcLift > 0 || oceanLift > 0);
            if (landFade <= 0 && !sea) return 0;
            double[] d = new double[2]; long[] s = new long[2];
            siteScan(x, z, d, s);
            long lo = Math.min(s[0], s[1]), hi = Math.max(s[0], s[1]);
            // Each id is folded to 32 bits and hashed as an ordered pair, so both sides of a
            // boundary agree on whether it carries relief.
            int hx = (int) (lo ^ (lo >>> 32)), hz = (int) (hi ^ (hi >>> 32));
            if (hash01(hx, hz, salt + 2) >= chance) return 0;
            // t is 1 on the boundary (d1==d2) and falls to 0 once the gap reaches width. Width 64
            // with gap 16 gives t=0.75.
            double t = clamp01(1.0 - (d[1] - d[0]) / width);
            double ss = t * t * (3 - 2 * t); // smoothstep
            // foothill > 1 sharpens the profile toward the boundary; < 1 broadens it into
            // foothills.
            double prof = Math.pow(ss, foothill);
            double bump = 4.0 * ss * (1.0 - ss); // 0 at both band edges, 1 at mid
            if (plateSpeed <= 0) { // no plate motion
                if (landFade > 0) return liftAmt * prof * landFade;
                // Uses salt+7, so the rift draw is independent of the relief gate above.
                if (hash01(hx, hz, salt + 7) < riftChance) return oceanLift * prof * seaFade;
                return (arcLift * bump - trenchDepth * prof) * seaFade;
            }
            double cn = convergence(lo, hi);
            // cn=0 gives pure slide. cn=±1 gives full convergence or divergence and no transform
            // term.
            double conv = Math.max(0, cn), div = Math.max(0, -cn), slide = 1.0 - Math.abs(cn);
            // With oceanCont at −0.19, landFade and seaFade are never both positive, so only one
            // branch applies.
            if (landFade > 0) {
                return (liftAmt * convergeGain * conv * prof
                        + transformLift * slide * prof
                        - riftDepth * div * prof
                        + riftShoulder * div * bump) * landFade;
            }
            return (oceanLift * div * prof                        // rift ridge
                    + arcLift * conv * bump                      // arc
                    - trenchDepth * conv * prof) * seaFade;      // trench
        }
    }

    // ---- lazy per-column cache --------------------------------------------------------------

    private static final class GeoCols {
        /**
         * Must be a power of two so that & (SIZE−1) in geologyAt acts as a modulo.
         */
        static final int SIZE = 512;
        final long[] keys = new long[SIZE];
        final GeoHit[] vals = new GeoHit[SIZE];
        /**
         * Long.MIN_VALUE marks an empty slot. geologyAt also checks for a null value.
         */
        GeoCols() { Arrays.fill(keys, Long.MIN_VALUE); }
    }
    private final ThreadLocal<GeoCols> colCache = ThreadLocal.withInitial(GeoCols::new);

    /** Geology for the column at world ({@code x},{@code z}). */
    public GeoHit geologyAt(int x, int z) {
        // No provinces, or all weights zero, yields NEUTRAL without touching the cache.
        if (totalWeight <= 0) return NEUTRAL;
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // Direct-mapped: a colliding column overwrites the slot and the older one is recomputed
        // later.
        int slot = (int) (mix(key) & (GeoCols.SIZE - 1));
        GeoCols c = colCache.get();
        if (c.keys[slot] == key && c.vals[slot] != null) return c.vals[slot];
        GeoHit g = compute(x, z);
        c.keys[slot] = key;
        c.vals[slot] = g;
        return g;
    }

    private GeoHit compute(int x, int z) {
        int pi = provinceAt(x, z);
        if (pi < 0) return NEUTRAL;
        GeologyConfig.ProvinceSpec p = cfg.provinces().get(pi);
        GeologyConfig.DeriveDials d = cfg.derive();
        GeologyConfig.CoupleDials cp = cfg.couple();
        RiverNetwork.ColumnInfo ci = net.columnInfo(x, z);
        RiverNetwork.Hit h = ci.hit();
        double macroY = ci.macroY();
        double slope = h == null ? 0 : h.slope();

        // Normalises slope to 0 at slopeSoft and 1 at slopeHard. For example, soft 0.5, hard 1.5
        // and slope 1.0 give 0.5.
        double sN = clamp((slope - d.slopeSoft()) / (d.slopeHard() - d.slopeSoft()), 0, 1);

        // Flat 4, steep 1 and sN 0.5 give 2.5, and Math.round takes that to 3 blocks of regolith.
        int regolith = (int) Math.round(d.regolithFlat() + (d.regolithSteep() - d.regolithFlat()) * sN);
        int bedrockY = (int) Math.floor(macroY) - regolith;
        double exposure = clamp(sN * d.exposureGain(), 0, 1);

        double temp = sampleClimate(sampler.temperature(), x, z);
        double humid = sampleClimate(sampler.humidity(), x, z);
        double weathering = clamp(d.weatherBase() + d.weatherTempGain() * temp + d.weatherHumidGain() * humid, 0, 1);

        GeoHit.Soil soil = deriveSoil(p, h, slope, d);
        double fertility = clamp(p.fertilityBase() * fertModifier(soil, weathering, cp), 0, 1);
        boolean karst = p.karst() && weathering > cp.karstWeatherMin();
        // Seeded per province rather than per column, so strata dip consistently across a
        // province.
        int stratumSeed = (int) mix(seed ^ ((long) pi * 0x9E3779B97F4A7C15L));

        return new GeoHit(pi, soil, fertility, exposure, weathering, karst, regolith, bedrockY, stratumSeed);
    }

    private GeoHit.Soil deriveSoil(GeologyConfig.ProvinceSpec p, RiverNetwork.Hit h, double slope,
                                   GeologyConfig.DeriveDials d) {
        // Alluvium wins before the scree test, even on steep slopes. Its reach scales with
        // wetHalf, but never by less than 1.
        if (h != null && !h.lake() && h.order() >= d.alluviumOrderMin()
                && h.dist() < d.alluviumReach() * Math.max(1.0, h.wetHalf())) return GeoHit.Soil.ALLUVIUM;
        if (slope >= d.slopeHard()) return GeoHit.Soil.SCREE;
        // valueOf throws IllegalArgumentException when a province's soil name matches no Soil
        // constant.
        return GeoHit.Soil.valueOf(p.soil().toUpperCase(Locale.ROOT));
    }

    /** Climate-soil couple: scales fertility by the climate-derived weathering and the soil class. */
    private double fertModifier(GeoHit.Soil soil, double weathering, GeologyConfig.CoupleDials c) {
        // The base multiplier runs from 0.70 (no weathering) to 1.30 (full weathering) before the
        // soil adjustments.
        double m = 0.70 + 0.60 * weathering;
        if (soil == GeoHit.Soil.ALLUVIUM) m += c.alluviumFertBonus();
        else if (soil == GeoHit.Soil.SCREE || soil == GeoHit.Soil.BARE) m -= c.screeFertPenalty();
        return m;
    }

    /**
     * Bedrock family at column ({@code x},{@code z}) and height {@code y}. Strata bands are swept top
     * down at the column's dipped depth; {@code "(regolith)"} above the bedrock, the province basement
     * below the last band, {@code "stone"} off-province.
     */
    public String rockAt(int x, int y, int z) {
        int pi = provinceAt(x, z);
        if (pi < 0) return "stone";
        GeologyConfig.ProvinceSpec p = cfg.provinces().get(pi);
        GeoHit g = geologyAt(x, z);
        // Depth is positive below bedrock and shifted by the column's dip of up to ±1.5 blocks.
        double depth = (g.bedrockY() - y) + dip(x, z, g.stratumSeed());
        if (depth < 0) return "(regolith)";
        double acc = 0;
        // With bands of thickness 3 and 5, depth [0,3) is the first band, [3,8) the second, and 8
        // or more the basement.
        for (GeologyConfig.Band b : p.strata()) {
            acc += b.thickness();
            if (depth < acc) return b.family();
        }
        return p.basement();
    }

    private double sampleClimate(DensityFunction df, int x, int z) {
        // Climate is always sampled at y=64, so the result is constant down a column.
        return df.compute(new DensityFunction.SinglePointContext(x, 64, z));
    }

    // ---- province placement -----------------------------------------------------------------

    /**
     * Which Voronoi province a column belongs to. The covering region's id picks a province by
     * weight. A two-entry per-thread memo holds the last results.
     */
    private static final class ProvMemo {
        final long[] keys = {Long.MIN_VALUE, Long.MIN_VALUE};
        final int[] vals = new int[2];
    }
    private final ThreadLocal<ProvMemo> provMemo = ThreadLocal.withInitial(ProvMemo::new);

    public int provinceAt(int x, int z) {
        if (totalWeight <= 0) return -1;
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        ProvMemo m = provMemo.get();
        if (m.keys[0] == key) return m.vals[0];
        if (m.keys[1] == key) return m.vals[1];
        long rid = net.regionId(x, z, cfg.voronoi().cellSize(), cfg.voronoi().salt());
        // floorMod keeps t in [0,totalWeight) for negative region ids. Weights 2 and 3 give cum
        // {2,5}, so t=3 picks province 1.
        long t = Math.floorMod(rid, totalWeight);
        // A zero-weight province is never chosen, because its running sum equals the previous one
        // and any t below it matches earlier.
        int pick = cumWeight.length - 1;
        for (int i = 0; i < cumWeight.length; i++) if (t < cumWeight[i]) { pick = i; break; }
        // The older entry moves to slot 1, so the two most recent columns stay memoised.
        m.keys[1] = m.keys[0]; m.vals[1] = m.vals[0];
        m.keys[0] = key; m.vals[0] = pick;
        return pick;
    }

    /** The bedrock {@code hardness} of column ({@code x},{@code z})'s province (0.5 off-province). */
    public double hardnessAt(int x, int z) {
        int pi = provinceAt(x, z);
        return pi < 0 ? 0.5 : cfg.provinces().get(pi).hardness();
    }

    /** The {@code route} dials of the configuration. */
    public GeologyConfig.RouteDials routeDials() {
        return cfg.route();
    }

    // ---- structural dip ------------------------------------------------------------------

    /**
     * The structural dip of a stratum seeded {@code stratumSeed} at world block ({@code x},{@code z}):
     * a hashed offset in [-1.5, 1.5) that is constant over each 32×32 block cell.
     */
    private double dip(int x, int z, int stratumSeed) {
        // >>5 is a floor division by 32 for negative coordinates too, so cells do not double up
        // around zero.
        return (hash01(x >> 5, z >> 5, stratumSeed) - 0.5) * 3.0;
    }

    // ---- deterministic noise primitives ------------------------------------------------------

    private double hash01(int a, int b, int salt) {
        long h = mix(seed ^ (((long) a << 32) ^ (b & 0xFFFFFFFFL) ^ ((long) salt << 17)));
        return (h >>> 11) * 0x1.0p-53;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * -7046029254386353131L;
        z = (z ^ (z >>> 29)) * -4658895280553007687L;
        return z ^ (z >>> 32);
    }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
}
