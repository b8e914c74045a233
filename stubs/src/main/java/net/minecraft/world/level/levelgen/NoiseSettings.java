// Stand-in for the game's noise height range (net.minecraft): plain, min_y and height.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record NoiseSettings(int minY, int height) {
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(-2032, 2031).fieldOf("min_y").forGetter(NoiseSettings::minY),
            Codec.intRange(0, 4064).fieldOf("height").forGetter(NoiseSettings::height))
            .apply(i, NoiseSettings::new));
}
