// Stand-in for Forge's IFMLLoadingPlugin (Minecraft Forge 1.12.2): the coremod entry point that a
// jar's FMLCorePlugin manifest attribute names.
package net.minecraftforge.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {
    /** Class names of the launchwrapper transformers to register. */
    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();
}
