/*
 * A schooling fish that flops with the cod sound and is picked up into the silverfin bucket; its
 * size, spawn rules and attributes come from ModEntities.
 */
package dev.sysator.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A small silver schooling fish, bucketed as {@code sysator:silverfin_bucket}.
 */
public class Silverfin extends AbstractSchoolingFish {
    public Silverfin(EntityType<? extends AbstractSchoolingFish> type, Level level) {
        super(type, level);
    }

    @Override
    protected SoundEvent getFlopSound() {
        return SoundEvents.COD_FLOP;
    }

    @Override
    public ItemStack getBucketItemStack() {
        // Reads a static field of ModEntities, which is initialized by then; each call makes a new
        // one-item stack.
        return new ItemStack(ModEntities.SILVERFIN_BUCKET);
    }
}
