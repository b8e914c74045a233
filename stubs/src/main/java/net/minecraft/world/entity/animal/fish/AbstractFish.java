// Stand-in for the game's fish (net.minecraft): out of water on the ground it flops (a hop and its flop
// sound); it can be scooped with a water bucket into its bucket item.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractFish extends WaterAnimal {
    protected AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0);
    }

    protected abstract SoundEvent getFlopSound();

    /** The filled bucket this fish becomes when scooped. */
    public abstract ItemStack getBucketItemStack();

    /** A bucket used on the fish: it leaves the world and the bucket item takes its place. */
    public ItemStack pickUpWithBucket() {
        ItemStack stack = getBucketItemStack();
        discard();
        return stack;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isInWater() && onGround()) {
            Vec3 dm = getDeltaMovement();
            setDeltaMovement(dm.x + (random.nextFloat() * 2 - 1) * 0.05, 0.4, dm.z + (random.nextFloat() * 2 - 1) * 0.05);
            playSound(getFlopSound(), 1.0F, 1.0F);
        }
    }
}
