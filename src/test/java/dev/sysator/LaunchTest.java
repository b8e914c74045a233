package dev.sysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the mod through the loader stand-in (mixins applied) and types commands into its server. */
class LaunchTest {

    private static ClassLoader game;
    private static Function<String, List<String>> server;

    @SuppressWarnings("unchecked")
    @BeforeAll
    static void start() throws Exception {
        game = Launcher.prepare(false);
        server = (Function<String, List<String>>) Class.forName("net.fabricmc.loader.GameStart", true, game)
                .getMethod("start", boolean.class).invoke(null, false);
    }

    @Test
    void randomStateOfTheServerCarriesTheBoundNetwork() throws Exception {
        Object rs = server.getClass().getMethod("randomState").invoke(server);
        Class<?> holder = Class.forName("dev.sysator.worldgen.RiverNetworkHolder", false, game);
        assertTrue(holder.isInstance(rs), "RandomStateMixin not applied");
        assertNotNull(holder.getMethod("sysator$riverNetwork").invoke(rs));
    }

    /** Runs the command at two places and returns its two lines with the coordinates cut off. */
    private static List<String> atTwoPlaces(String sub, String cutAt) {
        String a = only(server.apply("/tp 40 120 -30"), server.apply("/sysator " + sub));
        String b = only(server.apply("/tp 2600 120 1900"), server.apply("/sysator " + sub));
        assertTrue(a.startsWith("[" + sub + "] (40,-30) "), a);
        assertTrue(b.startsWith("[" + sub + "] (2600,1900) "), b);
        return List.of(strip(a, cutAt), strip(b, cutAt));
    }

    private static String only(List<String> tp, List<String> out) {
        assertEquals(1, tp.size(), tp.toString());
        assertTrue(tp.get(0).startsWith("Teleported"), tp.get(0));
        assertEquals(1, out.size(), out.toString());
        return out.get(0);
    }

    private static String strip(String line, String cutAt) {
        String s = line.substring(line.indexOf(')') + 1);
        int cut = cutAt == null ? -1 : s.indexOf(cutAt);
        return cut < 0 ? s : s.substring(0, cut);
    }

    @Test
    void geologyDiffersBetweenTwoPlaces() {
        List<String> v = atTwoPlaces("geology", null);
        assertNotEquals(v.get(0), v.get(1));
    }

    @Test
    void topologyDiffersBetweenTwoPlaces() {
        List<String> v = atTwoPlaces("topology", " | tiles=");
        assertNotEquals(v.get(0), v.get(1));
    }

    @Test
    void basinDiffersBetweenTwoPlaces() {
        List<String> v = atTwoPlaces("basin", " | ");
        assertNotEquals(v.get(0), v.get(1));
    }

    @Test
    void unknownCommandFailsWithAMessage() {
        List<String> out = server.apply("/sysatorx geology");
        assertEquals(List.of("failed: Unknown command: sysatorx"), out);
    }
}
