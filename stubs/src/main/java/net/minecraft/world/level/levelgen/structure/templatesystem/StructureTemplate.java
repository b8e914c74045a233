// Stand-in for the game's structure template (net.minecraft): plain, a size and a list of blocks, placed with rotation and mirror.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    /** A template block: its position (in the template, or in the world once placed) and state. */
    public record StructureBlockInfo(BlockPos pos, BlockState state) {}

    private final Vec3i size;
    private final List<StructureBlockInfo> blocks;

    StructureTemplate(Vec3i size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.blocks = blocks;
    }

    /** From the game's template NBT: size [x,y,z], palette [{Name, Properties}], blocks [{pos [x,y,z], state}]. */
    @SuppressWarnings("unchecked")
    static StructureTemplate load(Map<String, Object> root) {
        List<Object> sz = (List<Object>) root.get("size");
        Vec3i size = new Vec3i((Integer) sz.get(0), (Integer) sz.get(1), (Integer) sz.get(2));
        List<Object> palette = (List<Object>) root.get("palette");
        // With several palettes, only the first is ever used; the game picks one of them at random
        // for each placement.
        if (palette == null && root.get("palettes") instanceof List<?> ps && !ps.isEmpty()) {
            palette = (List<Object>) ps.get(0);
        }
        List<BlockState> states = new ArrayList<>();
        for (Object e : palette) states.add(stateOf((Map<String, Object>) e));
        List<StructureBlockInfo> blocks = new ArrayList<>();
        // Each block's nbt entry and the template's entities list are not read; the game's
        // template keeps block entity data and places entities.
        for (Object b : (List<Object>) root.get("blocks")) {
            Map<String, Object> m = (Map<String, Object>) b;
            List<Object> p = (List<Object>) m.get("pos");
            BlockState s = states.get((Integer) m.get("state"));
            if (s == null) continue;
            blocks.add(new StructureBlockInfo(new BlockPos((Integer) p.get(0), (Integer) p.get(1), (Integer) p.get(2)), s));
        }
        return new StructureTemplate(size, List.copyOf(blocks));
    }

    /** A palette entry through the block-state codec; null for structure_void (never placed). */
    @SuppressWarnings("unchecked")
    private static BlockState stateOf(Map<String, Object> entry) {
        String name = (String) entry.get("Name");
        if ("minecraft:structure_void".equals(name)) return null;
        JsonObject json = new JsonObject();
        json.addProperty("Name", name);
        if (entry.get("Properties") instanceof Map<?, ?> props) {
            JsonObject p = new JsonObject();
            ((Map<String, Object>) props).forEach((k, v) -> p.addProperty(k, String.valueOf(v)));
            json.add("Properties", p);
        }
        return BlockState.CODEC.parse(JsonOps.INSTANCE, json)
                .getOrThrow(msg -> new IllegalArgumentException("Bad template palette entry " + json + ": " + msg));
    }

    public Vec3i getSize() {
        return size;
    }

    /** Where a template position lands relative to the placement position: mirror, then rotation about the pivot. */
    public static BlockPos transform(BlockPos p, StructurePlaceSettings settings) {
        int x = p.getX(), y = p.getY(), z = p.getZ();
        if (settings.getMirror() == Mirror.LEFT_RIGHT) z = -z;
        else if (settings.getMirror() == Mirror.FRONT_BACK) x = -x;
        int px = settings.getRotationPivot().getX(), pz = settings.getRotationPivot().getZ();
        int dx = x - px, dz = z - pz;
        return switch (settings.getRotation()) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px - dz, y, pz + dx);
            case CLOCKWISE_180 -> new BlockPos(px - dx, y, pz - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px + dz, y, pz - dx);
        };
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = transform(new BlockPos(0, 0, 0), settings);
        BlockPos b = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), settings);
        return BoundingBox.fromCorners(pos.getX() + a.getX(), pos.getY() + a.getY(), pos.getZ() + a.getZ(),
                pos.getX() + b.getX(), pos.getY() + b.getY(), pos.getZ() + b.getZ());
    }

    /**
     * Sets every template block (after the processors) at pos + its transformed position; a pillar's
     * axis turns with a quarter rotation. False when no block is left to place.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        // The given random is stored in the settings when none is set, so it stays there for later
        // placements with the same settings; the game's placement leaves the settings' random
        // unchanged.
        if (settings.getRandom() == null) settings.setRandom(random);
        boolean quarter = settings.getRotation() == Rotation.CLOCKWISE_90
                || settings.getRotation() == Rotation.COUNTERCLOCKWISE_90;
        boolean any = false;
        for (StructureBlockInfo original : blocks) {
            BlockPos rel = transform(original.pos(), settings);
            StructureBlockInfo info = new StructureBlockInfo(
                    new BlockPos(pos.getX() + rel.getX(), pos.getY() + rel.getY(), pos.getZ() + rel.getZ()),
                    original.state());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (info == null) break;
                info = processor.processBlock(level, pos, pivot, original, info, settings);
            }
            if (info == null) continue;
            BlockState state = info.state();
            // Only a pillar's axis turns here, and mirroring changes no state; the game's template
            // mirrors and rotates every block state, so facings, stairs and similar blocks turn
            // too.
            if (quarter && state.hasProperty(RotatedPillarBlock.AXIS)) {
                Direction.Axis axis = state.getValue(RotatedPillarBlock.AXIS);
                if (axis != Direction.Axis.Y) {
                    state = state.setValue(RotatedPillarBlock.AXIS, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
                }
            }
            level.setBlock(info.pos(), state, flags);
            any = true;
        }
        return any;
    }
}
