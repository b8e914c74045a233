// Stand-in for the game's registry-aware codec ops (net.minecraft): plain, resolves "ns:path" ids to registry holders.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/**
 * Holder codecs here read any string as an id, which fails without RegistryOps, and write keyed
 * holders as ids under any ops; the game's registry file codec decodes and encodes the element
 * inline when the ops carry no registries.
 */
public final class RegistryOps<T> extends DelegatingOps<T> {
    /** Finds (or, while loading, loads) the element {@code id} of a registry. */
    public interface Resolver {
        <E> DataResult<Holder<E>> resolve(ResourceKey<? extends Registry<E>> registry, Identifier id);
    }

    private final Resolver resolver;

    private RegistryOps(DynamicOps<T> delegate, Resolver resolver) {
        super(delegate);
        this.resolver = resolver;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, Resolver resolver) {
        return new RegistryOps<>(delegate, resolver);
    }

    public static <T, E> DataResult<Holder<E>> resolve(DynamicOps<T> ops, ResourceKey<? extends Registry<E>> registry,
            Identifier id) {
        if (ops instanceof RegistryOps<T> r) return r.resolver.resolve(registry, id);
        return DataResult.error(() -> "No registry context to resolve " + id + " in " + registry.identifier());
    }

    /** A holder given by its id ("ns:path") or as an inline element. */
    public static <E> Codec<Holder<E>> holderCodec(ResourceKey<? extends Registry<E>> registry, Codec<E> direct) {
        return new Codec<>() {
            @Override
            public <O> DataResult<Pair<Holder<E>, O>> decode(DynamicOps<O> ops, O input) {
                DataResult<Holder<E>> r;
                if (ops.isString(input)) {
                    r = Identifier.CODEC.parse(ops, input).flatMap(id -> resolve(ops, registry, id));
                } else {
                    r = direct.parse(ops, input).map(Holder::direct);
                }
                return r.map(h -> Pair.of(h, input));
            }

            @Override
            public <O> DataResult<O> encode(Holder<E> value, DynamicOps<O> ops, O prefix) {
                var key = value.unwrapKey();
                if (key.isPresent()) return DataResult.success(ops.createString(key.get().identifier().toString()));
                return direct.encodeStart(ops, value.value());
            }
        };
    }
}
