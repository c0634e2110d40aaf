// Stand-in for LWJGL 2's GL11 (the game's OpenGL renderer): it draws nothing, but keeps the state
// the mod asks about: the bound texture, the enabled capabilities and the current matrices.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public final class GL11 {
    public static final int GL_QUADS = 7;
    public static final int GL_BLEND = 3042;
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_MODELVIEW = 5888;
    public static final int GL_PROJECTION = 5889;
    public static final int GL_MODELVIEW_MATRIX = 2982;
    public static final int GL_PROJECTION_MATRIX = 2983;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;

    private static final Set<Integer> ENABLED = new HashSet<Integer>();
    private static final float[] MODELVIEW = identity();
    private static final float[] PROJECTION = identity();
    /**
     * One stack serves both matrix modes; OpenGL keeps a separate stack per mode.
     */
    private static final Deque<float[]> STACK = new ArrayDeque<float[]>();
    private static float[] current = MODELVIEW;
    private static int boundTexture;

    private GL11() {
    }

    public static void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    /**
     * Only two bindings are tracked; any other name gives 0 instead of OpenGL's state.
     */
    public static int glGetInteger(int pname) {
        if (pname == GL_TEXTURE_BINDING_2D) return boundTexture;
        if (pname == GL15.GL_ARRAY_BUFFER_BINDING) return GL15.boundArrayBuffer;
        return 0;
    }

    public static void glGetFloat(int pname, FloatBuffer params) {
        float[] matrix = pname == GL_PROJECTION_MATRIX ? PROJECTION : MODELVIEW;
        for (int i = 0; i < 16; i++) {
            params.put(params.position() + i, matrix[i]);
        }
    }

    public static void glBindTexture(int target, int texture) {
        boundTexture = texture;
    }

    public static void glMatrixMode(int mode) {
        // Any mode but GL_PROJECTION selects modelview, even GL_TEXTURE.
        current = mode == GL_PROJECTION ? PROJECTION : MODELVIEW;
    }

    public static void glLoadIdentity() {
        System.arraycopy(identity(), 0, current, 0, 16);
    }

    public static void glPushMatrix() {
        STACK.push(current.clone());
    }

    public static void glPopMatrix() {
        // An empty stack throws NoSuchElementException; OpenGL instead flags a stack underflow
        // error.
        System.arraycopy(STACK.pop(), 0, current, 0, 16);
    }

    /** Multiplies the current column-major matrix by a translation. */
    public static void glTranslated(double x, double y, double z) {
        for (int row = 0; row < 4; row++) {
            current[12 + row] += (float) (current[row] * x + current[4 + row] * y + current[8 + row] * z);
        }
    }

    public static void glTranslatef(float x, float y, float z) {
        glTranslated(x, y, z);
    }

    public static void glDrawArrays(int mode, int first, int count) {
    }

    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
    }

    public static void glTexSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height, int format, int type, IntBuffer pixels) {
    }

    public static void glReadBuffer(int mode) {
    }

    public static void glPixelStorei(int pname, int param) {
    }

    public static void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
    }

    private static float[] identity() {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }
}
