/*
 * Tells FML to run EarlyBootstrapTransformer over loaded classes. Every other hook returns null or
 * does nothing, so no mod container, setup class or access transformer is added.
 */
package net.calnotix.legacy.core;

import java.util.Map;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/** Coremod entry point named by the jar manifest: registers EarlyBootstrapTransformer. */
public final class VulcanizatorLoadingPlugin implements IFMLLoadingPlugin {
    @Override
    public String[] getASMTransformerClass() {
        // FML takes transformers by class name, so the name string is returned, not an instance.
        return new String[]{EarlyBootstrapTransformer.class.getName()};
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
