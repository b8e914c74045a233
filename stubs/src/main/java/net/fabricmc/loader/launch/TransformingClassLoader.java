// Stand-in for Fabric Loader's game class loader: child-first, every class passed through Mixin.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Names outside the parent-first prefixes are read from this loader's own URLs, defined here and
 * passed through the Mixin transformer once it is set; all other names take the usual parent
 * delegation.
 */
public final class TransformingClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    /** Packages the parent loads: the JDK, Mixin, ASM, Gson/Guava and this glue. */
    private static final String[] PARENT_FIRST = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.",
            "com.google.", "net.fabricmc.loader.launch."};

    private volatile IMixinTransformer transformer;

    public TransformingClassLoader(URL[] urls, ClassLoader parent) {
        super("sysator-game", urls, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean parentFirst(String name) {
        for (String p : PARENT_FIRST) {
            if (name.startsWith(p)) return true;
        }
        return false;
    }

    /** The untransformed bytes of a class, from this loader's class path or (for the JDK) the parent. */
    byte[] classBytes(String name) throws IOException {
        String path = name.replace('.', '/') + ".class";
        URL url = parentFirst(name) ? getParent().getResource(path) : findResource(path);
        if (url == null) url = getParent().getResource(path);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url == null) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                IMixinTransformer t = transformer;
                // Classes loaded before Launcher.prepare installs the transformer are defined
                // untransformed.
                if (t != null) bytes = t.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
