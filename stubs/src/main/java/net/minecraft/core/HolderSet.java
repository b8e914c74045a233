// Stand-in for the game's holder set (net.minecraft): plain, only what the stand-ins call.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.List;

/** A list of holders: named (a tag's members). */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
    }
}
