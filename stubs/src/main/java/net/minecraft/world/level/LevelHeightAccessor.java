// Stand-in for the game's level height range (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getMinY() {
                return minY;
            }

            @Override
            public int getHeight() {
                return height;
            }
        };
    }
}
