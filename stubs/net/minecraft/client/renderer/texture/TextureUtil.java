// Stand-in for Minecraft 1.12.2's TextureUtil: texture allocation and pixel upload through GlStateManager.
package net.minecraft.client.renderer.texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.GlStateManager;
import org.lwjgl.opengl.GL11;

public class TextureUtil {
    private static final int GL_RGBA = 6408;
    private static final int GL_BGRA = 32993;
    private static final int GL_UNSIGNED_INT_8_8_8_8_REV = 33639;

    public static void allocateTexture(int textureId, int width, int height) {
        // Only binds and allocates; the game's version first deletes the old texture and sets the
        // mipmap level parameters.
        GlStateManager.bindTexture(textureId);
        GlStateManager.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, (IntBuffer) null);
    }

    public static void uploadTextureSub(int textureId, int[] data, int width, int height, int xOffset, int yOffset) {
        IntBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        buffer.put(data).flip();
        GlStateManager.bindTexture(textureId);
        GlStateManager.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, xOffset, yOffset, width, height, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
    }
}
