// Stand-in for the game's mob (net.minecraft): an entity whose type has default attributes; the plain
// spawn rule every mob shares.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public abstract class Mob extends Entity {
    private final float health;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        AttributeSupplier attributes = DefaultAttributes.getSupplier(type);
        if (attributes == null) throw new IllegalStateException("No default attributes for " + type);
        this.health = (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return health;
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH);
    }

    /** Spawners may place anywhere; otherwise the block below must be solid ground. */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level,
                                             EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        return reason == EntitySpawnReason.SPAWNER || isSolid(level.getBlockState(pos.below()));
    }
}
