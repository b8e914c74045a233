// Stand-in for the game's level base class (net.minecraft): plain, the common base of the server level.
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {
}
