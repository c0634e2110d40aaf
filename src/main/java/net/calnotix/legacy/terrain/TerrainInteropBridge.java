/*
 * Static replacements for the host renderer's VBO upload, VBO delete, draw-arrays and translate
 * calls, which forward each call by reflection and also feed TerrainMeshRegistry. Each public
 * method has a twin under a second name; both reach one helper with the two lookup names swapped,
 * so the name actually called is tried first. Translations are recorded per thread, and uploads
 * are mirrored into the registry under the bound buffer. Deletes reach the registry before GL.
 * Draws may be queued for capture with the current matrices and the last translation, then skipped
 * when the Vulkan terrain renderer is active and the registry asks for suppression. Failures fall
 * back to direct LWJGL GL11/GL15 calls.
 */
package net.calnotix.legacy.terrain;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.vulkan.JnaVulkanBridge;

public final class TerrainInteropBridge {
   /**
    * GL enum values that Api passes to glGetInteger, glGetFloat and glIsEnabled.
    */
   private static final int GL_ARRAY_BUFFER_BINDING = 34964;
   private static final int GL_MODELVIEW_MATRIX = 2982;
   private static final int GL_PROJECTION_MATRIX = 2983;
   private static final int GL_BLEND = 3042;
   /**
    * Built on first use by api(); volatile for the double-checked locking there.
    */
   private static volatile Api api;
   /**
    * One flag for all failure contexts, so only the first failure of any kind is printed.
    */
   private static volatile boolean failureAnnounced;
   private static volatile boolean chunkTranslationObserved;
   /**
    * Per thread, so a translation is only paired with draws on the thread that recorded it; it
    * starts at zero with serial 0.
    */
   private static final ThreadLocal<TranslationState> LAST_CHUNK_TRANSLATION = new ThreadLocal<TranslationState>() {
      protected TranslationState initialValue() {
         return new TranslationState();
      }
   };

   private TerrainInteropBridge() {
   }

   public static void glBufferData(int target, ByteBuffer data, int usage) {
      invokeBufferData("glBufferData", "func_176071_a", target, data, usage);
   }

   public static void func_176071_a(int target, ByteBuffer data, int usage) {
      invokeBufferData("func_176071_a", "glBufferData", target, data, usage);
   }

   public static void glDeleteBuffers(int buffer) {
      invokeDelete("glDeleteBuffers", "func_176074_g", buffer);
   }

   public static void func_176074_g(int buffer) {
      invokeDelete("func_176074_g", "glDeleteBuffers", buffer);
   }

   public static void glDrawArrays(int mode, int first, int count) {
      invokeDraw("glDrawArrays", "func_187439_f", mode, first, count);
   }

   public static void func_187439_f(int mode, int first, int count) {
      invokeDraw("func_187439_f", "glDrawArrays", mode, first, count);
   }

   public static void translate(double x, double y, double z) {
      invokeTranslate("translate", "func_179137_b", x, y, z);
   }

   public static void func_179137_b(double x, double y, double z) {
      invokeTranslate("func_179137_b", "translate", x, y, z);
   }

   public static void translate(float x, float y, float z) {
      invokeTranslateFloat("translate", "func_179109_b", x, y, z);
   }

   public static void func_179109_b(float x, float y, float z) {
      invokeTranslateFloat("func_179109_b", "translate", x, y, z);
   }

   /**
    * Records the translation before forwarding, so it is kept even if the forwarded call fails.
    */
   private static void invokeTranslate(String stableName, String obfuscatedName, double x, double y, double z) {
      recordTranslation(x, y, z);

      try {
         api().invokeGlStateManager(stableName, obfuscatedName, new Class<?>[]{double.class, double.class, double.class}, x, y, z);
      } catch (Throwable error) {
         fail("terrain chunk translation hook", error);
      }
   }

   private static void invokeTranslateFloat(String stableName, String obfuscatedName, float x, float y, float z) {
      recordTranslation(x, y, z);

      try {
         api().invokeGlStateManager(stableName, obfuscatedName, new Class<?>[]{float.class, float.class, float.class}, x, y, z);
      } catch (Throwable error) {
         fail("terrain chunk translation hook", error);
      }
   }

   /**
    * Stored as doubles so that both the double and the float overloads can record here. serial
    * counts calls, and invokeDraw only checks whether it is above zero.
    */
   private static void recordTranslation(double x, double y, double z) {
      TranslationState state = LAST_CHUNK_TRANSLATION.get();
      state.x = x;
      state.y = y;
      state.z = z;
      state.serial++;
      chunkTranslationObserved = true;
      TerrainMeshRegistry.noteChunkTranslationObserved();
   }

   /**
    * If the host dispatch fails, the data goes straight to GL15 glBufferData. The registry mirror
    * runs afterwards and files the data under whatever buffer is bound at that moment. Any failure
    * in the outer block is reported but not rethrown.
    */
   private static void invokeBufferData(String stableName, String obfuscatedName, int target, ByteBuffer data, int usage) {
      try {
         Api api = api();
         try {
            api.invokeOpenGlHelper(stableName, obfuscatedName, new Class<?>[]{int.class, ByteBuffer.class, int.class}, target, data, usage);
         } catch (Throwable error) {
            fail("OpenGlHelper VBO upload dispatch", error);
            api.directBufferData(target, data, usage);
         }
         if (LegacyConfig.get().isTerrainCaptureEnabled()) {
            TerrainMeshRegistry.upload(api.boundArrayBuffer(), data);
         }
      } catch (Throwable error) {
         fail("VBO upload mirror", error);
      }
   }

   /**
    * The registry forgets the buffer first, so it is dropped even when the Api cannot be built or
    * both delete paths fail.
    */
   private static void invokeDelete(String stableName, String obfuscatedName, int buffer) {
      TerrainMeshRegistry.delete(buffer);
      try {
         Api api = api();
         try {
            api.invokeOpenGlHelper(stableName, obfuscatedName, new Class<?>[]{int.class}, buffer);
         } catch (Throwable error) {
            fail("OpenGlHelper VBO delete dispatch", error);
            api.directDeleteBuffer(buffer);
         }
      } catch (Throwable error) {
         fail("VBO delete mirror", error);
      }
   }

   /**
    * A draw is offered for capture only if blending is off, or translucent capture is enabled in
    * config, and the registry accepts its buffer, mode and count.
    */
   private static void invokeDraw(String stableName, String obfuscatedName, int mode, int first, int count) {
      try {
         Api api = api();
         int vbo = api.boundArrayBuffer();
         boolean translucent = api.blendEnabled();
         boolean translucentEnabled = !translucent || LegacyConfig.get().isTerrainTranslucentEnabled();
         if (translucentEnabled && TerrainMeshRegistry.shouldCaptureDraw(vbo, mode, count)) {
            // Uses the last translation recorded on this thread; serial > 0 tells the registry
            // whether any translation was recorded at all.
            TranslationState translation = LAST_CHUNK_TRANSLATION.get();
            TerrainMeshRegistry.queueDraw(vbo, mode, first, count,
                    api.matrix(GL_MODELVIEW_MATRIX),
                    api.matrix(GL_PROJECTION_MATRIX),
                    translation.x,
                    translation.y,
                    translation.z,
                    translation.serial > 0L,
                    translucent);
         }
         // The GL draw is skipped only when the Vulkan terrain renderer is active and the registry
         // claims this buffer for the current blend state.
         boolean suppress = JnaVulkanBridge.isTerrainRendererActive() && TerrainMeshRegistry.shouldSuppressOpenGlDraw(vbo, translucent);
         if (!suppress) {
            api.invokeGlStateManager(stableName, obfuscatedName, new Class<?>[]{int.class, int.class, int.class}, mode, first, count);
         }
      } catch (Throwable error) {
         // This catch also covers a failure of the forwarded draw itself, so the draw is retried
         // once through the host and then through GL11 directly. If even the Api cannot be built,
         // nothing is drawn and the error is ignored.
         fail("VBO draw hook", error);
         try {
            Api api = api();
            try {
               api.invokeGlStateManager(stableName, obfuscatedName, new Class<?>[]{int.class, int.class, int.class}, mode, first, count);
            } catch (Throwable directFailure) {
               api.directDrawArrays(mode, first, count);
            }
         } catch (Throwable ignored) {
         }
      }
   }

   public static boolean isChunkTranslationObserved() {
      return chunkTranslationObserved;
   }

   /**
    * Double-checked lazy creation; if the Api constructor throws, the field stays null and the
    * next call tries again.
    */
   private static Api api() throws Exception {
      Api value = api;
      if (value == null) {
         synchronized (TerrainInteropBridge.class) {
            value = api;
            if (value == null) {
               value = new Api();
               api = value;
            }
         }
      }
      return value;
   }

   /**
    * Reports to stderr without rethrowing, so callers continue into their fallback paths.
    */
   private static void fail(String context, Throwable error) {
      if (!failureAnnounced) {
         failureAnnounced = true;
         System.err.println("[Vulcanizator] " + context + " failed; vanilla OpenGL remains authoritative: " + error);
      }
   }

   private static final class TranslationState {
      double x;
      double y;
      double z;
      long serial;
   }

   /**
    * Resolves all class and method handles once, at construction; any missing class or method
    * makes the constructor throw.
    */
   private static final class Api {
      private final Class<?> openGlHelper;
      private final Class<?> glStateManager;
      private final Method glGetInteger;
      private final Method glGetFloat;
      private final Method glIsEnabled;
      private final Method glDrawArraysDirect;
      private final Method glBufferDataDirect;
      private final Method glDeleteBuffersDirect;

      Api() throws Exception {
         ClassLoader loader = TerrainInteropBridge.class.getClassLoader();
         openGlHelper = Class.forName("net.minecraft.client.renderer.OpenGlHelper", true, loader);
         glStateManager = Class.forName("net.minecraft.client.renderer.GlStateManager", true, loader);
         Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", true, loader);
         Class<?> gl15 = Class.forName("org.lwjgl.opengl.GL15", true, loader);
         glGetInteger = gl11.getMethod("glGetInteger", int.class);
         glGetFloat = gl11.getMethod("glGetFloat", int.class, FloatBuffer.class);
         glIsEnabled = gl11.getMethod("glIsEnabled", int.class);
         glDrawArraysDirect = gl11.getMethod("glDrawArrays", int.class, int.class, int.class);
         glBufferDataDirect = gl15.getMethod("glBufferData", int.class, ByteBuffer.class, int.class);
         glDeleteBuffersDirect = gl15.getMethod("glDeleteBuffers", int.class);
      }

      int boundArrayBuffer() throws Exception {
         return (Integer) invoke(glGetInteger, GL_ARRAY_BUFFER_BINDING);
      }

      boolean blendEnabled() throws Exception {
         return (Boolean) invoke(glIsEnabled, GL_BLEND);
      }

      /**
       * A direct, native-order 64-byte buffer receives the 16 floats that glGetFloat writes.
       * Reading starts from index 0, whatever position the call leaves.
       */
      float[] matrix(int constant) throws Exception {
         FloatBuffer out = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
         invoke(glGetFloat, constant, out);
         float[] result = new float[16];
         out.position(0);
         out.get(result);
         return result;
      }

      void directBufferData(int target, ByteBuffer data, int usage) throws Exception {
         invoke(glBufferDataDirect, target, data, usage);
      }

      void directDeleteBuffer(int buffer) throws Exception {
         invoke(glDeleteBuffersDirect, buffer);
      }

      void directDrawArrays(int mode, int first, int count) throws Exception {
         invoke(glDrawArraysDirect, mode, first, count);
      }

      void invokeOpenGlHelper(String stableName, String obfuscatedName, Class<?>[] parameterTypes, Object... args) throws Exception {
         invokeStatic(openGlHelper, stableName, obfuscatedName, parameterTypes, args);
      }

      void invokeGlStateManager(String stableName, String obfuscatedName, Class<?>[] parameterTypes, Object... args) throws Exception {
         invokeStatic(glStateManager, stableName, obfuscatedName, parameterTypes, args);
      }

      /**
       * The method is looked up on every call: the first name is tried first, and the second only
       * on NoSuchMethodException.
       */
      private static void invokeStatic(Class<?> owner, String stableName, String obfuscatedName, Class<?>[] parameterTypes, Object[] args) throws Exception {
         Method method;
         try {
            method = owner.getMethod(stableName, parameterTypes);
         } catch (NoSuchMethodException missingStableName) {
            method = owner.getMethod(obfuscatedName, parameterTypes);
         }
         invoke(method, args);
      }

      /**
       * Unwraps InvocationTargetException so callers see the exception thrown inside the GL or
       * host method; a cause that is neither an Exception nor an Error is wrapped in a
       * RuntimeException.
       */
      private static Object invoke(Method method, Object... args) throws Exception {
         try {
            return method.invoke(null, args);
         } catch (InvocationTargetException e) {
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
