/*
 * Drives chunk rendering through the game classes inside a fresh Host loader, where the
 * transformer has patched VertexBuffer and the render list. It then checks what
 * TerrainMeshRegistry packs into a TerrainFrameData. Chunks uploads two one-quad buffers and draws
 * the first with blending off and the second with it on. It then finishes the frame and returns
 * the vertex and mesh counts, three vertices as 12 floats each, and the reprojection matrix.
 */
package net.calnotix.legacy.terrain;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.math.BlockPos;
import org.junit.Test;

/** Chunk VBOs through the transformer-patched VertexBuffer and VboRenderList into a terrain frame. */
public class TerrainMirrorTest {
    @Test
    public void chunkUploadsAndDrawsBuildThePackedFrame() throws Exception {
        // The last two entries of result[0] are the mesh count read before and after the opaque
        // buffer's deleteGlBuffers. The drop from 2 to 1 shows that deleting a buffer removes its
        // mesh.
        float[][] result = Host.call(Chunks.class);
        // 12 vertices: the opaque quad's two triangles, then the blended (translucent) one's.
        assertArrayEquals(new float[]{12, 6, 6, 2, 1}, result[0], 0.0f);
        // Camera-relative position (chunk 0,64,0 seen from 8,70,8), RGBA, atlas (u, 1 - v),
        // lightmap ((240 + 8) / 256, (0 + 8) / 256).
        assertArrayEquals(new float[]{-8, -5, -8, 1, 1, 0, 0, 1, 0, 1, 0.96875f, 0.03125f}, result[1], 1e-6f);
        // Vertex 2 is the opaque quad's third corner (1,1,1): 0 + 1 − 8 = −7 in x and z, and 64 +
        // 1 − 70 = −5 in y. Its atlas v of 1/16 is stored flipped as 0.9375.
        assertArrayEquals(new float[]{-7, -5, -7, 1, 1, 0, 0, 1, 0.0625f, 0.9375f, 0.96875f, 0.03125f}, result[2], 1e-6f);
        // Vertex 8 is the translucent quad's third corner: 16 + 1 − 8 = 9 in x. The colour bytes
        // 00 00 FF 80 read as blue at alpha 128/255.
        assertArrayEquals(new float[]{9, -5, -7, 1, 0, 0, 1, 128 / 255f, 0.0625f, 0.9375f, 0.96875f, 0.03125f}, result[3], 1e-6f);
        // GL clip space to Vulkan's: y flipped, depth from -1..1 to 0..1.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0.5f, 1}, result[4], 1e-6f);
    }

    public static final class Chunks implements Callable<float[][]> {
        @Override
        public float[][] call() throws Exception {
            File dir = Files.createTempDirectory("terrain").toFile();
            // A synchronous build, and no frustum (the stand-in game sets no projection).
            Files.write(new File(dir, "renderer.properties").toPath(),
                    "terrainAsyncBuild=false\nterrainReplaceOpenGl=false\nterrainFrustumCulling=false\n".getBytes(StandardCharsets.UTF_8));
            LegacyConfig.load(dir);
            Minecraft mc = Minecraft.getMinecraft();
            VertexBuffer opaque = new VertexBuffer();
            opaque.bufferData(quad(0xFF0000FF));
            VertexBuffer water = new VertexBuffer();
            water.bufferData(quad(0x80FF0000));
            // The camera at (8, 70, 8) is what vertex positions are made relative to. The same
            // position is set again before the blended draw, so both chunks share it.
            mc.renderGlobal.renderContainer.initialize(8.0, 70.0, 8.0);
            mc.renderGlobal.renderContainer.addRenderChunk(opaque, new BlockPos(0, 64, 0));
            mc.renderGlobal.renderBlockLayer();
            // Blending is on only around the second draw, and that is what puts its six vertices
            // in the translucent count.
            GlStateManager.enableBlend();
            mc.renderGlobal.renderContainer.initialize(8.0, 70.0, 8.0);
            mc.renderGlobal.renderContainer.addRenderChunk(water, new BlockPos(16, 64, 0));
            mc.renderGlobal.renderBlockLayer();
            GlStateManager.disableBlend();
            TerrainFrameData frame = TerrainMeshRegistry.finishFrame(true);
            int meshes = TerrainMeshRegistry.meshCount();
            opaque.deleteGlBuffers();
            return new float[][]{
                {frame.getVertexCount(), frame.getOpaqueVertexCount(), frame.getTranslucentVertexCount(), meshes, TerrainMeshRegistry.meshCount()},
                vertex(frame, 0), vertex(frame, 2), vertex(frame, 8), frame.getReprojectionMatrix()};
        }

        private static float[] vertex(TerrainFrameData frame, int index) {
            // Vertices are packed little-endian, VERTEX_STRIDE bytes apart. The first 12 floats of
            // each are position with w, colour RGBA, atlas uv and lightmap uv, in the order the
            // asserts read them.
            ByteBuffer data = ByteBuffer.wrap(frame.getVertices()).order(ByteOrder.LITTLE_ENDIAN);
            float[] values = new float[12];
            for (int i = 0; i < 12; i++) values[i] = data.getFloat(index * TerrainFrameData.VERTEX_STRIDE + i * 4);
            return values;
        }

        /** A block-top quad in 28-byte block vertices; the colour int is stored as R, G, B, A bytes. */
        private static ByteBuffer quad(int abgr) {
            // Each 28-byte vertex holds three position floats, a 4-byte colour, two atlas floats
            // and two lightmap shorts, so four corners take 112 bytes. The shorts 240 and 0 come
            // out as 0.96875 and 0.03125 in the frame.
            ByteBuffer data = ByteBuffer.allocateDirect(4 * 28).order(ByteOrder.LITTLE_ENDIAN);
            float[][] corners = {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            for (float[] c : corners) {
                // Atlas u and v are the corner's x and z divided by 16, so corner (1,1,1) gets
                // (0.0625, 0.0625).
                data.putFloat(c[0]).putFloat(c[1]).putFloat(c[2]).putInt(abgr)
                        .putFloat(c[0] / 16).putFloat(c[2] / 16).putShort((short) 240).putShort((short) 0);
            }
            // flip sets the limit to the 112 bytes written and the position to 0, so bufferData
            // sees the whole quad.
            data.flip();
            return data;
        }
    }
}
