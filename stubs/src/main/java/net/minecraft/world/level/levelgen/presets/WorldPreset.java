// Stand-in for the game's world preset (net.minecraft): plain, dimensions by id.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.dimension.LevelStem;

public record WorldPreset(Map<String, LevelStem> dimensions) {
    public static final Codec<WorldPreset> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, LevelStem.CODEC).fieldOf("dimensions").forGetter(WorldPreset::dimensions))
            .apply(i, WorldPreset::new));

    public Optional<LevelStem> overworld() {
        // Keys are plain strings, so a map keyed "overworld" without the namespace gives empty
        // here, unlike the game's resource-key map.
        return Optional.ofNullable(dimensions.get("minecraft:overworld"));
    }
}
