// Replacement for DataFixerUpper's DynamicOps (com.mojang.serialization): how codecs read and build one data format (JSON here).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    default T createInt(int i) {
        return createNumeric(i);
    }

    default T createFloat(float f) {
        return createNumeric(f);
    }

    default T createDouble(double d) {
        return createNumeric(d);
    }

    T createBoolean(boolean b);

    T createString(String s);

    T createList(Stream<T> elements);

    /** Keys are strings, as in a JSON object; entries keep the map's order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The object's entries in order; null-valued entries count as absent. */
    DataResult<Map<String, T>> getMap(T input);

    boolean isString(T input);

    boolean isNumber(T input);
}
