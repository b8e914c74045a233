// Stand-in for the game's bootstrap (net.minecraft): plain, initialises the built-in registries' content once.
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * bootStrap() initialises BuiltInRegistries and then the classes whose static initialisers register
 * the vanilla content the stand-ins provide (blocks, fluids, items, ...). Registries stay unfrozen, so
 * mod initialisers can register after it. Idempotent.
 */
public final class Bootstrap {
    /** Classes initialised in this order; each registers its constants in its static initialiser. */
    private static final String[] CONTENT = {
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.level.block.entity.BlockEntityTypes",
            "net.minecraft.world.entity.EntityTypes",
            "net.minecraft.world.level.levelgen.DensityFunctions",
            "net.minecraft.world.level.biome.BiomeSources",
            "net.minecraft.world.level.chunk.ChunkGenerators",
            "net.minecraft.world.level.levelgen.feature.Feature",
    };

    private static volatile boolean isBootstrapped;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        if (BuiltInRegistries.REGISTRY == null) throw new IllegalStateException("Unable to load registries");
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("bootstrap of " + name + " failed", e);
            }
        }
    }
}
