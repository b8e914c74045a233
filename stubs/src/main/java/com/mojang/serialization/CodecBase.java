// Part of the DataFixerUpper replacement (com.mojang.serialization): a codec written as read/write of one value.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

abstract class CodecBase<A> implements Codec<A> {
    abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

    abstract <T> DataResult<T> write(DynamicOps<T> ops, A value);

    @Override
    public final <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(a -> Pair.of(a, input));
    }

    @Override
    public final <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
        // prefix is ignored and only the written value is returned, whereas DataFixerUpper's
        // primitive codecs merge the value into prefix and fail unless prefix is empty.
        return write(ops, value);
    }

    /** An integral JSON number inside [min, max], else an error naming the value. */
    static DataResult<Long> integral(Number n, long min, long max) {
        try {
            java.math.BigDecimal d = new java.math.BigDecimal(n.toString());
            if (d.signum() != 0 && d.stripTrailingZeros().scale() > 0) {
                return DataResult.error(() -> "Not an integer: " + n);
            }
            long v = d.longValueExact();
            return v < min || v > max ? DataResult.error(() -> "Integer out of bounds: " + n) : DataResult.success(v);
        } catch (NumberFormatException | ArithmeticException e) {
            return DataResult.error(() -> "Not an integer: " + n);
        }
    }

    static <N extends Number & Comparable<N>> Codec<N> range(Codec<N> codec, N min, N max) {
        return codec.validate(v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }
}
