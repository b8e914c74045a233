/*
 * Checks boat movement in water. Pools are built with /setblock, boats are summoned with /summon
 * and ticks are stepped with /tick, then the per-tick log lines the server returns are parsed for
 * each boat's id. Each pool sits at its own x range, 100 blocks from the next and 200 up, so each
 * boat only meets its own pool's water.
 */
package dev.sysator.entity;

import dev.sysator.GameServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AbstractBoatMixin, through /setblock, /summon and /tick in the stand-in server (mixins applied). */
class BoatFlowTest {

    private static Function<String, List<String>> server;

    @BeforeAll
    static void start() throws Exception {
        ClassLoader game = Launcher.prepare(false);
        server = GameServer.start(game);
    }

    /** Water in the air at y, x0..x0+13, z -2..1; level(dx) gives the LiquidBlock level of each column. */
    private static void pool(int x0, int y, java.util.function.IntUnaryOperator level) {
        // 14 columns of 4 blocks each make 56 setblocks, and each one must report a changed block.
        for (int dx = 0; dx < 14; dx++) {
            for (int z = -2; z < 2; z++) {
                List<String> out = server.apply("/setblock " + (x0 + dx) + " " + y + " " + z
                        + " minecraft:water[level=" + level.applyAsInt(dx) + "]");
                assertTrue(out.get(0).startsWith("Changed the block"), out.toString());
            }
        }
    }

    private static int summon(String type, double x, double y) {
        String line = server.apply("/summon " + type + " " + x + " " + y + " 0").get(0);
        // The id is the number after '#' in a line like "... #17 at ...", which last then looks
        // for.
        Matcher m = Pattern.compile("#(\\d+) at").matcher(line);
        assertTrue(m.find(), line);
        return Integer.parseInt(m.group(1));
    }

    /** x, y, motion x of the boat at the last tick, and its status. */
    private static String[] last(List<String> out, int id) {
        Pattern p = Pattern.compile("#" + id + " \\S+ pos=\\((\\S+), (\\S+), \\S+\\) motion=\\((\\S+), \\S+, \\S+\\) status=(\\w+)");
        String[] r = null;
        for (String line : out) {
            Matcher m = p.matcher(line);
            // Later matches overwrite r, so the values come from the last tick logged for this
            // boat; if no line matches, the assertion below fails.
            if (m.find()) r = new String[] {m.group(1), m.group(2), m.group(3), m.group(4)};
        }
        assertTrue(r != null, out.toString());
        return r;
    }

    @Test
    void boatRisesAndDriftsAlongFlowingWaterButNotInStillWater() {
        // Levels 1..7 rising with x: higher levels are thinner water, so it runs towards +x.
        pool(1000, 200, dx -> 1 + dx / 2);
        // Level 0 everywhere is source water, with no flow.
        pool(1100, 200, dx -> 0);
        // x 1006.5 lies in column dx 6, where the level is 1 + 6/2 = 4, partway up the slope.
        int drifting = summon("sysator:titanwood_boat", 1006.5, 200);
        int still = summon("sysator:titanwood_chest_boat", 1106.5, 200);
        List<String> out = server.apply("/tick step 10");
        String[] d = last(out, drifting);
        String[] s = last(out, still);
        // The boat must move more than one block along +x in ten ticks, starting from 1006.5.
        assertTrue(Double.parseDouble(d[0]) > 1007.5, "drifts along the flow: " + String.join(" ", d));
        assertTrue(Double.parseDouble(d[1]) > 200.2, "lifted towards the surface: " + String.join(" ", d));
        // Exact x and zero x motion: still water gives no push at all.
        assertEquals(1106.5, Double.parseDouble(s[0]), 1e-9, "no drift in still water");
        assertEquals(0.0, Double.parseDouble(s[2]), 1e-9);
    }

    @Test
    void flowingWaterOverTheBoatIsNotUnderwater() {
        // Two layers put water over the boat as well: flowing water at level 3 here, and source
        // blocks in the pool at x 1300.
        pool(1200, 200, dx -> 3);
        pool(1200, 201, dx -> 3);
        pool(1300, 200, dx -> 0);
        pool(1300, 201, dx -> 0);
        int flowing = summon("sysator:titanwood_boat", 1206.5, 200);
        int source = summon("sysator:titanwood_boat", 1306.5, 200);
        List<String> out = server.apply("/tick step 1");
        // Flowing water above the boat counts as in water, while source water above gives
        // UNDER_WATER.
        assertEquals("IN_WATER", last(out, flowing)[3]);
        assertEquals("UNDER_WATER", last(out, source)[3]);
    }
}
