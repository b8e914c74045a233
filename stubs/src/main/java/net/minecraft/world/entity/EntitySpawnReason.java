// Stand-in for the game's spawn reasons (net.minecraft): why an entity is being created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, SPAWNER
}
