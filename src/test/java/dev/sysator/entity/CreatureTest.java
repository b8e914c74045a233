/*
 * Summons each creature onto a single stone block placed high in the air, steps ticks with /tick
 * and searches the returned log lines by entity id for position and sounds. The bucket test scoops
 * each fish with the /bucket command, then checks that the scooped entity is gone.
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

/** The four creatures are summoned through their factories and tick; fish flop on land and fill buckets. */
class CreatureTest {

    private static Function<String, List<String>> server;

    @BeforeAll
    static void start() throws Exception {
        ClassLoader game = Launcher.prepare(false);
        server = GameServer.start(game);
    }

    /** Summons the type on a stone block placed in the air at x, 220, 3000; returns its entity id. */
    private static int onStone(String type, int x) {
        // Stone at y 219 has its top face at y 220, so a mob summoned at 221 drops one block onto
        // it; the .5 parts centre it on the block.
        assertTrue(server.apply("/setblock " + x + " 219 3000 minecraft:stone").get(0).startsWith("Changed"));
        String line = server.apply("/summon " + type + " " + x + ".5 221 3000.5").get(0);
        // Pattern.quote makes the type text match literally.
        Matcher m = Pattern.compile("Summoned new " + Pattern.quote(type) + " #(\\d+) at").matcher(line);
        assertTrue(m.find(), line);
        return Integer.parseInt(m.group(1));
    }

    private static String lineOf(List<String> out, int id) {
        // "] #" before the id and a space after it stop #1 from matching #12; the last matching
        // line is taken, and orElseThrow fails if none matches.
        return out.stream().filter(l -> l.contains("] #" + id + " ")).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void eachCreatureFallsToTheGroundAndFishFlopThere() {
        // Spaced four blocks apart on x, so each mob lands on its own stone.
        int crab = onStone("sysator:shore_crab", 3000);
        int wader = onStone("sysator:strandwader", 3004);
        int fin = onStone("sysator:silverfin", 3008);
        int ray = onStone("sysator:lagoon_ray", 3012);
        List<String> out = server.apply("/tick step 5");
        // A height of 220.000 is the stone's top face.
        assertTrue(lineOf(out, crab).contains("pos=(3000.500, 220.000, 3000.500)"), lineOf(out, crab));
        assertTrue(lineOf(out, wader).contains("pos=(3004.500, 220.000, 3000.500)"), lineOf(out, wader));
        // The fish lie on stone with no water, so only their flop sounds are checked, with a
        // different sound for each.
        assertTrue(out.stream().anyMatch(l -> l.contains("] #" + fin + " ") && l.contains("sound=minecraft:entity.cod.flop")),
                out.toString());
        assertTrue(out.stream().anyMatch(l -> l.contains("] #" + ray + " ") && l.contains("sound=minecraft:entity.tropical_fish.flop")),
                out.toString());
    }

    @Test
    void aBucketScoopsTheFishIntoItsOwnBucket() {
        int fin = onStone("sysator:silverfin", 3016);
        int ray = onStone("sysator:lagoon_ray", 3020);
        assertEquals(List.of("Scooped sysator:silverfin #" + fin + " into sysator:silverfin_bucket x1"),
                server.apply("/bucket " + fin));
        assertEquals(List.of("Scooped sysator:lagoon_ray #" + ray + " into sysator:lagoon_ray_bucket x1"),
                server.apply("/bucket " + ray));
        // The scooped fish no longer exists, so a second /bucket on its id fails.
        assertTrue(server.apply("/bucket " + fin).get(0).startsWith("failed: No entity"));
    }
}
