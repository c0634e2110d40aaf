/*
 * Captures the game's live particles by reflection on every render call and turns them into
 * billboard vertices. Each call rebuilds only its own half: layers 0 to 2 for the main call, layer
 * 3 for the lit call. It stores that half in a static field, then publishes main followed by lit
 * as the particle layer. Because both halves are always republished together, the order of the two
 * game calls only changes which half is fresh. A failure anywhere is caught and logged once, and
 * the next call tries again.
 */
package net.calnotix.legacy.dynamic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.world.WorldStateRegistry;
import net.minecraft.entity.Entity;

/**
 * Replaces the bodies of ParticleManager.renderParticles and renderLitParticles. Each call reads
 * the live particles of its layers and publishes them, with the other call's latest layer, as
 * world-space camera-facing billboards (two triangles each) into DynamicSceneRegistry.
 */
public final class ParticleRenderInteropBridge {
    /** Layers 0 to 2 are drawn by renderParticles; layer 3 is the lit layer. */
    private static final int LIT_LAYER = 3;
    /**
     * The latest vertices of each half. They are volatile so that one call sees the other call's
     * last result when it concatenates.
     */
    private static volatile byte[] mainVertices = new byte[0];
    private static volatile byte[] litVertices = new byte[0];
    /**
     * Set on the first failure so only one error line is printed. Later failures are silent, but
     * every call still retries the capture.
     */
    private static volatile boolean failureAnnounced;

    private ParticleRenderInteropBridge() {}

    public static void renderParticles(Entity entity, float partialTicks) {
        capture(entity, partialTicks, false);
    }

    public static void renderLitParticles(Entity entity, float partialTicks) {
        capture(entity, partialTicks, true);
    }

    /**
     * viewEntity is used only for its yaw and pitch. If either field is missing, that angle falls
     * back to 0.
     */
    private static void capture(Object viewEntity, float partialTicks, boolean lit) {
        try {
            // Each lookup tries the deobfuscated name first, then the SRG name.
            Object minecraft = WorldStateRegistry.invokeStaticAny(Class.forName("net.minecraft.client.Minecraft"),
                    new String[]{"getMinecraft", "func_71410_x"});
            // A null anywhere in this chain leaves layers null. end then becomes 0, so no particle
            // is read and this call's half is published empty.
            Object manager = minecraft == null ? null : WorldStateRegistry.fieldAny(minecraft, new String[]{"effectRenderer", "field_71452_i"});
            Object[] layers = manager == null ? null : (Object[]) WorldStateRegistry.fieldAny(manager, new String[]{"fxLayers", "field_78876_b"});
            List<Object> particles = new ArrayList<Object>();
            // Each layer entry is itself an array of iterable queues, so particles are gathered
            // two levels deep.
            int end = layers == null ? 0 : lit ? LIT_LAYER + 1 : LIT_LAYER;
            for (int layer = lit ? LIT_LAYER : 0; layer < end; layer++) {
                for (Object queue : (Object[]) layers[layer]) {
                    for (Object particle : (Iterable<?>) queue) {
                        particles.add(particle);
                    }
                }
            }

            // The camera's right and up axes from the view entity's yaw and pitch: the billboards
            // face the camera.
            double yaw = Math.toRadians(WorldStateRegistry.numberField(viewEntity, new String[]{"rotationYaw", "field_70177_z"}, 0.0f));
            double pitch = Math.toRadians(WorldStateRegistry.numberField(viewEntity, new String[]{"rotationPitch", "field_70125_A"}, 0.0f));
            // At yaw 0 and pitch 0, right is (1, 0, 0) and up is (0, 1, 0), so the quad lies in
            // the x/y plane.
            float[] right = {(float) Math.cos(yaw), 0.0f, (float) Math.sin(yaw)};
            float[] up = {(float) (-Math.sin(pitch) * Math.sin(yaw)), (float) Math.cos(pitch), (float) (Math.sin(pitch) * Math.cos(yaw))};

            // Six vertices of 40 bytes per particle: three particles need 720 bytes, and the
            // buffer is exactly full after the loop.
            ByteBuffer out = ByteBuffer.allocate(particles.size() * 6 * DynamicSceneFrame.VERTEX_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            for (Object particle : particles) {
                billboard(out, particle, partialTicks, right, up);
            }
            // Only this call's half is replaced; the other half stays as it was last captured.
            if (lit) {
                litVertices = out.array();
            } else {
                mainVertices = out.array();
            }
            byte[] main = mainVertices;
            byte[] litLayer = litVertices;
            // Main vertices come first, then lit ones. If the result equals what was last
            // published, the registry keeps its generation.
            byte[] all = new byte[main.length + litLayer.length];
            System.arraycopy(main, 0, all, 0, main.length);
            System.arraycopy(litLayer, 0, all, main.length, litLayer.length);
            DynamicSceneRegistry.publish(false, all);
            // Counts only this call's vertices, not the combined layer.
            RendererStats.get().nativeParticleCapture(particles.size() * 6);
        } catch (Throwable throwable) {
            if (!failureAnnounced) {
                failureAnnounced = true;
                System.err.println("[Vulcanizator] Native particle capture failed safely: " + throwable);
            }
        }
    }

    /**
     * Writes six vertices for one particle: the interpolated centre, offset by size times plus or
     * minus right and up at each corner.
     */
    private static void billboard(ByteBuffer out, Object particle, float partialTicks, float[] right, float[] up) {
        float x = interpolate(particle, "prevPosX", "field_187123_c", "posX", "field_187126_f", partialTicks);
        float y = interpolate(particle, "prevPosY", "field_187124_d", "posY", "field_187127_g", partialTicks);
        float z = interpolate(particle, "prevPosZ", "field_187125_e", "posZ", "field_187128_h", partialTicks);
        // The game draws a particle 0.1 blocks from its centre to each side at scale 1.
        float size = 0.1f * WorldStateRegistry.numberField(particle, new String[]{"particleScale", "field_70544_f"}, 1.0f);
        float r = WorldStateRegistry.numberField(particle, new String[]{"particleRed", "field_70552_h"}, 1.0f);
        float g = WorldStateRegistry.numberField(particle, new String[]{"particleGreen", "field_70553_i"}, 1.0f);
        float b = WorldStateRegistry.numberField(particle, new String[]{"particleBlue", "field_70551_j"}, 1.0f);
        float a = WorldStateRegistry.numberField(particle, new String[]{"particleAlpha", "field_82339_as"}, 1.0f);
        // The texture cell in the 16x16 particle sheet.
        float u0 = WorldStateRegistry.numberField(particle, new String[]{"particleTextureIndexX", "field_94054_b"}, 0.0f) / 16.0f;
        float v0 = WorldStateRegistry.numberField(particle, new String[]{"particleTextureIndexY", "field_94055_c"}, 0.0f) / 16.0f;
        float u1 = u0 + 1.0f / 16.0f;
        float v1 = v0 + 1.0f / 16.0f;

        // Corners: -1/-1 is bottom left, +1/+1 top right; two triangles share the diagonal.
        float[][] corners = {{-1, -1, u1, v1}, {-1, 1, u1, v0}, {1, 1, u0, v0}, {-1, -1, u1, v1}, {1, 1, u0, v0}, {1, -1, u0, v1}};
        for (float[] corner : corners) {
            DynamicSceneFrame.putVertex(out,
                    x + (corner[0] * right[0] + corner[1] * up[0]) * size,
                    y + (corner[0] * right[1] + corner[1] * up[1]) * size,
                    z + (corner[0] * right[2] + corner[1] * up[2]) * size,
                    r, g, b, a, corner[2], corner[3]);
        }
    }

    /**
     * A missing previous field reads as 0. A missing current field falls back to the previous
     * value, so the position holds still. For example, z moving from 9 to 10 at partialTicks 0.5
     * gives 9.5.
     */
    private static float interpolate(Object particle, String previous, String previousSrg, String current, String currentSrg, float partialTicks) {
        float from = WorldStateRegistry.numberField(particle, new String[]{previous, previousSrg}, 0.0f);
        float to = WorldStateRegistry.numberField(particle, new String[]{current, currentSrg}, from);
        return from + (to - from) * partialTicks;
    }
}
