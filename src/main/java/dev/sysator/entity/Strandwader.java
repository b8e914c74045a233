package dev.sysator.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * The strandwader: a long-legged wading bird that spawns under the animal rules.
 */
public class Strandwader extends Animal {

    public Strandwader(EntityType<? extends Strandwader> type, Level level) {
        super(type, level);
    }

    /** Light and quick on its feet. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }
}
