// Stand-in for the game's item constants (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.item;

public final class Items {
    // The "no item" answer of Item.byBlock.
    public static final Item AIR = new Item(new Item.Properties());

    private Items() {
    }
}
