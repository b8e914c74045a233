package dev.sysator.worldgen;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RiverNetwork {

    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    // Flowing water states indexed by amount (LiquidBlock.LEVEL 1–7; 8 = source).
    private static final BlockState[] FLOWING = new BlockState[9];
    static {
        FLOWING[8] = WATER;
        for (int lvl = 1; lvl <= 7; lvl++) {
            // Index is the flow amount and LEVEL is stored inverted, so amount 7 maps to LEVEL 1
            // and amount 1 to LEVEL 7. Slot 0 stays null, so callers must clamp the amount to
            // 1..8.
            FLOWING[lvl] = Blocks.WATER.defaultBlockState()
                .setValue(LiquidBlock.LEVEL, 8 - lvl);
        }
    }
    // Level 8 = falling water, used for waterfall curtains.
    private static final BlockState FALLING_WATER = Blocks.WATER.defaultBlockState()
        .setValue(LiquidBlock.LEVEL, 8);

    private final DensityFunction continents;
    private final DensityFunction erosion;
    private final DensityFunction ridges;
    final RiverConfig cfg;

    private static final AtomicBoolean NODE_VIEW_INV_WARNED = new AtomicBoolean(false);
    private static final double SHELF_WOBBLE_ARC = Math.toRadians(30.0);
    private static final double[] SNAP_CANDS = {0.0, -0.5, 0.5, -1.0, 1.0};

    /**
     * The volatile fields are read once into locals, so a single call sees one reference.
     */
    private volatile GeologyField geology;
    private volatile TopologyField topology;   // optional; null → no water table
    private volatile ClimateField climate;     // optional; null → spring chance unchanged
    private volatile TopologyConfig.LakeDials lakeD = TopologyConfig.LakeDials.EMPTY;

    private static final AtomicLong hydroAuditCalls = new AtomicLong();
    private static final AtomicLong hydroAuditFlagged = new AtomicLong();
    private static final AtomicBoolean PREFETCH_FAILED_WARNED = new AtomicBoolean();

    /** One river hit at a column: centerline distance, half water width, water surface Y,
     *  bed Y, lake flag, stream order, cover and fin data, an optional runner-up hit,
     *  bank side, bend and braid intensity. A NaN {@code chanGnd} means no far-reach bed. */
    public record Hit(double dist, double wetHalf, double waterY, double bedY, boolean lake, int order,
                      double coverW, double classR, double slope, double coverBed,
                      double finD, double finW, double finWet, boolean finRelated,
                      double chanGnd,
                      Hit second,     // runner-up hit (null = none)
                      int side,
                      double bend,
                      double braid)
    {
        /** True when {@link #chanGnd} is not NaN. */
        public boolean hasGnd() { return !Double.isNaN(chanGnd); }

        /** Same hit with a runner-up attached. */
        public Hit withSecond(Hit s2) {
            // Argument order must match the record components. Every field is copied except the
            // runner-up.
            return new Hit(dist, wetHalf, waterY, bedY, lake, order, coverW, classR, slope,
                coverBed, finD, finW, finWet, finRelated, chanGnd, s2, side, bend, braid);
        }
    }

    /** Underground water hit: distance, wet radius and water level. */
    public record UnderHit(double dist, double wet, double waterY) {}

    // Per-column memo of the column-constant aquifer inputs, keyed by (x,z), one per thread.
    private final ThreadLocal<AqCols> aqCols = ThreadLocal.withInitial(AqCols::new);

    private static final Logger LOG = LoggerFactory.getLogger("sysator-hydrology");
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState ICE = Blocks.ICE.defaultBlockState();

    /** Memoized per-column cold probe: 0 = unset, 1 = cold, 2 = not cold. */
    private boolean coldCol(AqCols cc, int slot, int x, int z) {
        // Cold lookup is memoized per column. It resets to 0 whenever the slot changes column.
        byte c = cc.cold[slot];
        if (c == 0) {
            c = (byte) (coldAt(x, z) ? 1 : 2);
            cc.cold[slot] = c;
        }
        return c == 1;
    }

    // A fall freezes when the frozen sheet is on, its drop is below fallLiquidDrop
    // and the column is cold.
    private boolean icefallAt(AqCols cc, int slot, int x, int z, double[] fall) {
        BedConfig.SnapDials.IceDials ic = cfg.deep().bed().snap().ice();
        // The drop is the cliff Y minus the base pane Y.
        return ic.frozenSheet() > 0.0
            && (fall[4] - fall[5]) < ic.fallLiquidDrop()
            && coldCol(cc, slot, x, z);
    }

    // Open-water leads in a frozen sheet: one hashed roll per leadCell grid cell.
    private boolean iceLeadAt(BedConfig.SnapDials.IceDials ic, int x, int z) {
        double cell = ic.leadCell();
        if (ic.leadChance() <= 0.0 || cell <= 0.0) return false;
        // The cell is rounded to whole blocks, at least 1. floorDiv keeps negative coordinates out
        // of cell 0, so -1 falls in cell -1.
        int cx = Math.floorDiv(x, (int) Math.max(1, Math.round(cell)));
        int cz = Math.floorDiv(z, (int) Math.max(1, Math.round(cell)));
        return h01(cx, cz, 234) < ic.leadChance();
    }

    public Aquifer hydrology(Aquifer delegate) {
        // The memo is per thread, so the cache arrays are never shared between threads.
        ThreadLocal<AqCols> colCache = aqCols;
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext ctx, double density) {
                int x = ctx.blockX(), y = ctx.blockY(), z = ctx.blockZ();
                AqCols cc = colCache.get();
                // One slot per column of a 16x16 block grid. Columns 16 apart share a slot, so the
                // key check below decides whether the memo is valid.
                int slot = (x & 15) << 4 | (z & 15);
                // x goes in the high 32 bits and z in the low 32. The mask stops a negative z from
                // sign-extending over x.
                long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
                Hit h; UnderHit uh; double[] arch, fall;
                double cont, macroY, pocketW, surf, shoreF, table, lakeL, seepL;
                if (cc.key[slot] == key) {
                    h = cc.hit[slot]; uh = cc.under[slot]; arch = cc.arch[slot];
                    fall = cc.fall[slot]; cont = cc.cont[slot]; macroY = cc.macro[slot];
                    pocketW = cc.pocket[slot]; surf = cc.surf[slot];
                    shoreF = cc.shore[slot]; table = cc.tbl[slot];
                    lakeL = cc.lakeL[slot]; seepL = cc.seepL[slot];
                } else {
                    // One coordinate context for all three fields.
                    var pctx = new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(x, 0, z);
                    // y is fixed at 0 because these inputs are treated as constant over the
                    // column.
                    cont = continents.compute(pctx);
                    double mo = macroOff(x, z, cont, erosion.compute(pctx), ridges.compute(pctx));
                    macroY = yFor(mo);
                    h = query(x, z, macroY);
                    // Hardness is only read for columns with a river hit.
                    GeologyField gA = geology;
                    // 0.5 is the neutral hardness used when there is no hit or no geology field.
                    double hardA = (h == null || gA == null)
                        ? 0.5 : gA.hardnessAt(x, z);
                    surf = yFor(reliefFromHit(x, z, h, mo, hardA));
                    // Outside the winner's water: yield to the runner-up when it covers
                    // this column and the surface is not above its water.
                    if (h != null && h.second() != null && h.dist() >= h.wetHalf()) {
                        Hit hs = h.second();
                        // The runner-up wins only if this column lies in its water and the surface
                        // is at most one block above it.
                        if (hs.dist() < hs.wetHalf() && surf <= hs.waterY() + 1) h = hs;
                    }
                    pocketW = pocketWaterY(x, z);
                    uh = underHit(x, z);
                    arch = archAt(x, z);
                    fall = fallAt(x, z);
                    shoreF = shoreFactor(h, macroY, x, z, hardA);
                    TopologyField tp = topology;
                    table = (tp == null || !tp.enabled()) ? Double.NaN : tp.waterTable(x, z);
                    // Basin age leans the water table: relic basins sink it to full depth,
                    // otherwise it shifts linearly with the basin's age axis.
                    if (!Double.isNaN(table)) {
                        TopologyConfig.BasinDials bdA = basinDials();
                        if (bdA.tableAgeLean() > 0.0) {
                            CatchHit chA = catchKeyAt(x, z);
                            // Key 0 means the column has no catchment, so the table is left as is.
                            if (chA.key() != 0L) {
                                double aL = basinAxis(chA.key(), 5);
                                double dMax = tp.tableDials().tableDepthMax();
                                // A relicAt of 1.0 or more disables relic basins. Otherwise the
                                // table leans by dMax times lean times (2aL-1): dMax 10, lean 0.5
                                // and aL 0.75 lower it by 2.5, and aL 0.25 raises it by 2.5.
                                if (bdA.relictAt() < 1.0 && aL > bdA.relictAt()) {
                                    table = macroY - dMax;
                                } else {
                                    table -= dMax * bdA.tableAgeLean() * (2.0 * aL - 1.0);
                                }
                            }
                        }
                    }
                    // Keep the table from rising above the river's water surface.
                    if (!Double.isNaN(table) && h != null)
                        table = Math.min(table, h.waterY() + 2.0);
                    if (!Double.isNaN(table) && !Double.isNaN(pocketW)) pocketW = Math.min(pocketW, table);
                    double lvB = basinLakeLevel(x, z);
                    // A basin lake level applies only where the surface lies below it.
                    lakeL = (!Double.isNaN(lvB) && surf < lvB) ? lvB : Double.NaN;
                    seepL = seepLevelAt(x, z);
                    cc.key[slot] = key;
                    cc.hit[slot] = h; cc.under[slot] = uh; cc.arch[slot] = arch;
                    cc.fall[slot] = fall; cc.cont[slot] = cont; cc.macro[slot] = macroY;
                    cc.pocket[slot] = pocketW; cc.surf[slot] = surf;
                    cc.shore[slot] = shoreF; cc.tbl[slot] = table;
                    cc.lakeL[slot] = lakeL; cc.seepL[slot] = seepL;
                    cc.hard[slot] = hardA;
                    // These lazily filled products belong to the previous column in this slot.
                    // They must be invalidated here, or a new column would read stale wet, armor,
                    // wall or cold data.
                    cc.wetOk[slot] = false; cc.armorOk[slot] = false; cc.wall[slot] = null;
                    cc.cold[slot] = 0;
                }
                // Arches: a rock slab spanning the channel, thinning away from its center.
                if (arch != null) {
                    // At un 0 the slab spans three blocks below arch[6], and the depth grows with
                    // un squared. At |un| = 1 it reaches nine blocks down.
                    double u = (x - arch[0]) * arch[2] + (z - arch[1]) * arch[3];
                    double un = u / arch[4];
                    double under = arch[6] - 3.0 - 6.0 * un * un;
                    if (y <= arch[6] && y > under) return y < 0 ? DEEPSLATE : STONE;
                }
                // Waterfalls: curtain, lip pane, alcove behind the curtain and plunge pool.
                if (fall != null) {
                    double fu = (x - fall[0]) * fall[2] + (z - fall[1]) * fall[3];   // along lip
                    double fv = -(x - fall[0]) * fall[3] + (z - fall[1]) * fall[2];  // across
                    double halfW = fall[6], over = fall[7], poolR = fall[8], alcD = fall[9];
                    double poolHalfLen = fall.length > 10 ? fall[10] : 0;
                    int cliffY = (int) Math.floor(fall[4]);
                    int basePane = (int) Math.floor(fall[5]);
                    // Alcove roof is at least two above the base pane and at most one below the
                    // cliff. For example, cliff 80 and base 60 give 66, while cliff 64 and base 60
                    // give 62.
                    int alcTop = Math.min(cliffY - 1, Math.max(
                        basePane + 2, Math.min(cliffY - 5, basePane + 6)));
                    // Only cells in this box around the fall are carved. All others fall through
                    // to the pool test.
                    if (Math.abs(fv) <= halfW + 2 && fu >= -alcD - 1 && fu <= over + 2
                            && y >= basePane - 6 && y <= cliffY + 8) {
                        // The curtain sits only beyond the overhang and strictly between the base
                        // pane and the lip.
                        if (fu > over && Math.abs(fv) <= halfW && y > basePane && y < cliffY) {
                            return icefallAt(cc, slot, x, z, fall) ? ICE : FALLING_WATER; // curtain
                        }
                        // Lip pane at the top of the fall.
                        if (fu >= -alcD - 1 && fu <= over && Math.abs(fv) <= halfW && y == cliffY) {
                            return icefallAt(cc, slot, x, z, fall) ? ICE : WATER;
                        }
                        // Order matters: these tests assume the curtain and lip cells were already
                        // returned above.
                        if (y > cliffY) return AIR;                           // clear above the lip
                        if (fu >= -alcD && fu <= over - 1 && y <= alcTop && y > basePane + 1) return AIR;
                        if (fu >= -alcD - 1 && fu <= over && y < cliffY && y > alcTop) return y < 0 ? DEEPSLATE : STONE;
                        if (fu >= -alcD - 1 && fu < -alcD && y <= alcTop && y > basePane) return y < 0 ? DEEPSLATE : STONE; // back wall
                        if (y > basePane) return AIR;
                    }
                    // Distance to a capsule centered one block past the overhang and stretched
                    // across by poolHalfLen. With poolHalfLen 0 the pool is a disc.
                    double pd = Math.hypot(fu - (over + 1), Math.max(0, Math.abs(fv) - poolHalfLen));
                    double poolShellBot = basePane - 5.5;
                    // Only where the surface reaches the pool shell.
                    if (pd <= poolR && surf >= poolShellBot) {
                        // For integer y, water takes basePane-2 to basePane and stone takes
                        // basePane-5 to basePane-3.
                        if (y > basePane - 2.5 && y <= basePane) return WATER;           // pool water
                        if (y > poolShellBot && y <= basePane - 2.5) return y < 0 ? DEEPSLATE : STONE;
                    }
                }

                if (h != null && h.dist() < h.wetHalf()) {
                    double W = h.waterY();
                    // Column-constant water products, computed once per column.
                    if (!cc.wetOk[slot]) {
                        boolean island = false;
                        double eff = Math.max(Math.max(W, cfg.seaLevel() - 1), h.coverW());
                        // A coverBed of -1e8 or lower means no cover bed.
                        double bedEff = (h.coverBed() > -1e8)
                            ? Math.min(h.bedY(), h.coverBed()) : h.bedY();
                        int bedFloor = (int) Math.floor(bedEff);
                        int fillFloor = bedFloor;
                        if (h.coverBed() <= -1e8) {
                            double prof = channelBed(h, x, z,
                                rimFor(W, shoreF), shoreF, cc.hard[slot]);
                            // Lake islands: blend the bed toward the macro surface; where it
                            // clears the water the column is dry land.
                            if (h.lake() && lakeD.levelset() > 0.0) {
                                double fi = lakeIslandFi(h, macroY, lakeD);
                                if (fi > 0.0) {
                                    double blended = prof * (1.0 - fi) + macroY * fi;
                                    // The 1e-9 slack lets a bed exactly at the water level count
                                    // as island.
                                    if (blended >= W - 1e-9) island = true;
                                    prof = blended;
                                }
                            }
                            // Braided channels: bars rise braidRise above the water.
                            BedConfig.XsecDials.BraidDials bdA = cfg.deep().bed().snap().xsec().braid();
                            double fb = braidFi(h, bdA);
                            if (fb > 0.0) {
                                double blended = prof * (1.0 - fb) + (W + bdA.braidRise()) * fb;
                                if (blended >= W - 1e-9) island = true;
                                prof = blended;
                            }
                            // The fill starts at or above the bed floor and never above floor(W -
                            // 0.4). For example, W 64.2 caps it at 63.
                            fillFloor = Math.max(bedFloor, (int) Math.floor(Math.min(prof, W - 0.4)));
                        }
                        // Air is cleared above the water up to the rim.
                        double rimWS = Math.max(W, h.coverW());
                        // Rims at or below one block above sea level get a flat one-block
                        // clearance instead of the rim profile.
                        double rimS = rimWS > cfg.seaLevel() + 1
                            ? rimFor(rimWS, shoreF) : rimWS + 1.0;
                        cc.wetIsland[slot] = island;
                        cc.wetEff[slot] = eff;
                        cc.wetBedEff[slot] = bedEff;
                        cc.wetBedFloor[slot] = bedFloor;
                        cc.wetTop[slot] = (int) Math.floor(eff);
                        cc.wetFillFloor[slot] = fillFloor;
                        cc.wetShaveTop[slot] = (int) Math.floor(rimS);
                        cc.wetOk[slot] = true;
                    }
                    // Island columns are left to the delegate as dry land.
                    if (cc.wetIsland[slot]) return delegate.computeSubstance(ctx, density);
                    double eff = cc.wetEff[slot], bedEff = cc.wetBedEff[slot];
                    int bedFloor = cc.wetBedFloor[slot], top = cc.wetTop[slot];
                    int fillFloor = cc.wetFillFloor[slot];
                    if (y >= fillFloor && y <= top) {
                        // Sloped river tops with a fractional surface become flowing water.
                        boolean crest = y == top && !h.lake() && h.slope() > 0.01
                            && h.waterY() > cfg.seaLevel() + 3.0
                            && h.coverW() <= h.waterY() + 0.5
                            && (eff - Math.floor(eff)) > 0.06;
                        if (y == top) {
                            BedConfig.SnapDials.IceDials icS =
                                cfg.deep().bed().snap().ice();
                            // Ice caps the top unless this is a crest cell with a lead roll. Leads
                            // therefore open only on crest cells.
                            if (icS.frozenSheet() > 0.0 && coldCol(cc, slot, x, z)
                                    && (!crest || !iceLeadAt(icS, x, z)))
                                return ICE;            // frozen sheet caps the water body
                        }
                        if (crest) {
                            // Surface fraction quantized to a flowing level.
                            int amount = (int) Math.round((eff - Math.floor(eff)) * 9.0);
                            amount = Math.max(1, Math.min(8, amount));
                            if (amount < 8) return FLOWING[amount];
                        }
                        return WATER;
                    }
                    // Shave the air between the water top and the rim.
                    if (y > top && y <= cc.wetShaveTop[slot]) return AIR;
                    BlockState tul = tunnelBlock(uh, surf, cont, h, y);
                    if (tul != null) return tul;
                    // Soak band below the bed stays stone while the surface covers it.
                    if (y < bedFloor && y > bedEff - cfg.deep().soak()
                            && surf >= bedEff - cfg.deep().soak())
                        return y < 0 ? DEEPSLATE : STONE;
                    // Lakes and covered beds fill with water between surface and bed.
                    if ((h.lake() || h.coverBed() > -1e8)
                            && y < bedFloor && y >= (int) Math.floor(surf) && density <= 0)
                        return WATER;
                    if (cc.wall[slot] == null)
                        cc.wall[slot] = wallCol(h, surf, macroY, x, z);
                    BlockState wallW = wallBlockAt(cc.wall[slot], surf, macroY, y, density);
                    if (wallW != null) return wallW;
                    return delegate.computeSubstance(ctx, density);
                } else if (h != null && h.dist()
                        < h.wetHalf() + Math.max(2.5, cfg.deep().bed().snap().bank().bankRun())) {
                    // Bank armor for elevated rivers: stone up to the bank profile.
                    double rimW = Math.max(h.waterY(), h.coverW());
                    // Armor applies only to rivers whose rim is more than eight above sea level.
                    if (rimW > cfg.seaLevel() + 8) {
                        BlockState tul = tunnelBlock(uh, surf, cont, h, y);
                        if (tul != null) return tul;
                        if (!cc.armorOk[slot]) {
                            // Armor never rises above the column surface.
                            cc.armorTop[slot] = Math.min(bankY(h.dist(), h.wetHalf(),
                                rimW, rimFor(rimW, shoreF), shoreF), surf);
                            cc.armorOk[slot] = true;
                        }
                        double armorTop = cc.armorTop[slot];
                        if (y <= Math.floor(armorTop)
                                && y > h.bedY() - cfg.deep().soak()) // nothing below the soak band
                            return y < 0 ? DEEPSLATE : STONE;
                    }
                }
                // Tunnels are also cut outside the wet zone. Wet columns have already returned by
                // now.
                BlockState tun = tunnelBlock(uh, surf, cont, h, y);
                if (tun != null) return tun;
                if (h != null) {
                    if (cc.wall[slot] == null)
                        cc.wall[slot] = wallCol(h, surf, macroY, x, z);
                    BlockState wall = wallBlockAt(cc.wall[slot], surf, macroY, y, density);
                    if (wall != null) return wall;
                }
                // Seeps: surface water at the top block where the surface lies below the seep level.
                if (!Double.isNaN(seepL) && surf <= seepL && y == (int) Math.floor(surf)
                        && (h == null || h.dist() > h.wetHalf() + 3))
                    return WATER;
                // Spring pools: hashed per 16x16 cell, where the table meets the surface
                // and no neighbour column lies lower.
                if (topology != null && topology.enabled() && y == (int) Math.floor(surf)
                        && surf > cfg.seaLevel() + 2 && !Double.isNaN(table)
                        && (h == null || h.dist() > h.wetHalf() + 3)) {
                    TopologyConfig.TableDials tb = topology.tableDials();
                    double poolC = tb.springChance();
                    // Climate scales the spring chance by recharge.
                    ClimateField clP = climate;
                    if (clP != null && clP.enabled() && clP.dials().poolRainGain() > 0.0) {
                        // Recharge tilts the chance by gain times (2r-1) and is clamped at zero.
                        // With gain 0.5, r 1 gives 1.5 times the chance and r 0 gives 0.5 times.
                        poolC *= Math.max(0.0, 1.0 + clP.dials().poolRainGain()
                            * (2.0 * clP.rechargeAt(x, z) - 1.0));
                    }
                    if (tb.springBand() > 0.0 && Math.abs(surf - table) <= tb.springBand()
                            && topology.twiAt(x, z) >= tb.springTwiMin()
                            && topology.hillDelta(x, z) > 0.0
                            && h01(Math.floorDiv(x, 16), Math.floorDiv(z, 16), 110) < poolC
                            && surfaceYAt(x + 1, z) >= surf && surfaceYAt(x - 1, z) >= surf
                            && surfaceYAt(x, z + 1) >= surf && surfaceYAt(x, z - 1) >= surf)
                        return WATER;
                }
                // Solid cells go to the delegate.
                if (density > 0) return delegate.computeSubstance(ctx, density);
                // Basin lakes fill up to their level.
                if (!Double.isNaN(lakeL) && y <= Math.floor(lakeL)) return WATER;
                // Seep water in a band below the seep level.
                if (!Double.isNaN(seepL) && y <= Math.floor(seepL)
                        && y > seepL - (cfg.deep().bed().origin().seepRise() + 2)
                        && (h == null || h.dist() > h.wetHalf() + 3)) return WATER;
                // Underground rivers flood nearby voids up to 48 blocks below their level.
                if (uh != null && uh.dist() < uh.wet()
                        + cfg.deep().basinReach()
                        && y <= Math.floor(uh.waterY()) && y > uh.waterY() - 48)
                    return WATER;
                // Without dry caves, or at or above sea level, the delegate decides open cells.
                if (!cfg.dryCaves() || y >= cfg.seaLevel()) return delegate.computeSubstance(ctx, density);
                // Dry caves below sea level: not in oceans or low coastal land.
                if (cont < -0.19) return delegate.computeSubstance(ctx, density);
                if (macroY < cfg.seaLevel() + 2.0) return delegate.computeSubstance(ctx, density);
                // Caves flood up to the water table when enabled.
                if (topology != null && topology.enabled() && !Double.isNaN(table)
                        && topology.tableDials().floodCaves()
                        && y <= Math.min(table, surf - 2)) return WATER;
                // A cave stays dry unless a pocket water level covers this cell.
                if (!Double.isNaN(pocketW) && y <= pocketW) return WATER;
                return AIR;
            }

            // Returning false means no fluid ticks are scheduled. Flowing and falling states stay
            // as placed here.
            @Override
            public boolean shouldScheduleFluidUpdate() { return false; }
        };
    }
}
