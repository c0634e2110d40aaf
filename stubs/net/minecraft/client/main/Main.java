// Example host: stands in for Minecraft 1.12.2's client main and Forge's mod loading. Started by
// the stand-in launchwrapper Launch through its transforming loader, it does the host's part and no
// more: constructs the @Mod class and calls preInit for the config directory given as the first
// argument, runs a few frames of the stand-in game, posts one F3 debug text event and prints its
// right-hand lines, then returns so that the JVM exits normally.
package net.minecraft.client.main;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

public class Main {
    /** The @Mod class that Forge's scan would find in the mod jar. */
    private static final String MOD_CLASS = "net.calnotix.legacy.CalnoTixLegacy";
    private static final int ATLAS_TEXTURE = 1;
    private static final int LIGHTMAP_TEXTURE = 2;
    private static final int FRAMES = 30;

    public static void main(String[] args) throws Exception {
        // The game's classes are loaded, and so transformed, before Forge loads the mods.
        Minecraft mc = Minecraft.getMinecraft();
        Object mod = Class.forName(MOD_CLASS).newInstance();
        // Every method marked @Mod.EventHandler gets a preInit event here, whatever its parameter
        // type; Forge passes each handler only the lifecycle event its parameter declares.
        for (Method method : mod.getClass().getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)) {
                method.invoke(mod, new FMLPreInitializationEvent(new File(args[0])));
            }
        }

        mc.world = new WorldClient();
        mc.player = new EntityPlayer();
        mc.player.posX = 8.0;
        mc.player.posY = 70.0;
        mc.player.posZ = 8.0;
        mc.renderViewEntity = mc.player;
        mc.effectRenderer.addEffect(new Particle(mc.world, 8.0, 71.0, 10.0));
        mc.objectMouseOver = new RayTraceResult(RayTraceResult.Type.BLOCK, new BlockPos(8, 69, 10));

        TextureUtil.allocateTexture(ATLAS_TEXTURE, 256, 256);
        int[] atlas = new int[256 * 256];
        Arrays.fill(atlas, 0xFF7F7F7F);
        TextureUtil.uploadTextureSub(ATLAS_TEXTURE, atlas, 256, 256, 0, 0);
        TextureUtil.allocateTexture(LIGHTMAP_TEXTURE, 16, 16);

        VertexBuffer chunk = new VertexBuffer();
        chunk.bufferData(quad());
        mc.renderGlobal.renderContainer.initialize(mc.player.posX, mc.player.posY, mc.player.posZ);
        mc.renderGlobal.renderContainer.addRenderChunk(chunk, new BlockPos(0, 64, 0));

        int[] lightmap = new int[16 * 16];
        for (int frame = 0; frame < FRAMES; frame++) {
            Arrays.fill(lightmap, 0xFF000000 | frame * 0x080808);
            TextureUtil.uploadTextureSub(LIGHTMAP_TEXTURE, lightmap, 16, 16, 0, 0);
            mc.runGameLoop(1.0f);
        }

        mc.gameSettings.showDebugInfo = true;
        RenderGameOverlayEvent.Text debugText = new RenderGameOverlayEvent.Text(
                new ArrayList<String>(Arrays.asList("Minecraft 1.12.2 (1.12.2/vanilla)")),
                new ArrayList<String>(Arrays.asList("Java: 1.8.0 64bit", "Mem: 20% 400/2048MB")));
        MinecraftForge.EVENT_BUS.post(debugText);
        for (String line : debugText.getRight()) {
            System.out.println("F3 right: " + line);
        }
    }

    /** One block-top quad in the game's 28-byte block vertex format, chunk-relative. */
    private static ByteBuffer quad() {
        ByteBuffer data = ByteBuffer.allocateDirect(4 * 28).order(ByteOrder.nativeOrder());
        float[][] corners = {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
        for (float[] corner : corners) {
            data.putFloat(corner[0]).putFloat(corner[1]).putFloat(corner[2]);
            data.putInt(0xFFFFFFFF);
            data.putFloat(corner[0] / 16.0f).putFloat(corner[2] / 16.0f);
            data.putShort((short) 240).putShort((short) 240);
        }
        data.flip();
        return data;
    }
}
