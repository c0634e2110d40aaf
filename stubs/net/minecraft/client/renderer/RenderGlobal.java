// Stand-in for Minecraft 1.12.2's RenderGlobal: the sky, clouds, chunk layers and block selection outline.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.RayTraceResult;
import org.lwjgl.opengl.GL11;

public class RenderGlobal {
    public final ChunkRenderContainer renderContainer = new VboRenderList();
    private final VertexBuffer skyVBO = new VertexBuffer();

    public void renderSky(float partialTicks, int pass) {
        // Draws only the sky VBO; the game also draws the sun, moon, stars and horizon.
        skyVBO.bindBuffer();
        skyVBO.drawArrays(GL11.GL_QUADS);
        skyVBO.unbindBuffer();
    }

    public void renderClouds(float partialTicks, int pass, double x, double y, double z) {
        GlStateManager.pushMatrix();
        GlStateManager.translate(-x, y, -z);
        GL11.glDrawArrays(GL11.GL_QUADS, 0, 4);
        GlStateManager.popMatrix();
    }

    public int renderBlockLayer() {
        renderContainer.renderChunkLayer();
        return renderContainer.renderChunks.size();
    }

    public void drawSelectionBox(EntityPlayer player, RayTraceResult movingObjectPosition, int execute, float partialTicks) {
        GL11.glDrawArrays(1, 0, 24);
    }
}
