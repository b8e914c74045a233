// Stand-in for the game's biome source (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public abstract class BiomeSource {
    /** Dispatched on "type" through BuiltInRegistries.BIOME_SOURCE, looked up at decode time. */
    public static final Codec<BiomeSource> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatch("type", BiomeSource::codec, c -> c));

    private volatile Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> s = possibleBiomes;
        if (s == null) {
            s = collectPossibleBiomes().distinct().collect(Collectors.toCollection(LinkedHashSet::new));
            possibleBiomes = s;
        }
        return s;
    }

    public abstract Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler);
}
