// Stand-in for Forge's FMLPreInitializationEvent (Minecraft Forge 1.12.2): only the members this mod uses.
package net.minecraftforge.fml.common.event;

import java.io.File;

public class FMLPreInitializationEvent {
    private final File configurationDirectory;

    public FMLPreInitializationEvent(File configurationDirectory) {
        this.configurationDirectory = configurationDirectory;
    }

    public File getModConfigurationDirectory() {
        return configurationDirectory;
    }
}
