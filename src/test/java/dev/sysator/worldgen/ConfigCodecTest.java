/*
 * These tests check how RiverConfig and TemplateTreeConfig decode from JSON through their codecs.
 * river() builds the smallest object RiverConfig accepts out of ones() groups nested deep → bed →
 * flow, plus channel and terrain. decode() returns the raw DataResult, and error() asserts a
 * failure and pulls out its message. The tests cover defaults for the optional tail, an
 * encode/decode round trip, the width_ladder shape check, missing keys named with their nested
 * path, and range limits on tree fields. One test calls WidthLadder.wetOf directly.
 */
package dev.sysator.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import dev.sysator.worldgen.feature.TemplateTreeConfig;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigCodecTest {

    /** An object with every named key set to 1 (valid for both INT and DOUBLE fields). */
    private static JsonObject ones(String keys) {
        JsonObject o = new JsonObject();
        // Keys are split on single spaces, so each continued string in river() starts with a space
        // to keep the last key of one piece apart from the first key of the next.
        for (String k : keys.split(" ")) {
            o.addProperty(k, 1);
        }
        return o;
    }

    /** Only the keys RiverConfig requires, nested objects included. */
    private static JsonObject river() {
        // flow sits deepest in the tree (root → deep → bed → flow), the same path that
        // missingRequiredFieldIsNamed expects to see in its error message.
        JsonObject flow = ones("rill_gain rill_promote rill_min_slope rill_join_order_max oxbow_chance"
                + " oxbow_order_min oxbow_depth dam_chance dam_hard_min dam_raise flood_chance flood_slope_max"
                + " flood_vol_min delta_arms3 delta_fan_deg delta_lobe_lift");
        JsonObject bed = ones("bed_exp_soft bed_exp_hard bed_lip backwater_slope backwater_reach fin_min"
                + " fin_merge_dw rill_chance rill_wet rill_depth rill_hops source_pond_chance spring_fan");
        bed.add("flow", flow);
        JsonObject deep = ones("incision_base incision_slope_gain soak pocket_chance pocket_region sink_chance"
                + " tunnel_radius tunnel_air karst_hops tunnel_shell basin_reach shore_lobe shore_fuzz edge_fuzz");
        deep.add("channel", ones("step msin_amp_w msin_wave_w msin_hard_floor confine_slope fbm_gain wall_allow"
                + " wall_ramp wall_fill wall_shave_h arch_chance arch_hard_min shore_relief_max shore_hard_max"
                + " shore_slope_max shore_margin"));
        deep.add("bed", bed);
        JsonObject river = ones("spacing spring_chance horizon width_base width_max depth_base depth_max bank"
                + " levee meander lake_radius river_lake_chance sea_level");
        // dry_caves is the only boolean, so it is set by hand; ones() would give it a number.
        river.addProperty("dry_caves", false);
        river.add("deep", deep);
        river.add("terrain", ones("coast_offset ocean_slope ocean_floor land_base coast_rise inland_rise pv_hills"
                + " pv_hills_mountain mountain_lift mountain_ridge_lift erosion_flat_at erosion_mountain_at"
                + " amp_gentle amp_peaks amp_threshold ocean_relief"));
        return river;
    }

    /**
     * parse reports failures inside the DataResult rather than throwing, so tests can either call
     * getOrThrow or inspect the error through error().
     */
    private static DataResult<RiverConfig> decode(JsonElement json) {
        return RiverConfig.CODEC.parse(JsonOps.INSTANCE, json);
    }

    /**
     * The assertion runs first, so orElseThrow is only reached on a result that really is an
     * error.
     */
    private static String error(DataResult<?> r) {
        assertTrue(r.isError(), () -> "expected a decode error, got " + r);
        return r.error().orElseThrow().message();
    }

    @Test
    void optionalTailDefaultsWhenAbsentAndDecodesWhenPresent() {
        // With only the required keys present, tip_frac falls back to 0.35 and width_ladder to
        // WidthLadder.KILL, while spacing reads back the 1 that ones() wrote.
        RiverConfig plain = decode(river()).getOrThrow();
        assertEquals(0.35, plain.tipFrac());
        assertEquals(WidthLadder.KILL, plain.widthLadder());
        assertEquals(1, plain.spacing());
        // The deepest required field reading 1.0 shows that every nesting level decoded.
        assertEquals(1.0, plain.deep().bed().flow().deltaLobeLift());

        JsonObject json = river();
        json.addProperty("tip_frac", 0.5);
        // a_edge has three entries, one more than each band and depth list.
        json.add("width_ladder", JsonParser.parseString("{\"top\":2,\"band_lo\":[1,2],\"band_hi\":[2,3],"
                + "\"a_edge\":[10,100,1000],\"grade_exp\":1.5,\"join_frac\":0.2,\"depth_lo\":[1,2],"
                + "\"depth_hi\":[2,3],\"key\":\"order\"}"));
        RiverConfig full = decode(json).getOrThrow();
        assertEquals(0.5, full.tipFrac());
        assertEquals(2, full.widthLadder().top());
        assertEquals(List.of(10.0, 100.0, 1000.0), full.widthLadder().aEdge());
        assertEquals("order", full.widthLadder().key());
        // Encoding the decoded record and decoding it again must give an equal record, so the
        // encoder writes back every field the decoder reads, the optional tail included.
        assertEquals(full, decode(RiverConfig.CODEC.encodeStart(JsonOps.INSTANCE, full).getOrThrow()).getOrThrow());

        // A ladder that is present but breaks its shape check fails instead of falling back to KILL.
        json.getAsJsonObject("width_ladder").addProperty("key", "slope");
        assertTrue(error(decode(json)).contains("width_ladder.key 'slope'"));
    }

    @Test
    void orderAMaxLadderReadsNoRungAboveItsTop() {
        // a_edge puts the rung edges at 10, 100 and 1000, so rung n starts at 10^(n+1) on a log
        // scale: log10(316.2278) = 2.5 lies halfway between edges 100 and 1000.
        WidthLadder two = new WidthLadder(2, List.of(1.0, 2.0), List.of(2.0, 3.0), List.of(10.0, 100.0, 1000.0),
                1.0, 0.2, List.of(1.0, 2.0), List.of(2.0, 3.0), "order_A_max");
        // Order 4 counts as rung 2 here; A = 10^2.5 lies halfway up rung 2.
        assertEquals(2.5, two.wetOf(316.2278, 4), 1e-6);
    }

    @Test
    void missingRequiredFieldIsNamed() {
        // Two keys are removed at different depths, and the single message must name both, so the
        // codec keeps collecting errors after the first missing field.
        JsonObject json = river();
        json.remove("horizon");
        json.getAsJsonObject("deep").getAsJsonObject("bed").getAsJsonObject("flow").remove("dam_chance");
        String msg = error(decode(json));
        assertTrue(msg.contains("No key horizon"), msg);
        assertTrue(msg.contains("field 'deep': field 'bed': field 'flow': No key dam_chance"), msg);
    }

    @Test
    void valuesOutsideRangesFail() {
        // sink 9 is one past the inclusive top of [0:8].
        String sink = error(TemplateTreeConfig.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"template\":\"sysator:oak_tree\",\"sink\":9}")));
        assertTrue(sink.contains("field 'sink': Value 9 outside of range [0:8]"), sink);
        // integrity 1.5 lies above [0.0:1.0].
        String integrity = error(TemplateTreeConfig.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"template\":\"sysator:oak_tree\",\"integrity\":1.5}")));
        assertTrue(integrity.contains("field 'integrity': Value 1.5 outside of range [0.0:1.0]"), integrity);
        // sink 8 is the inclusive upper bound and decodes; integrity is absent, so it takes its
        // default of 1f.
        TemplateTreeConfig ok = TemplateTreeConfig.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"template\":\"sysator:oak_tree\",\"sink\":8}")).getOrThrow();
        assertEquals(8, ok.sink());
        assertEquals(1f, ok.integrity());
    }
}
