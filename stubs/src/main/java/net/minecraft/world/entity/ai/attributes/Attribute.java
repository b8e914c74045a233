// Stand-in for the game's entity attribute (net.minecraft): an id and its default value.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue) {
}
