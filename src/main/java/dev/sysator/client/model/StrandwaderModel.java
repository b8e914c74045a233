/*
 * Builds the bird as a body on two long legs, plus a neck that carries the head as its child part,
 * all on a 64 by 32 texture. The body, the neck and both legs are kept as fields. The head is
 * reached only through the neck, so any pose set on the neck moves the head with it.
 */
package dev.sysator.client.model;

import dev.sysator.entity.Strandwader;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * A wading bird: a small body high on two long legs, a long neck and bill.
 */
public class StrandwaderModel extends EntityModel<Strandwader> {
    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;

    public StrandwaderModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.neck = root.getChild("neck");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Pivot y 9 and a box from -3 to 2 put the body at y 6 to 11, which is the height where
        // the legs start.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-3, -3, -4, 6, 5, 9),
                PartPose.offset(0, 9, 0));
        // The head hangs off the neck, so it follows the neck's pose.
        PartDefinition neck = root.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(0, 14).addBox(-1, -8, -1, 2, 8, 2), PartPose.offset(0, 7, -3));
        // One part holds two boxes, and each texOffs applies to the box after it: the head comes
        // from 8,14, and the bill, a 1 by 1 by 4 box at z -7 to -3 in front of the head (z -3 to
        // 1), comes from 22,14. The offset of -8 puts the head's pivot at the neck's top end.
        neck.addOrReplaceChild("head", CubeListBuilder.create().texOffs(8, 14).addBox(-1.5F, -3, -3, 3, 3, 4)
                        .texOffs(22, 14).addBox(-0.5F, -2, -7, 1, 1, 4),
                PartPose.offset(0, -8, 0));
        // Each leg is 13 tall from its pivot at y 11, so it runs from the body's underside down to
        // y 24.
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(30, 0).addBox(-0.5F, 0, -0.5F, 1, 13, 1),
                PartPose.offset(1.5F, 11, 1));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(34, 0).addBox(-0.5F, 0, -0.5F, 1, 13, 1),
                PartPose.offset(-1.5F, 11, 1));
        return LayerDefinition.create(mesh, 64, 32);
    }
}
