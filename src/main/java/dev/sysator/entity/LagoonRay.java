/*
 * A fish entity that flops with the tropical fish sound and is picked up into the lagoon ray
 * bucket; its size, spawn rules and attributes come from ModEntities.
 */
package dev.sysator.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The lagoon ray: a bucketable fish that picks up as
 * {@link ModEntities#LAGOON_RAY_BUCKET}.
 */
public class LagoonRay extends AbstractFish {

    public LagoonRay(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }

    @Override
    protected SoundEvent getFlopSound() {
        return SoundEvents.TROPICAL_FISH_FLOP;
    }

    @Override
    public ItemStack getBucketItemStack() {
        // Reads a static field of ModEntities, which is initialized by then; each call makes a new
        // one-item stack.
        return new ItemStack(ModEntities.LAGOON_RAY_BUCKET);
    }
}
