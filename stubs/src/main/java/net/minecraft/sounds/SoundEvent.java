// Stand-in for the game's sound event (net.minecraft): an id only; nothing is played.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
    @Override
    public String toString() {
        return location.toString();
    }
}
