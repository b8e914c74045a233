// Stand-in for Fabric Loader's game start: runs the mods' entrypoints as the game does, then the stand-in server.
package net.fabricmc.loader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.launch.ModMetadata;
import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.StandinServer;

public final class GameStart {

    private static StandinServer server;

    private GameStart() {
    }

    /** Called by the launcher through the game class loader. */
    public static void main(String[] args) {
        StandinServer s = start(Arrays.asList(args).contains("client"));
        s.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        // The server has stopped: the game exits too, whatever worker threads are still alive.
        System.exit(0);
    }

    /** Once per JVM: bootstrap, the entrypoints, then the server. */
    public static synchronized StandinServer start(boolean client) {
        if (server != null) return server;
        ClassLoader loader = GameStart.class.getClassLoader();
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        for (String name : ModMetadata.entrypoints(loader, "main")) {
            instantiate(loader, name, ModInitializer.class).onInitialize();
        }
        if (client) {
            for (String name : ModMetadata.entrypoints(loader, "client")) {
                instantiate(loader, name, ClientModInitializer.class).onInitializeClient();
            }
            ClientStart.run(System.out);
        }
        // As the game does before any world loads: the built-in registries take no more entries.
        BuiltInRegistries.freeze();
        server = StandinServer.start(StandinServer.seedProperty());
        return server;
    }

    private static <T> T instantiate(ClassLoader loader, String name, Class<T> type) {
        try {
            return type.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + name, e);
        }
    }
}
