// Stand-in for the game's pack source (net.minecraft): plain, only what sysator calls.
package net.minecraft.server.packs.repository;

public final class PackSource {
    public static final PackSource DEFAULT = new PackSource("default");
    public static final PackSource BUILT_IN = new PackSource("built_in");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
