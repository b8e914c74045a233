// Stand-in for the game's layered resource manager (net.minecraft): later packs override earlier ones.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private static final Comparator<Identifier> BY_ID = Comparator.comparing(Identifier::toString);

    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        // Packs are searched top down with no pack.mcmeta filter sections applied, which the
        // game's manager honours.
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> s = packs.get(i).getResource(type, id);
            if (s != null) return Optional.of(new Resource(packs.get(i), s));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>(BY_ID);
        listResourceStacks(dir, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String dir, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new TreeMap<>(BY_ID);
        for (PackResources pack : packs) {
            for (String ns : pack.getNamespaces(type)) {
                pack.listResources(type, ns, dir, (id, s) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, s));
                });
            }
        }
        return out;
    }
}
