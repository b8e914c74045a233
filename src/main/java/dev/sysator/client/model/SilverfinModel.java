/*
 * Builds the fish from a body and two flat fins on a 32 by 16 texture. The constructor keeps the
 * body and the part named tail_fin, held in the field tail, so the names used in the constructor
 * must match those in createBodyLayer.
 */
package dev.sysator.client.model;

import dev.sysator.entity.Silverfin;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * A slim fish: body, dorsal fin and a tail fin that swings.
 */
public class SilverfinModel extends EntityModel<Silverfin> {
    private final ModelPart body;
    private final ModelPart tail;

    public SilverfinModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.tail = root.getChild("tail_fin");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-1, -2, -4, 2, 3, 7),
                PartPose.offset(0, 22, 0));
        // A box with zero size on x is drawn as a flat vertical plane; this fin runs y 19 to 20,
        // resting on the body's top at y 20.
        root.addOrReplaceChild("top_fin", CubeListBuilder.create().texOffs(18, 0).addBox(0, -1, -1, 0, 1, 4),
                PartPose.offset(0, 20, -1));
        // Pivot at z 3, the body's back edge (the body spans z -4 to 3), so the tail plane
        // continues to z 7 at the body's full height, y 20 to 23.
        root.addOrReplaceChild("tail_fin", CubeListBuilder.create().texOffs(0, 10).addBox(0, -2, 0, 0, 3, 4),
                PartPose.offset(0, 22, 3));
        return LayerDefinition.create(mesh, 32, 16);
    }
}
