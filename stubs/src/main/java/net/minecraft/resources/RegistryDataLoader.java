// Stand-in for the game's data-pack registry loader (net.minecraft): plain, decodes the worldgen registries through their codecs.
package net.minecraft.resources;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Every {@code data/<ns>/<registry dir>/<path>.json} of the given registries is decoded with the registry's
 * element codec under a {@link RegistryOps} whose ids resolve, in order, to: an element of a registry being
 * loaded (its file is decoded at once if it is not loaded yet, so file order does not matter), an element of
 * a context lookup, an element of a built-in registry. A cycle, a missing id or a bad file fails the load
 * with every error listed.
 */
public final class RegistryDataLoader {
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }

    public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of(
            new RegistryData<>(Registries.DIMENSION_TYPE, DimensionType.DIRECT_CODEC),
            new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new RegistryData<>(Registries.CONFIGURED_FEATURE, ConfiguredFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.DENSITY_FUNCTION, DensityFunction.CODEC),
            new RegistryData<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC),
            new RegistryData<>(Registries.WORLD_PRESET, WorldPreset.DIRECT_CODEC));

    private RegistryDataLoader() {
    }

    public static CompletableFuture<RegistryAccess.Frozen> load(ResourceManager resources,
            List<HolderLookup.RegistryLookup<?>> context, List<RegistryData<?>> registries, Executor executor) {
        return CompletableFuture.supplyAsync(() -> new Loading(resources, context, registries).run(), executor);
    }

    /** One registry being filled: its files by element id. */
    private static final class Target<T> {
        final RegistryData<T> data;
        final MappedRegistry<T> registry;
        final Map<Identifier, Resource> files = new LinkedHashMap<>();

        Target(RegistryData<T> data) {
            this.data = data;
            this.registry = new MappedRegistry<>(data.key());
        }
    }

    private static final class Loading implements RegistryOps.Resolver {
        private final List<HolderLookup.RegistryLookup<?>> context;
        private final Map<ResourceKey<?>, Target<?>> targets = new LinkedHashMap<>();
        private final Set<ResourceKey<?>> inProgress = new HashSet<>();
        private final Map<ResourceKey<?>, String> failed = new LinkedHashMap<>();
        private final RegistryOps<JsonElement> ops;

        Loading(ResourceManager resources, List<HolderLookup.RegistryLookup<?>> context, List<RegistryData<?>> registries) {
            this.context = context;
            this.ops = RegistryOps.create(JsonOps.INSTANCE, this);
            for (RegistryData<?> d : registries) {
                Target<?> t = new Target<>(d);
                String dir = Registries.elementsDirPath(d.key());
                resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, res) -> {
                    String p = file.getPath();
                    t.files.put(file.withPath(p.substring(dir.length() + 1, p.length() - ".json".length())), res);
                });
                targets.put(d.key(), t);
            }
        }

        RegistryAccess.Frozen run() {
            for (Target<?> t : targets.values()) {
                for (Identifier id : List.copyOf(t.files.keySet())) element(t, id);
            }
            if (!failed.isEmpty()) {
                StringBuilder sb = new StringBuilder("Failed to load registries:");
                failed.forEach((k, msg) -> sb.append("\n  ").append(k.registry()).append(' ')
                        .append(k.identifier()).append(": ").append(msg));
                throw new IllegalStateException(sb.toString());
            }
            List<Registry<?>> out = new ArrayList<>();
            for (Target<?> t : targets.values()) out.add(t.registry.freeze());
            return RegistryAccess.Frozen.of(out);
        }

        /** The element's holder, decoding its file first if needed. */
        private <T> DataResult<Holder<T>> element(Target<T> t, Identifier id) {
            ResourceKey<T> key = ResourceKey.create(t.data.key(), id);
            var have = t.registry.get(key);
            if (have.isPresent()) return DataResult.<Holder<T>>success(have.get());
            if (failed.containsKey(key)) return DataResult.error(() -> "Failed element " + id);
            Resource res = t.files.get(id);
            // The game reports a missing element only when the registry is frozen, as an unbound
            // value, not while the referring file is decoded.
            if (res == null) {
                return DataResult.error(() -> "Missing " + t.data.key().identifier() + " element " + id);
            }
            // The game resolves a reference to a holder that is bound later, so files that refer
            // to each other in a loop load there; this stub decodes the referenced file at once
            // and fails on such a loop.
            if (!inProgress.add(key)) {
                return DataResult.error(() -> "Reference cycle through " + t.data.key().identifier() + " element " + id);
            }
            try (Reader r = res.openAsReader()) {
                JsonElement json = JsonParser.parseReader(r);
                DataResult<T> value = t.data.elementCodec().parse(ops, json);
                if (value.error().isPresent()) {
                    String msg = value.error().get().message();
                    failed.put(key, msg + " (pack " + res.sourcePackId() + ")");
                    return DataResult.error(() -> "Failed element " + id + ": " + msg);
                }
                // A file decoded on demand is registered before the file that referred to it, so
                // registration order follows references; the game registers elements in the order
                // the files are listed.
                return DataResult.<Holder<T>>success(t.registry.register(key, value.result().orElseThrow()));
            } catch (IOException | RuntimeException e) {
                failed.put(key, e.toString());
                return DataResult.error(() -> "Failed element " + id + ": " + e);
            } finally {
                inProgress.remove(key);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> DataResult<Holder<E>> resolve(ResourceKey<? extends Registry<E>> registry, Identifier id) {
            Target<E> t = (Target<E>) targets.get(registry);
            if (t != null) return element(t, id);
            for (HolderLookup.RegistryLookup<?> l : context) {
                if (l.key().equals(registry)) return RegistryAccess.holder((Registry<E>) l.registry(), id);
            }
            for (Registry<?> r : BuiltInRegistries.REGISTRY) {
                if (r.key().equals(registry)) return RegistryAccess.holder((Registry<E>) r, id);
            }
            return DataResult.error(() -> "Unknown registry " + registry.identifier() + " for " + id);
        }
    }
}
