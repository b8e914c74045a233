package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;

import dev.sysator.worldgen.ClimateField;
import dev.sysator.worldgen.GeoHit;
import dev.sysator.worldgen.GeologyField;
import dev.sysator.worldgen.RiverNetwork;
import dev.sysator.worldgen.RiverNetworkHolder;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

/**
 * Tiered patchy forest. Each tier seeds a jittered lattice of anchors; an anchor grows a tree when
 * it lies inside the grove noise, passes its density / shade / separation gates, sits in the
 * configured biome on dry land, and a species of its tier is picked. The tree itself is placed by
 * the species' configured feature. Placement stops once the per-chunk cost budget is spent.
 */
public class StippleForestFeature extends Feature<StippleForestConfig> {

    private static final double RAIN_AMP = 0.45;       // rain lean amplitude
    private static final double FERT_AMP = 0.30;       // fertility lean amplitude

    private static final double GROVE_SCALE = 200.0;   // grove noise scale
    private static final double GROVE_SOFT = 0.25;     // smoothstep soft edge
    private static final double PATCH_SCALE = 96.0;    // species patch noise scale
    private static final double PATCH_W = 0.85;        // macro patch weight; remainder per-tree white noise
    private static final int    PATCH_OCTAVES = 2;
    private static final double PATCH_LACUNARITY = 0.5;
    private static final double BLEND_AMP = 16.0;      // biome-blend wobble offset
    private static final double BLEND_SCALE = 160.0;

    private static final int S_GROVE = 94, S_PATCH = 95, S_BLEND_X = 96, S_BLEND_Z = 97;
    private static final int S_WHITE = 107, S_PATCH_OCT = 186;

    // Per-tree XZ decisions use a grid-ADDRESS hash (decoupled from Y) with these salts.
    private static final int[] SALT_JX  = {187,  98, 101, 190, 104, 193};
    private static final int[] SALT_JZ  = {188,  99, 102, 191, 105, 194};
    private static final int[] SALT_OCC = {189, 100, 103, 192, 106, 195};

    // Per-tier lattice; the index is the tier.
    private static final String[] TIER_NAME = {"emergent", "giant", "canopy", "sub", "under", "brush"};
    private static final int[]    CELL      = {64,   26,  11,  8,   7,   3};   // lattice cell size (blocks)
    /**
     * Must stay below 0.5 so an anchor never leaves its own cell; the chunk range, shade and
     * conflict scans all rely on that.
     */
    private static final double[] JIT       = {0.22, 0.25, 0.18, 0.22, 0.25, 0.30}; // jitter as a fraction of the cell
    /**
     * Must stay below (2 - 2*JIT) * CELL because suppressedSame scans only the 3x3 neighbouring
     * cells; tier 0 keeps 40 against 64 * 1.56 ≈ 99.8.
     */
    private static final double[] SEP       = {40.0, 16.0,  9.0,  6.0,  0.0,  0.0};    // same-tier separation (0: none)
    private static final double[] TIER_STRENGTH = {1.00, 1.00, 0.75, 0.62, 0.50, 0.35}; // per-tier lean strength
    private static final double[] CROWN_R   = {13.0, 10.0,  5.0,  3.0,  2.0, 1.0}; // crown radius for cast shade
    private static final double COST_BUDGET   = 24.0;  // per-chunk placement budget
    /**
     * Charged once a tree reaches its species feature, whether or not that feature places; six
     * emergent trees (6 × 4) spend the whole budget of 24.
     */
    private static final double[] COST      = {4.0, 3.0, 2.0, 1.2, 0.6, 0.2};  // budget cost per placed tree

    // Tiers each tier yields to, with the separation it keeps from each.
    private static final int[][]    YIELDS_TO  = {{}, {0}, {0, 1}, {}, {}, {}};
    /**
     * Row-for-row parallel to YIELDS_TO; each row must be as long as its partner there.
     */
    private static final double[][] YIELDS_SEP = {{}, {22.0}, {18.0, 12.0}, {}, {}, {}};

    // Shade response per tier (0: none; positive favours shade, negative avoids it).
    private static final double[] SHADE_K    = {0, 0, 0, 0.5, 0.2, -1.0};
    private static final double SHADE_FLOOR = 0.05;
    private static final double SHADE_FIT_FLOOR = 0.15;
    private static final int      EMERGENT = 0, GIANT = 1, CANOPY = 2; // yields_to targets

    /** Boot banner listing the strata cells and the tuning constants. */
    public static String banner() {
        StringBuilder sb = new StringBuilder("[sysator] canopy v4.1 bound: strata=");
        for (int i = 0; i < TIER_NAME.length; i++) {
            if (i > 0) sb.append('>');
            sb.append(TIER_NAME[i]).append('(').append(CELL[i]).append(')');
        }
        sb.append(" cost_budget=").append(COST_BUDGET);
        sb.append(" shade_k=[");
        for (int i = 0; i < SHADE_K.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(SHADE_K[i]);
        }
        sb.append("] rain_amp=").append(RAIN_AMP).append(" fert_amp=").append(FERT_AMP);
        sb.append(" blend_amp=").append(BLEND_AMP).append(" patch_scale=").append(PATCH_SCALE);
        sb.append(' ').append(BranchTreeFeature.treeBanner());
        return sb.toString();
    }

    public StippleForestFeature(Codec<StippleForestConfig> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<StippleForestConfig> ctx) {
        WorldGenLevel level = ctx.level();
        StippleForestConfig cfg = ctx.config();
        long seed = level.getSeed();
        // Minimum corner of the chunk; the mask rounds negatives down too, e.g. -1 & ~15 = -16.
        int x0 = ctx.origin().getX() & ~15;
        int z0 = ctx.origin().getZ() & ~15;
        RiverNetwork net = ((RiverNetworkHolder) (Object) level.getLevel().getChunkSource().randomState()).sysator$riverNetwork();
        double amp = net == null ? 0.0 : net.basinDials().floraLeanAmp();
        // With a null network leanAt returns 0.5 and envMul returns 1, so rain and fertility drop
        // out along with the lean.
        if (amp <= 0.0) net = null; // no lean amplitude: ignore the network
        PositionalRandomFactory positional = ctx.random().forkPositional();
        boolean any = false;

        double[] baseByTier = new double[TIER_NAME.length];
        double[] lvlByTier = new double[TIER_NAME.length];
        for (int t = 0; t < TIER_NAME.length; t++) {
            baseByTier[t] = cfg.base(TIER_NAME[t]);
            lvlByTier[t] = cfg.level(TIER_NAME[t]);
        }

        Identifier biomeId = Identifier.tryParse(cfg.biome());
        // The parsed id is used only when it prints back exactly as configured; otherwise the
        // biome key's text is compared with the config string as written.
        if (biomeId != null && !biomeId.toString().equals(cfg.biome())) {
            biomeId = null;
        }
        // Memo of big-tier live verdicts for this call: the same anchor is probed repeatedly
        // with identical inputs.
        Long2ByteOpenHashMap bigLive = new Long2ByteOpenHashMap();
        // Stored verdicts are 0 or 1, so -1 marks an anchor not probed yet.
        bigLive.defaultReturnValue((byte) -1);
        double budget = COST_BUDGET; // shared by all tiers
        // Tiers run largest first and draw from one budget, so big trees get first claim on it.
        for (int tier = 0; tier < TIER_NAME.length && budget > 0; tier++) {
            double base = baseByTier[tier];
            if (base <= 0) continue;
            double lvl = lvlByTier[tier];
            int cell = CELL[tier];
            // Anchors whose position could fall in this chunk (jitter radius < one cell).
            int j0 = Math.floorDiv(z0 - cell, cell);
            // One extra cell on each side; with cell 64 and z0 = 0 the rows run -1..1.
            int j1 = Math.floorDiv(z0 + 15 + cell, cell);
            int i0 = Math.floorDiv(x0 - cell, cell);
            int i1 = Math.floorDiv(x0 + 15 + cell, cell);
            for (int j = j0; j <= j1; j++) {
                for (int i = i0; i <= i1; i++) {
                    if (budget <= 0) break;
                    double ax = anchorX(seed, tier, i, j);
                    double az = anchorZ(seed, tier, i, j);
                    int xi = (int) Math.floor(ax);
                    int zi = (int) Math.floor(az);
                    // Owning an anchor by its floored position means exactly one chunk ever
                    // handles it.
                    if (xi < x0 || xi >= x0 + 16 || zi < z0 || zi >= z0 + 16) continue; // another chunk's anchor
                    double n = vn2(seed, xi, zi, S_GROVE, GROVE_SCALE);
                    if (n <= lvl) continue;                                  // no grove -> no forest
                    // Reused by suppressedSame, so neighbours are compared against the same value
                    // this gate used.
                    double c = h01(seed, i, j, SALT_OCC[tier]);              // one occupancy draw per anchor
                    double d = density(n, leanAt(net, xi, zi), amp, tier, base, lvl, cfg.densityMul()) * envMul(net, xi, zi, tier);
                    // One shade evaluation shared by the density gate and the species pick.
                    double sh = 0.0;
                    boolean shDone = tier == EMERGENT; // no overhead shade to try
                    // Only tiers with a non-zero shade response pay for shade before the gate;
                    // giant and canopy compute it for the species pick, after every cheaper check
                    // has passed.
                    if (!shDone && SHADE_K[tier] != 0) {
                        sh = shade(seed, tier, ax, az, cfg, net, amp, baseByTier, lvlByTier, bigLive);
                        shDone = true;
                        d *= shadeMul(tier, sh);
                    }
                    // envMul and shadeMul can push d above 1; since c < 1, such anchors always
                    // pass.
                    if (c >= (d > 1 ? 1.0 : d)) continue;
                    // A nearer same-tier anchor with a lower draw owns the space.
                    if (suppressedSame(seed, tier, i, j, ax, az, c)) continue;
                    // A live anchor of a tier this one yields to is too close.
                    if (bigConflict(seed, tier, ax, az, cfg, net, amp, baseByTier, lvlByTier, bigLive)) continue;
                    // Biome check at a noise-wobbled X/Z, sampled at the ocean-floor height there.
                    int ox = (int) Math.floor(xi + BLEND_AMP * vn2(seed, xi, zi, S_BLEND_X, BLEND_SCALE));
                    // Each offset reaches up to ±16 blocks, so the biome is read a short way from
                    // the tree and forest edges fray instead of tracing biome borders.
                    int oz = (int) Math.floor(zi + BLEND_AMP * vn2(seed, xi, zi, S_BLEND_Z, BLEND_SCALE));
                    int oy = level.getHeight(Heightmap.Types.OCEAN_FLOOR, ox, oz);
                    // QuartPos.fromBlock turns block coordinates into the 4-block biome grid.
                    Holder<Biome> ownerHolder = level.getNoiseBiome(QuartPos.fromBlock(ox), QuartPos.fromBlock(oy), QuartPos.fromBlock(oz));
                    if (biomeId != null) {
                        if (!ownerHolder.is(biomeId)) continue;
                    } else {
                        String owner = ownerHolder.unwrapKey().map(k -> k.identifier().toString()).orElse("");
                        if (!cfg.biome().equals(owner)) continue;
                    }
                    int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, xi, zi);
                    // Only columns with nothing above the ocean floor.
                    if (level.getHeight(Heightmap.Types.WORLD_SURFACE, xi, zi) - y > 0) continue;
                    BlockPos pos = new BlockPos(xi, y, zi);
                    if (!TreeFeature.validTreePos(level, pos)) continue;
                    if (!shDone) {
                        sh = shade(seed, tier, ax, az, cfg, net, amp, baseByTier, lvlByTier, bigLive);
                    }
                    StippleForestConfig.SpeciesEntry pick = pickSpecies(cfg.species(), TIER_NAME[tier], n, speciesU(seed, i, j, xi, zi), sh);
                    if (pick == null) continue;
                    // Soil entries need a surface a sapling could survive on.
                    if (pick.soil() && !Blocks.OAK_SAPLING.defaultBlockState().canSurvive(level, pos)) continue;
                    // Seeded by position, so a tree's shape does not depend on how many trees were
                    // placed before it.
                    RandomSource grow = positional.at(xi, y, zi);
                    if (pick.feature().value().place(level, ctx.chunkGenerator(), grow, pos)) any = true;
                    // Charged even when the feature declined to place.
                    budget -= COST[tier];
                }
            }
        }
        return any;
    }

    /** Catchment lean at the column; 0.5 (neutral) without a network or catchment. */
    private static double leanAt(RiverNetwork net, int xi, int zi) {
        if (net == null) return 0.5;
        long key = net.catchKeyAt(xi, zi).key();
        // Catchment key 0 means no catchment and reads as neutral.
        return key == 0L ? 0.5 : net.basinAxis(key, 0);
    }

    /**
     * Rain and soil-fertility multiplier on density, scaled per tier by {@code TIER_STRENGTH}; 1
     * without a network, never negative.
     */
    private static double envMul(RiverNetwork net, int xi, int zi, int tier) {
        if (net == null) return 1.0;
        double m = 1.0;
        ClimateField cl = net.climateField();
        // Rain 1 gives 1 + 0.45 * TIER_STRENGTH, so 1.45 for tier 0; rain 0 gives 0.55.
        if (cl != null && cl.enabled()) m *= 1.0 + RAIN_AMP * (2.0 * cl.rainAt(xi, zi) - 1.0) * TIER_STRENGTH[tier];
        // Fertility counts at 0.4x on ground that does not support trees.
        GeologyField gf = net.geologyField();
        if (gf != null) {
            GeoHit g = gf.geologyAt(xi, zi);
            if (g != null) {
                double f = g.supportsTrees() ? g.fertility() : g.fertility() * 0.4;
                // Full fertility on ground without tree support counts as 0.4, giving 1 + 0.30 *
                // (-0.2) = 0.94 for tier 0.
                m *= 1.0 + FERT_AMP * (2.0 * f - 1.0) * TIER_STRENGTH[tier];
            }
        }
        return m < 0 ? 0 : m;
    }

    /**
     * Placement density at an anchor: smoothstep over the grove edge, times the catchment lean,
     * scaled by the tier base and the config multiplier, clamped to [0,1].
     */
    private static double density(double n, double lean, double amp, int tier, double base, double level, double mul) {
        // Density ramps from 0 at n = level to full at level + 0.25; n = level + 0.125 gives t =
        // 0.5 and g = 0.5.
        double t = (n - level) / GROVE_SOFT;
        if (t < 0) t = 0;
        else if (t > 1) t = 1;
        double g = t * t * (3 - 2 * t);
        // Lean 0.5 is neutral (f = 1); lean 1 with amp 0.2 on tier 0 gives 1.2.
        double f = 1 + amp * (2 * lean - 1) * TIER_STRENGTH[tier];
        double d = base * mul * g * f;
        return d < 0 ? 0 : (d > 1 ? 1 : d);
    }

    /**
     * Same-tier separation: true when a neighbouring anchor in the 3x3 cells lies within
     * {@code SEP} and has a lower occupancy draw (ties broken by cell order).
     */
    private static boolean suppressedSame(long seed, int tier, int i, int j, double ax, double az, double c) {
        double sep = SEP[tier];
        if (sep <= 0) return false;
        for (int dj = -1; dj <= 1; dj++) {
            for (int di = -1; di <= 1; di++) {
                if (di == 0 && dj == 0) continue;
                int ni = i + di, nj = j + dj;
                double nx = anchorX(seed, tier, ni, nj);
                double nz = anchorZ(seed, tier, ni, nj);
                double dx = ax - nx, dz = az - nz;
                // Only draws are compared: a nearer neighbour with a lower draw suppresses this
                // anchor even if that neighbour fails its own grove or density gate.
                if (dx * dx + dz * dz >= sep * sep) continue;
                double nc = h01(seed, ni, nj, SALT_OCC[tier]);
                // Ties go to the lower (nj, ni), so of two tied anchors exactly one yields.
                if (nc < c || (nc == c && (nj < j || (nj == j && ni < i)))) return true;
            }
        }
        return false;
    }

    /**
     * Accumulate overhead crown shade at (x,z): each live anchor of tiers 0..tier-1 within its
     * crown radius adds 1 - d²/r². Capped at 1.
     */
    private static double shade(long seed, int tier, double x, double z, StippleForestConfig cfg, RiverNetwork net, double amp, double[] baseByTier, double[] lvlByTier, Long2ByteOpenHashMap live) {
        double total = 0;
        for (int bt = 0; bt < tier; bt++) {
            double cr = CROWN_R[bt];
            if (cr <= 0) continue;
            double bbase = baseByTier[bt];
            if (bbase <= 0) continue;
            double blvl = lvlByTier[bt];
            int bcell = CELL[bt];
            // Cells overlapping [x - cr, x + cr]; anchors stay inside their own cell, so no other
            // cell can hold one within cr.
            int i0 = (int) Math.floor((x - cr) / bcell), i1 = (int) Math.floor((x + cr) / bcell);
            int j0 = (int) Math.floor((z - cr) / bcell), j1 = (int) Math.floor((z + cr) / bcell);
            for (int jj = j0; jj <= j1; jj++) {
                for (int ii = i0; ii <= i1; ii++) {
                    double ax = anchorX(seed, bt, ii, jj), az = anchorZ(seed, bt, ii, jj);
                    double dx = x - ax, dz = z - az;
                    double d2 = dx * dx + dz * dz;
                    if (d2 >= cr * cr) continue;
                    if (!bigLiveAt(seed, bt, ii, jj, ax, az, bbase, blvl, cfg, net, amp, live)) continue;
                    // An anchor at half the crown radius adds 0.75.
                    total += 1.0 - d2 / (cr * cr);
                    if (total >= 1.0) return 1.0;
                }
            }
        }
        return total;
    }

    /**
     * Whether a big-tier anchor passes its grove and density gates (without the separation,
     * biome, terrain and species checks). Memoized per (cell, tier).
     */
    private static boolean bigLiveAt(long seed, int bt, int ii, int jj, double ax, double az, double bbase, double blvl, StippleForestConfig cfg, RiverNetwork net, double amp, Long2ByteOpenHashMap live) {
        // -1 is the miss sentinel; 0/1 are the stored verdict.
        long key = (long) (ii & 0x1FFFFFF) << 28 | (long) (jj & 0x1FFFFFF) << 3 | bt;
        byte v = live.get(key);
        if (v < 0) {
            int bxi = (int) Math.floor(ax), bzi = (int) Math.floor(az);
            double bn = vn2(seed, bxi, bzi, S_GROVE, GROVE_SCALE);
            boolean isLive = false;
            if (bn > blvl) {
                double bd = density(bn, leanAt(net, bxi, bzi), amp, bt, bbase, blvl, cfg.densityMul()) * envMul(net, bxi, bzi, bt);
                isLive = h01(seed, ii, jj, SALT_OCC[bt]) < bd;
            }
            v = isLive ? (byte) 1 : (byte) 0;
            live.put(key, v);
        }
        return v != 0;
    }

    /**
     * Shade multiplier on density for {@code tier} at overhead shade {@code sh}. Identity when
     * k == 0; otherwise linear around sh = 0.5, floored so it thins rather than erases.
     */
    private static double shadeMul(int tier, double sh) {
        double k = SHADE_K[tier];
        if (k == 0) return 1.0;
        // Brush (k = -1) gives 0.5 at full shade and 1.5 in the open; sub (k = 0.5) gives 1.25 at
        // full shade.
        return Math.max(SHADE_FLOOR, 1.0 + k * (sh - 0.5));
    }

    /** Species fit to the shade: 1 at its tolerance, falling off linearly, floored at 0.15. */
    private static double shadeFit(double sh, double tol) {
        // Tolerance 0.5 at full shade gives 0.15 + 0.85 * 0.5 = 0.575.
        return SHADE_FIT_FLOOR + (1.0 - SHADE_FIT_FLOOR) * Math.max(0.0, 1.0 - Math.abs(sh - tol));
    }

    /**
     * True when a live anchor of a tier listed in {@link #YIELDS_TO} lies closer than the
     * matching {@link #YIELDS_SEP} distance.
     */
    private static boolean bigConflict(long seed, int tier, double ax, double az, StippleForestConfig cfg, RiverNetwork net, double amp, double[] baseByTier, double[] lvlByTier, Long2ByteOpenHashMap live) {
        int[] bigs = YIELDS_TO[tier];
        for (int b = 0; b < bigs.length; b++) {
            int bt = bigs[b];
            double sep = YIELDS_SEP[tier][b];
            double bbase = baseByTier[bt];
            if (bbase <= 0) continue;
            double blvl = lvlByTier[bt];
            int bcell = CELL[bt];
            // Same bound as in shade: anchors outside these cells cannot lie within sep.
            int bi0 = (int) Math.floor((ax - sep) / bcell), bi1 = (int) Math.floor((ax + sep) / bcell);
            int bj0 = (int) Math.floor((az - sep) / bcell), bj1 = (int) Math.floor((az + sep) / bcell);
            for (int bj = bj0; bj <= bj1; bj++) {
                for (int bi = bi0; bi <= bi1; bi++) {
                    double bax = anchorX(seed, bt, bi, bj), baz = anchorZ(seed, bt, bi, bj);
                    double dx = ax - bax, dz = az - baz;
                    if (dx * dx + dz * dz >= sep * sep) continue;
                    if (bigLiveAt(seed, bt, bi, bj, bax, baz, bbase, blvl, cfg, net, amp, live)) return true;
                }
            }
        }
        return false;
    }

    /** Species draw in [0,1): macro patch noise blended with per-anchor white noise. */
    private static double speciesU(long seed, int i, int j, int xi, int zi) {
        // Maps the fbm from [-1, 1) to [0, 1) before the 0.85 / 0.15 blend with white noise.
        double patch = 0.5 + 0.5 * patchFbm(seed, xi, zi);
        return PATCH_W * patch + (1 - PATCH_W) * h01(seed, i, j, S_WHITE);
    }

    /** 2-octave value-noise fbm in [-1,+1) for species patches, salted apart from the grove noise. */
    private static double patchFbm(long seed, int xi, int zi) {
        double acc = 0, norm = 0, amp = 1, sc = PATCH_SCALE;
        for (int k = 0; k < PATCH_OCTAVES; k++) {
            // Lacunarity 0.5 halves both weight and scale: octave 1 runs at scale 48 with weight
            // 0.5 and salt 186, and norm ends at 1.5.
            acc += amp * vn2(seed, xi, zi, k == 0 ? S_PATCH : S_PATCH_OCT + k - 1, sc);
            norm += amp;
            amp *= PATCH_LACUNARITY;
            sc *= PATCH_LACUNARITY;
        }
        return acc / norm;
    }

    /**
     * Weighted pick among the roster entries of {@code tier} whose minimum grove value is met,
     * each weighted by its shade fit, using the draw {@code u}. Returns null when the eligible
     * weight is zero.
     */
    private static StippleForestConfig.SpeciesEntry pickSpecies(List<StippleForestConfig.SpeciesEntry> roster, String tier, double n, double u, double sh) {
        // An empty roster or no eligible entry leaves total at 0, which returns null.
        StippleForestConfig.SpeciesEntry[] elig = new StippleForestConfig.SpeciesEntry[roster.size()];
        double[] w = new double[roster.size()];
        int m = 0;
        double total = 0;
        for (StippleForestConfig.SpeciesEntry e : roster) {
            if (!e.tier().equals(tier) || e.minGrove() > n) continue;
            double wr = e.weight() * shadeFit(sh, e.shadeTol());
            elig[m] = e;
            w[m++] = wr;
            total += wr;
        }
        if (total <= 0) return null;
        double t = u * total, acc = 0;
        StippleForestConfig.SpeciesEntry last = null;
        for (int k = 0; k < m; k++) {
            acc += w[k];
            last = elig[k];
            if (t < acc) return last;
        }
        return last; // rounding fallback at the top end
    }

    private static double anchorX(long seed, int tier, int i, int j) {
        // Jitter spans ±JIT * CELL around the cell centre; tier 0, cell 0 lands in [17.92, 46.08).
        return (i + 0.5 + (h01(seed, i, j, SALT_JX[tier]) - 0.5) * 2.0 * JIT[tier]) * CELL[tier];
    }

    private static double anchorZ(long seed, int tier, int i, int j) {
        return (j + 0.5 + (h01(seed, i, j, SALT_JZ[tier]) - 0.5) * 2.0 * JIT[tier]) * CELL[tier];
    }

    /** splitmix64 finalizer. */
    private static long mix(long x) {
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /**
     * Grid-address hash in [0,1): a pure function of seed, coordinates and salt, so an anchor's
     * position, jitter and occupancy are reproducible from whichever chunk reads it.
     */
    private static double h01(long seed, int nx, int nz, int salt) {
        long v = ((long) nx << 32) ^ (nz & 0xffffffffL) ^ ((long) salt << 17);
        // Keeps the top 53 bits so the double is exact and strictly below 1.
        return (mix(seed ^ mix(v)) >>> 11) * (1.0 / (1L << 53));
    }

    /** 2-D value noise in [-1,+1) with smoothstep interpolation. */
    private static double vn2(long seed, int x, int z, int salt, double scale) {
        // Lattice corners lie every scale blocks, e.g. every 200 for grove noise; the result is
        // rescaled from [0, 1) to [-1, 1).
        double fx = x / scale, fz = z / scale;
        int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
        double tx = fx - x0, tz = fz - z0;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = h01(seed, x0, z0, salt), b = h01(seed, x0 + 1, z0, salt);
        double c = h01(seed, x0, z0 + 1, salt), d = h01(seed, x0 + 1, z0 + 1, salt);
        double top = a + (b - a) * tx;
        double bot = c + (d - c) * tx;
        return (top + (bot - top) * tz) * 2.0 - 1.0;
    }
}
