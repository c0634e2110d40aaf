// Stand-in for Minecraft 1.12.2's OpenGlHelper: forwards to LWJGL as the game does.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;

public class OpenGlHelper {
    public static final int GL_ARRAY_BUFFER = GL15.GL_ARRAY_BUFFER;
    public static final int GL_STATIC_DRAW = GL15.GL_STATIC_DRAW;

    /**
     * Always uses GL15; the game switches to the ARB extension calls when arbVbo is set.
     */
    public static int glGenBuffers() {
        return GL15.glGenBuffers();
    }

    public static void glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void glBufferData(int target, ByteBuffer data, int usage) {
        GL15.glBufferData(target, data, usage);
    }

    public static void glDeleteBuffers(int buffer) {
        GL15.glDeleteBuffers(buffer);
    }
}
