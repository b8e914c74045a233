// Stand-in for the game's registry holder (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/** A value, either direct (no key) or a registry entry (Reference: key, value, tags). */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(Identifier id);

    boolean is(TagKey<T> tag);

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public boolean is(Identifier id) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    /** A registry entry. Identity: a registry hands out one Reference per key. */
    class Reference<T> implements Holder<T> {
        private ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        public Reference(ResourceKey<T> key) {
            this.key = key;
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound key of " + value);
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        /** Binds the value; binding the same value again is allowed, another value is not. */
        public void bindValue(T value) {
            if (this.value != null && this.value != value) {
                throw new IllegalStateException("Holder " + key + " already bound to " + this.value);
            }
            this.value = value;
        }

        void bindKey(ResourceKey<T> key) {
            if (this.key != null && !this.key.equals(key)) {
                throw new IllegalStateException("Holder " + this.key + " cannot be rebound to " + key);
            }
            this.key = key;
        }

        /** Replaces this entry's tags (the tag loader's job). */
        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public boolean is(Identifier id) { return key != null && key.identifier().equals(id); }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
