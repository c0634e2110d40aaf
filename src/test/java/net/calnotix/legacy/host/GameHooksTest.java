/*
 * Runs three scenarios through Host.call: a VBO upload reaching TerrainMeshRegistry, the debug
 * overlay label, and the display hook falling back when the Vulkan presenter refuses. Each
 * Callable drives game classes directly and returns a plain Integer or String. The test compares
 * that value with an exact expected one.
 */
package net.calnotix.legacy.host;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.calnotix.legacy.client.DebugOverlayHandler;
import net.calnotix.legacy.render.VulkanDisplayBridge;
import net.calnotix.legacy.terrain.TerrainMeshRegistry;
import net.calnotix.legacy.vulkan.JnaVulkanBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.Test;
import org.lwjgl.opengl.Display;

/** The coremod's hooks in the stand-in game, each run in a fresh transforming loader. */
public class GameHooksTest {

    @Test
    public void loadingPluginTransformerRedirectsAVboUploadToTheTerrainBridge() throws Exception {
        // Exactly one terrain mesh is expected after one bufferData call.
        assertEquals(Integer.valueOf(1), Host.call(VboUpload.class));
    }

    public static final class VboUpload implements Callable<Integer> {
        @Override
        public Integer call() {
            // A direct buffer of 4 * 28 = 112 bytes, uploaded once.
            new VertexBuffer().bufferData(java.nio.ByteBuffer.allocateDirect(4 * 28));
            return TerrainMeshRegistry.meshCount();
        }
    }

    @Test
    public void debugLabelIsAddedOnceWhileTheDebugScreenShows() throws Exception {
        // The first event, posted while the debug screen is hidden, keeps only its original line.
        // The second, posted twice while shown, gains the label once, in front of that line.
        assertEquals("[Java: 1.8.0] [\u00a7cVulcanizator Renderer, Java: 1.8.0]", Host.call(DebugLabel.class));
    }

    public static final class DebugLabel implements Callable<String> {
        @Override
        public String call() {
            MinecraftForge.EVENT_BUS.register(new DebugOverlayHandler());
            RenderGameOverlayEvent.Text hidden = text();
            // Posted before showDebugInfo is set, so the handler must add nothing.
            MinecraftForge.EVENT_BUS.post(hidden);
            Minecraft.getMinecraft().gameSettings.showDebugInfo = true;
            RenderGameOverlayEvent.Text shown = text();
            MinecraftForge.EVENT_BUS.post(shown);
            // The same event is posted again to check that the label is not added twice.
            MinecraftForge.EVENT_BUS.post(shown);
            return hidden.getRight() + " " + shown.getRight();
        }

        private static RenderGameOverlayEvent.Text text() {
            return new RenderGameOverlayEvent.Text(new ArrayList<String>(),
                    new ArrayList<String>(Arrays.asList("Java: 1.8.0")));
        }
    }

    @Test
    public void displayHookFallsBackToOpenGlWhenThePresenterRefuses() throws Exception {
        // All three updates reached OpenGL and no frame was presented through Vulkan.
        assertEquals("updates=3 presented=0", Host.call(DisplayFallback.class));
    }

    public static final class DisplayFallback implements Callable<String> {
        @Override
        public String call() {
            // Set before the bridge initializes and cleared in finally, so the setting does not
            // outlive this scenario.
            System.setProperty("vulcanizator.safeBootstrapFrames", "0");
            try {
                JnaVulkanBridge.initialize();
                Minecraft mc = Minecraft.getMinecraft();
                mc.world = new WorldClient();
                for (int frame = 0; frame < 3; frame++) {
                    mc.updateDisplay();
                }
                return "updates=" + Display.getUpdateCount() + " presented=" + VulkanDisplayBridge.getFramesPresented();
            } finally {
                // Runs in finally, so the bridge is shut down even when an update throws.
                JnaVulkanBridge.shutdown();
                System.clearProperty("vulcanizator.safeBootstrapFrames");
            }
        }
    }
}
