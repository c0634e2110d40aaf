// Stand-in for Minecraft 1.12.2's GameSettings: only the members the mod reads.
package net.minecraft.client.settings;

public class GameSettings {
    public boolean showDebugInfo;
    public boolean enableVsync = true;
}
