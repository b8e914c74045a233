// Stand-in for the game's chat text (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.network.chat;

/** A text: literal, or a translation key with arguments (no language here; getString gives the key). */
public interface Component {
    /** The plain text: literal text, or the translation key, followed by the siblings' text. */
    String getString();

    /** The translation key of a translatable text (for a language lookup), null for a literal. */
    default String translationKey() {
        return null;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
