// Replacement for DataFixerUpper's JsonOps (com.mojang.serialization): codecs over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    /** The input for an error message, cut short. */
    static String show(Object input) {
        String s = String.valueOf(input);
        return s.length() <= 160 ? s : s.substring(0, 157) + "...";
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number n) {
        return new JsonPrimitive(n);
    }

    @Override
    public JsonElement createBoolean(boolean b) {
        return new JsonPrimitive(b);
    }

    @Override
    public JsonElement createString(String s) {
        return new JsonPrimitive(s);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> elements) {
        JsonArray a = new JsonArray();
        elements.forEach(a::add);
        return a;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject o = new JsonObject();
        entries.forEach(o::add);
        return o;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A JSON boolean is an error here, whereas DataFixerUpper's JsonOps reads it as the number
        // 1 or 0.
        return isNumber(input) ? DataResult.success(input.getAsNumber())
                : DataResult.error(() -> "Not a number: " + show(input));
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        // A JSON number is an error here, whereas DataFixerUpper's JsonOps reads it as true when
        // its byte value is nonzero.
        return input instanceof JsonPrimitive p && p.isBoolean() ? DataResult.success(p.getAsBoolean())
                : DataResult.error(() -> "Not a boolean: " + show(input));
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return isString(input) ? DataResult.success(input.getAsString())
                : DataResult.error(() -> "Not a string: " + show(input));
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray a ? DataResult.success(a.asList().stream())
                : DataResult.error(() -> "Not a list: " + show(input));
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject o)) {
            return DataResult.error(() -> "Not a map: " + show(input));
        }
        Map<String, JsonElement> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getValue().isJsonNull()) {
                m.put(e.getKey(), e.getValue());
            }
        }
        return DataResult.success(m);
    }

    @Override
    public boolean isString(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString();
    }

    @Override
    public boolean isNumber(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isNumber();
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
