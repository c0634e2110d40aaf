// Stand-in for Minecraft 1.12.2's EntityRenderer: the rain and snow pass.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public class EntityRenderer {
    public void renderRainSnow(float partialTicks) {
        // Always draws one quad; the game draws nothing while rain strength is zero.
        GL11.glDrawArrays(GL11.GL_QUADS, 0, 4);
    }
}
