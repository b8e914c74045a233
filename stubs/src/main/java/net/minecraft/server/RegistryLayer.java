// Stand-in for the game's registry layers (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public enum RegistryLayer {
    STATIC,
    WORLDGEN;

    /** STATIC holds the built-in registries; WORLDGEN starts empty. */
    public static LayeredRegistryAccess<RegistryLayer> createRegistryAccess() {
        return new LayeredRegistryAccess<>(List.of(values()))
                .replaceFrom(STATIC, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }
}
