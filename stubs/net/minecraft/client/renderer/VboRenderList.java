// Stand-in for Minecraft 1.12.2's VboRenderList: draws each chunk layer's VBO after its translation.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public class VboRenderList extends ChunkRenderContainer {
    @Override
    public void renderChunkLayer() {
        for (int i = 0; i < renderChunks.size(); i++) {
            GlStateManager.pushMatrix();
            preRenderChunk(renderPositions.get(i));
            // The game sets the vertex attribute pointers after binding; this stub draws without
            // doing so.
            renderChunks.get(i).bindBuffer();
            renderChunks.get(i).drawArrays(GL11.GL_QUADS);
            GlStateManager.popMatrix();
        }
        OpenGlHelper.glBindBuffer(OpenGlHelper.GL_ARRAY_BUFFER, 0);
    }
}
