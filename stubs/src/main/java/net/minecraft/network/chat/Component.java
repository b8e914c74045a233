// Stand-in for the game's chat text (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.network.chat;

/** A text: literal, or a translation key (no language here; getString gives the key). */
public interface Component {
    /** The plain text: literal text, or the translation key. */
    String getString();

    /** The translation key of a translatable text (for a language lookup), null for a literal. */
    default String translationKey() {
        return null;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }
}
