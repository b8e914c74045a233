// Stand-in for the game's climate-point biome source (net.minecraft): plain, nearest parameter point wins.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * {@code {"biomes": [{"biome": "ns:id", "parameters": {"temperature": 0 | [min, max], "humidity", "continentalness",
 * "erosion", "weirdness", "depth", "offset"}}]}}; parameters absent mean 0.
 */
public final class MultiNoiseBiomeSource extends BiomeSource {
    /** A climate value or range, quantized like the sampler's target point. */
    public record Parameter(long min, long max) {
        /**
         * Any float is accepted here, and a range's min may exceed its max; the game limits values
         * to -2..2 and rejects a min above the max.
         */
        static final Codec<Parameter> CODEC = Codec.withAlternative(
                Codec.FLOAT.xmap(v -> new Parameter(Climate.quantizeCoord(v), Climate.quantizeCoord(v)),
                        p -> p.min / 10000.0F),
                Codec.FLOAT.listOf().comapFlatMap(l -> l.size() == 2
                                ? com.mojang.serialization.DataResult.success(
                                        new Parameter(Climate.quantizeCoord(l.get(0)), Climate.quantizeCoord(l.get(1))))
                                : com.mojang.serialization.DataResult.error(() -> "A range needs [min, max]: " + l),
                        p -> List.of(p.min / 10000.0F, p.max / 10000.0F)));
        static final Parameter ZERO = new Parameter(0, 0);

        long distance(long v) {
            return v < min ? min - v : v > max ? v - max : 0;
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness, float offset) {
        /**
         * Absent fields become 0 here, where the game's codec requires all seven.
         */
        static final Codec<ParameterPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Parameter.CODEC.optionalFieldOf("temperature", Parameter.ZERO).forGetter(ParameterPoint::temperature),
                Parameter.CODEC.optionalFieldOf("humidity", Parameter.ZERO).forGetter(ParameterPoint::humidity),
                Parameter.CODEC.optionalFieldOf("continentalness", Parameter.ZERO).forGetter(ParameterPoint::continentalness),
                Parameter.CODEC.optionalFieldOf("erosion", Parameter.ZERO).forGetter(ParameterPoint::erosion),
                Parameter.CODEC.optionalFieldOf("depth", Parameter.ZERO).forGetter(ParameterPoint::depth),
                Parameter.CODEC.optionalFieldOf("weirdness", Parameter.ZERO).forGetter(ParameterPoint::weirdness),
                Codec.FLOAT.optionalFieldOf("offset", 0.0F).forGetter(ParameterPoint::offset))
                .apply(i, ParameterPoint::new));

        long fitness(Climate.TargetPoint p) {
            long o = Climate.quantizeCoord(offset);
            return sq(temperature.distance(p.temperature())) + sq(humidity.distance(p.humidity()))
                    + sq(continentalness.distance(p.continentalness())) + sq(erosion.distance(p.erosion()))
                    + sq(depth.distance(p.depth())) + sq(weirdness.distance(p.weirdness())) + sq(o);
        }

        private static long sq(long v) {
            return v * v;
        }
    }

    public record Entry(Holder<Biome> biome, ParameterPoint parameters) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Biome.CODEC.fieldOf("biome").forGetter(Entry::biome),
                ParameterPoint.CODEC.fieldOf("parameters").forGetter(Entry::parameters))
                .apply(i, Entry::new));
    }

    /**
     * Only the inline biomes list is read, while the game also accepts a named preset in its
     * place.
     */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = Entry.CODEC.listOf()
            .validate(l -> l.isEmpty() ? com.mojang.serialization.DataResult.error(() -> "No biomes")
                    : com.mojang.serialization.DataResult.success(l))
            .fieldOf("biomes").xmap(MultiNoiseBiomeSource::new, s -> s.entries);

    private final List<Entry> entries;

    public MultiNoiseBiomeSource(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return entries.stream().map(Entry::biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) {
        DensityFunction.FunctionContext ctx = new DensityFunction.SinglePointContext(qx << 2, qy << 2, qz << 2);
        return getNoiseBiome(new Climate.TargetPoint(
                Climate.quantizeCoord((float) sampler.temperature().compute(ctx)),
                Climate.quantizeCoord((float) sampler.humidity().compute(ctx)),
                Climate.quantizeCoord((float) sampler.continentalness().compute(ctx)),
                Climate.quantizeCoord((float) sampler.erosion().compute(ctx)),
                Climate.quantizeCoord((float) sampler.depth().compute(ctx)),
                Climate.quantizeCoord((float) sampler.weirdness().compute(ctx))));
    }

    /** The entry whose parameter point is nearest to the target (first one on ties). */
    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        Entry best = entries.get(0);
        long bestFit = Long.MAX_VALUE;
        for (Entry e : entries) {
            long f = e.parameters().fitness(target);
            if (f < bestFit) {
                bestFit = f;
                best = e;
            }
        }
        return best.biome();
    }
}
