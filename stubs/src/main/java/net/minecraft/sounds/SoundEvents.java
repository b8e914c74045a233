// Stand-in for the game's sound constants (net.minecraft): only those sysator names.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent BUCKET_EMPTY_FISH = of("item.bucket.empty_fish");
    public static final SoundEvent COD_FLOP = of("entity.cod.flop");
    public static final SoundEvent TROPICAL_FISH_FLOP = of("entity.tropical_fish.flop");

    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }

    private SoundEvents() {
    }
}
