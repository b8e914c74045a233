// Stand-in for the game's pack type (net.minecraft): plain, only what sysator calls.
package net.minecraft.server.packs;

public enum PackType {
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
