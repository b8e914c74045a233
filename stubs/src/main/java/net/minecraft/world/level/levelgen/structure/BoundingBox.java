// Stand-in for the game's block bounding box (net.minecraft): plain, inclusive min and max corners.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** The box spanning two corners given in any order. */
    public static BoundingBox fromCorners(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new BoundingBox(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }
}
