// Stand-in for the game's built-in biome source types (net.minecraft): only the ones the data pack uses.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class BiomeSources {
    private BiomeSources() {
    }

    static {
        bootstrap(BuiltInRegistries.BIOME_SOURCE);
    }

    /** Registers the built-in types; run once by Bootstrap.bootStrap through this class's initialiser. */
    private static void bootstrap(Registry<MapCodec<? extends BiomeSource>> registry) {
        Registry.register(registry, Identifier.fromNamespaceAndPath("minecraft", "multi_noise"),
                MultiNoiseBiomeSource.CODEC);
    }
}
