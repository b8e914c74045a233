// Stand-in for the game's dimension type (net.minecraft): plain, the height range only.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;

/**
 * Only min_y and height; the game's dimension type also requires has_skylight, ambient_light and
 * more.
 */
public record DimensionType(int minY, int height) {
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height))
            .apply(i, DimensionType::new));

    public static final Codec<Holder<DimensionType>> CODEC = RegistryOps.holderCodec(Registries.DIMENSION_TYPE, DIRECT_CODEC);
}
