/*
 * These tests build a full RiverNetwork over analytic continentalness, erosion and weirdness
 * fields, with the geology, climate, continental and topology fields attached as network() shows.
 * They then scan columns every 8 blocks across a 2048-block square. The first test counts river
 * and lake columns, banks, catch keys and relief offsets. The second parses an edited copy of
 * RIVER_JSON and looks for rills and for stone arching over channel water, through the aquifer
 * from hydrology().
 */
package dev.sysator.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.function.DoubleBinaryOperator;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import org.junit.jupiter.api.Test;

class RiverNetworkTest {
    /**
     * Comparing with == works because the game keeps one shared BlockState for each block and
     * property set, and the aquifer hands back those same instances.
     */
    static final BlockState STONE = Blocks.STONE.defaultBlockState();

    /** The river config of the data pack's overworld noise settings (sysator:rivers "config"). */
    static final String RIVER_JSON = """
            {"spacing": 64, "spring_chance": 0.3, "horizon": 6, "width_base": 2.0, "width_max": 10.0,
             "depth_base": 1.5, "depth_max": 5.0, "bank": 6.0, "levee": 0.5, "meander": 0.3,
             "lake_radius": 40.0, "river_lake_chance": 1.0, "sea_level": 63, "dry_caves": false,
             "deep": {"incision_base": 1.0, "incision_slope_gain": 1.0, "soak": 2.0, "pocket_chance": 0.0,
               "pocket_region": 256, "sink_chance": 0.0, "tunnel_radius": 3.0, "tunnel_air": 4.0, "karst_hops": 0,
               "tunnel_shell": 1.0, "basin_reach": 4.0, "shore_lobe": 0.15, "shore_fuzz": 2.0, "edge_fuzz": 0.5,
               "channel": {"step": 8, "msin_amp_w": 1.0, "msin_wave_w": 12.0, "msin_hard_floor": 0.3,
                 "confine_slope": 0.2, "fbm_gain": 0.05, "wall_allow": 2.0, "wall_ramp": 8.0, "wall_fill": 0.0,
                 "wall_shave_h": 4.0, "arch_chance": 0.0, "arch_hard_min": 0.4, "shore_relief_max": 6.0,
                 "shore_hard_max": 0.7, "shore_slope_max": 0.05, "shore_margin": 1.0},
               "bed": {"bed_exp_soft": 1.5, "bed_exp_hard": 3.0, "bed_lip": 0.8, "backwater_slope": 0.002,
                 "backwater_reach": 4, "fin_min": 3.0, "fin_merge_dw": 1.5, "rill_chance": 1.0, "rill_wet": 1.0,
                 "rill_depth": 0.6, "rill_hops": 4, "source_pond_chance": 0.0, "spring_fan": 0,
                 "snap": {"snap_budget": 0.0, "snap_turn": 0.0, "snap_cascade_at": 0.0, "conf_ref": 0.0,
                   "skew_amp": 0.0, "web_wet_floor": 0.0, "rill": {"step": 4.0, "free": 1.0, "pool_widths": 3.0,
                   "perch_max": 6.0, "manning": 0.5, "simplify": 0.0, "snap_gain": 0.0, "backwater_run": 24.0,
                   "backwater_lift": 2.0, "connect": 1.0}},
                 "flow": {"rill_gain": 0.0, "rill_promote": 0, "rill_min_slope": 0.0, "rill_join_order_max": 0,
                   "oxbow_chance": 0.0, "oxbow_order_min": 3, "oxbow_depth": 2.0, "dam_chance": 0.0,
                   "dam_hard_min": 0.7, "dam_raise": 0.0, "flood_chance": 0.0, "flood_slope_max": 0.0,
                   "flood_vol_min": 0, "delta_arms3": 0.3, "delta_fan_deg": 0.0, "delta_lobe_lift": 0.0}}},
             "terrain": {"coast_offset": -0.52, "ocean_slope": 1.0, "ocean_floor": -0.9, "land_base": -0.45,
               "coast_rise": 0.05, "inland_rise": 0.3, "pv_hills": 0.08, "pv_hills_mountain": 0.0,
               "mountain_lift": 0.0, "mountain_ridge_lift": 0.0, "erosion_flat_at": 0.5,
               "erosion_mountain_at": -0.5, "amp_gentle": 0.0, "amp_peaks": 0.0, "amp_threshold": 1.0,
               "ocean_relief": 0.0}}
            """;

    /** A density function from a plain formula of the block column. */
    record Field(DoubleBinaryOperator f) implements DensityFunction {
        /**
         * y is ignored, so each Field has the same value all the way down a column.
         */
        public double compute(FunctionContext c) { return f.applyAsDouble(c.blockX(), c.blockZ()); }
        /**
         * Every point of the array is filled by calling compute directly.
         */
        public void fillArray(double[] v, ContextProvider p) { p.fillAllDirectly(v, this); }
        /**
         * A Field has no child functions, so a visitor gets the same object back.
         */
        public DensityFunction mapChildren(Visitor v) { return this; }
        /**
         * The declared range of ±2 covers every formula used here; the largest reach is 0.9 for c
         * and 1 for w.
         */
        public double minValue() { return -2.0; }
        public double maxValue() { return 2.0; }
        /**
         * There is no codec, so a Field cannot be serialised.
         */
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
    }

    /** Builds and attaches the network the way SysatorWorldgen.bind does. */
    static RiverNetwork network(RiverConfig cfg) {
        // A fixed seed keeps the counts the assertions depend on the same from run to run.
        long seed = 1234L;
        DensityFunction c = new Field((x, z) -> 0.45 * Math.sin(x / 1800.0) + 0.35 * Math.cos(z / 1500.0) + 0.1);
        DensityFunction e = new Field((x, z) -> 0.3 * Math.sin((x + z) / 900.0));
        DensityFunction w = new Field((x, z) -> Math.sin(x / 300.0) * Math.cos(z / 260.0));
        RiverNetwork net = new RiverNetwork(seed, c, e, w, cfg);
        DensityFunction zero = new Field((x, z) -> 0.0);
        GeologyField geo = new GeologyField(seed, net, new Climate.Sampler(zero, zero, c, e, zero, w), GeologyConfig.EMPTY);
        net.attachGeology(geo);
        TopologyConfig t0 = TopologyConfig.EMPTY;
        TopologyConfig.BasinDials b0 = t0.basin();
        // The topology config copies EMPTY but replaces the first eight numbers and the basin
        // dials; erosion, falls, table, floodplain, climate, lake and shelf stay as in EMPTY.
        TopologyConfig tcfg = new TopologyConfig(32.0, 8, 8, 8, 6.0, 12.0, 3, 0.5, t0.erosion(), t0.falls(), t0.table(),
                t0.floodplain(), new TopologyConfig.BasinDials(6, 0, 0, 0, 0, 0, 0, 0, 2.0, 0, 0, 0, true,
                b0.accum(), b0.drain()), t0.climate(), t0.lake(), t0.shelf());
        // climate samples net::macroSurfaceY, so it can only be built after the network exists,
        // and it is attached before the topology that reads its recharge.
        ClimateField climate = new ClimateField(net::macroSurfaceY, geo, cfg.seaLevel(), tcfg.climate());
        net.attachClimate(climate);
        // Both the window and the step scale with half the river spacing, which is 32 blocks for
        // spacing 64.
        net.attachContinental(new ContinentalGraph(seed, net::macroSurfaceY, tcfg.topoHorizon() * cfg.spacing() / 2,
                cfg.spacing() / 2, cfg.seaLevel(), ContinentalConfig.EMPTY));
        net.attachTopology(new TopologyField(seed, net::macroSurfaceY, climate::rechargeAt, cfg.spacing() / 2,
                cfg.seaLevel(), tcfg, PerfDials.OFF));
        // publish comes last, after every field has been attached.
        net.publish();
        return net;
    }

    static RiverConfig config() {
        // The text is parsed again on each call, so every caller gets its own config.
        return RiverConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(RIVER_JSON)).getOrThrow();
    }

    @Test
    void riversAndLakesFormAndShapeTheTerrain() {
        RiverNetwork net = network(config());
        int wet = 0, wetOk = 0, bank = 0, bankOk = 0, lakes = 0, keyed = 0, relief = 0;
        for (int x = -1024; x < 1024; x += 8) {
            for (int z = -1024; z < 1024; z += 8) {
                RiverNetwork.ColumnInfo ci = net.columnInfo(x, z);
                RiverNetwork.Hit h = ci.hit();
                // A null hit means no river or lake reaches this column.
                if (h == null) continue;
                // Lake columns are counted only inside their wet half-width; all lake hits then
                // skip the river checks below.
                if (h.lake() && h.dist() < h.wetHalf()) lakes++;
                if (h.lake()) continue;
                if (h.dist() < h.wetHalf()) {
                    wet++;
                    // Inside the bed lip (bed_lip 0.8 of the half width) the ground lies under the
                    // water, and the water above the bed.
                    if (h.dist() > 0.75 * h.wetHalf() || h.bedY() < h.waterY() && ci.surfaceY() < h.waterY()) wetOk++;
                    // relief counts wet columns where reliefOffset moves the plain macro offset.
                    double mo = RiverNetwork.offFor(ci.macroY());
                    if (net.reliefOffset(x, z, mo) != mo) relief++;
                    RiverNetwork.CatchHit k = net.catchKeyAt(x, z);
                    // A column counts as keyed only with a non-zero key reached by path 'a'.
                    if (k.key() != 0L && k.path() == 'a') keyed++;
                } else if (h.dist() < h.wetHalf() + 3.0 && h.waterY() > net.seaLevel() + 1) {
                    bank++;
                    if (ci.surfaceY() > h.waterY()) bankOk++;
                }
            }
        }
        assertTrue(wet > 100 && wetOk > 0.98 * wet, "river columns with water above the bed: " + wetOk + "/" + wet);
        assertTrue(bank > 50 && bankOk > 0.9 * bank, "banks above the water: " + bankOk + "/" + bank);
        assertTrue(lakes > 0, "no lake columns");
        assertTrue(keyed > 0.9 * wet, "catch keys on river columns: " + keyed + "/" + wet);
        assertTrue(relief > 0.9 * wet, "relief differs from the plain offset: " + relief + "/" + wet);
    }

    @Test
    void rillsAndArchesForm() {
        // Rills on every rill tip, as in the data pack; steep reaches cut deep enough for arches
        // (ground 10 over the water).
        JsonObject j = JsonParser.parseString(RIVER_JSON).getAsJsonObject(), deep = j.getAsJsonObject("deep");
        // incision_slope_gain goes from 1 to 20, and the two channel edits set arch_chance to 1
        // and arch_hard_min to 0.
        deep.addProperty("incision_slope_gain", 20.0);
        deep.getAsJsonObject("channel").addProperty("arch_chance", 1.0);
        deep.getAsJsonObject("channel").addProperty("arch_hard_min", 0.0);
        RiverNetwork net = network(RiverConfig.CODEC.parse(JsonOps.INSTANCE, j).getOrThrow());
        // The base aquifer always returns null, so any stone that computeSubstance reports comes
        // from the network's wrapper.
        Aquifer aq = net.hydrology(new Aquifer() {
            public BlockState computeSubstance(DensityFunction.FunctionContext c, double d) { return null; }
            public boolean shouldScheduleFluidUpdate() { return false; }
        });
        int rills = 0, rillsOk = 0, arched = 0;
        for (int x = -1024; x < 1024; x += 8) {
            for (int z = -1024; z < 1024; z += 8) {
                RiverNetwork.ColumnInfo ci = net.columnInfo(x, z);
                RiverNetwork.Hit h = ci.hit();
                if (h == null || h.lake() || h.dist() >= h.wetHalf()) continue;
                // Order-0 hits count as rills; they are checked like river columns and then skip
                // the arch probe.
                if (h.order() == 0) {
                    rills++;
                    if (h.dist() > 0.75 * h.wetHalf() || h.bedY() < h.waterY() && ci.surfaceY() < h.waterY()) rillsOk++;
                    continue;
                }
                // An arch: stone over open water in a river channel.
                for (int y = (int) Math.floor(h.waterY()) + 1; y < h.waterY() + 24; y++)
                    if (aq.computeSubstance(new DensityFunction.SinglePointContext(x, y, z), -1.0) == STONE) {
                        arched++;
                        break;
                    }
            }
        }
        // Every rill must pass the water check, a stricter bar than the 98% asked of river
        // columns.
        assertTrue(rills > 50 && rillsOk == rills, "rill columns with water above the bed: " + rillsOk + "/" + rills);
        assertTrue(arched > 0, "no arch over a channel");
    }
}
