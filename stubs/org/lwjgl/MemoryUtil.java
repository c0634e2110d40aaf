// Stand-in for LWJGL 2's org.lwjgl.MemoryUtil (the game's renderer). The mod only requires the
// class; without getAddress it takes its heap capture path.
package org.lwjgl;

public final class MemoryUtil {
    private MemoryUtil() {
    }
}
