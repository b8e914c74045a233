/*
 * Renders a mob with the model and shadow radius passed to the constructor. Every texture query is
 * answered with the single identifier given at construction.
 */
package dev.sysator.client.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

/**
 * Draws a mob with one model and one fixed texture, whatever the mob's state.
 */
public class SimpleMobRenderer<T extends Mob, M extends EntityModel<T>> extends MobRenderer<T, M> {
    /**
     * Set once in the constructor and returned for every entity of the type.
     */
    private final Identifier texture;

    public SimpleMobRenderer(EntityRendererProvider.Context context, M model, Identifier texture, float shadowRadius) {
        super(context, model, shadowRadius);
        this.texture = texture;
    }

    @Override
    public Identifier getTextureLocation(T entity) {
        return texture;
    }
}
