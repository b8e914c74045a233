// Stand-in for the game's boat renderer (net.minecraft): bakes its layer into a boat model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.object.boat.BoatModel;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public class BoatRenderer extends EntityRenderer<AbstractBoat> {
    private final BoatModel model;

    public BoatRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context);
        this.model = new BoatModel(context.bakeLayer(layer));
    }

    public BoatModel getModel() {
        return model;
    }
}
