// Stand-in for the game's spawn egg item (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(Item.Properties properties) {
        super(properties);
        this.type = properties.spawnEggType;
    }

    public EntityType<?> getType() {
        return type;
    }
}
