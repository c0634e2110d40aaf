/*
 * Wraps 2D texture uploads so that each one still reaches OpenGL and is also mirrored into
 * TextureMirrorRegistry and LightmapMirrorRegistry. The four public entry points share two paths,
 * image and subImage. These call GlStateManager by reflection and switch to calling LWJGL GL11
 * directly if that fails. They then read the currently bound 2D texture id and hand the same pixel
 * buffer to both registries. The reflective handles live in one lazily built Api shared by all
 * threads. No exception leaves image or subImage: failures are caught and reported on stderr
 * behind one flag per kind.
 */
package net.calnotix.legacy.texture;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;

public final class TextureInteropBridge {
    /**
     * Queried after the upload to learn which texture received the pixels, since both registries
     * key their mirrors by this id.
     */
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;

    /**
     * Built on first use; volatile so that the unlocked read in api() sees a fully constructed
     * instance.
     */
    private static volatile Api api;
    private static volatile boolean dispatchFallbackAnnounced;
    private static volatile boolean mirrorFailureAnnounced;

    private TextureInteropBridge() {}

    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
        // Each public name tries itself first and the other spelling second, so the call works
        // whichever of the two GlStateManager exposes.
        image("glTexImage2D", "func_187419_a", target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void func_187419_a(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
        image("func_187419_a", "glTexImage2D", target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void glTexSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height, int format, int type, IntBuffer pixels) {
        subImage("glTexSubImage2D", "func_187414_b", target, level, xOffset, yOffset, width, height, format, type, pixels);
    }

    public static void func_187414_b(int target, int level, int xOffset, int yOffset, int width, int height, int format, int type, IntBuffer pixels) {
        subImage("func_187414_b", "glTexSubImage2D", target, level, xOffset, yOffset, width, height, format, type, pixels);
    }

    private static void image(
        String name,
        String fallbackName,
        int target,
        int level,
        int internalFormat,
        int width,
        int height,
        int border,
        int format,
        int type,
        IntBuffer pixels
    ) {
        try {
            Api reflective = api();
            try {
                // Any failure here, including neither name existing, switches this call to the
                // direct GL11 upload.
                reflective.invoke(name, fallbackName, target, level, internalFormat, width, height, border, format, type, pixels);
            } catch (Throwable throwable) {
                announceDispatchFallback(throwable);
                // If this also throws, the outer catch swallows it, and neither the upload nor the
                // mirroring happens.
                reflective.directImage(target, level, internalFormat, width, height, border, format, type, pixels);
            }

            // Mirroring runs after the upload and assumes the uploaded texture is still bound. The
            // registries reread a consumed buffer from its start.
            int textureId = reflective.boundTexture();
            TextureMirrorRegistry.allocate(textureId, target, level, width, height, pixels);
            // Both registries see every upload and apply their own filters, so most uploads are
            // ignored by one or both.
            LightmapMirrorRegistry.allocate(textureId, target, level, width, height, pixels);
        } catch (Throwable throwable) {
            announceMirrorFailure(throwable);
        }
    }

    private static void subImage(
        String name,
        String fallbackName,
        int target,
        int level,
        int xOffset,
        int yOffset,
        int width,
        int height,
        int format,
        int type,
        IntBuffer pixels
    ) {
        try {
            Api reflective = api();
            try {
                reflective.invoke(name, fallbackName, target, level, xOffset, yOffset, width, height, format, type, pixels);
            } catch (Throwable throwable) {
                announceDispatchFallback(throwable);
                reflective.directSubImage(target, level, xOffset, yOffset, width, height, format, type, pixels);
            }

            int textureId = reflective.boundTexture();
            TextureMirrorRegistry.subImage(textureId, target, level, xOffset, yOffset, width, height, pixels);
            LightmapMirrorRegistry.subImage(textureId, target, level, xOffset, yOffset, width, height, pixels);
        } catch (Throwable throwable) {
            announceMirrorFailure(throwable);
        }
    }

    private static Api api() throws Exception {
        Api current = api;
        if (current != null) {
            return current;
        }
        synchronized (TextureInteropBridge.class) {
            current = api;
            if (current == null) {
                // If the Api constructor throws, api stays null and the next upload tries again.
                current = new Api();
                api = current;
            }
            return current;
        }
    }

    private static void announceDispatchFallback(Throwable throwable) {
        if (!dispatchFallbackAnnounced) {
            dispatchFallbackAnnounced = true;
            System.err.println("[Vulcanizator] GlStateManager texture hook dispatch failed; using direct OpenGL upload fallback: " + throwable);
        }
    }

    private static void announceMirrorFailure(Throwable throwable) {
        if (!mirrorFailureAnnounced) {
            mirrorFailureAnnounced = true;
            System.err.println("[Vulcanizator] Texture atlas/lightmap mirroring failed safely; Minecraft OpenGL texture upload was preserved when possible: " + throwable);
        }
    }

    private static final class Api {
        private final Class<?> glStateManager;
        private final Method glGetInteger;
        private final Method directImage;
        private final Method directSubImage;

        @SuppressWarnings({"rawtypes", "unchecked"})
        Api() throws Exception {
            ClassLoader loader = TextureInteropBridge.class.getClassLoader();
            // Classes are loaded and initialized through this class's loader. A missing class or
            // method makes the constructor throw, and the caller's outer handler catches that.
            this.glStateManager = Class.forName("net.minecraft.client.renderer.GlStateManager", true, loader);
            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", true, loader);
            this.glGetInteger = gl11.getMethod("glGetInteger", int.class);
            // glTexImage2D and glTexSubImage2D both take eight ints and an IntBuffer, so one
            // signature array serves both lookups.
            Class[] imageSignature = new Class[] {
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, IntBuffer.class
            };
            this.directImage = gl11.getMethod("glTexImage2D", imageSignature);
            this.directSubImage = gl11.getMethod("glTexSubImage2D", imageSignature);
        }

        int boundTexture() throws Exception {
            // Reflection boxes the int result, hence the Integer cast.
            return (Integer) invokeMethod(glGetInteger, GL_TEXTURE_BINDING_2D);
        }

        void directImage(
            int target,
            int level,
            int internalFormat,
            int width,
            int height,
            int border,
            int format,
            int type,
            IntBuffer pixels
        ) throws Exception {
            invokeMethod(directImage, target, level, internalFormat, width, height, border, format, type, pixels);
        }

        void directSubImage(
            int target,
            int level,
            int xOffset,
            int yOffset,
            int width,
            int height,
            int format,
            int type,
            IntBuffer pixels
        ) throws Exception {
            invokeMethod(directSubImage, target, level, xOffset, yOffset, width, height, format, type, pixels);
        }

        // Calls the GlStateManager method by its name, or by the alternate mapping name if the first is missing.
        void invoke(
            String name,
            String fallbackName,
            int target,
            int level,
            int arg2,
            int arg3,
            int arg4,
            int arg5,
            int arg6,
            int arg7,
            IntBuffer pixels
        ) throws Exception {
            // The method is looked up on every call. The generic argument names let image and
            // sub-image uploads share this path, because their signatures match.
            Method method;
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class[] signature = new Class[] {
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, IntBuffer.class
            };
            try {
                method = glStateManager.getMethod(name, signature);
            } catch (NoSuchMethodException first) {
                // A NoSuchMethodException from this second lookup propagates, and the caller then
                // uses the direct upload.
                method = glStateManager.getMethod(fallbackName, signature);
            }
            invokeMethod(method, target, level, arg2, arg3, arg4, arg5, arg6, arg7, pixels);
        }

        // Invokes a static method, rethrowing the target's own exception.
        private static Object invokeMethod(Method method, Object... args) throws Exception {
            try {
                // A null receiver works because every method called through here is static.
                return method.invoke(null, args);
            } catch (InvocationTargetException e) {
                // An Exception or Error from the target is thrown as is, so the stderr notices
                // show the real cause; any other Throwable is wrapped in a RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
