// Stand-in for the game's item class (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    // Filled by the block item constructors; Block.asItem() reads it through byBlock.
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;

    public Item(Properties properties) {
        this.id = properties.id;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id == null ? "item" : id.toString();
    }

    public static class Properties {
        ResourceKey<Item> id;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        // Names come from the block's key; nothing here reads names.
        public Properties useBlockDescriptionPrefix() {
            return this;
        }

        public Properties stacksTo(int max) {
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            return this;
        }
    }
}
