/*
 * Finds an area of plains and an area of sundered wastes by sampling biomes through reflection on
 * the server's level. For each, it teleports there, sets the day time and counts enderman spawn
 * lines over 30 ticks. The night run in the plains shows that endermen can spawn there at all, so
 * the zero count by day comes from the time of day.
 */
package dev.sysator.entity;

import dev.sysator.GameServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SpawnPlacementsMixin. Natural spawning in /tick tries the biome's spawners through
 * SpawnPlacements.checkSpawnRules; by day the monster rule refuses endermen, except in the sundered wastes.
 */
class NaturalSpawnTest {

    private static Function<String, List<String>> server;
    private static Object level;
    private static Method noiseBiome;

    @BeforeAll
    static void start() throws Exception {
        ClassLoader game = Launcher.prepare(false);
        server = GameServer.start(game);
        level = server.getClass().getMethod("level").invoke(server);
        noiseBiome = level.getClass().getMethod("getNoiseBiome", int.class, int.class, int.class);
    }

    private static String biome(int x, int z) throws Exception {
        // Noise biomes use quarter coordinates, so block x 100 becomes 25 and y 80 becomes 20; the
        // key's string form is matched with contains, or "null" when there is no key.
        Object holder = noiseBiome.invoke(level, x >> 2, 80 >> 2, z >> 2);
        return String.valueOf(((Optional<?>) holder.getClass().getMethod("unwrapKey").invoke(holder)).orElse(null));
    }

    /** A column of the biome whose surroundings (the spawn ring) hold no other biome, searched outwards from 0, 0. */
    private static int[] findArea(String biome) throws Exception {
        for (int r = 0; r <= 3000; r += 32) {
            for (int x = -r; x <= r; x += 32) {
                for (int z = -r; z <= r; z += 32) {
                    // Only points on the square ring at distance r are checked, so nearer rings
                    // come first and each point is tried once.
                    if (Math.max(Math.abs(x), Math.abs(z)) != r || !biome(x, z).contains(biome)) continue;
                    boolean all = true;
                    // A 9 by 9 grid of samples, 8 blocks apart across ±32, must all be the same
                    // biome.
                    for (int dx = -32; dx <= 32 && all; dx += 8) {
                        for (int dz = -32; dz <= 32 && all; dz += 8) all = biome(x + dx, z + dz).contains(biome);
                    }
                    if (all) return new int[] {x, z};
                }
            }
        }
        // fail is generic and returns the expected type, so it can serve as the method's return
        // value.
        return fail("no area of " + biome + " found");
    }

    private static long endermenSpawned(int[] at, long dayTime) throws Exception {
        // In the vanilla day cycle, 1000 is morning and 14000 is night.
        level.getClass().getMethod("setDayTime", long.class).invoke(level, dayTime);
        // The teleport must answer with exactly one line.
        assertEquals(1, server.apply("/tp " + at[0] + " 200 " + at[1]).size());
        return server.apply("/tick step 30").stream()
                .filter(l -> l.contains(" spawned ") && l.contains("minecraft:enderman")).count();
    }

    @Test
    void endermenSpawnByDayInTheSunderedWastesOnly() throws Exception {
        int[] plains = findArea("minecraft:plains");
        int[] wastes = findArea("sysator:sundered_wastes");
        assertEquals(0, endermenSpawned(plains, 1000), "by day in the plains");
        assertTrue(endermenSpawned(wastes, 1000) > 0, "by day in the sundered wastes");
        assertTrue(endermenSpawned(plains, 14000) > 0, "at night in the plains");
    }
}
