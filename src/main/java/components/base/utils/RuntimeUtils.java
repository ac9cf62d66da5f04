package components.base.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Facts about the running Java and loading of jars at run time.
 */
public class RuntimeUtils {

    private static final RuntimeUtils instance = new RuntimeUtils();

    /**
     * Class-file version of the running Java, such as "52.0" for Java 8.
     */
    public final String javaMajorVersion = System.getProperty("java.class.version");

    public static RuntimeUtils getInstance() {
        return instance;
    }

    /**
     * Puts a jar on the application class path. Java 8 takes it through its URLClassLoader; later
     * versions through the class loader's instrumentation hook, which needs
     * --add-opens java.base/jdk.internal.loader=ALL-UNNAMED.
     */
    public static void loadLibrary(File jar) throws Exception {
        if (!jar.isFile())
            throw new FileNotFoundException("Library not found: " + jar.getAbsolutePath());
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Method add;
        Object arg;
        if (loader instanceof URLClassLoader) {
            add = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            arg = jar.toURI().toURL();
        } else {
            add = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            arg = jar.getAbsolutePath();
        }
        add.setAccessible(true);
        add.invoke(loader, arg);
    }
}
