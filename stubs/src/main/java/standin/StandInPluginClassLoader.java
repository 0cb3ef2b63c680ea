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
    private final List<?> packages;

    StandInPluginClassLoader(URL jar, ClassLoader parent, List<StandInPluginClassLoader> siblings) {
        this(jar, parent, siblings, null);
    }

    /** With packages (not null), only classes of those packages and their sub-packages come from the jar. */
    StandInPluginClassLoader(URL jar, ClassLoader parent, List<StandInPluginClassLoader> siblings, List<?> packages) {
        super(new URL[] {jar}, parent);
        this.siblings = siblings;
        this.packages = packages;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (packages != null && packages.stream().noneMatch(owned -> name.startsWith(owned + "."))) {
            throw new ClassNotFoundException(name);
        }
        return super.findClass(name);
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
