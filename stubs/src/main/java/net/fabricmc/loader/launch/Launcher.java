// Stand-in for Fabric Loader's launcher: applies the mods' mixin configs with Mixin, then starts the game.
package net.fabricmc.loader.launch;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {

    /** The child-side class that runs the entrypoints and the server. */
    private static final String GAME = "net.fabricmc.loader.GameStart";

    private static TransformingClassLoader loader;

    private Launcher() {
    }

    /** {@code java -cp <class path> net.fabricmc.loader.launch.Launcher [client]} */
    public static void main(String[] args) throws Exception {
        boolean client = Arrays.asList(args).contains("client");
        ClassLoader l = prepare(client);
        Thread.currentThread().setContextClassLoader(l);
        Class.forName(GAME, true, l).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    static TransformingClassLoader loader() {
        return loader;
    }

    /**
     * Once per JVM: builds the game class loader over the class path, boots Mixin with the
     * mixin configs of every fabric.mod.json, moves Mixin to the default phase and installs its
     * transformer. The side of the first call wins.
     */
    public static synchronized ClassLoader prepare(boolean client) {
        if (loader != null && MixinGlueService.instance() != null) return loader;
        loader = new TransformingClassLoader(classPath(), Launcher.class.getClassLoader());
        // Named outright: Mixin's own jar lists other hosts' services that may come first.
        System.setProperty("mixin.bootstrapService", MixinBootstrapService.class.getName());
        System.setProperty("mixin.service", MixinGlueService.class.getName());
        MixinBootstrap.init();
        for (String config : ModMetadata.mixinConfigs(loader)) Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment()
                .setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        MixinGlueService service = MixinGlueService.instance();
        service.gotoDefaultPhase();
        loader.setTransformer(service.createTransformer());
        return loader;
    }

    /** The class path entries, with the Class-Path of jar manifests followed as the JVM does. */
    private static URL[] classPath() {
        Set<URL> urls = new LinkedHashSet<>();
        List<File> todo = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!p.isEmpty()) todo.add(new File(p).getAbsoluteFile());
        }
        try {
            while (!todo.isEmpty()) {
                File f = todo.remove(0);
                if (!urls.add(f.toURI().toURL()) || !f.isFile()) continue;
                try (JarFile jar = new JarFile(f)) {
                    Manifest mf = jar.getManifest();
                    String cp = mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                    if (cp == null) continue;
                    for (String entry : cp.trim().split("\\s+")) {
                        URI u = f.toURI().resolve(entry);
                        if ("file".equals(u.getScheme())) todo.add(new File(u));
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return urls.toArray(new URL[0]);
    }
}
