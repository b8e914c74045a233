// Stand-in for Fabric Loader's mod metadata: reads every fabric.mod.json on the class path.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ModMetadata {

    private ModMetadata() {
    }

    public static List<JsonObject> all(ClassLoader loader) {
        List<JsonObject> mods = new ArrayList<>();
        try {
            // The game loader also lists its parent's copies of the same files: each file once.
            for (URL url : new LinkedHashSet<>(Collections.list(loader.getResources("fabric.mod.json")))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (mods.isEmpty()) throw new IllegalStateException("no fabric.mod.json on the class path");
        return mods;
    }

    public static List<String> mixinConfigs(ClassLoader loader) {
        List<String> out = new ArrayList<>();
        for (JsonObject mod : all(loader)) {
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    /** Class names of the entrypoints of one kind ("main", "client"), in file order. */
    public static List<String> entrypoints(ClassLoader loader, String kind) {
        List<String> out = new ArrayList<>();
        for (JsonObject mod : all(loader)) {
            JsonObject eps = mod.getAsJsonObject("entrypoints");
            if (eps == null || !eps.has(kind)) continue;
            for (JsonElement e : eps.getAsJsonArray(kind)) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return out;
    }
}
