// Part of the stand-in server (not Paper's API): the class loader of a plug-in jar.
package standin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Loads a plug-in jar, parent first (the stand-in API and its libraries), then the jar; a class
 * found in neither comes from another loaded plug-in, as on Bukkit.
 */
final class StandInPluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final List<StandInPluginClassLoader> siblings;

    StandInPluginClassLoader(URL jar, ClassLoader parent, List<StandInPluginClassLoader> siblings) {
        super(new URL[] {jar}, parent);
        this.siblings = siblings;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException notHere) {
            for (StandInPluginClassLoader sibling : siblings) {
                if (sibling != this) {
                    Class<?> found = sibling.findOwn(name);
                    if (found != null) {
                        return found;
                    }
                }
            }
            throw notHere;
        }
    }

    /** A class from this jar only, or null. */
    private Class<?> findOwn(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return findClass(name);
            } catch (ClassNotFoundException | LinkageError notHere) {
                return null;
            }
        }
    }
}
