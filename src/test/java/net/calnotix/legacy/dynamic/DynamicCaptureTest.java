/*
 * Runs Scene through Host.call with the native dynamic property set. Scene adds two particles,
 * calls the lit and main particle renders, draws a selection box for a block hit and then for a
 * miss, and reads back the published frames. It returns only float rows, so the assertions need no
 * game types. The rows hold the vertex counts and generation flags, two particle vertices, the
 * outline's corners and colour, and the scene after the miss.
 */
package net.calnotix.legacy.dynamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import net.calnotix.legacy.host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.particle.Particle;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Particles and the selection outline through the transformer-patched stand-in game. */
public class DynamicCaptureTest {
    @Before
    public void enableNativeDynamic() {
        // Set before and cleared after each test, so the property stays within this test.
        System.setProperty("vulcanizator.experimental.nativeDynamic", "true");
    }

    @After
    public void disableNativeDynamic() {
        System.clearProperty("vulcanizator.experimental.nativeDynamic");
    }

    @Test
    public void patchedParticleAndSelectionCallsPublishTheDynamicScene() throws Exception {
        float[][] result = Host.call(Scene.class);
        // Particle: scale 2 gives 0.2 blocks to each side; facing yaw 0, pitch 0 the billboard lies
        // in the x/y plane. It moved from z 9 to 10, half way at partial tick 0.5.
        assertArrayEquals(new float[]{12, 24, 1, 1}, result[0], 0.0f);
        // The first vertex is the bottom-left corner, (1 - 0.2, 71 - 0.2, 9.5), with w 1 and
        // colour 0.5, 0.25, 1 and alpha 0.75.
        assertArrayEquals(new float[]{0.8f, 70.8f, 9.5f, 1, 0.5f, 0.25f, 1, 0.75f}, result[1], 1e-5f);
        // The third vertex is the top-right corner, 0.2 up and 0.2 right: (1.2, 71.2, 9.5).
        assertArrayEquals(new float[]{1.2f, 71.2f, 9.5f, 1}, result[2], 1e-5f);
        // The minimum corner is the block position less the 0.002 growth, within the 0.003
        // tolerance; after it come the outline's colour floats at byte offsets 16 to 28.
        assertArrayEquals(new float[]{4, 63, -3, 0, 0, 0, 0.4f}, result[3], 0.003f);
        // The maximum corner is one block further on every axis, plus the growth.
        assertArrayEquals(new float[]{5, 64, -2}, result[4], 0.003f);
        // The ray trace then missed: the outline is gone, the particles stay.
        assertArrayEquals(new float[]{12, 0, 0, 1}, result[5], 0.0f);
    }

    public static final class Scene implements Callable<float[][]> {
        @Override
        public float[][] call() {
            Minecraft mc = Minecraft.getMinecraft();
            mc.world = new WorldClient();
            EntityPlayer player = new EntityPlayer();
            // posZ is set to 10 after construction at z 9, which gives the interpolated 9.5 at
            // partial tick 0.5.
            Particle particle = new Particle(mc.world, 1.0, 71.0, 9.0);
            particle.posZ = 10.0;
            particle.particleScale = 2.0f;
            particle.particleRed = 0.5f;
            particle.particleGreen = 0.25f;
            particle.particleAlpha = 0.75f;
            mc.effectRenderer.addEffect(particle);
            // A second particle that reports layer 3, so only the lit call captures it.
            mc.effectRenderer.addEffect(new Particle(mc.world, 0.0, 0.0, 0.0) {
                @Override
                public int getFXLayer() {
                    return 3;
                }
            });
            // Lit runs first, then main. The main call republishes both halves with main first, so
            // offset 0 holds the first particle.
            mc.effectRenderer.renderLitParticles(player, 0.5f);
            mc.effectRenderer.renderParticles(player, 0.5f);
            // The asserts expect a one-block box, from 4, 63, -3 to 5, 64, -2, before growth.
            RayTraceResult hit = new RayTraceResult(RayTraceResult.Type.BLOCK, new BlockPos(4, 63, -3));
            mc.renderGlobal.drawSelectionBox(player, hit, 0, 0.5f);
            DynamicSceneFrame frame = DynamicSceneRegistry.snapshot();
            ByteBuffer particles = ByteBuffer.wrap(frame.getParticleVertices()).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer lines = ByteBuffer.wrap(frame.getLineVertices()).order(ByteOrder.LITTLE_ENDIAN);
            // The minimum and maximum over every line vertex recover the grown box's corners from
            // the edge list.
            float[] minCorner = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] maxCorner = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (int vertex = 0; vertex < frame.getLineVertexCount(); vertex++) {
                for (int axis = 0; axis < 3; axis++) {
                    // x, y and z are the first three floats of each 40-byte vertex.
                    float value = lines.getFloat(vertex * 40 + axis * 4);
                    minCorner[axis] = Math.min(minCorner[axis], value);
                    maxCorner[axis] = Math.max(maxCorner[axis], value);
                }
            }
            // Kept so the test can check that clearing the outline produced a new generation.
            long generation = frame.getGeneration();
            // A miss publishes an empty line list. That differs from the 24 vertices, so the
            // registry makes a new frame with a new generation.
            mc.renderGlobal.drawSelectionBox(player, new RayTraceResult(RayTraceResult.Type.MISS, null), 0, 0.5f);
            DynamicSceneFrame missed = DynamicSceneRegistry.snapshot();
            return new float[][]{
                {frame.getParticleVertexCount(), frame.getLineVertexCount(), generation > 0 ? 1 : 0, 1},
                {particles.getFloat(0), particles.getFloat(4), particles.getFloat(8), particles.getFloat(12),
                    particles.getFloat(16), particles.getFloat(20), particles.getFloat(24), particles.getFloat(28)},
                {particles.getFloat(2 * 40), particles.getFloat(2 * 40 + 4), particles.getFloat(2 * 40 + 8), particles.getFloat(2 * 40 + 12)},
                {minCorner[0], minCorner[1], minCorner[2], lines.getFloat(16), lines.getFloat(20), lines.getFloat(24), lines.getFloat(28)},
                maxCorner,
                {missed.getParticleVertexCount(), missed.getLineVertexCount(), 0, missed.getGeneration() != generation ? 1 : 0}};
        }
    }
}
