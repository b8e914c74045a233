// Stand-in for the game's quarter-position helpers (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.core;

/** Biome (quart) coordinates: one per 4 blocks. */
public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }

    public static int toBlock(int quart) { return quart << 2; }

    public static int fromSection(int section) { return section << 2; }

    public static int toSection(int quart) { return quart >> 2; }
}
