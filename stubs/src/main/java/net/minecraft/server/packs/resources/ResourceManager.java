// Stand-in for the game's resource manager (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The file from the top-most pack that has it. */
    Optional<Resource> getResource(Identifier id);

    /** Files below {@code dir} in every namespace, the top-most pack's copy per id, sorted by id. */
    Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter);

    /** Like listResources, but every pack's copy, bottom pack first. */
    Map<Identifier, List<Resource>> listResourceStacks(String dir, Predicate<Identifier> filter);
}
