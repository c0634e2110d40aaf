/*
 * Renders with VulkanTerrainPipeline and VulkanCompositePipeline on the shared software device
 * into 32x32 offscreen images, reading pixels back through OffscreenVulkan. Class setup sets the
 * nativeDynamic property, initializes the bridge and builds one OffscreenVulkan. Each test makes
 * its own images and pipeline and destroys the pipeline in finally. The images stay with vk until
 * shutDown closes it. render and composite each record, submit and read back a whole frame, so
 * every assertion sees a finished image.
 */
package net.calnotix.legacy.vulkan;

import static net.calnotix.legacy.vulkan.OffscreenVulkan.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.calnotix.legacy.dynamic.DynamicSceneRegistry;
import net.calnotix.legacy.terrain.TerrainFrameData;
import net.calnotix.legacy.world.WorldFrameData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The terrain, dynamic, composite and weather shaders rendering offscreen on the lavapipe device. */
public class PipelineRenderTest {
    private static final int SIZE = 32;
    private static OffscreenVulkan vk;

    @BeforeClass
    public static void bringUpDevice() throws Exception {
        // The property is set before the bridge comes up and cleared in shutDown, so it does not
        // carry over to later tests in the same JVM.
        System.setProperty("vulcanizator.experimental.nativeDynamic", "true");
        assertTrue(JnaVulkanBridge.initialize().isInitialized());
        vk = new OffscreenVulkan();
    }

    @AfterClass
    public static void shutDown() throws Exception {
        // The device itself is shut down by the bridge's exit hook: it comes up once per JVM.
        vk.close();
        System.clearProperty("vulcanizator.experimental.nativeDynamic");
    }

    @Test
    public void terrainAndDynamicPassesDrawWhatTheyAreGiven() throws Exception {
        VulkanTerrainPipeline terrain = new VulkanTerrainPipeline(vk.api, vk.physicalDevice, vk.device, 1);
        long color = vk.image(RGBA8, USAGE_COLOR | USAGE_TRANSFER_SRC | USAGE_TRANSFER_DST, SIZE, SIZE);
        long depth = vk.image(DEPTH32, USAGE_DEPTH, SIZE, SIZE);
        terrain.createOffscreenResources(RGBA8, DEPTH32, SIZE, SIZE, new long[]{color}, new long[]{depth});
        // A white atlas whose bottom GL row (the top of the image) is green, and a white lightmap.
        long atlas = vk.image(RGBA8, USAGE_SAMPLED | USAGE_TRANSFER_DST, 16, 16);
        byte[] atlasPixels = fill(16 * 16, 255, 255, 255, 255);
        // Zeroing R and B in the first 16 pixels, the first 64 bytes and the image's top row,
        // leaves that row green (0, 255, 0, 255).
        for (int i = 0; i < 16 * 4; i += 4) atlasPixels[i] = atlasPixels[i + 2] = 0;
        vk.upload(atlas, 16, 16, atlasPixels);
        long lightmap = vk.image(RGBA8, USAGE_SAMPLED | USAGE_TRANSFER_DST, 16, 16);
        vk.upload(lightmap, 16, 16, fill(16 * 16, 255, 255, 255, 255));
        terrain.bindAtlasImage(atlas, RGBA8);
        terrain.bindLightmapImage(lightmap, RGBA8);
        try {
            // The self-test triangle is transparent and must leave no pixel.
            byte[] selfTest = render(terrain, color, depth, TerrainFrameData.transparentSelfTestTriangle());
            // A fresh byte array is all zero, which is what clear leaves behind, so any drawn
            // pixel would break the comparison.
            assertTrue(Arrays.equals(new byte[SIZE * SIZE * 4], selfTest));

            // Opaque red on the left half; half-transparent blue on the right; stored atlas v 0.98
            // is GL's row near v 0, the green row.
            ByteBuffer vertices = ByteBuffer.allocate(9 * 48).order(ByteOrder.LITTLE_ENDIAN);
            float[][] opaque = {{-1, -1}, {0, -1}, {0, 1}, {-1, -1}, {0, 1}, {-1, 1}};
            // Two triangles with x from −1 to 0 over the full height fill the left half, where
            // pixel (4, 16) lies.
            for (float[] p : opaque) terrainVertex(vertices, p[0], p[1], 1, 0, 0, 1, 0.5f, 0.5f);
            float[][] translucent = {{0.1f, -1}, {1, -1}, {1, 1}};
            // The triangle (0.1, −1), (1, −1), (1, 1) covers the right edge at mid height, where
            // pixel (30, 16) lies.
            for (float[] p : translucent) terrainVertex(vertices, p[0], p[1], 0, 0, 1, 0.5f, 0.5f, 0.5f);
            byte[] scene = render(terrain, color, depth, terrainFrame(vertices.array(), 9, 6, 3));
            assertPixel(scene, 4, 16, 255, 0, 0, 255);
            // Blue at alpha 0.5 over the transparent clear gives blue 128 and alpha 128.
            assertPixel(scene, 30, 16, 0, 0, 128, 128);

            ByteBuffer greenRow = ByteBuffer.allocate(3 * 48).order(ByteOrder.LITTLE_ENDIAN);
            for (float[] p : translucent) terrainVertex(greenRow, p[0], p[1], 1, 1, 1, 1, 0.5f, 0.98f);
            // The same triangle is sent in white, with all three vertices counted as opaque (3, 3,
            // 0), so the sampled green shows unchanged.
            assertPixel(render(terrain, color, depth, terrainFrame(greenRow.array(), 3, 3, 0)), 30, 16, 0, 255, 0, 255);

            // Dynamic only: a particle triangle and an outline line; the earlier terrain is not
            // drawn again.
            ByteBuffer particle = ByteBuffer.allocate(3 * 40).order(ByteOrder.LITTLE_ENDIAN);
            // This triangle runs from the top edge to mid height on the left, so pixel (2, 2)
            // falls inside it. Its depth is 0.25, against the terrain's 0.5.
            dynamicVertex(particle, -1, -1, 0, 1, 0, 1);
            dynamicVertex(particle, 1, -1, 0, 1, 0, 1);
            dynamicVertex(particle, -1, 0, 0, 1, 0, 1);
            ByteBuffer line = ByteBuffer.allocate(2 * 40).order(ByteOrder.LITTLE_ENDIAN);
            // y = 0.53125 is the centre of pixel row 24, since (0.53125 + 1) / 2 × 32 = 24.5, so
            // the line crosses row 24 across the whole width.
            dynamicVertex(line, -1, 0.53125f, 0, 0, 0, 0.4f);
            dynamicVertex(line, 1, 0.53125f, 0, 0, 0, 0.4f);
            DynamicSceneRegistry.publish(false, particle.array());
            // The line is published with true and the triangles with false. render picks up both
            // through DynamicSceneRegistry.snapshot().
            DynamicSceneRegistry.publish(true, line.array());
            byte[] dynamic = render(terrain, color, depth, TerrainFrameData.EMPTY);
            assertPixel(dynamic, 2, 2, 0, 255, 0, 255);
            // (30, 16) lies outside both shapes and was drawn in the previous render, so a cleared
            // pixel here shows the terrain is not drawn again.
            assertPixel(dynamic, 30, 16, 0, 0, 0, 0);
            // Black at alpha 0.4 over the clear gives alpha 0.4 × 255 = 102 and no colour.
            assertPixel(dynamic, 16, 24, 0, 0, 0, 102);
        } finally {
            terrain.destroy();
        }
    }

    @Test
    public void compositeLaysTheFrameOverTheSkyAndWeatherDarkensIt() throws Exception {
        VulkanCompositePipeline composite = new VulkanCompositePipeline(vk.api, vk.physicalDevice, vk.device, 1);
        long scene = vk.image(RGBA8, USAGE_SAMPLED | USAGE_TRANSFER_DST, SIZE, SIZE);
        long target = vk.image(RGBA8, USAGE_COLOR | USAGE_TRANSFER_SRC | USAGE_TRANSFER_DST, SIZE, SIZE);
        // Opaque grey on the left half of the frame, transparent on the right.
        byte[] frame = new byte[SIZE * SIZE * 4];
        // Only columns below 16 are written. The right half keeps the zeros of the fresh array,
        // fully transparent, so the sky shows through there.
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE / 2; x++) {
                Arrays.fill(frame, (y * SIZE + x) * 4, (y * SIZE + x) * 4 + 3, (byte) 200);
                frame[(y * SIZE + x) * 4 + 3] = (byte) 255;
            }
        }
        vk.upload(scene, SIZE, SIZE, frame);
        composite.createResources(RGBA8, RGBA8, SIZE, SIZE, new long[]{scene}, new long[]{target}, false);
        try {
            WorldFrameData clear = world(0.0f, 0.0f, true);
            byte[] sky = composite(composite, target, clear, false);
            // Opaque grey at (4, 16) hides the sky completely.
            assertPixel(sky, 4, 16, 200, 200, 200, 255);
            // The sky runs from the top colour at the top of the screen to the bottom colour.
            assertPixel(sky, 28, 2, 59, 110, 230, 255);
            assertPixel(sky, 28, 30, 148, 199, 230, 255);

            // Without a world the frame passes through unchanged.
            assertTrue(Arrays.equals(frame, composite(composite, target, world(0.0f, 0.0f, false), false)));

            // Full rain and thunder, with the weather pass recorded after the composite. More than
            // 512 of the 1024 pixels must end up with a lower red byte than in the clear-sky
            // image.
            byte[] storm = composite(composite, target, world(1.0f, 1.0f, true), true);
            int darker = 0;
            for (int i = 0; i < SIZE * SIZE; i++) {
                if ((storm[i * 4] & 0xff) < (sky[i * 4] & 0xff)) darker++;
            }
            assertTrue("darkened pixels: " + darker, darker > SIZE * SIZE / 2);
        } finally {
            composite.destroy();
        }
    }

    private static byte[] render(VulkanTerrainPipeline terrain, long color, long depth, TerrainFrameData frame) throws Exception {
        // Each call starts from a freshly cleared colour image and a depth image moved from
        // undefined, so nothing from an earlier render survives. record draws the vertex count
        // that prepareFrame returns.
        Object cmd = vk.begin();
        vk.clear(cmd, color);
        vk.transition(cmd, depth, ASPECT_DEPTH, LAYOUT_UNDEFINED, LAYOUT_DEPTH);
        int vertices = terrain.prepareFrame(0, frame);
        terrain.prepareDynamicFrame(0, DynamicSceneRegistry.snapshot());
        terrain.record(cmd, 0, 0, vertices);
        vk.submit(cmd);
        // The colour image is read as LAYOUT_COLOR, the layout clear leaves it in.
        return vk.read(color, LAYOUT_COLOR, SIZE, SIZE);
    }

    private static byte[] composite(VulkanCompositePipeline composite, long target, WorldFrameData data, boolean weather) throws Exception {
        Object cmd = vk.begin();
        vk.clear(cmd, target);
        composite.record(cmd, 0, false, data);
        // Weather goes into the same command buffer after the composite, so it draws over the
        // finished frame.
        if (weather) composite.recordWeather(cmd, 0, data);
        vk.submit(cmd);
        return vk.read(target, LAYOUT_COLOR, SIZE, SIZE);
    }

    /**
     * Only rain, thunder and available vary between calls. All the other arguments are the same
     * every time.
     */
    private static WorldFrameData world(float rain, float thunder, boolean available) {
        return new WorldFrameData(0.2f, 0.4f, 0.9f, 1, 0.6f, 0.8f, 0.9f, 1, 0.5f, 0.5f, 0.5f, 1,
                0.0f, rain, 0.0f, thunder, 1.0f, 0.0f, 0.0f, 0.0f, available);
    }

    private static TerrainFrameData terrainFrame(byte[] vertices, int count, int opaque, int translucent) throws Exception {
        // The constructor is opened by reflection. The 18 listed parameter types must match it
        // exactly, or getDeclaredConstructor throws NoSuchMethodException.
        Constructor<TerrainFrameData> constructor = TerrainFrameData.class.getDeclaredConstructor(byte[].class, int.class,
                int.class, int.class, int.class, int.class, int.class, boolean.class, long.class, float[].class, int[].class,
                long[].class, float[][].class, int[].class, float[].class, long.class, int.class, int.class);
        constructor.setAccessible(true);
        // The identity matrix fills both matrix arguments, so the test vertices are written
        // directly in clip space.
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        return constructor.newInstance(vertices, count, opaque, translucent, 1, 0, 0, true, System.nanoTime(), identity,
                new int[0], new long[0], new float[0][], new int[0], identity, 0L, 1, 0);
    }

    private static void terrainVertex(ByteBuffer out, float x, float y, float r, float g, float b, float a, float u, float v) {
        // A 48-byte terrain vertex: x, y, depth 0.5, w 1, RGBA, atlas uv, and a lightmap
        // coordinate fixed at (0.5, 0.5).
        out.putFloat(x).putFloat(y).putFloat(0.5f).putFloat(1).putFloat(r).putFloat(g).putFloat(b).putFloat(a)
                .putFloat(u).putFloat(v).putFloat(0.5f).putFloat(0.5f);
    }

    private static void dynamicVertex(ByteBuffer out, float x, float y, float r, float g, float b, float a) {
        // A 40-byte dynamic vertex: x, y, depth 0.25, w 1, RGBA and a zero texture coordinate.
        out.putFloat(x).putFloat(y).putFloat(0.25f).putFloat(1).putFloat(r).putFloat(g).putFloat(b).putFloat(a)
                .putFloat(0).putFloat(0);
    }

    private static byte[] fill(int pixels, int r, int g, int b, int a) {
        byte[] data = new byte[pixels * 4];
        for (int i = 0; i < data.length; i += 4) {
            data[i] = (byte) r;
            data[i + 1] = (byte) g;
            data[i + 2] = (byte) b;
            data[i + 3] = (byte) a;
        }
        return data;
    }

    private static void assertPixel(byte[] image, int x, int y, int r, int g, int b, int a) {
        int i = (y * SIZE + x) * 4;
        int[] actual = {image[i] & 0xff, image[i + 1] & 0xff, image[i + 2] & 0xff, image[i + 3] & 0xff};
        int[] expected = {r, g, b, a};
        for (int c = 0; c < 4; c++) {
            // Each channel may differ from the expected value by 2, which allows for rounding in
            // blending and sampling. The message prints the whole actual pixel.
            assertEquals("pixel " + x + "," + y + " " + Arrays.toString(actual), expected[c], actual[c], 2);
        }
    }
}
