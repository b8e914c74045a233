// Stand-in for the game's tag loader (net.minecraft): plain, reads data/<ns>/tags/<registry>/*.json into the registries' holders.
package net.minecraft.tags;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A tag file is {@code {"replace": false, "values": ["ns:id", "#ns:tag", {"id": "ns:id", "required": false}]}}; the
 * files of one tag stack from the bottom pack up ("replace" drops what lower packs listed). A tag that names a
 * required element or tag that does not exist is skipped with a message on stderr, like the game does.
 */
public final class TagLoader {
    private TagLoader() {
    }

    public static List<Registry.PendingTags<?>> loadTagsForExistingRegistries(ResourceManager resources,
            RegistryAccess registries) {
        List<Registry.PendingTags<?>> out = new ArrayList<>();
        registries.registries().forEach(r -> {
            Pending<?> p = load(resources, r);
            if (p != null) out.add(p);
        });
        return out;
    }

    /** The lookups for loading the next layer: every registry of the access (tags are already applied). */
    public static List<HolderLookup.RegistryLookup<?>> buildUpdatedLookups(RegistryAccess.Frozen registries,
            List<Registry.PendingTags<?>> pending) {
        List<HolderLookup.RegistryLookup<?>> out = new ArrayList<>();
        registries.registries().forEach(r -> out.add(HolderLookup.RegistryLookup.of(r)));
        return out;
    }

    private record Entry(Identifier id, boolean tag, boolean required) {
    }

    private static <T> Pending<T> load(ResourceManager resources, Registry<T> registry) {
        String dir = Registries.tagsDirPath(registry.key());
        Map<Identifier, List<Entry>> raw = new LinkedHashMap<>();
        resources.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String p = file.getPath();
            Identifier tagId = file.withPath(p.substring(dir.length() + 1, p.length() - ".json".length()));
            List<Entry> entries = new ArrayList<>();
            for (Resource res : stack) {
                JsonObject o = read(res).getAsJsonObject();
                if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement e : o.getAsJsonArray("values")) entries.add(entry(e));
            }
            raw.put(tagId, entries);
        });
        if (raw.isEmpty()) return null;
        Map<TagKey<T>, Set<Holder.Reference<T>>> resolved = new LinkedHashMap<>();
        for (Identifier tagId : raw.keySet()) {
            Set<Holder.Reference<T>> members = resolve(registry, raw, tagId, new HashSet<>());
            if (members != null) resolved.put(TagKey.create(registry.key(), tagId), members);
        }
        return new Pending<>(registry, resolved);
    }

    private static JsonElement read(Resource res) {
        try (Reader r = res.openAsReader()) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Entry entry(JsonElement e) {
        boolean required = true;
        String s;
        if (e.isJsonObject()) {
            s = e.getAsJsonObject().get("id").getAsString();
            if (e.getAsJsonObject().has("required")) required = e.getAsJsonObject().get("required").getAsBoolean();
        } else {
            s = e.getAsString();
        }
        boolean tag = s.startsWith("#");
        return new Entry(Identifier.parse(tag ? s.substring(1) : s), tag, required);
    }

    /** The members of one tag, or null when a required reference is missing. */
    private static <T> Set<Holder.Reference<T>> resolve(Registry<T> registry, Map<Identifier, List<Entry>> raw,
            Identifier tagId, Set<Identifier> visiting) {
        if (!visiting.add(tagId)) {
            System.err.println("Tag cycle through " + registry.key().identifier() + " #" + tagId);
            return null;
        }
        Set<Holder.Reference<T>> out = new LinkedHashSet<>();
        for (Entry e : raw.get(tagId)) {
            if (e.tag()) {
                Set<Holder.Reference<T>> sub = raw.containsKey(e.id()) ? resolve(registry, raw, e.id(), visiting) : null;
                if (sub != null) out.addAll(sub);
                else if (e.required()) return missing(registry, tagId, "#" + e.id());
            } else {
                var ref = registry.get(ResourceKey.create(registry.key(), e.id()));
                if (ref.isPresent()) out.add(ref.get());
                else if (e.required()) return missing(registry, tagId, e.id().toString());
            }
        }
        visiting.remove(tagId);
        return out;
    }

    private static <T> Set<Holder.Reference<T>> missing(Registry<T> registry, Identifier tagId, String what) {
        System.err.println("Couldn't load tag " + registry.key().identifier() + " #" + tagId
                + " as it is missing the reference " + what);
        return null;
    }

    /** The tags of one registry; apply() sets every holder's tag set (holders in no tag get none). */
    private record Pending<T>(Registry<T> registry, Map<TagKey<T>, Set<Holder.Reference<T>>> tags)
            implements Registry.PendingTags<T> {

        @Override
        public void apply() {
            Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new LinkedHashMap<>();
            tags.forEach((tag, members) -> members.forEach(h -> byHolder.computeIfAbsent(h, k -> new ArrayList<>()).add(tag)));
            registry.listElements().forEach(h -> h.bindTags(byHolder.getOrDefault(h, List.of())));
        }
    }
}
