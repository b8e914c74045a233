// Stand-in for the game's natural spawning (net.minecraft): plain. Each call makes one try per mob category at a
// random column 8..32 blocks from the player: a weighted pick from the biome's spawners, placed on the type's
// heightmap, kept only if its placement kind and SpawnPlacements.checkSpawnRules allow it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private static final int MIN_DISTANCE = 8;
    private static final int MAX_DISTANCE = 32;
    /** At most this many mobs of one category within 2 * MAX_DISTANCE of the player. */
    private static final int CATEGORY_CAP = 8;

    public static List<Entity> spawnAround(ServerLevel level, Entity player, RandomSource random) {
        List<Entity> spawned = new ArrayList<>();
        for (MobCategory category : MobCategory.values()) {
            // This stub uses one flat cap of 8 for every category, while the game's caps differ by
            // category and scale with the number of loaded chunks.
            if (category == MobCategory.MISC || countNear(level, category, player) >= CATEGORY_CAP) continue;
            double angle = random.nextDouble() * Math.PI * 2;
            // Distances start at 8 blocks here, while the game keeps natural spawns at least 24
            // blocks from players.
            int dist = random.nextInt(MIN_DISTANCE, MAX_DISTANCE + 1);
            int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * dist);
            BlockPos surface = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            MobSpawnSettings.SpawnerData data = pick(level.getBiome(surface).value().getMobSettings().getMobs(category), random);
            if (data == null) continue;
            EntityType<?> type = data.type();
            SpawnPlacementType placement = SpawnPlacements.getPlacementType(type);
            int top = level.getHeight(SpawnPlacements.getHeightmapType(type), x, z);
            // Water mobs go into the topmost water block, the rest stand on the top.
            BlockPos pos = new BlockPos(x, placement == SpawnPlacementTypes.IN_WATER ? top - 1 : top, z);
            if (!placement.isSpawnPositionOk(level, pos, type)
                    || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, random)) {
                continue;
            }
            int count = random.nextIntBetweenInclusive(data.minCount(), Math.max(data.minCount(), data.maxCount()));
            // The whole group lands on one block centre here, with no collision check or
            // finalizeSpawn call, unlike the game, which spreads a pack over nearby positions.
            for (int i = 0; i < count; i++) {
                Entity e = type.create(level);
                e.setPos(x + 0.5, pos.getY(), z + 0.5);
                e.setYRot(random.nextFloat() * 360F);
                level.addFreshEntity(e);
                spawned.add(e);
            }
        }
        return spawned;
    }

    private static int countNear(ServerLevel level, MobCategory category, Entity player) {
        double r2 = 4.0 * MAX_DISTANCE * MAX_DISTANCE;
        int n = 0;
        for (Entity e : level.getAllEntities()) {
            double dx = e.getX() - player.getX(), dz = e.getZ() - player.getZ();
            if (e.getType().getCategory() == category && dx * dx + dz * dz <= r2) n++;
        }
        return n;
    }

    private static MobSpawnSettings.SpawnerData pick(List<MobSpawnSettings.SpawnerData> spawners, RandomSource random) {
        int total = 0;
        for (MobSpawnSettings.SpawnerData d : spawners) total += Math.max(0, d.weight());
        if (total <= 0) return null;
        int r = random.nextInt(total);
        for (MobSpawnSettings.SpawnerData d : spawners) {
            r -= Math.max(0, d.weight());
            if (r < 0) return d;
        }
        return null;
    }

    private NaturalSpawner() {
    }
}
