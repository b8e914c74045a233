package dev.sysator.worldgen;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * River network over the terrain's density functions: channel, lake, underground and pocket
 * readings per column.
 */
public final class RiverNetwork {

    private final DensityFunction continents;
    private final DensityFunction erosion;
    private final DensityFunction ridges;
    final RiverConfig cfg;

    // Optional field layers; null or disabled when the feature is off.
    private volatile GeologyField geology;
    private volatile TopologyField topology;
    private volatile ClimateField climate;
    private volatile ContinentalGraph continental;

    /**
     * Result of a river query at a column.
     *
     * @param dist    distance from the column to the nearest channel (blocks)
     * @param wetHalf half-width of the wet channel
     * @param waterY  water surface height
     * @param bedY    channel floor height
     * @param lake    whether the reading belongs to a lake
     * @param order   stream order at this column
     * @param second  the next-nearest reading, null if none
     * @param side    side of the channel axis the column is on (-1 | 0 | +1)
     */
    public record Hit(double dist, double wetHalf, double waterY, double bedY, boolean lake,
                       int order, double coverW, double classR, double slope, double coverBed,
                       double finD, double finW, double finWet, boolean finRelated,
                       double chanGnd, Hit second, int side, double bend, double braid) {
        /** Whether {@code chanGnd} holds a value. */
        public boolean hasGnd() { return !Double.isNaN(chanGnd); }

        /** Copy with the second reading attached. */
        public Hit withSecond(Hit s2) {
            return new Hit(dist, wetHalf, waterY, bedY, lake, order, coverW, classR, slope, coverBed,
                    finD, finW, finWet, finRelated, chanGnd, s2, side, bend, braid);
        }
    }

    /** Underground channel reading: distance, wet half-width and water level. */
    public record UnderHit(double dist, double wet, double waterY) {}

    // Tunnel fill blocks.
    private static final BlockState AIR;
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState STONE;
    private static final BlockState DEEPSLATE;

    /**
     * Deep-pocket water height at (x, z): the nearest jittered site on a coarse region grid
     * decides the pocket (NaN = no pocket here). A region holds a pocket with probability
     * {@code pocketChance}; each pocket covers a disk of radius 24..48 blocks with a water
     * level uniform over y −20..35. Same seed ⇒ same pockets.
     */
    private double pocketWaterY(int x, int z) {
        int size = cfg.deep().pocketRegion();
        // floorDiv keeps negative coordinates in the right region: with size 64, x = -1 gives
        // region -1, where plain division would give 0.
        int cx = Math.floorDiv(x, size);
        int cz = Math.floorDiv(z, size);
        double bestD = Double.MAX_VALUE;
        long id = 0;
        // A jittered site in a neighbouring region can be nearer than the column's own, so all
        // nine regions in the 3x3 block are checked.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = cx + dx;
                int nz = cz + dz;
                // Jittered pocket center, kept well inside the region.
                double px = (nx + 0.5 + (h01(nx, nz, 15) - 0.5) * 0.8) * size;
                double pz = (nz + 0.5 + (h01(nx, nz, 16) - 0.5) * 0.8) * size;
                double d = (x - px) * (x - px) + (z - pz) * (z - pz);
                if (d < bestD) {
                    bestD = d;
                    id = hash(nx, nz, 17);
                }
            }
        }
        // Karst provinces scale pocket acceptance and radius.
        TopologyField tpP = topology;
        boolean karst = false;
        GeologyField gP = geology;
        if (gP != null && tpP != null && tpP.enabled()) {
            int pi = gP.provinceAt(x, z);
            karst = pi >= 0 && pi < gP.provinceCount() && gP.province(pi).karst();
        }
        // tpP is non-null whenever karst is true, because karst is only set inside the null check
        // above.
        double kMul = karst ? tpP.tableDials().sumpKarstMul() : 1.0;
        double rMul = karst ? tpP.tableDials().sumpRadiusMul() : 1.0;
        // Accept the nearest site with probability pocketChance * kMul.
        if ((id >>> 11) * (1.0 / (1L << 53)) >= cfg.deep().pocketChance() * kMul) return Double.NaN;
        // Per-pocket radius 24..48, scaled by the karst dial.
        double r = (24.0 + 24.0 * ((mix(id ^ 0x51ed2701L) >>> 11) * (1.0 / (1L << 53)))) * rMul;
        // Squared distances are compared, so no square root is needed.
        if (bestD > r * r) return Double.NaN;
        // Water level uniform over −20..35.
        return -20.0 + 55.0 * ((mix(id ^ 0x2c7e9a3fL) >>> 11) * (1.0 / (1L << 53)));
    }

    /**
     * Bernoulli regions on the same grid and site choice as {@link #pocketWaterY}, accepted
     * with the given {@code chance} on an independent hash.
     */
    public boolean karstRegion(int x, int z, double chance) {
        // The grid and site choice must stay identical to pocketWaterY, so both methods agree on
        // which site owns a column.
        int size = cfg.deep().pocketRegion();
        int cx = Math.floorDiv(x, size);
        int cz = Math.floorDiv(z, size);
        double bestD = Double.MAX_VALUE;
        long id = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = cx + dx;
                int nz = cz + dz;
                double px = (nx + 0.5 + (h01(nx, nz, 15) - 0.5) * 0.8) * size;
                double pz = (nz + 0.5 + (h01(nx, nz, 16) - 0.5) * 0.8) * size;
                double d = (x - px) * (x - px) + (z - pz) * (z - pz);
                if (d < bestD) {
                    bestD = d;
                    id = hash(nx, nz, 17);
                }
            }
        }
        return (mix(id ^ 0x7a3d91c5L) >>> 11) * (1.0 / (1L << 53)) < chance;
    }

    /**
     * Block an underground channel places at height y, or null to leave the block alone.
     */
    private BlockState tunnelBlock(UnderHit u, double surf, double cont, Hit h, int y) {
        if (u == null) return null;
        double uW = u.waterY();
        double ceil = uW + cfg.deep().tunnelAir();
        // The bed sits 2.5 blocks under the water line. The shell and cross-section below are
        // measured from it.
        double bed = uW - 2.5;
        // Openings where the tunnel meets a surface lake or channel.
        boolean lakeMouth = h != null && h.lake() && h.dist() < h.wetHalf();
        // Channels reach slightly beyond their measured wetHalf.
        boolean channelMouth = h != null && !h.lake() && h.dist() < h.wetHalf() + 2.0;
        // Ocean or below sea level: the tunnel fills with water up to sea level.
        boolean drowned = cont < -0.19 || surf < cfg.seaLevel();
        // Without an opening or drowning, the tunnel needs at least 4 blocks of cover under the
        // surface. A NaN surf fails the <= test and also counts as too shallow.
        if (!(ceil <= surf - 4.0) && !lakeMouth && !channelMouth && !drowned) return null;
        // Stone shell under the bed.
        if (y < bed && y >= bed - cfg.deep().tunnelShell() && u.dist() < u.wet())
            return y < 0 ? DEEPSLATE : STONE;
        // Elliptical cross-section between bed and ceiling, narrowing away from its centre height.
        double yc = (bed + ceil) * 0.5;
        // The extra 0.5 keeps the bed and ceiling rows themselves inside the ellipse (|dy| < 1).
        // Example: water 10 and tunnelAir 4 give bed 7.5, ceil 14, yc 10.75, halfH 3.75.
        double halfH = (ceil - bed) * 0.5 + 0.5;
        double dy = (y - yc) / halfH;
        if (dy * dy >= 1.0) return null;
        // The width only narrows to sqrt(0.35), about 0.59 of wet, at the top and bottom, so the
        // floor and roof stay open.
        double wEff = u.wet() * Math.sqrt(1.0 - dy * dy * 0.65);
        if (u.dist() >= wEff) return null;
        // Rows up to floor(uW) hold the tunnel's own water.
        if (y <= Math.floor(uW)) return WATER;
        return (drowned && y < cfg.seaLevel()) ? WATER : AIR;
    }

    /** Per-column summary of river, surface, underground, lake and falls readings. */
    public record ColumnInfo(Hit hit, double macroY, double surfaceY, UnderHit under,
                              double pocketW, double lakeL, double fallsD,
                              int fallsSide, double fallsDrop) {}

    /** Gathers all river readings for one column. */
    public ColumnInfo columnInfo(int x, int z) {
        // Density inputs are sampled at y = 0 only.
        DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(x, 0, z);
        double mo = macroOff(x, z, continents.compute(ctx),
            erosion.compute(ctx), ridges.compute(ctx));
        Hit h = query(x, z, yFor(mo));
        double[] fn = fallNearAt(x, z);
        double fallsD = Double.NaN;
        double fallsDrop = Double.NaN;
        int fallsSide = 0;
        if (fn != null) {
            fallsD = Math.hypot(x - fn[0], z - fn[1]);
            // Position along the falls direction: before it, past its extent, or within.
            double u = (x - fn[0]) * fn[2] + (z - fn[1]) * fn[3];
            // fallsSide is +1 before the falls start along its direction, -1 past its extent
            // fn[7], and 0 within it.
            fallsSide = u < 0.0 ? 1 : u > fn[7] ? -1 : 0;
            fallsDrop = fn[4] - fn[5];
        }
        return new ColumnInfo(h, yFor(mo), yFor(reliefFromHit(x, z, h, mo)), underHit(x, z),
                pocketWaterY(x, z), basinLakeLevel(x, z),
                fallsD, fallsSide, fallsDrop);
    }

    /** Whether the node sits in a filled depression whose continental terminus is endorheic. */
    private boolean isEndorheicFillLake(Node n) {
        TopologyField tp = topology;
        if (tp == null || !tp.enabled()) return false;
        int x = (int) Math.round(n.px);
        int z = (int) Math.round(n.pz);
        // The negated > test also returns false when either height is NaN.
        if (!(tp.filledHeightAt(x, z) > tp.heightAt(x, z))) return false;
        ContinentalGraph cg = continental;
        if (cg == null || !cg.enabled()) return false;
        // sub is half the river spacing and never below 1. For spacing 32, sub is 16.
        int sub = Math.max(1, (int) Math.round(RiverNetwork.this.cfg.spacing() / 2.0));
        // Adding sub/2 rounds to the nearest sub cell. With sub 16, x = 7 maps to 0 and x = 8 maps
        // to 1.
        int sx = Math.floorDiv(x + sub / 2, sub);
        int sz = Math.floorDiv(z + sub / 2, sub);
        // Clamping to at least 1 keeps the floorDiv below from dividing by zero.
        int core = Math.max(1, cg.cellBlocks() / sub);
        return cg.terminusKind(Math.floorDiv(sx, core), Math.floorDiv(sz, core), 0)
            == ContinentalGraph.TerminusKind.ENDORHEIC;
    }

    /** Lake level of the basin owning (x, z), or NaN when there is none, it is too old to
     *  hold a lake, or climate has dried it. */
    double basinLakeLevel(int x, int z) {
        TopologyField tp = topology;
        if (tp == null || !tp.enabled()) return Double.NaN;
        if (tp.tableDials().basinLakeAgeMax() <= 0.0) return Double.NaN;
        double lv = tp.lakeLevelAt(x, z);
        if (Double.isNaN(lv)) return Double.NaN;
        long bkey = tp.lakeOwnerId(x, z);
        // Key 0 means no owning basin.
        if (bkey == 0) return Double.NaN;
        if (basinAxis(bkey, 5) > tp.tableDials().basinLakeAgeMax()) return Double.NaN;
        ClimateField cl = climate;
        // dryAt is 0 when climate is off, which turns off drying.
        double dryAt = cl != null && cl.enabled() ? tp.config().climate().lakeDryAt() : 0.0;
        if (dryAt > 0.0) {
            int[] pit = tp.lakeOwnerPos(x, z);
            // Rain is read at the owning pit, so the whole lake dries or stays wet together.
            if (pit != null && cl.rainAt(pit[0], pit[1]) < dryAt) return Double.NaN;
        }
        return lv;
    }

    /** Whether the surface at (x, z) lies below the level of a basin lake that climate has
     *  dried out. Requires topology and climate to be enabled. */
    boolean playaAt(int x, int z, double surf) {
        TopologyField tp = topology;
        ClimateField cl = climate;
        if (tp == null || !tp.enabled() || cl == null || !cl.enabled()) return false;
        double dryAt = tp.config().climate().lakeDryAt();
        if (dryAt <= 0.0) return false;
        if (tp.tableDials().basinLakeAgeMax() <= 0.0) return false;
        double lv = tp.lakeLevelAt(x, z);
        // Only surfaces below the old lake level form a playa.
        if (Double.isNaN(lv) || surf >= lv) return false;
        int[] pit = tp.lakeOwnerPos(x, z);
        return pit != null && cl.rainAt(pit[0], pit[1]) < dryAt;
    }

    /** Sea level. */
    public int seaLevel() { return cfg.seaLevel(); }
}
