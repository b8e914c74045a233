/*
 * These tests run the worldgen fields against the configs in the data pack's rivers density
 * function JSON. RIVERS and TOPO are read once when the class loads. topology() wraps any surface
 * formula in a TopologyField, and geology() builds a RiverNetwork over smooth sine inputs and
 * joins it to a GeologyField. The tests check province strata, slope and curvature on known
 * surfaces, basins and lakes, continental termini, the windward rain shadow, and the seeding and
 * bounds of MythNoiseFunction.
 */
package dev.sysator.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import dev.sysator.worldgen.RiverNetworkTest.Field;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext;
import org.junit.jupiter.api.Test;

/** Worldgen fields on the data pack's configs. */
class FieldsTest {
    /**
     * The resource is read from the classpath under the pack's density_function folder, so these
     * tests see the same JSON the mod ships.
     */
    static JsonElement pack(String name) {
        return JsonParser.parseReader(new InputStreamReader(FieldsTest.class.getResourceAsStream(
                "/data/sysator/worldgen/density_function/" + name + ".json")));
    }

    /**
     * These run in static initialisation, so a missing file or a malformed topology section fails
     * class loading and every test in the class errors.
     */
    static final JsonObject RIVERS = pack("rivers").getAsJsonObject();
    static final TopologyConfig TOPO = decode(TopologyConfig.CODEC, RIVERS.get("topology"));

    static TopologyField topology(TopologyField.MacroSurface m) {
        // Every call uses seed 5 and the pack's topology, so tests differ only in the surface
        // formula they pass in.
        return new TopologyField(5L, m, null, 32, 63, TOPO);
    }

    /**
     * getOrThrow turns a decode error into an exception, so broken pack data fails the test
     * instead of giving null.
     */
    static <T> T decode(Codec<T> codec, JsonElement json) {
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /** Geology over a network of plain inputs, attached as SysatorWorldgen.bind does. */
    static GeologyField geology(long seed, GeologyConfig g) {
        // The inputs are slow sine waves with periods of hundreds to thousands of blocks, so the
        // sampled grid crosses several regions.
        Field c = new Field((x, z) -> 0.4 * Math.sin(x / 1700.0) + 0.3 * Math.cos(z / 1300.0) + 0.2);
        Field e = new Field((x, z) -> 0.3 * Math.sin((x - z) / 800.0)), w = new Field((x, z) -> Math.sin(x / 300.0));
        RiverNetwork net = new RiverNetwork(seed, c, e, w, decode(RiverConfig.CODEC, RIVERS.get("config")));
        GeologyField geo = new GeologyField(seed, net, new Climate.Sampler(e, w, c, e, e, w), g);
        // The network and the geology refer to each other: geo takes net in its constructor, so
        // net only receives geo once geo has been built.
        net.attachGeology(geo);
        return geo;
    }

    @Test
    void provincesLayTheirStrataOverTheirBasement() {
        GeologyConfig cfg = decode(GeologyConfig.CODEC, RIVERS.get("geology"));
        // same repeats seed 7 to check that results are deterministic, and other uses seed 8 to
        // check that the layout depends on the seed.
        GeologyField geo = geology(7L, cfg), same = geology(7L, cfg), other = geology(8L, cfg);
        Set<Integer> seen = new HashSet<>();
        int moved = 0;
        for (int x = -1024; x <= 1024; x += 128) {
            for (int z = -1024; z <= 1024; z += 128) {
                GeoHit g = geo.geologyAt(x, z);
                GeologyConfig.ProvinceSpec p = cfg.provinces().get(g.province());
                seen.add(g.province());
                assertEquals(g, same.geologyAt(x, z));
                if (other.provinceAt(x, z) != g.province()) moved++;
                // The dip shifts the bands by up to 1.5 blocks; every band here is 5 or more thick.
                int y0 = g.bedrockY(), t0 = p.strata().get(0).thickness();
                // With up to 1.5 blocks of dip and bands at least 5 thick, probing 3 blocks inside
                // a boundary stays in the band; for example t0 = 5 puts the first boundary at y0 -
                // 5, and the probe at y0 - 8 lands 3 below it in the second band.
                assertEquals("(regolith)", geo.rockAt(x, y0 + 2, z));
                assertEquals(p.strata().get(0).family(), geo.rockAt(x, y0 - 3, z));
                assertEquals(p.strata().get(1).family(), geo.rockAt(x, y0 - t0 - 3, z));
                assertEquals(p.basement(), geo.rockAt(x, y0 - 60, z));
            }
        }
        // The 17 by 17 grid gives 289 sample points, and they must span at least three provinces.
        assertTrue(seen.size() >= 3, "provinces seen: " + seen);
        assertTrue(moved > 0, "another seed lays out the same provinces");
    }

    @Test
    void slopeAspectAndCurvatureFollowTheSurface() {
        // A plane falling 0.5 a block eastward and rising 0.2 southward: downslope is east, a little north.
        TopoHit p = topology((x, z) -> 100 - 0.5 * x + 0.2 * z).at(40, -40);
        // Aspect is the angle of the downslope vector (0.5, -0.2) measured from +x toward +z:
        // atan2(-0.2, 0.5) is about -21.8 degrees, which wraps to 338.
        assertEquals(Math.hypot(0.5, 0.2), p.gradMag(), 1e-6);
        assertEquals(338, p.aspectDeg());
        assertEquals(0.0, p.concavity(), 1e-9);
        // Over a square reaching 16 blocks on each side, a plane changes by 0.5 * 32 + 0.2 * 32 =
        // 22.4.
        assertEquals(2 * 16 * (0.5 + 0.2), p.relief16(), 1e-9);
        // South of a bowl's floor the ground falls north (270) and curves up.
        TopoHit b = topology((x, z) -> (x * x + z * z) / 400.0).at(0, 100);
        assertEquals(270, b.aspectDeg());
        // The Laplacian of (x² + z²) / 400 is 2/400 + 2/400, which gives the expected 4/400.
        assertEquals(4 / 400.0, b.concavity(), 1e-9);
    }

    @Test
    void aBowlDrainsToOnePitWithALakeAndAPlaneToNone() {
        // The bowl's lowest point is at the origin at height 80; probes up to about 280 blocks
        // away must all share its basin id and pit (0, 0).
        TopologyField bowl = topology((x, z) -> 80 + (x * x + z * z) / 500.0);
        long id = bowl.basinId(0, 0);
        assertNotEquals(0L, id);
        for (int[] q : new int[][] {{-150, 90}, {200, 200}, {-220, -30}, {0, 0}}) {
            assertEquals(id, bowl.basinId(q[0], q[1]));
            assertArrayEquals(new int[] {0, 0}, bowl.pitPos(q[0], q[1]));
        }
        double lake = bowl.lakeLevelAt(0, 0);
        // The lake must stand above the floor and below the basin's fill level.
        assertTrue(lake > 80 && lake < bowl.basinFill(0, 0), "lake level " + lake);
        TopologyField plane = topology((x, z) -> 200 - 0.1 * x);
        // A plane has no pit, so its basin id is 0 and its lake level is NaN.
        assertEquals(0L, plane.basinId(0, 0));
        assertTrue(Double.isNaN(plane.lakeLevelAt(0, 0)));
    }

    @Test
    void continentalBasinsDrainingOffTheWindowAreNotEndorheic() {
        ContinentalConfig cfg = new ContinentalConfig(1.0, 8);
        // A bowl holds its own pit: endorheic, with a finite pour level.
        ContinentalGraph bowl = new ContinentalGraph(5L, (x, z) -> 80 + (x * x + z * z) / 500.0, 16, 8, 63, cfg);
        assertEquals(ContinentalGraph.TerminusKind.ENDORHEIC, bowl.terminusKind(0, 0, 0));
        assertTrue(bowl.pourLevel(bowl.basinId(0, 0, 0)) < Double.POSITIVE_INFINITY);
        // Land falling west drains out over the window's rim.
        ContinentalGraph slope = new ContinentalGraph(5L, (x, z) -> 200 - 0.1 * x, 16, 8, 63, cfg);
        assertEquals(ContinentalGraph.TerminusKind.OCEAN, slope.terminusKind(0, 0, 0));
    }

    @Test
    void rainFallsOnTheWindwardSlopeAndSparesTheLee() {
        // deepCopy keeps the shared RIVERS object unchanged for the other tests.
        JsonObject g = RIVERS.getAsJsonObject("geology").deepCopy();
        g.add("wind", JsonParser.parseString("{\"salt\": 5, \"speed_min\": 1, \"speed_max\": 1, \"angle_spread\": 0}"));
        GeologyField geo = geology(3L, decode(GeologyConfig.CODEC, g));
        double[] w = geo.windAt(0, 0);
        // The wind direction at the origin becomes a unit vector; both surfaces depend only on s,
        // the distance along it.
        double ux = w[0] / Math.hypot(w[0], w[1]), uz = w[1] / Math.hypot(w[0], w[1]);
        TopologyConfig.ClimateDials d = new TopologyConfig.ClimateDials(0.3, 0.1, 16, 0.3, 0.02, 0, 0, 1, 0, 0, 0, 0);
        // Sea upwind; inland a ridge rising 0.1 a block for 1500 blocks, a plateau in its lee; or a plain.
        ClimateField ridge = new ClimateField((x, z) -> {
            double s = x * ux + z * uz;
            return s < 0 ? 40 : s < 1500 ? 64 + 0.1 * s : 100;
        }, geo, 63, d);
        ClimateField plain = new ClimateField((x, z) -> x * ux + z * uz < 0 ? 40 : 64, geo, 63, d);
        int lx = (int) (2800 * ux), lz = (int) (2800 * uz);
        double windward = ridge.rainAt((int) (1000 * ux), (int) (1000 * uz)), lee = ridge.rainAt(lx, lz);
        // The windward slope must get ten times the lee's rain, and the lee must get under a
        // quarter of what flat land gets at the same point.
        assertTrue(windward > 10 * lee, "windward " + windward + ", lee " + lee);
        assertTrue(lee < 0.25 * plain.rainAt(lx, lz), "no rain shadow");
    }

    @Test
    void noiseNeedsItsSeedThenStaysInBoundsAndFollowsTheSeed() {
        JsonElement j = pack("continents");
        Codec<MythNoiseFunction> codec = MythNoiseFunction.MAP_CODEC.codec();
        // Three instances are decoded from the same JSON so that each can be attached in its own
        // way.
        MythNoiseFunction a = decode(codec, j), again = decode(codec, j), b = decode(codec, j);
        // compute before attach throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> a.compute(new SinglePointContext(0, 64, 0)));
        a.attach(1L, null);
        // again uses a warp cache and a does not; their values must match exactly, so the cache
        // must not change results.
        again.attach(1L, MythNoiseFunction.newWarpCache());
        b.attach(2L, null);
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        int differ = 0, n = 0;
        // Stepping by 97 from -3000 gives 62 values on each axis, so n ends at 3844.
        for (int x = -3000; x <= 3000; x += 97) {
            for (int z = -3000; z <= 3000; z += 97, n++) {
                SinglePointContext ctx = new SinglePointContext(x, 64, z);
                double v = a.compute(ctx);
                assertTrue(v >= a.minValue() && v <= a.maxValue(), "out of bounds: " + v);
                assertEquals(v, again.compute(ctx));
                if (v != b.compute(ctx)) differ++;
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        assertTrue(hi - lo > 0.2 * (a.maxValue() - a.minValue()), "spread " + lo + ".." + hi);
        // Seed 2 must give a different value at more than 95% of the points.
        assertTrue(differ > 0.95 * n, "seed 2 differs at " + differ + "/" + n);
    }
}
