// Stand-in for the game's type-codec wrapper (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

/** The map codec a dispatched type encodes its fields with. */
public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
