// Stand-in for the game's entity (net.minecraft): position, motion, a box from its type's size, and a plain
// tick (gravity, water drag, axis-by-axis moves stopped by solid blocks). No AI, no networking.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final EntityType<?> type;
    private final Level level;
    protected final RandomSource random = RandomSource.create();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    private final List<SoundEvent> sounds = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Horizontal facing from the yaw: 0 degrees faces +z, 90 faces -x. */
    public Vec3 getForward() {
        double r = Math.toRadians(yRot);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** The box of the type's size standing on the position. */
    public AABB getBoundingBox() {
        double hw = type.getWidth() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + type.getHeight(), z + hw);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    /** The host records sounds instead of playing them; the server prints and clears them each tick. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        sounds.add(sound);
    }

    public List<SoundEvent> takeSounds() {
        List<SoundEvent> out = new ArrayList<>(sounds);
        sounds.clear();
        return out;
    }

    /** Water at the block holding the entity's feet, up to its surface. */
    public boolean isInWater() {
        BlockPos pos = blockPosition();
        FluidState fs = level.getFluidState(pos);
        return fs.is(FluidTags.WATER) && y < pos.getY() + fs.getHeight(level, pos);
    }

    /** One game tick: gravity in air, drag in water, then the move. */
    public void tick() {
        Vec3 dm = getDeltaMovement();
        if (isInWater()) {
            setDeltaMovement(dm.x * 0.8, dm.y * 0.8 - 0.005, dm.z * 0.8);
        } else {
            double f = onGround ? 0.6 : 0.98;
            setDeltaMovement(dm.x * f, dm.y - 0.08, dm.z * f);
        }
        move();
    }

    /** Moves by the motion, one axis at a time; a solid block stops that axis (falling lands on top of it). */
    protected void move() {
        Vec3 dm = getDeltaMovement();
        double dx = dm.x, dy = dm.y, dz = dm.z;
        onGround = false;
        if (dy != 0) {
            AABB b = getBoundingBox();
            double ny = y + dy;
            if (dy < 0) {
                // Rows passed on the way down, top first; the first solid one is landed on.
                for (int row = rowOf(y - 1.0e-7); row >= rowOf(ny); row--) {
                    if (anySolid(b.minX, b.maxX, row, row, b.minZ, b.maxZ)) {
                        ny = row + 1;
                        onGround = true;
                        dy = 0;
                        break;
                    }
                }
            } else {
                int row = rowOf(ny + type.getHeight());
                if (anySolid(b.minX, b.maxX, row, row, b.minZ, b.maxZ)) {
                    ny = Math.max(y, row - type.getHeight());
                    dy = 0;
                }
            }
            y = ny;
        }
        if (dx != 0) {
            AABB b = getBoundingBox();
            if (anySolid(b.minX + dx, b.maxX + dx, rowOf(b.minY + 1.0e-3), rowOf(b.maxY - 1.0e-3), b.minZ, b.maxZ)) dx = 0;
            else x += dx;
        }
        if (dz != 0) {
            AABB b = getBoundingBox();
            if (anySolid(b.minX, b.maxX, rowOf(b.minY + 1.0e-3), rowOf(b.maxY - 1.0e-3), b.minZ + dz, b.maxZ + dz)) dz = 0;
            else z += dz;
        }
        if (dx != dm.x || dy != dm.y || dz != dm.z) setDeltaMovement(dx, dy, dz);
    }

    private static int rowOf(double v) {
        return (int) Math.floor(v);
    }

    private boolean anySolid(double minX, double maxX, int y0, int y1, double minZ, double maxZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = rowOf(minX); bx <= rowOf(maxX - 1.0e-7); bx++) {
            for (int bz = rowOf(minZ); bz <= rowOf(maxZ - 1.0e-7); bz++) {
                for (int by = y0; by <= y1; by++) {
                    pos.set(bx, by, bz);
                    if (isSolid(level.getBlockState(pos))) return true;
                }
            }
        }
        return false;
    }

    /** Solid for movement (not air, not a liquid, has collision). */
    protected static boolean isSolid(BlockState state) {
        return state.blocksMotion();
    }
}
