/*
 * Starts the game server once per test class, through a class loader prepared by the launcher, and
 * checks it from outside by sending command lines and reading the lines each one returns. Most
 * tests teleport to two fixed places, run one /sysator subcommand at each, strip the coordinates
 * and compare what is left. One test inspects the server object by reflection instead. The client
 * test starts a second JVM and does not use the shared server.
 */
package dev.sysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the mod through the loader stand-in (mixins applied) and types commands into its server. */
class LaunchTest {

    private static ClassLoader game;
    /**
     * Each call runs one command line and returns its output lines; all tests in this class act on
     * this same server.
     */
    private static Function<String, List<String>> server;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.prepare(false);
        server = GameServer.start(game);
    }

    @Test
    void randomStateOfTheServerCarriesTheBoundNetwork() throws Exception {
        Object rs = server.getClass().getMethod("randomState").invoke(server);
        // Loaded through the game loader, since a class of the same name from the test's own
        // loader would be a different class and isInstance would be false; the false argument
        // skips static initialization.
        Class<?> holder = Class.forName("dev.sysator.worldgen.RiverNetworkHolder", false, game);
        assertTrue(holder.isInstance(rs), "RandomStateMixin not applied");
        assertNotNull(holder.getMethod("sysator$riverNetwork").invoke(rs));
    }

    /** Runs the command at two places and returns its two lines with the coordinates cut off. */
    private static List<String> atTwoPlaces(String sub, String cutAt) {
        // Java evaluates arguments left to right, so the teleport runs first and the subcommand
        // then reports for the new position.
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
        // Everything up to the first ')' is dropped; e.g. "[basin] (40,-30) A | B" with cutAt " |
        // " gives " A", leading space kept, while a null or absent cutAt keeps the whole rest.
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
        // Only the text before " | tiles=" is compared, so the two places must differ in that
        // part.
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
        assertEquals(1, out.size(), out.toString());
        assertTrue(out.get(0).startsWith("failed: ") && out.get(0).contains("sysatorx"), out.get(0));
    }

    /** Client mode in a JVM of its own, as it is started from the command line. */
    @Test
    void clientModeBuildsTabsLayersAndRenderers() throws IOException, InterruptedException {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher", "client")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().write("/stop\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // The output is read to its end before waitFor, so the child can't stall on a full pipe;
        // closing stdin after "/stop" ends its input.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        for (String tab : List.of("natural", "building", "decoration")) {
            // "natural" becomes "Sysator: Natural"; the [1-9]\d* count in the pattern rejects a
            // tab with zero items.
            String title = "Sysator: " + Character.toUpperCase(tab.charAt(0)) + tab.substring(1);
            assertTrue(Pattern.compile("\\[client] tab sysator:" + tab + " \"" + title + "\": [1-9]\\d* items")
                    .matcher(out).find(), out);
        }
        assertTrue(out.contains("[client] 254 model layers baked, 254 entity renderers built"), out);
    }
}
