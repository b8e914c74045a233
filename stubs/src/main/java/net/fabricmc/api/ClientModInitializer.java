// Stand-in for Fabric Loader's client entrypoint interface: plain, only what sysator implements.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
