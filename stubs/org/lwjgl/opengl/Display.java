// Stand-in for LWJGL 2's Display (the game's window): no window, it counts the buffer swaps.
package org.lwjgl.opengl;

public final class Display {
    private static long updates;

    private Display() {
    }

    /** Swaps the buffers and pumps the window messages. */
    public static void update() {
        // Only counts calls; no buffer swap or message pump happens here.
        updates++;
    }

    public static void processMessages() {
    }

    public static long getUpdateCount() {
        return updates;
    }

    public static int getWidth() {
        return 854;
    }

    public static int getHeight() {
        return 480;
    }

    public static String getTitle() {
        return "Minecraft 1.12.2";
    }
}
