// Stand-in for the game's appendable chat text (net.minecraft): plain, only what sysator and the stand-ins call.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;
    private final String key;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    @Override
    public String translationKey() { return key; }

    @Override
    public String getString() {
        return key != null ? key : text;
    }

    @Override
    public String toString() { return getString(); }
}
