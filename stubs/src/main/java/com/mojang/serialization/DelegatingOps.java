// Replacement for DataFixerUpper's DelegatingOps (com.mojang.serialization): forwards to another ops, for context-carrying ops.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Forwards only the few methods this stub's DynamicOps declares, with string map keys;
 * DataFixerUpper's DelegatingOps forwards its larger set, with map keys of type T and getMap
 * returning MapLike.
 */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(Number n) { return delegate.createNumeric(n); }
    @Override public T createInt(int i) { return delegate.createInt(i); }
    @Override public T createFloat(float f) { return delegate.createFloat(f); }
    @Override public T createDouble(double d) { return delegate.createDouble(d); }
    @Override public T createBoolean(boolean b) { return delegate.createBoolean(b); }
    @Override public T createString(String s) { return delegate.createString(s); }
    @Override public T createList(Stream<T> elements) { return delegate.createList(elements); }
    @Override public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }
    @Override public boolean isString(T input) { return delegate.isString(input); }
    @Override public boolean isNumber(T input) { return delegate.isNumber(input); }
}
