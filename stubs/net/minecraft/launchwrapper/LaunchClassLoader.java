// Stand-in for launchwrapper's LaunchClassLoader (Minecraft 1.12.2's launcher): loads the game and
// the mods together from the class path and passes each class's bytes through the registered
// transformers. The excluded packages come from the parent loader, so both sides share them.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader {
    /**
     * A fixed list here; launchwrapper's loader lets tweakers and coremods add exclusions at run
     * time through addClassLoaderExclusion.
     */
    private static final List<String> EXCLUSIONS = Arrays.asList("java.", "sun.", "javax.", "jdk.",
            "net.minecraft.launchwrapper.", "net.minecraftforge.fml.relauncher.", "com.sun.jna.", "org.junit.");

    private final ClassLoader parent = LaunchClassLoader.class.getClassLoader();
    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, null);
    }

    /** The class path of this JVM, as launchwrapper's main is given it. */
    public static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        return urls.toArray(new URL[0]);
    }

    public void registerTransformer(String transformerClassName) throws ReflectiveOperationException {
        transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (String exclusion : EXCLUSIONS) {
            if (name.startsWith(exclusion)) {
                return parent.loadClass(name);
            }
        }
        InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");
        if (in == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, read);
            }
            in.close();
            byte[] bytes = out.toByteArray();
            for (IClassTransformer transformer : transformers) {
                // Passes the same name twice; launchwrapper gives the name from its renaming
                // transformer as the second argument, and that name can differ from the first.
                bytes = transformer.transform(name, name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }
}
