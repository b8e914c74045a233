// Stand-in for the game's built-in pack source (net.minecraft): the vanilla pack here is empty.
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public final class ServerPacksSource {
    private ServerPacksSource() {
    }

    public static PackResources createVanillaPackSource() {
        PackLocationInfo info = new PackLocationInfo("vanilla", Component.literal("Vanilla"),
                PackSource.BUILT_IN, Optional.empty());
        // The vanilla pack here holds no files, unlike the game's, which serves the built-in data.
        return new PackResources() {
            @Override
            public PackLocationInfo location() {
                return info;
            }

            @Override
            public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
                return null;
            }

            @Override
            public void listResources(PackType type, String namespace, String dir, ResourceOutput out) {
            }

            @Override
            public Set<String> getNamespaces(PackType type) {
                return Set.of();
            }
        };
    }
}
