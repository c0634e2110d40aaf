/*
 * Launch-time class transformer that recognises a fixed set of Minecraft client classes by their
 * transformed name and returns rewritten bytes for them. Most rewrites are done by
 * `ConstantPoolMethodOwnerPatcher`, which redirects calls to `Display`, `OpenGlHelper` or
 * `GlStateManager` methods to bridge classes. Method body patches for particles, the selection
 * outline and atmosphere go through `MethodBodyPatcher` and run only when experimental system
 * properties are set. Results are published as JVM system properties, which act as shared state
 * across transform calls. Every patch step catches `Throwable` and falls back to the bytes it
 * received, so a failed patch leaves that class loading unchanged.
 */
package net.calnotix.legacy.core;

import net.minecraft.launchwrapper.IClassTransformer;

/** Launchwrapper transformer that redirects vanilla rendering calls to the Vulkan bridges. */
public final class EarlyBootstrapTransformer implements IClassTransformer {
    /**
     * These are compared against the dotted `transformedName`. The owner and bridge constants
     * below use slash-separated internal names, because they are matched against and written into
     * constant-pool strings.
     */
    private static final String MINECRAFT_CLASS = "net.minecraft.client.Minecraft";
    private static final String VERTEX_BUFFER_CLASS = "net.minecraft.client.renderer.vertex.VertexBuffer";
    private static final String RENDER_GLOBAL_CLASS = "net.minecraft.client.renderer.RenderGlobal";
    private static final String ENTITY_RENDERER_CLASS = "net.minecraft.client.renderer.EntityRenderer";
    private static final String PARTICLE_MANAGER_CLASS = "net.minecraft.client.particle.ParticleManager";
    private static final String CHUNK_RENDER_CONTAINER_CLASS = "net.minecraft.client.renderer.ChunkRenderContainer";
    private static final String VBO_RENDER_LIST_CLASS = "net.minecraft.client.renderer.VboRenderList";
    private static final String TEXTURE_UTIL_CLASS = "net.minecraft.client.renderer.texture.TextureUtil";

    private static final String DISPLAY_OWNER = "org/lwjgl/opengl/Display";
    private static final String DISPLAY_BRIDGE = "net/calnotix/legacy/render/VulkanDisplayBridge";
    private static final String OPENGL_HELPER = "net/minecraft/client/renderer/OpenGlHelper";
    private static final String GL_STATE_MANAGER = "net/minecraft/client/renderer/GlStateManager";
    private static final String TERRAIN_BRIDGE = "net/calnotix/legacy/terrain/TerrainInteropBridge";
    private static final String TEXTURE_BRIDGE = "net/calnotix/legacy/texture/TextureInteropBridge";
    private static final String WORLD_BRIDGE = "net/calnotix/legacy/world/WorldRenderInteropBridge";
    private static final String PARTICLE_BRIDGE = "net/calnotix/legacy/dynamic/ParticleRenderInteropBridge";
    private static final String SELECTION_BRIDGE = "net/calnotix/legacy/dynamic/SelectionRenderInteropBridge";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        if (MINECRAFT_CLASS.equals(transformedName)) {
            return patchDisplayUpdate(bytes);
        }
        if (VERTEX_BUFFER_CLASS.equals(transformedName)) {
            return patchTerrainVertexBuffer(bytes);
        }
        if (RENDER_GLOBAL_CLASS.equals(transformedName)) {
            // `RenderGlobal` is chained: chunk translations, then the selection outline, then
            // optionally sky and clouds, each working on the previous output. Because every step
            // returns its input on failure, one failing step does not undo earlier ones.
            byte[] patched = patchNativeSelection(patchTerrainChunkTranslations(bytes, transformedName), transformedName);
            return experimentalWorldSuppression() ? patchNativeWorldMethods(patched, transformedName) : patched;
        }
        if (CHUNK_RENDER_CONTAINER_CLASS.equals(transformedName)
                || VBO_RENDER_LIST_CLASS.equals(transformedName)) {
            return patchTerrainChunkTranslations(bytes, transformedName);
        }
        if (ENTITY_RENDERER_CLASS.equals(transformedName)) {
            // Atmosphere suppression in `EntityRenderer` only covers rain and snow (see
            // `patchNativeWorldMethods`).
            return experimentalWorldSuppression() ? patchNativeWorldMethods(bytes, transformedName) : bytes;
        }
        if (PARTICLE_MANAGER_CLASS.equals(transformedName)) {
            return patchNativeParticles(bytes, transformedName);
        }
        if (TEXTURE_UTIL_CLASS.equals(transformedName)) {
            return patchTextureUploads(bytes);
        }
        return bytes;
    }

    /**
     * Runs only when the native-dynamic flag is on; otherwise the patched flag is explicitly set
     * to false.
     */
    private static byte[] patchNativeParticles(byte[] bytes, String name) {
        if (!experimentalNativeDynamic()) {
            System.setProperty("vulcanizator.dynamic.particles.patched", "false");
            return bytes;
        }
        try {
            // Each Target lists alternative names for one method with the given descriptor, plus
            // the bridge owner and bridge method name.
            MethodBodyPatcher.Result patched = MethodBodyPatcher.patch(bytes,
                    new MethodBodyPatcher.Target(new String[]{"renderParticles", "func_78874_a"},
                            "(Lnet/minecraft/entity/Entity;F)V", PARTICLE_BRIDGE, "renderParticles"),
                    new MethodBodyPatcher.Target(new String[]{"renderLitParticles", "func_78872_b"},
                            "(Lnet/minecraft/entity/Entity;F)V", PARTICLE_BRIDGE, "renderLitParticles"));
            // The flag is true only when at least one of the two methods was reported patched.
            System.setProperty("vulcanizator.dynamic.particles.patched", Boolean.toString(patched.patchedMethods > 0));
            if (patched.patchedMethods > 0) {
                System.out.println("[Vulcanizator] Patched " + patched.patchedMethods
                        + " ParticleManager method(s) for native Vulkan billboard batching");
            } else {
                System.err.println("[Vulcanizator] ParticleManager render methods were not found; OpenGL particles remain active");
            }
            return patched.bytes;
        } catch (Throwable throwable) {
            System.setProperty("vulcanizator.dynamic.particles.patched", "false");
            System.err.println("[Vulcanizator] Could not patch native particle methods in " + name + ": " + throwable);
            return bytes;
        }
    }

    /**
     * Same pattern as the particle patch, with a single target. Nothing is logged when the method
     * is not found, but the flag is still set to false.
     */
    private static byte[] patchNativeSelection(byte[] bytes, String name) {
        if (!experimentalNativeDynamic()) {
            System.setProperty("vulcanizator.dynamic.selection.patched", "false");
            return bytes;
        }
        try {
            MethodBodyPatcher.Result patched = MethodBodyPatcher.patch(bytes,
                    new MethodBodyPatcher.Target(new String[]{"drawSelectionBox", "func_72731_b"},
                            "(Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/util/math/RayTraceResult;IF)V",
                            SELECTION_BRIDGE, "drawSelectionBox"));
            System.setProperty("vulcanizator.dynamic.selection.patched", Boolean.toString(patched.patchedMethods > 0));
            if (patched.patchedMethods > 0) {
                System.out.println("[Vulcanizator] Patched RenderGlobal block selection outline for native Vulkan line batching");
            }
            return patched.bytes;
        } catch (Throwable throwable) {
            System.setProperty("vulcanizator.dynamic.selection.patched", "false");
            System.err.println("[Vulcanizator] Could not patch native selection outline in " + name + ": " + throwable);
            return bytes;
        }
    }

    /**
     * `Boolean.parseBoolean` is true only for "true" (any case), so an absent or misspelled
     * property leaves the feature off. The property is re-read on every call.
     */
    private static boolean experimentalNativeDynamic() {
        return Boolean.parseBoolean(System.getProperty("vulcanizator.experimental.nativeDynamic", "false"));
    }

    /**
     * Both properties must be "true". Example: `graphicsComposite=true` with
     * `suppressOpenGlAtmosphere` unset gives false.
     */
    private static boolean experimentalWorldSuppression() {
        return Boolean.parseBoolean(System.getProperty("vulcanizator.experimental.graphicsComposite", "false"))
                && Boolean.parseBoolean(System.getProperty("vulcanizator.experimental.suppressOpenGlAtmosphere", "false"));
    }

    private static byte[] patchDisplayUpdate(byte[] bytes) {
        // The "seen" markers are set before any patching, so they record that the class was
        // transformed even when the patch then fails.
        System.setProperty("vulcanizator.minecraft.transform.seen", "true");
        System.setProperty("calnotix.legacy.minecraft.transform.seen", "true");
        try {
            // Only one reference is rewritten; a class holding several matching Methodrefs would
            // keep the others.
            byte[] patched = ConstantPoolMethodOwnerPatcher.patch(bytes, DISPLAY_OWNER, "update", "()V", DISPLAY_BRIDGE);
            // Identity comparison works because the patcher returns the same array when nothing
            // matched.
            boolean changed = patched != bytes;
            System.setProperty("vulcanizator.display.update.patched", Boolean.toString(changed));
            System.setProperty("calnotix.legacy.display.update.patched", Boolean.toString(changed));
            if (changed) {
                System.out.println("[Vulcanizator] Patched Minecraft Display.update() for Vulkan presentation");
            } else {
                System.err.println("[Vulcanizator] Display.update() reference was not found; OpenGL fallback remains active");
            }
            return patched;
        } catch (Throwable throwable) {
            System.setProperty("vulcanizator.display.update.patched", "false");
            System.setProperty("calnotix.legacy.display.update.patched", "false");
            System.err.println("[Vulcanizator] Could not patch Display.update(): " + throwable);
            return bytes;
        }
    }

    /**
     * Each of the three calls is tried under both its readable name and its `func_` name with the
     * same descriptor. A missing name simply passes its input through to the next step.
     */
    private static byte[] patchTerrainVertexBuffer(byte[] bytes) {
        System.setProperty("vulcanizator.terrain.transform.seen", "true");
        System.setProperty("calnotix.legacy.terrain.transform.seen", "true");
        try {
            byte[] patched = patch(bytes, OPENGL_HELPER, "glBufferData", "(ILjava/nio/ByteBuffer;I)V", TERRAIN_BRIDGE);
            patched = patch(patched, OPENGL_HELPER, "func_176071_a", "(ILjava/nio/ByteBuffer;I)V", TERRAIN_BRIDGE);
            patched = patch(patched, OPENGL_HELPER, "glDeleteBuffers", "(I)V", TERRAIN_BRIDGE);
            patched = patch(patched, OPENGL_HELPER, "func_176074_g", "(I)V", TERRAIN_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "glDrawArrays", "(III)V", TERRAIN_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "func_187439_f", "(III)V", TERRAIN_BRIDGE);
            // True if any of the six steps matched, since each matching step produces a new array.
            boolean changed = patched != bytes;
            System.setProperty("vulcanizator.terrain.vertexbuffer.patched", Boolean.toString(changed));
            System.setProperty("calnotix.legacy.terrain.vertexbuffer.patched", Boolean.toString(changed));
            if (changed) {
                System.out.println("[Vulcanizator] Patched vanilla VertexBuffer for Vulkan terrain mesh mirroring");
            } else {
                System.err.println("[Vulcanizator] VertexBuffer terrain references were not found; compatibility renderer remains active");
            }
            return patched;
        } catch (Throwable throwable) {
            System.setProperty("vulcanizator.terrain.vertexbuffer.patched", "false");
            System.setProperty("calnotix.legacy.terrain.vertexbuffer.patched", "false");
            System.err.println("[Vulcanizator] Could not patch terrain VertexBuffer calls: " + throwable);
            return bytes;
        }
    }

    /**
     * Called for three different classes, so this flag is shared and is only ever raised. Both the
     * double and float overloads of `translate` are redirected.
     */
    private static byte[] patchTerrainChunkTranslations(byte[] bytes, String className) {
        System.setProperty("vulcanizator.terrain.translation.transform.seen", "true");
        try {
            byte[] patched = patch(bytes, GL_STATE_MANAGER, "translate", "(DDD)V", TERRAIN_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "func_179137_b", "(DDD)V", TERRAIN_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "translate", "(FFF)V", TERRAIN_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "func_179109_b", "(FFF)V", TERRAIN_BRIDGE);
            boolean changed = patched != bytes;
            // Combines with the earlier value: once any class has been patched, a later class with
            // no match cannot reset the flag to false.
            System.setProperty("vulcanizator.terrain.translation.patched",
                    Boolean.toString(Boolean.parseBoolean(System.getProperty(
                            "vulcanizator.terrain.translation.patched", "false")) || changed));
            if (changed) {
                System.out.println("[Vulcanizator] Patched chunk translation owner " + className
                        + " for frame-coherent Vulkan terrain");
            }
            return patched;
        } catch (Throwable throwable) {
            // Keeps a true set by an earlier class and only writes false if no class has succeeded
            // so far.
            if (!Boolean.parseBoolean(System.getProperty("vulcanizator.terrain.translation.patched", "false"))) {
                System.setProperty("vulcanizator.terrain.translation.patched", "false");
            }
            System.err.println("[Vulcanizator] Could not inspect chunk translation owner " + className + ": " + throwable);
            return bytes;
        }
    }

    /**
     * Only reached when `experimentalWorldSuppression()` is true. The cloud target accepts four
     * method names for one descriptor.
     */
    private static byte[] patchNativeWorldMethods(byte[] bytes, String name) {
        try {
            MethodBodyPatcher.Result patched;
            if (RENDER_GLOBAL_CLASS.equals(name)) {
                patched = MethodBodyPatcher.patch(bytes,
                        new MethodBodyPatcher.Target(new String[]{"renderSky", "func_174976_a"},
                                "(FI)V", WORLD_BRIDGE, "renderSky"),
                        new MethodBodyPatcher.Target(new String[]{"renderClouds", "func_180447_b",
                                "renderCloudsFancy", "func_180445_c"},
                                "(FIDDD)V", WORLD_BRIDGE, "renderClouds"));
            } else {
                // The only other caller passes `EntityRenderer`, which gets the rain-and-snow
                // target.
                patched = MethodBodyPatcher.patch(bytes,
                        new MethodBodyPatcher.Target(new String[]{"renderRainSnow", "func_78474_d"},
                                "(F)V", WORLD_BRIDGE, "renderRainSnow"));
            }
            // This flag is only ever set to true, never cleared. When nothing matches or patching
            // fails, it keeps whatever value it already had.
            if (patched.patchedMethods > 0) {
                System.setProperty("vulcanizator.world.methods.patched", "true");
                System.out.println("[Vulcanizator] Patched " + patched.patchedMethods
                        + " native atmosphere method(s) in " + name);
            }
            return patched.bytes;
        } catch (Throwable throwable) {
            System.err.println("[Vulcanizator] Could not patch native atmosphere methods in " + name + ": " + throwable);
            return bytes;
        }
    }

    /**
     * Redirects `glTexImage2D` and `glTexSubImage2D`, each under both its readable and `func_`
     * name, for the `IntBuffer` signature only; other overloads stay on OpenGL.
     */
    private static byte[] patchTextureUploads(byte[] bytes) {
        System.setProperty("vulcanizator.texture.transform.seen", "true");
        try {
            byte[] patched = patch(bytes, GL_STATE_MANAGER, "glTexImage2D",
                    "(IIIIIIIILjava/nio/IntBuffer;)V", TEXTURE_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "func_187419_a",
                    "(IIIIIIIILjava/nio/IntBuffer;)V", TEXTURE_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "glTexSubImage2D",
                    "(IIIIIIIILjava/nio/IntBuffer;)V", TEXTURE_BRIDGE);
            patched = patch(patched, GL_STATE_MANAGER, "func_187414_b",
                    "(IIIIIIIILjava/nio/IntBuffer;)V", TEXTURE_BRIDGE);
            boolean changed = patched != bytes;
            System.setProperty("vulcanizator.texture.upload.patched", Boolean.toString(changed));
            if (changed) {
                System.out.println("[Vulcanizator] Patched TextureUtil for OpenGL atlas mirroring into Vulkan");
            } else {
                System.err.println("[Vulcanizator] TextureUtil upload references were not found; native atlas upload stays disabled");
            }
            return patched;
        } catch (Throwable throwable) {
            System.setProperty("vulcanizator.texture.upload.patched", "false");
            System.err.println("[Vulcanizator] Could not patch texture uploads: " + throwable);
            return bytes;
        }
    }

    /**
     * Shorthand used by the chained reference patches. Each call may add two pool entries, so a
     * long chain can hit the patcher's pool-size limit and throw.
     */
    private static byte[] patch(byte[] bytes, String owner, String name, String desc, String replacement) throws Exception {
        return ConstantPoolMethodOwnerPatcher.patch(bytes, owner, name, desc, replacement);
    }

}
