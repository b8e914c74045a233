// Stand-in for the game's set of baked entity models (net.minecraft): each layer baked once, looked up by location.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots = new LinkedHashMap<>();

    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> layers) {
        layers.forEach((loc, def) -> roots.put(loc, def.bakeRoot()));
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        ModelPart root = roots.get(location);
        if (root == null) throw new IllegalArgumentException("No model for layer " + location);
        return root;
    }

    public int size() {
        return roots.size();
    }
}
