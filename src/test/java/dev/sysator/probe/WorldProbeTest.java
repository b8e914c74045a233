package dev.sysator.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each probe mode run through WorldProbe on a small grid of the mod's own data pack. */
class WorldProbeTest {
    @TempDir
    Path out;

    /**
     * Runs WorldProbe in a JVM of its own from the project root, as the README command does: the headless boot
     * registers the mod and freezes the built-in registries once per JVM, which must not meet other test classes.
     */
    private static Result probe(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), WorldProbe.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), out);
    }

    private record Result(int exit, String out) {
    }

    private String run(String... args) throws Exception {
        Result r = probe(args);
        assertEquals(0, r.exit(), r.out());
        return r.out();
    }

    private static List<String[]> rows(Path file) throws Exception {
        return Files.readAllLines(file).stream().filter(l -> !l.startsWith("#")).skip(1)
                .map(l -> l.split("\t", -1)).toList();
    }

    @Test
    void mapHasRiverOrLakeWaterSeveralBiomesAndProvinces() throws Exception {
        run("map", "seed=1", "size=1536", "step=24", "out=" + out);
        List<String[]> rows = rows(out.resolve("map_1_0_0_1536.tsv"));
        assertEquals(64 * 64, rows.size());
        // columns: 3 water, 6 dist, 7 wet, 10 lake, 16 hard, 17 biome; water from a lake or inside a river wet band
        long inland = rows.stream().filter(r -> !r[3].equals(String.valueOf(Integer.MIN_VALUE))
                && (r[10].equals("1") || !r[6].equals("-1.0") && Double.parseDouble(r[6]) <= Double.parseDouble(r[7])))
                .count();
        Set<String> biomes = new HashSet<>();
        Set<String> hard = new HashSet<>();
        for (String[] r : rows) {
            biomes.add(r[17]);
            hard.add(r[16]);
        }
        assertTrue(inland > 0, "no column with river or lake water");
        assertTrue(biomes.size() >= 3, "biomes: " + biomes);
        assertTrue(hard.size() >= 2, "hardness values: " + hard);
        // columns 2 floor, 3 water: ground 8 or more blocks under the sea takes its drowned host, an ocean
        List<String[]> sea = rows.stream().filter(r -> Integer.parseInt(r[3]) >= 61 && Integer.parseInt(r[3]) <= 63
                && Integer.parseInt(r[3]) - Integer.parseInt(r[2]) >= 8).toList();
        assertTrue(sea.stream().filter(r -> !r[17].endsWith("ocean")).count() * 20 < sea.size(), "sea floor biomes");
    }

    @Test
    void sectionHasGroundWaterAndAir() throws Exception {
        run("section", "seed=1", "x0=-768", "z0=0", "x1=768", "z1=0", "n=96", "out=" + out);
        String all = String.join("", rows(out.resolve("section_1_-768_0_768_0.tsv")).stream().map(r -> r[6]).toList());
        assertTrue(all.contains("#") && all.contains("~") && all.contains("."), "slice lacks ground, water or air");
    }

    @Test
    void benchPrintsEachTiming() throws Exception {
        String s = run("bench", "seed=1", "n=8", "step=32", "out=" + out);
        for (String name : new String[]{"getBaseHeight", "columnInfo", "getNoiseBiome", "waterTop"}) {
            assertTrue(s.contains("# bench\t" + name + "\tsingle_us\t"), name);
        }
    }

    @Test
    void flightPrintsCrossingsAndFooter() throws Exception {
        String s = run("flight", "seed=1", "blocks=2048", "step=64", "out=" + out);
        assertTrue(s.contains("# flight\tcross\t"), s);
        assertTrue(s.contains("# flight\tmarginal\t") && s.contains("# perf\tmode\tflight\t"), s);
    }

    @Test
    void badModeFailsWithTheModeList() throws Exception {
        Result r = probe("nosuchmode", "seed=1", "out=" + out);
        assertTrue(r.exit() != 0, r.out());
        assertTrue(r.out().contains("java.lang.IllegalArgumentException: mode: map | section | bench | flight"), r.out());
    }
}
