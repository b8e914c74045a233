// Stand-in for the game's quarter-position helpers (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.core;

/** Biome (quart) coordinates: one per 4 blocks. */
public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
}
