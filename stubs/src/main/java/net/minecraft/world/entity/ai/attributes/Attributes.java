// Stand-in for the game's attribute constants (net.minecraft): only those the creatures set.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("minecraft:max_health", 20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("minecraft:movement_speed", 0.7);

    private Attributes() {
    }
}
