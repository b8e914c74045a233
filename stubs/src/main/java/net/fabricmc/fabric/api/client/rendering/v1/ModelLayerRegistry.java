// Stand-in for Fabric API's model layer registry: layer location -> factory of its layer definition.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class ModelLayerRegistry {
    private static final Map<ModelLayerLocation, LayerDefinitionProvider> LAYERS = new LinkedHashMap<>();

    @FunctionalInterface
    public interface LayerDefinitionProvider {
        LayerDefinition createLayerDefinition();
    }

    public static void registerModelLayer(ModelLayerLocation location, LayerDefinitionProvider provider) {
        if (LAYERS.putIfAbsent(location, provider) != null) {
            throw new IllegalArgumentException("Model layer registered twice: " + location);
        }
    }

    /** What the client reads when it loads models: every registered layer's definition, each factory called once. */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> out = new LinkedHashMap<>();
        LAYERS.forEach((loc, provider) -> out.put(loc, provider.createLayerDefinition()));
        return out;
    }

    private ModelLayerRegistry() {
    }
}
