// Stand-in for the game's resource pack (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources {
    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    /** The file {@code <type dir>/<ns>/<path>}, or null when the pack lacks it. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file below {@code <type dir>/<ns>/<dir>/}, as ids {@code ns:dir/...}. */
    void listResources(PackType type, String namespace, String dir, ResourceOutput out);

    Set<String> getNamespaces(PackType type);

    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
