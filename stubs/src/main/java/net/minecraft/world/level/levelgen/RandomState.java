// Stand-in for the game's per-seed noise state (net.minecraft): plain, the rewired router and its climate sampler.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Final: the mod reaches its holder interfaces (added by RandomStateMixin) through (Object) casts. */
public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    private RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        // Every node reachable by mapAll is visited; density_function file references are replaced by the
        // (already rewired) functions they hold. None of the built-in types here carries a seedable noise.
        this.router = settings.noiseRouter().mapAll(df ->
                df instanceof DensityFunctions.HolderHolder h ? h.function().value() : df);
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges());
    }

    public static RandomState create(HolderGetter.Provider registries, ResourceKey<NoiseGeneratorSettings> key,
            long seed) {
        NoiseGeneratorSettings settings = registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(key).value();
        HolderGetter<NormalNoise.NoiseParameters> noises =
                registries.<NormalNoise.NoiseParameters>lookup(Registries.NOISE).orElse(null);
        return new RandomState(settings, noises, seed);
    }

    public NoiseRouter router() {
        return router;
    }

    /** The same instance on every call. */
    public Climate.Sampler sampler() {
        return sampler;
    }
}
