// Stand-in for the game's baked model part (net.minecraft): its cubes, its pose and its named children.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    /** One box in model units with its texture offset. */
    public record Cube(int u, int v, float x, float y, float z, float width, float height, float depth) {
    }

    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = List.copyOf(cubes);
        this.children = Map.copyOf(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Cubes of this part and all parts below it. */
    public int cubeCount() {
        int n = cubes.size();
        for (ModelPart c : children.values()) n += c.cubeCount();
        return n;
    }
}
