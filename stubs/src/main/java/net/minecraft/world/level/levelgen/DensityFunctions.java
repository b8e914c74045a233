// Stand-in for the game's built-in density function types (net.minecraft): only the few the mod's router uses.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.KeyDispatchDataCodec;

/**
 * Registers only constant, add, mul, clamp and y_clamped_gradient, unlike the game, which
 * registers many more types (noise, interpolated, spline and others), so data using those fails to
 * decode here.
 */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** Registered types only; the type is looked up at decode time, so later registrations count. */
    private static final Codec<DensityFunction> DISPATCH = Codec.lazyInitialized(() ->
            BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
                    .dispatch("type", df -> df.codec().codec(), c -> c));

    /** A number (constant), a string (a density_function file by id) or an object dispatched on "type". */
    public static final Codec<DensityFunction> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<DensityFunction, T>> decode(DynamicOps<T> ops, T input) {
            if (ops.isNumber(input)) {
                return ops.getNumberValue(input).map(n -> Pair.of(constant(n.doubleValue()), input));
            }
            if (ops.isString(input)) {
                return Identifier.CODEC.parse(ops, input).flatMap(id -> reference(ops, id))
                        .map(df -> Pair.of(df, input));
            }
            return DISPATCH.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(DensityFunction value, DynamicOps<T> ops, T prefix) {
            if (value instanceof Constant c) return DataResult.success(ops.createDouble(c.value()));
            if (value instanceof HolderHolder h && h.function().unwrapKey().isPresent()) {
                return DataResult.success(ops.createString(h.function().unwrapKey().get().identifier().toString()));
            }
            return DISPATCH.encode(value, ops, prefix);
        }
    };

    static {
        bootstrap(BuiltInRegistries.DENSITY_FUNCTION_TYPE);
    }

    /** Registers the built-in types; run once by Bootstrap.bootStrap through this class's initialiser. */
    private static void bootstrap(Registry<MapCodec<? extends DensityFunction>> registry) {
        register(registry, "constant", Constant.MAP_CODEC);
        register(registry, "add", Ap2.ADD_CODEC);
        register(registry, "mul", Ap2.MUL_CODEC);
        register(registry, "clamp", Clamp.MAP_CODEC);
        register(registry, "y_clamped_gradient", YClampedGradient.MAP_CODEC);
    }

    private static void register(Registry<MapCodec<? extends DensityFunction>> registry, String name,
            MapCodec<? extends DensityFunction> codec) {
        Registry.register(registry, Identifier.fromNamespaceAndPath("minecraft", name), codec);
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    /** The density_function file {@code id}, through the ops' registry context. */
    public static <T> DataResult<DensityFunction> reference(DynamicOps<T> ops, Identifier id) {
        return RegistryOps.resolve(ops, Registries.DENSITY_FUNCTION, id).map(HolderHolder::new);
    }

    public record Constant(double value) implements DensityFunction {
        static final MapCodec<Constant> MAP_CODEC = Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value);

        @Override
        public double compute(FunctionContext ctx) {
            return value;
        }

        @Override
        public void fillArray(double[] ds, ContextProvider provider) {
            java.util.Arrays.fill(ds, value);
        }

        @Override
        public DensityFunction mapChildren(Visitor visitor) {
            return this;
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return KeyDispatchDataCodec.of(MAP_CODEC);
        }
    }

    /** add (sum) or mul (product) of two arguments. */
    public record Ap2(boolean add, DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        static final MapCodec<Ap2> ADD_CODEC = codec(true);
        static final MapCodec<Ap2> MUL_CODEC = codec(false);

        private static MapCodec<Ap2> codec(boolean add) {
            return RecordCodecBuilder.mapCodec(i -> i.group(
                    CODEC.fieldOf("argument1").forGetter(Ap2::argument1),
                    CODEC.fieldOf("argument2").forGetter(Ap2::argument2))
                    .apply(i, (a, b) -> new Ap2(add, a, b)));
        }

        @Override
        public double compute(FunctionContext ctx) {
            double a = argument1.compute(ctx);
            return add ? a + argument2.compute(ctx) : a * argument2.compute(ctx);
        }

        @Override
        public void fillArray(double[] ds, ContextProvider provider) {
            provider.fillAllDirectly(ds, this);
        }

        @Override
        public DensityFunction mapChildren(Visitor visitor) {
            return new Ap2(add, argument1.mapAll(visitor), argument2.mapAll(visitor));
        }

        @Override
        public double minValue() {
            if (add) return argument1.minValue() + argument2.minValue();
            double a = argument1.minValue(), b = argument1.maxValue(), c = argument2.minValue(), d = argument2.maxValue();
            return Math.min(Math.min(a * c, a * d), Math.min(b * c, b * d));
        }

        @Override
        public double maxValue() {
            if (add) return argument1.maxValue() + argument2.maxValue();
            double a = argument1.minValue(), b = argument1.maxValue(), c = argument2.minValue(), d = argument2.maxValue();
            return Math.max(Math.max(a * c, a * d), Math.max(b * c, b * d));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return KeyDispatchDataCodec.of(add ? ADD_CODEC : MUL_CODEC);
        }
    }

    public record Clamp(DensityFunction input, double minValue, double maxValue) implements DensityFunction {
        static final MapCodec<Clamp> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CODEC.fieldOf("input").forGetter(Clamp::input),
                Codec.DOUBLE.fieldOf("min").forGetter(Clamp::minValue),
                Codec.DOUBLE.fieldOf("max").forGetter(Clamp::maxValue))
                .apply(i, Clamp::new));

        @Override
        public double compute(FunctionContext ctx) {
            return Math.clamp(input.compute(ctx), minValue, maxValue);
        }

        @Override
        public void fillArray(double[] ds, ContextProvider provider) {
            provider.fillAllDirectly(ds, this);
        }

        @Override
        public DensityFunction mapChildren(Visitor visitor) {
            return new Clamp(input.mapAll(visitor), minValue, maxValue);
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return KeyDispatchDataCodec.of(MAP_CODEC);
        }
    }

    /** Linear from (fromY, fromValue) to (toY, toValue), held constant outside. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        static final MapCodec<YClampedGradient> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
                Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue))
                .apply(i, YClampedGradient::new));

        @Override
        public double compute(FunctionContext ctx) {
            double t = Math.clamp((ctx.blockY() - fromY) / (double) (toY - fromY), 0.0, 1.0);
            return fromValue + t * (toValue - fromValue);
        }

        @Override
        public void fillArray(double[] ds, ContextProvider provider) {
            provider.fillAllDirectly(ds, this);
        }

        @Override
        public DensityFunction mapChildren(Visitor visitor) {
            return this;
        }

        @Override
        public double minValue() {
            return Math.min(fromValue, toValue);
        }

        @Override
        public double maxValue() {
            return Math.max(fromValue, toValue);
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return KeyDispatchDataCodec.of(MAP_CODEC);
        }
    }

    /** A density_function file named by id; rewiring maps the file's function in place of the reference. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(FunctionContext ctx) {
            return function.value().compute(ctx);
        }

        @Override
        public void fillArray(double[] ds, ContextProvider provider) {
            function.value().fillArray(ds, provider);
        }

        @Override
        public DensityFunction mapChildren(Visitor visitor) {
            return new HolderHolder(Holder.direct(function.value().mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return function.value().minValue();
        }

        @Override
        public double maxValue() {
            return function.value().maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return function.value().codec();
        }
    }
}
