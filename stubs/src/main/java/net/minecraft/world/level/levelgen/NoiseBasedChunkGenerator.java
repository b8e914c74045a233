// Stand-in for the game's noise chunk generator (net.minecraft): plain, blocks from the router's final density.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Each block is decided by the router's final density at that block (no cell interpolation): above 0 the
 * default block; else lava below min(-54, sea level), the default fluid below sea level, air above.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings))
            .apply(i, NoiseBasedChunkGenerator::new));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    /** The base block at one position, from the final density there. */
    public BlockState baseBlock(int x, int y, int z, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        // The density is used as given, with no aquifer and no ore veins, so aquifersEnabled and
        // the vein functions change nothing here; the game's generator builds an aquifer when
        // aquifers are enabled and places ore veins when its settings enable them.
        double d = random.router().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z));
        if (d > 0.0) return s.defaultBlock();
        if (y < Math.min(-54, s.seaLevel())) return Blocks.LAVA.defaultBlockState();
        return y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int minY = Math.max(getMinY(), level.getMinY());
        int maxY = Math.min(getMinY() + getGenDepth(), level.getMinY() + level.getHeight()) - 1;
        for (int y = maxY; y >= minY; y--) {
            if (type.isOpaque().test(baseBlock(x, y, z, random))) return y + 1;
        }
        return minY;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        int minY = Math.max(getMinY(), level.getMinY());
        int maxY = Math.min(getMinY() + getGenDepth(), level.getMinY() + level.getHeight()) - 1;
        BlockState[] column = new BlockState[Math.max(0, maxY - minY + 1)];
        for (int y = minY; y <= maxY; y++) column[y - minY] = baseBlock(x, y, z, random);
        return new NoiseColumn(minY, column);
    }
}
