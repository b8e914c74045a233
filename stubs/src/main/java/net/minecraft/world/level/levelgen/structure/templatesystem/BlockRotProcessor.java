// Stand-in for the game's block-rot processor (net.minecraft): plain, keeps each block with probability integrity.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;

public class BlockRotProcessor extends StructureProcessor {
    private final float integrity;

    public BlockRotProcessor(float integrity) {
        this.integrity = integrity;
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        RandomSource random = settings.getRandom();
        // With no random set, every block is kept; the game derives a random from the block
        // position instead.
        return random == null || random.nextDouble() <= integrity ? current : null;
    }
}
