// Stand-in for the game's version constants (net.minecraft): plain, only what sysator calls.
package net.minecraft;

public final class SharedConstants {
    private static volatile boolean versionDetected;

    private SharedConstants() {}

    /** Records that the version is known (the real game reads its version file; nothing to read here). */
    public static void tryDetectVersion() {
        versionDetected = true;
    }

    public static boolean isVersionDetected() { return versionDetected; }
}
