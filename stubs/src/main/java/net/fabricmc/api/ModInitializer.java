// Stand-in for Fabric Loader's main entrypoint interface: plain, only what sysator implements.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
