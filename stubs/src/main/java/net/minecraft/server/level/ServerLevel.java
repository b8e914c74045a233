// Stand-in for the game's server level (net.minecraft): plain, set blocks kept in a map over the generator's base terrain.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.FluidState;

public class ServerLevel extends Level implements WorldGenLevel {
    /** One column: the base terrain and the topmost y holding anything (base or set). */
    private static final class Column {
        final BlockState[] base;
        final Long2ObjectOpenHashMap<BlockState> set = new Long2ObjectOpenHashMap<>();
        int top;

        Column(BlockState[] base, int top) {
            this.base = base;
            this.top = top;
        }
    }

    private final ServerChunkCache chunkSource;
    private final long seed;
    private final StructureTemplateManager structureManager;
    private final int minY;
    private final int height;
    private final Long2ObjectOpenHashMap<Column> columns = new Long2ObjectOpenHashMap<>();
    private Map<BlockPos, BlockState> recording;

    public ServerLevel(RegistryAccess registries, ChunkGenerator generator, RandomState randomState, long seed,
                       StructureTemplateManager structureManager) {
        this.chunkSource = new ServerChunkCache(generator, randomState);
        this.seed = seed;
        this.structureManager = structureManager;
        this.minY = generator.getMinY();
        this.height = generator.getGenDepth();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    /** Starts noting the state each position had before its first change. */
    public void startRecording() {
        recording = new HashMap<>();
    }

    /** Stops noting; how many positions now hold a state other than before. */
    public int stopRecording() {
        Map<BlockPos, BlockState> before = recording;
        recording = null;
        if (before == null) return 0;
        int n = 0;
        for (Map.Entry<BlockPos, BlockState> e : before.entrySet()) {
            if (getBlockState(e.getKey()) != e.getValue()) n++;
        }
        return n;
    }

    // Entities and time of day: what /summon adds and /tick ticks.
    private final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();
    private long dayTime;

    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        // Every entity is accepted and kept, with none of the duplicate or loaded-chunk checks by
        // which the game's level can refuse one.
        entities.add(entity);
        return true;
    }

    /** The live list, in the order the entities were added. */
    public java.util.List<net.minecraft.world.entity.Entity> getAllEntities() {
        return entities;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Day is the first half of each 24000-tick day. */
    public boolean isBrightOutside() {
        return Math.floorMod(dayTime, 24000L) < 12000L;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY());
    }

    private synchronized Column column(int x, int z) {
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        Column c = columns.get(key);
        if (c == null) {
            ChunkGenerator gen = chunkSource.getGenerator();
            // Columns are filled only from the generator's base column, so no surface rules,
            // carvers, features or structures appear, unlike the game's full chunk generation.
            NoiseColumn nc = gen.getBaseColumn(x, z, this, chunkSource.randomState());
            BlockState[] base = new BlockState[height];
            int top = minY - 1;
            for (int i = 0; i < height; i++) {
                base[i] = nc.getBlock(minY + i);
                if (!base[i].isAir()) top = minY + i;
            }
            c = new Column(base, top);
            columns.put(key, c);
        }
        return c;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        // Outside the build height this gives plain air, while the game's level gives void air
        // there.
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        Column c = column(pos.getX(), pos.getZ());
        BlockState s = c.set.get(y);
        return s != null ? s : c.base[y - minY];
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> test) {
        return test.test(getBlockState(pos));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return false;
        Column c = column(pos.getX(), pos.getZ());
        BlockState old = c.set.get(y);
        if (old == null) old = c.base[y - minY];
        if (old == state) return false;
        if (recording != null) recording.putIfAbsent(new BlockPos(pos.getX(), y, pos.getZ()), old);
        c.set.put(y, state);
        if (!state.isAir() && y > c.top) c.top = y;
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Column c = column(x, z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = c.top; y >= minY; y--) {
            if (counts(type, getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return minY;
    }

    /** Which states a heightmap type stands on. */
    private static boolean counts(Heightmap.Types type, BlockState s) {
        if (s.isAir()) return false;
        return switch (type) {
            case WORLD_SURFACE, WORLD_SURFACE_WG -> true;
            case OCEAN_FLOOR, OCEAN_FLOOR_WG -> s.blocksMotion();
            case MOTION_BLOCKING -> s.blocksMotion() || !s.getFluidState().isEmpty();
            case MOTION_BLOCKING_NO_LEAVES -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES);
        };
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        return chunkSource.getGenerator().getBiomeSource()
                .getNoiseBiome(qx, qy, qz, chunkSource.randomState().sampler());
    }
}
