/*
 * Builds the ray's mesh from four boxes hung off the root, each placed by a pivot offset and
 * textured from its own corner of a 64 by 32 texture. The constructor looks three of those parts
 * up by the names used in createBodyLayer, so renaming a part there means renaming it in the
 * constructor as well.
 */
package dev.sysator.client.model;

import dev.sysator.entity.LagoonRay;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * A flat disc with a wing on each side and a thin whip of a tail.
 */
public class LagoonRayModel extends EntityModel<LagoonRay> {
    private final ModelPart body;
    private final ModelPart leftWing;
    private final ModelPart rightWing;

    public LagoonRayModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.leftWing = root.getChild("left_wing");
        this.rightWing = root.getChild("right_wing");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The box spans -1 to 1 around the pivot at y 23, so the disc sits at y 22 to 24;
        // unwrapped, it takes 2*(8+10)=36 by 10+2=12 pixels from 0,0.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -1, -5, 8, 2, 10),
                PartPose.offset(0, 23, 0));
        // Pivoting at x 4, the body's edge, and growing from 0 to 6 puts this wing at x 4 to 10;
        // the right wing mirrors it at -10 to -4.
        root.addOrReplaceChild("left_wing", CubeListBuilder.create().texOffs(0, 12).addBox(0, -0.5F, -4, 6, 1, 8),
                PartPose.offset(4, 23, 0));
        root.addOrReplaceChild("right_wing", CubeListBuilder.create().texOffs(28, 12).addBox(-6, -0.5F, -4, 6, 1, 8),
                PartPose.offset(-4, 23, 0));
        // Pivot at z 5, the body's back edge, so the tail runs from z 5 to 15; its 22 by 11
        // texture block at 36,0 starts where the body's 36-wide block ends.
        root.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(36, 0).addBox(-0.5F, -0.5F, 0, 1, 1, 10),
                PartPose.offset(0, 23, 5));
        return LayerDefinition.create(mesh, 64, 32);
    }
}
