// Stand-in for the game's chunk generator (net.minecraft): plain, base terrain per column and the biome source.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /** Dispatched on "type" through BuiltInRegistries.CHUNK_GENERATOR, looked up at decode time. */
    public static final Codec<ChunkGenerator> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatch("type", ChunkGenerator::codec, c -> c));

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract int getMinY();

    public abstract int getGenDepth();

    /** One above the topmost block the heightmap type counts; the min y when there is none. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);
}
