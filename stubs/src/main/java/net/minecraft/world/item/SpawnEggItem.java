// Stand-in for the game's spawn egg item (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }
}
