package dev.sysator.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A boat in flowing water is carried along the flow, and lifted towards the
 * water surface while it sits below it. Flowing water over the boat does not
 * count as being underwater.
 */
@Mixin(AbstractBoat.class)
public abstract class AbstractBoatMixin {
    /**
     * Sideways velocity added per tick at full strength, along the averaged flow.
     */
    @Unique private static final double SYSATOR$FLOW_BOOST = 0.04;
    @Unique private static final double SYSATOR$LIFT_GAIN = 0.08;
    @Unique private static final double SYSATOR$LIFT_MAX = 0.06;
    @Unique private static final double SYSATOR$UPSTREAM_SCALE = 0.3;
    /**
     * Squared horizontal speed under which the boat counts as barely moving. 1.0e-4 equals 0.01
     * blocks per tick.
     */
    @Unique private static final double SYSATOR$INTENT_EPS2 = 1.0e-4;

    /**
     * Samples the water in the boat's footprint (bottom layer and the one
     * above): the highest water surface, and the average flow of the
     * non-source blocks.
     */
    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void sysator$flowAndBuoyancy(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        Level lvl = self.level();
        AABB box = self.getBoundingBox();
        // Floor of maxX takes in the next block when the box ends exactly on a block edge, so a
        // sample may cover one extra column.
        int x0 = (int) Math.floor(box.minX);
        int x1 = (int) Math.floor(box.maxX);
        int z0 = (int) Math.floor(box.minZ);
        int z1 = (int) Math.floor(box.maxZ);
        // Only the row at the boat's bottom and the row above it are scanned.
        int yb = (int) Math.floor(box.minY);
        double surfaceY = Double.NEGATIVE_INFINITY;
        double fx = 0, fz = 0;
        int fn = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                for (int by = yb; by <= yb + 1; by++) {
                    pos.set(bx, by, bz);
                    FluidState fs = lvl.getFluidState(pos);
                    if (!fs.is(FluidTags.WATER)) continue;
                    // Surface height in world terms. For example, a block at y 62 with fluid
                    // height 0.5 gives 62.5.
                    double sy = by + fs.getHeight(lvl, pos);
                    if (sy > surfaceY) surfaceY = sy;
                    // Source blocks set the surface but add no flow, so still water does not
                    // dilute the average current.
                    if (!fs.isSource()) {
                        Vec3 f = fs.getFlow(lvl, pos);
                        fx += f.x;
                        fz += f.z;
                        fn++;
                    }
                }
            }
        }
        // No water under the boat.
        if (surfaceY == Double.NEGATIVE_INFINITY) {
            return;
        }
        Vec3 dm = self.getDeltaMovement();
        double dy = dm.y;
        // Below the surface: lift proportionally to the depth, capped per tick.
        if (self.getY() < surfaceY - 0.05) {
            // For example, 0.5 below the surface gives 0.04. From 0.75 down the lift is capped at
            // 0.06. Max keeps any faster existing rise.
            dy = Math.max(dy, Math.min(SYSATOR$LIFT_MAX, (surfaceY - self.getY()) * SYSATOR$LIFT_GAIN));
        }
        if (fn > 0) {
            // Average over flowing samples only; fn > 0 guarantees a nonzero divisor.
            double cx = fx / fn;
            double cz = fz / fn;
            double clen = Math.sqrt(cx * cx + cz * cz);
            // Opposing flows can cancel to almost nothing, and then no push is applied.
            if (clen > 1.0e-6) {
                double hx = dm.x;
                double hz = dm.z;
                double hlen2 = hx * hx + hz * hz;
                // Barely moving: use the facing as the heading.
                if (hlen2 <= SYSATOR$INTENT_EPS2) {
                    Vec3 fwd = self.getForward();
                    hx = fwd.x;
                    hz = fwd.z;
                    hlen2 = hx * hx + hz * hz;
                }
                double scale = 1.0;
                // Guards the division below when both heading components are zero.
                if (hlen2 > 1.0e-9) {
                    // Heading against the flow weakens the push, down to 30% when
                    // heading straight upstream.
                    double dot = (hx * cx + hz * cz) /
                            (Math.sqrt(hlen2) * clen);
                    // dot lies in [-1, 1]. Across or down the flow the push stays full. At -0.5 it
                    // is 0.65, and straight upstream it is 0.3.
                    if (dot < 0.0) scale = 1.0 + dot * 0.7;
                }
                double b = SYSATOR$FLOW_BOOST * scale;
                // The push follows the averaged vector, so disagreeing samples also shorten it.
                self.setDeltaMovement(dm.x + cx * b, dy, dm.z + cz * b);
            } else if (dy != dm.y) {
                // Only the lift changed, so motion is written back only when it differs.
                self.setDeltaMovement(dm.x, dy, dm.z);
            }
        } else if (dy != dm.y) {
            self.setDeltaMovement(dm.x, dy, dm.z);
        }
    }

    /**
     * If only flowing water rises above the boat's top, the boat is not
     * underwater; any source block there leaves vanilla's answer in place.
     */
    @Inject(method = "isUnderwater", at = @At("HEAD"), cancellable = true)
    private void sysator$flowingIsFloatable(CallbackInfoReturnable<AbstractBoat.Status> cir) {
        Entity self = (Entity) (Object) this;
        Level lvl = self.level();
        AABB box = self.getBoundingBox();
        // Water must reach a little above the top of the box to count as over the boat.
        double top = box.maxY + 0.001;
        int x0 = (int) Math.floor(box.minX);
        int x1 = (int) Math.floor(box.maxX);
        int z0 = (int) Math.floor(box.minZ);
        int z1 = (int) Math.floor(box.maxZ);
        // Rows from the one holding the top up to the one holding top + 0.001, usually one or two
        // rows.
        int y0 = (int) Math.floor(box.maxY);
        int y1 = (int) Math.ceil(top);
        boolean flowing = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                for (int by = y0; by <= y1; by++) {
                    pos.set(bx, by, bz);
                    FluidState fs = lvl.getFluidState(pos);
                    // Skips non-water, and water whose surface does not rise above top.
                    if (!fs.is(FluidTags.WATER) || top >= by + fs.getHeight(lvl, pos)) continue;
                    // Any source above the boat leaves the whole decision to vanilla, even if
                    // flowing water was seen too.
                    if (fs.isSource()) return;
                    flowing = true;
                }
            }
        }
        if (flowing) {
            // Answering null cancels vanilla's own scan and reports the boat as not underwater.
            cir.setReturnValue(null);
        }
    }
}
