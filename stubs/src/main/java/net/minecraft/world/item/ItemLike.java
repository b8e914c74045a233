// Stand-in for the game's "something that names an item" interface (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.item;

public interface ItemLike {
    Item asItem();
}
