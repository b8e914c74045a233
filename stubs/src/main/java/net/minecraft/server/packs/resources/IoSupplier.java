// Stand-in for the game's resource opener (net.minecraft): plain, only what the pack stand-ins call.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
