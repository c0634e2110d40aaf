// Stand-in for LWJGL 2's GL15 (the game's OpenGL renderer): buffer names and the bound array buffer.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;

public final class GL15 {
    public static final int GL_ARRAY_BUFFER = 34962;
    public static final int GL_ARRAY_BUFFER_BINDING = 34964;
    public static final int GL_STATIC_DRAW = 35044;

    static int boundArrayBuffer;
    private static int nextBuffer = 1;

    private GL15() {
    }

    public static int glGenBuffers() {
        return nextBuffer++;
    }

    public static void glBindBuffer(int target, int buffer) {
        // Other targets are ignored; OpenGL binds them too.
        if (target == GL_ARRAY_BUFFER) boundArrayBuffer = buffer;
    }

    public static void glBufferData(int target, ByteBuffer data, int usage) {
    }

    public static void glDeleteBuffers(int buffer) {
        if (boundArrayBuffer == buffer) boundArrayBuffer = 0;
    }
}
