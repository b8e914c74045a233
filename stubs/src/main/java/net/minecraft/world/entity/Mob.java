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
    /** As in the game, a mob type without default attributes cannot be created. */
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (DefaultAttributes.getSupplier(type) == null) throw new IllegalStateException("No default attributes for " + type);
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
