// Stand-in for the game's built-in chunk generator types (net.minecraft): only minecraft:noise.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public final class ChunkGenerators {
    private ChunkGenerators() {
    }

    static {
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Identifier.withDefaultNamespace("noise"),
                NoiseBasedChunkGenerator.CODEC);
    }
}
