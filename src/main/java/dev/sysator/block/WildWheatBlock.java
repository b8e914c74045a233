package dev.sysator.block;

import net.minecraft.world.level.block.Block;

/** Wild wheat that grows on its own; registered without an item. */
public class WildWheatBlock extends Block {
    /**
     * Passes properties through unchanged. ModWoods copies them from vanilla wheat.
     */
    public WildWheatBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
