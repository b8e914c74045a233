// Replacement for DataFixerUpper's Codec (com.mojang.serialization): decodes and encodes values through DynamicOps (JSON), only what sysator calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Does not extend Encoder or Decoder as DataFixerUpper's Codec does, and its MapCodec reads and
 * writes a plain Map<String, T> rather than a MapLike, so only the combinators shown here exist.
 */
public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encode(value, ops, ops.empty());
    }

    Codec<Boolean> BOOL = new CodecBase<>() {
        <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        <T> DataResult<T> write(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    Codec<Integer> INT = new CodecBase<>() {
        <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            // DataFixerUpper's INT simply takes intValue of whatever number it reads; this one
            // first passes the number through integral with the int bounds before narrowing it.
            return ops.getNumberValue(input)
                    .flatMap(n -> integral(n, Integer.MIN_VALUE, Integer.MAX_VALUE)).map(Long::intValue);
        }

        <T> DataResult<T> write(DynamicOps<T> ops, Integer value) {
            return DataResult.success(ops.createInt(value));
        }
    };

    Codec<Float> FLOAT = new CodecBase<>() {
        <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        <T> DataResult<T> write(DynamicOps<T> ops, Float value) {
            return DataResult.success(ops.createFloat(value));
        }
    };

    Codec<Double> DOUBLE = new CodecBase<>() {
        <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        <T> DataResult<T> write(DynamicOps<T> ops, Double value) {
            return DataResult.success(ops.createDouble(value));
        }
    };

    Codec<String> STRING = new CodecBase<>() {
        <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        <T> DataResult<T> write(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };

    static Codec<Integer> intRange(int min, int max) {
        return CodecBase.range(INT, min, max);
    }

    static Codec<Float> floatRange(float min, float max) {
        return CodecBase.range(FLOAT, min, max);
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new CodecBase<>() {
            <T> DataResult<List<E>> read(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (T e : (Iterable<T>) stream::iterator) {
                        int i = out.size() + errors.size();
                        DataResult<E> r = element.parse(ops, e);
                        r.result().ifPresent(out::add);
                        r.error().ifPresent(err -> errors.add("[" + i + "] " + err.message()));
                    }
                    return errors.isEmpty() ? DataResult.success(Collections.unmodifiableList(out))
                            : DataResult.error(() -> String.join("; ", errors));
                });
            }

            <T> DataResult<T> write(DynamicOps<T> ops, List<E> value) {
                List<T> out = new ArrayList<>();
                for (E e : value) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) {
                        return r;
                    }
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    /** A JSON object whose keys decode through keyCodec (from the key string) and values through valueCodec. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new CodecBase<>() {
            <T> DataResult<Map<K, V>> read(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    map.forEach((k, v) -> {
                        DataResult<K> kr = keyCodec.parse(ops, ops.createString(k));
                        DataResult<V> vr = valueCodec.parse(ops, v);
                        kr.error().ifPresent(err -> errors.add("key '" + k + "': " + err.message()));
                        vr.error().ifPresent(err -> errors.add("key '" + k + "': " + err.message()));
                        if (kr.isSuccess() && vr.isSuccess()) {
                            out.put(kr.getOrThrow(), vr.getOrThrow());
                        }
                    });
                    return errors.isEmpty() ? DataResult.success(Collections.unmodifiableMap(out))
                            : DataResult.error(() -> String.join("; ", errors));
                });
            }

            <T> DataResult<T> write(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) {
                        return k.map(s -> null);
                    }
                    if (v.isError()) {
                        return v;
                    }
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
        };
    }

    /** Both halves read their fields from the same object and write into the same object. */
    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Pair<F, S>> decode(DynamicOps<T> ops, Map<String, T> input) {
                DataResult<F> f = first.decode(ops, input);
                DataResult<S> s = second.decode(ops, input);
                if (f.isSuccess() && s.isSuccess()) {
                    return DataResult.success(Pair.of(f.getOrThrow(), s.getOrThrow()));
                }
                List<String> errors = new ArrayList<>();
                f.error().ifPresent(e -> errors.add(e.message()));
                s.error().ifPresent(e -> errors.add(e.message()));
                return DataResult.error(() -> String.join("; ", errors));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Pair<F, S> value, DynamicOps<T> ops, Map<String, T> out) {
                return first.encode(value.getFirst(), ops, out).flatMap(m -> second.encode(value.getSecond(), ops, m));
            }
        };
    }

    /** Resolves the codec on first use: for codecs that refer to themselves through static fields. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> get() {
                if (codec == null) {
                    codec = Objects.requireNonNull(supplier.get(), "lazy codec");
                }
                return codec;
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                return get().encode(value, ops, prefix);
            }
        };
    }

    /** Decodes with primary, else with alternative (an id string or an inline object, say); encodes with primary. */
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return new CodecBase<>() {
            <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                DataResult<A> p = primary.parse(ops, input);
                if (p.isSuccess()) {
                    return p;
                }
                DataResult<? extends A> a = alternative.parse(ops, input);
                if (a.isSuccess()) {
                    return DataResult.success(a.getOrThrow());
                }
                String pm = p.error().orElseThrow().message();
                String am = a.error().orElseThrow().message();
                // DataFixerUpper builds this on an either codec and reports Failed to parse
                // either. First: ...; Second: ...; here the two messages are only joined with a
                // semicolon.
                return DataResult.error(() -> pm + "; " + am);
            }

            <T> DataResult<T> write(DynamicOps<T> ops, A value) {
                return primary.encodeStart(ops, value);
            }
        };
    }

    /** Required field: a missing key fails with "No key name in {...}". */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                if (v == null) {
                    return DataResult.error(() -> "No key " + name + " in " + JsonOps.show(ops.createMap(input)));
                }
                // DataFixerUpper's field codec passes an inner error through unchanged; here
                // decode and encode both prefix it with field 'name': , so messages read
                // differently.
                return self.parse(ops, v).mapError(m -> "field '" + name + "': " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, value).mapError(m -> "field '" + name + "': " + m)
                        .map(t -> put(out, name, t));
            }

            @Override
            public String toString() {
                return "field " + name;
            }
        };
    }

    /** Absent gives Optional.empty(); a present value that does not decode fails. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                if (v == null) {
                    return DataResult.success(Optional.empty());
                }
                // As in fieldOf, a failing present value gets the field 'name': prefix, which
                // DataFixerUpper does not add.
                return self.parse(ops, v).mapError(m -> "field '" + name + "': " + m).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                if (value.isEmpty()) {
                    return DataResult.success(out);
                }
                return self.encodeStart(ops, value.get()).mapError(m -> "field '" + name + "': " + m)
                        .map(t -> put(out, name, t));
            }
        };
    }

    /** Absent gives def; a present value that does not decode fails; a value equal to def is not written. */
    default MapCodec<A> optionalFieldOf(String name, A def) {
        return optionalFieldOf(name).xmap(o -> o.orElse(def), a -> Objects.equals(a, def) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new CodecBase<>() {
            <T> DataResult<S> read(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            <T> DataResult<T> write(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> self.encodeStart(ops, a));
            }
        };
    }

    /** The check runs after decoding and before encoding. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** An object {"typeKey": key, ...fields}: the key (decoded by this codec) picks the MapCodec for the rest. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new CodecBase<>() {
            <T> DataResult<E> read(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T t = map.get(typeKey);
                    if (t == null) {
                        // DataFixerUpper reports a missing type key as Input does not contain a
                        // key [...]; here it is worded like fieldOf, and a bad key value gets the
                        // field prefix.
                        return DataResult.error(() -> "No key " + typeKey + " in " + JsonOps.show(input));
                    }
                    return self.parse(ops, t).mapError(m -> "field '" + typeKey + "': " + m).flatMap(k -> {
                        MapCodec<? extends E> mc = codec.apply(k);
                        if (mc == null) {
                            return DataResult.error(() -> "Unknown " + typeKey + " " + k);
                        }
                        return mc.decode(ops, map).map(e -> (E) e);
                    });
                });
            }

            @SuppressWarnings("unchecked")
            <T> DataResult<T> write(DynamicOps<T> ops, E value) {
                A k = type.apply(value);
                MapCodec<E> mc = (MapCodec<E>) codec.apply(k);
                if (mc == null) {
                    return DataResult.error(() -> "Unknown " + typeKey + " " + k);
                }
                Map<String, T> out = new LinkedHashMap<>();
                return self.encodeStart(ops, k).map(t -> put(out, typeKey, t))
                        .flatMap(m -> mc.encode(value, ops, m)).map(ops::createMap);
            }
        };
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    private static <T> Map<String, T> put(Map<String, T> out, String key, T value) {
        out.put(key, value);
        return out;
    }
}
