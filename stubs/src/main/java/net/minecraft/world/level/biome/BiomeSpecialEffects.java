// Stand-in for the game's biome colours (net.minecraft): plain, the colours the probe reads.
package net.minecraft.world.level.biome;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BiomeSpecialEffects(int waterColor, int skyColor, Optional<Integer> grassColorOverride,
        Optional<Integer> foliageColorOverride) {
    public static final BiomeSpecialEffects DEFAULT =
            new BiomeSpecialEffects(0x3F76E4, 0x78A7FF, Optional.empty(), Optional.empty());

    /**
     * An absent water_color takes DEFAULT's value here, where the game's codec requires the field.
     */
    public static final Codec<BiomeSpecialEffects> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("water_color", DEFAULT.waterColor).forGetter(BiomeSpecialEffects::waterColor),
            Codec.INT.optionalFieldOf("sky_color", DEFAULT.skyColor).forGetter(BiomeSpecialEffects::skyColor),
            Codec.INT.optionalFieldOf("grass_color").forGetter(BiomeSpecialEffects::grassColorOverride),
            Codec.INT.optionalFieldOf("foliage_color").forGetter(BiomeSpecialEffects::foliageColorOverride))
            .apply(i, BiomeSpecialEffects::new));

    public int getWaterColor() {
        return waterColor;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public Optional<Integer> getGrassColorOverride() {
        return grassColorOverride;
    }

    public Optional<Integer> getFoliageColorOverride() {
        return foliageColorOverride;
    }
}
