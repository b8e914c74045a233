// Stand-in for the game client's start-up (net.minecraft client): bakes the model layers, builds the entity
// renderers and the creative tabs once, and prints what it built.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;

public final class ClientStart {

    private ClientStart() {
    }

    /** Runs after the client entrypoints. */
    public static void run(PrintStream out) {
        EntityModelSet models = new EntityModelSet(ModelLayerRegistry.createRoots());
        Map<EntityType<?>, EntityRenderer<?>> renderers =
                EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(models));
        Map<String, String> lang = new HashMap<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            Identifier id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
            loadLanguage(id.getNamespace(), lang);
            out.printf("[client] tab %s \"%s\": %d items%n", id, translate(tab.getDisplayName(), lang),
                    tab.getDisplayItems().size());
        }
        out.printf("[client] %d model layers baked, %d entity renderers built%n", models.size(), renderers.size());
    }

    private static String translate(Component text, Map<String, String> lang) {
        String key = text.translationKey();
        return key == null ? text.getString() : lang.getOrDefault(key, key);
    }

    /** Reads assets/<namespace>/lang/en_us.json from every class path root, once per namespace. */
    private static void loadLanguage(String namespace, Map<String, String> lang) {
        if (lang.containsKey("\0" + namespace)) return;
        lang.put("\0" + namespace, "");
        ClassLoader loader = ClientStart.class.getClassLoader();
        try {
            for (URL url : new LinkedHashSet<>(Collections.list(
                    loader.getResources("assets/" + namespace + "/lang/en_us.json")))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) lang.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
