/*
 * Builds the crab from a shell, two claws and four legs on a 64 by 32 texture, with texture
 * offsets laid out so the unwrapped boxes don't overlap. The constructor keeps the shell and claws
 * by name, while the legs, named leg0 to leg3 in the loop, are only built here.
 */
package dev.sysator.client.model;

import dev.sysator.entity.ShoreCrab;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * A flat shell on four legs, with a claw on each side.
 */
public class ShoreCrabModel extends EntityModel<ShoreCrab> {
    private final ModelPart body;
    private final ModelPart leftClaw;
    private final ModelPart rightClaw;

    public ShoreCrabModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.leftClaw = root.getChild("left_claw");
        this.rightClaw = root.getChild("right_claw");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Pivot y 21 with the box from -3 to 0 puts the shell at y 18 to 21, the height where the
        // legs begin.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-6, -3, -4, 12, 3, 8),
                PartPose.offset(0, 21, 0));
        root.addOrReplaceChild("left_claw", CubeListBuilder.create().texOffs(0, 11).addBox(0, -2, -2, 4, 3, 3),
                PartPose.offset(5, 20, -4));
        root.addOrReplaceChild("right_claw", CubeListBuilder.create().texOffs(14, 11).addBox(-4, -2, -2, 4, 3, 3),
                PartPose.offset(-5, 20, -4));
        // Two legs a side, one texture strip shared by all four.
        for (int i = 0; i < 4; i++) {
            // i 0 and 1 sit at x 6, i 2 and 3 at x -6; even i goes to z -1.5 and odd i to z 1.5,
            // so leg0 is (6, -1.5), leg1 (6, 1.5), leg2 (-6, -1.5), leg3 (-6, 1.5).
            float x = i < 2 ? 6 : -6;
            float z = (i % 2 == 0) ? -1.5F : 1.5F;
            // Each leg box hangs 3 down from its pivot at y 21, so it reaches y 24 below the
            // shell.
            root.addOrReplaceChild("leg" + i, CubeListBuilder.create().texOffs(28, 11).addBox(-0.5F, 0, -0.5F, 1, 3, 1),
                    PartPose.offset(x, 21, z));
        }
        return LayerDefinition.create(mesh, 64, 32);
    }
}
