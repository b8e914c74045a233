package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Applied species detail: additions placed on a grown tree.
 *
 * <ul>
 *   <li>{@code kind} &mdash; which detail to place.</li>
 *   <li>{@code block} &mdash; the detail's material.</li>
 *   <li>{@code carved} &mdash; the carved-state material.</li>
 *   <li>{@code scale} &mdash; size scale, 1.0 by default.</li>
 *   <li>{@code mouth} &mdash; optional trim block; absent when not given.</li>
 * </ul>
 */
public record DetailConfig(
        String kind,
        BlockStateProvider block,
        BlockStateProvider carved,
        double scale,
        Optional<BlockStateProvider> mouth
) {
    /**
     * Unlike the other kind fields, kind is not checked against a closed set here. scale falls
     * back to 1.0. An absent mouth key gives Optional.empty().
     */
    public static final Codec<DetailConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("kind").forGetter(DetailConfig::kind),
            BlockStateProvider.CODEC.fieldOf("block").forGetter(DetailConfig::block),
            BlockStateProvider.CODEC.fieldOf("carved").forGetter(DetailConfig::carved),
            Codec.DOUBLE.optionalFieldOf("scale", 1.0).forGetter(DetailConfig::scale),
            BlockStateProvider.CODEC.optionalFieldOf("mouth").forGetter(DetailConfig::mouth)
    ).apply(i, DetailConfig::new));
}
