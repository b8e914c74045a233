// Stand-in for the game's version constants (net.minecraft): plain, only what sysator calls.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    /** Nothing to do: the real game reads its version file here; the stand-ins have none. */
    public static void tryDetectVersion() {
    }
}
