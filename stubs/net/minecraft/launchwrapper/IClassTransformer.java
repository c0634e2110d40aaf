// Stand-in for launchwrapper's IClassTransformer (Minecraft 1.12.2's launcher).
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
