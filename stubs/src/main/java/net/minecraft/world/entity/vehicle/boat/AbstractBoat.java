// Stand-in for the game's boat base (net.minecraft): each tick it finds its water status (isUnderwater first),
// floats (floatBoat: gravity in air, rest on land, drag in water) and moves by its motion. Plain physics only;
// no paddling, riders or damage.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractBoat extends Entity {
    public enum Status { IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR }

    private Status status = Status.IN_AIR;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
    }

    public Status status() {
        return status;
    }

    @Override
    public void tick() {
        status = getStatus();
        floatBoat();
        move();
    }

    private Status getStatus() {
        Status under = isUnderwater();
        if (under != null) return under;
        if (waterSurfaceAround() > getY()) return Status.IN_WATER;
        return onGround() ? Status.ON_LAND : Status.IN_AIR;
    }

    /** Water over the boat's top: UNDER_WATER when any of it is a source, else UNDER_FLOWING_WATER; null if none. */
    private Status isUnderwater() {
        AABB box = getBoundingBox();
        boolean any = false;
        boolean source = false;
        int by = (int) Math.floor(box.maxY);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++) {
            for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                pos.set(bx, by, bz);
                FluidState fs = level().getFluidState(pos);
                if (fs.is(FluidTags.WATER) && box.maxY + 0.001 < by + fs.getHeight(level(), pos)) {
                    any = true;
                    source |= fs.isSource();
                }
            }
        }
        if (!any) return null;
        return source ? Status.UNDER_WATER : Status.UNDER_FLOWING_WATER;
    }

    /** Highest water surface in the rows the box spans, or -infinity. */
    private double waterSurfaceAround() {
        AABB box = getBoundingBox();
        double surface = Double.NEGATIVE_INFINITY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++) {
            for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                for (int by = (int) Math.floor(box.minY); by <= (int) Math.floor(box.maxY); by++) {
                    pos.set(bx, by, bz);
                    FluidState fs = level().getFluidState(pos);
                    if (fs.is(FluidTags.WATER)) surface = Math.max(surface, by + fs.getHeight(level(), pos));
                }
            }
        }
        return surface;
    }

    /** Plain floating by status: water holds the boat up and drags it; submerged it rises slowly. */
    private void floatBoat() {
        Vec3 dm = getDeltaMovement();
        switch (status) {
            case IN_WATER -> setDeltaMovement(dm.x * 0.9, 0.0, dm.z * 0.9);
            case UNDER_WATER, UNDER_FLOWING_WATER -> setDeltaMovement(dm.x * 0.45, 0.01, dm.z * 0.45);
            case ON_LAND -> setDeltaMovement(dm.x * 0.5, 0.0, dm.z * 0.5);
            case IN_AIR -> setDeltaMovement(dm.x * 0.98, dm.y - 0.04, dm.z * 0.98);
        }
    }
}
