package dev.sysator.block;

import net.minecraft.world.level.block.LilyPadBlock;

/** Lily-pad-like block that sits on water. */
public class WaterPadBlock extends LilyPadBlock {
    /**
     * Passes properties through unchanged. All behavior comes from LilyPadBlock.
     */
    public WaterPadBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
}
