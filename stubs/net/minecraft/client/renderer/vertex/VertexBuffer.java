// Stand-in for Minecraft 1.12.2's VertexBuffer: a chunk layer's VBO.
package net.minecraft.client.renderer.vertex;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;

public class VertexBuffer {
    /** Bytes per block vertex: position, colour, texture uv and lightmap uv. */
    private static final int VERTEX_SIZE = 28;

    private int glBufferId = OpenGlHelper.glGenBuffers();
    private int count;

    public void bindBuffer() {
        OpenGlHelper.glBindBuffer(OpenGlHelper.GL_ARRAY_BUFFER, glBufferId);
    }

    public void unbindBuffer() {
        OpenGlHelper.glBindBuffer(OpenGlHelper.GL_ARRAY_BUFFER, 0);
    }

    public void bufferData(ByteBuffer data) {
        bindBuffer();
        OpenGlHelper.glBufferData(OpenGlHelper.GL_ARRAY_BUFFER, data, OpenGlHelper.GL_STATIC_DRAW);
        unbindBuffer();
        // Uses a fixed 28-byte stride where the game divides by its VertexFormat's size; e.g. the
        // 112-byte quad gives 4 vertices.
        count = data.limit() / VERTEX_SIZE;
    }

    public void drawArrays(int mode) {
        GlStateManager.glDrawArrays(mode, 0, count);
    }

    public void deleteGlBuffers() {
        if (glBufferId >= 0) {
            OpenGlHelper.glDeleteBuffers(glBufferId);
            glBufferId = -1;
        }
    }
}
