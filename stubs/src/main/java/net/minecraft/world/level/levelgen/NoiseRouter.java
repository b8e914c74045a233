// Stand-in for the game's noise router (net.minecraft): plain, the named density functions of a noise setting.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** Every field but final_density may be omitted in JSON (then the constant 0). */
public record NoiseRouter(
        DensityFunction barrierNoise,
        DensityFunction fluidLevelFloodednessNoise,
        DensityFunction fluidLevelSpreadNoise,
        DensityFunction lavaNoise,
        DensityFunction temperature,
        DensityFunction vegetation,
        DensityFunction continents,
        DensityFunction erosion,
        DensityFunction depth,
        DensityFunction ridges,
        DensityFunction preliminarySurfaceLevel,
        DensityFunction finalDensity,
        DensityFunction veinToggle,
        DensityFunction veinRidged,
        DensityFunction veinGap) {

    public static final Codec<NoiseRouter> CODEC = RecordCodecBuilder.create(i -> i.group(
            field("barrier", NoiseRouter::barrierNoise),
            field("fluid_level_floodedness", NoiseRouter::fluidLevelFloodednessNoise),
            field("fluid_level_spread", NoiseRouter::fluidLevelSpreadNoise),
            field("lava", NoiseRouter::lavaNoise),
            field("temperature", NoiseRouter::temperature),
            field("vegetation", NoiseRouter::vegetation),
            field("continents", NoiseRouter::continents),
            field("erosion", NoiseRouter::erosion),
            field("depth", NoiseRouter::depth),
            field("ridges", NoiseRouter::ridges),
            field("preliminary_surface_level", NoiseRouter::preliminarySurfaceLevel),
            DensityFunction.CODEC.fieldOf("final_density").forGetter(NoiseRouter::finalDensity),
            field("vein_toggle", NoiseRouter::veinToggle),
            field("vein_ridged", NoiseRouter::veinRidged),
            field("vein_gap", NoiseRouter::veinGap)
    ).apply(i, NoiseRouter::new));

    /**
     * Here an omitted field becomes constant 0, so a partial router decodes; the game's router
     * codec requires every one of these fields.
     */
    private static RecordCodecBuilder<NoiseRouter, DensityFunction> field(String name, Function<NoiseRouter, DensityFunction> getter) {
        MapCodec<DensityFunction> f = DensityFunction.CODEC.optionalFieldOf(name, DensityFunctions.constant(0.0));
        return f.forGetter(getter);
    }

    /** Each function rebuilt with mapAll(visitor). */
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(
                barrierNoise.mapAll(visitor),
                fluidLevelFloodednessNoise.mapAll(visitor),
                fluidLevelSpreadNoise.mapAll(visitor),
                lavaNoise.mapAll(visitor),
                temperature.mapAll(visitor),
                vegetation.mapAll(visitor),
                continents.mapAll(visitor),
                erosion.mapAll(visitor),
                depth.mapAll(visitor),
                ridges.mapAll(visitor),
                preliminarySurfaceLevel.mapAll(visitor),
                finalDensity.mapAll(visitor),
                veinToggle.mapAll(visitor),
                veinRidged.mapAll(visitor),
                veinGap.mapAll(visitor));
    }
}
