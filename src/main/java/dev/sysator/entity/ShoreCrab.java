package dev.sysator.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The shore crab: a small, slow shoreline mob that spawns under the plain mob
 * rules, so on any solid ground.
 */
public class ShoreCrab extends PathfinderMob {

    public ShoreCrab(EntityType<? extends ShoreCrab> type, Level level) {
        super(type, level);
    }

    /** Ten health and a slow sideways scuttle. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2);
    }
}
