// Stand-in for the game's biome spawn lists (net.minecraft): plain, the "spawners" lists per mob category.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** {@code "spawners": {"monster": [{"type": "minecraft:enderman", "weight": 10, "minCount": 1, "maxCount": 4}]}}. */
public record MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
    private static final Codec<MobCategory> CATEGORY = Codec.STRING.comapFlatMap(
            s -> MobCategory.byName(s) != null ? DataResult.success(MobCategory.byName(s))
                    : DataResult.error(() -> "Unknown mob category " + s),
            MobCategory::getName);

    /**
     * The game's spawn_costs and creature_spawn_probability fields are not read by this stub.
     */
    public static final MapCodec<MobSpawnSettings> CODEC =
            Codec.unboundedMap(CATEGORY, SpawnerData.CODEC.listOf())
                    .optionalFieldOf("spawners", Map.of())
                    .xmap(MobSpawnSettings::new, MobSpawnSettings::spawners);

    public List<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, List.of());
    }

    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
        /**
         * Unlike the game, this stub does not reject an entry whose minCount exceeds its maxCount;
         * NaturalSpawner copes by taking the larger value as the maximum.
         */
        public static final Codec<SpawnerData> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(SpawnerData::type),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(SpawnerData::weight),
                Codec.INT.optionalFieldOf("minCount", 1).forGetter(SpawnerData::minCount),
                Codec.INT.optionalFieldOf("maxCount", 1).forGetter(SpawnerData::maxCount))
                .apply(i, SpawnerData::new));
    }
}
