// Stand-in for the game's structure template manager (net.minecraft): plain, loads data/<ns>/structure/<path>.nbt from the packs.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureTemplateManager {
    private static final Logger LOG = LoggerFactory.getLogger("StructureTemplateManager");

    private final ResourceManager resources;
    private final Map<Identifier, Optional<StructureTemplate>> cache = new ConcurrentHashMap<>();

    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** The template of data/<ns>/structure/<path>.nbt in the top-most pack holding it; empty if none or unreadable. */
    public Optional<StructureTemplate> get(Identifier id) {
        return cache.computeIfAbsent(id, this::load);
    }

    /**
     * Only the packs are searched and no data fixing is applied; the game's manager also checks
     * the world's generated structures folder and upgrades old templates.
     */
    private Optional<StructureTemplate> load(Identifier id) {
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
        Optional<Resource> res = resources.getResource(file);
        if (res.isEmpty()) return Optional.empty();
        try (InputStream in = res.get().open()) {
            return Optional.of(StructureTemplate.load(TemplateNbt.readCompressed(in)));
        } catch (Exception e) {
            LOG.error("Couldn't load structure template {}: {}", id, e.toString());
            return Optional.empty();
        }
    }
}
