/*
 * Underwater plant that reuses vanilla seagrass behaviour unchanged; ModWoods registers it as
 * "anemone".
 */
package dev.sysator.block;

/** Seagrass-like underwater plant. */
public class WaterPlantBlock extends net.minecraft.world.level.block.SeagrassBlock {
    public WaterPlantBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
