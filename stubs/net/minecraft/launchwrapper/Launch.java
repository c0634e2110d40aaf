// Stand-in for launchwrapper's Launch (Minecraft 1.12.2's launcher) with Forge's coremod discovery:
// registers the transformers of every FMLCorePlugin that a manifest on the class path names, then
// starts the game's main class through the transforming loader.
package net.minecraft.launchwrapper;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

public class Launch {
    public static void main(String[] args) throws Exception {
        LaunchClassLoader loader = createLoader();
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("net.minecraft.client.main.Main", false, loader)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    public static LaunchClassLoader createLoader() throws Exception {
        LaunchClassLoader loader = new LaunchClassLoader(LaunchClassLoader.classPath());
        Enumeration<URL> manifests = loader.getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            InputStream in = manifests.nextElement().openStream();
            String plugin = new Manifest(in).getMainAttributes().getValue("FMLCorePlugin");
            in.close();
            if (plugin != null) {
                IFMLLoadingPlugin coremod = (IFMLLoadingPlugin) loader.loadClass(plugin).newInstance();
                // Only getASMTransformerClass is used here; Forge also calls the plugin's
                // injectData and runs its setup class.
                for (String transformer : coremod.getASMTransformerClass()) {
                    loader.registerTransformer(transformer);
                }
            }
        }
        return loader;
    }
}
