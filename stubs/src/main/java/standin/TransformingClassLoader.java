// Stand-in for Fabric Loader's class loading (host, not served by any registry): loads the game
// stand-ins, the hosts and the mod through Mixin's transformer, child-first, and leaves the JDK,
// the served libraries, the loader API and this launcher to the parent.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    /** Packages that stay with the parent: the launcher, the loader API, Mixin and the libraries. */
    private static final String[] PARENT = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "com.llamalad7.",
            "org.objectweb.", "org.lwjgl.", "com.google.", "org.joml.", "org.slf4j.", "com.sun.jna.",
            "org.junit.", "net.fabricmc.loader.", "net.fabricmc.api.", "standin.Launcher",
            "standin.TransformingClassLoader", "standin.StandinMixin", "standin.StandinGlobal",
    };

    static {
        registerAsParallelCapable();
    }

    private final ClassLoader parent;
    volatile IMixinTransformer transformer;

    public TransformingClassLoader(ClassLoader parent) {
        super("votivess-standin", parent);
        this.parent = parent;
    }

    static boolean parentFirst(String name) {
        for (String p : PARENT) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                IMixinTransformer t = transformer;
                if (t != null) {
                    bytes = t.transformClassBytes(name, name, bytes);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** The untransformed bytes of a class on the classpath, or null. */
    byte[] bytes(String name) {
        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public URL getResource(String name) {
        return parent.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return parent.getResources(name);
    }
}
