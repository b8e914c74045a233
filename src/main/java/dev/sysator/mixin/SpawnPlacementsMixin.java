package dev.sysator.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In the sundered wastes, endermen may spawn whenever the plain mob spawn
 * rules allow it, without the monster light-level check. Everywhere else, and
 * when those rules refuse, vanilla's check decides.
 */
@Mixin(SpawnPlacements.class)
public abstract class SpawnPlacementsMixin {
    @Unique
    private static final Identifier SYSATOR$SUNDERED =
            Identifier.fromNamespaceAndPath("sysator", "sundered_wastes");

    @Inject(method = "checkSpawnRules", at = @At("HEAD"), cancellable = true)
    private static <T extends Entity> void sysator$sunderedDayEnderman(EntityType<T> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos,
            RandomSource random, CallbackInfoReturnable<Boolean> cir) {
        // Only endermen are affected. Every other type goes straight to vanilla's check.
        if (type != EntityTypes.ENDERMAN) return;
        // Matched by biome id, so only the sysator:sundered_wastes biome qualifies.
        if (!level.getBiome(pos).is(SYSATOR$SUNDERED)) return;
        // The plain mob rules leave out the monster darkness check. When they refuse, no answer is
        // set and vanilla's enderman check still runs and may allow the spawn.
        if (Mob.checkMobSpawnRules(EntityTypes.ENDERMAN, level, reason, pos, random)) {
            cir.setReturnValue(true);
        }
    }
}
