/*
 * Keeps the latest frame in a volatile field, so snapshot() readers need no lock. publish() is
 * synchronized, so the read of the old layers, the increment of the counter and the write of the
 * new frame cannot interleave between the two capture bridges.
 */
package net.calnotix.legacy.dynamic;

import java.util.Arrays;

/**
 * Holds the latest dynamic scene. The particle and selection captures each replace their own
 * layer, and snapshot() gives both together in one immutable frame.
 */
public final class DynamicSceneRegistry {
    private static volatile DynamicSceneFrame current = DynamicSceneFrame.EMPTY;
    /**
     * Read and written only inside publish, under the class lock.
     */
    private static long generation;

    private DynamicSceneRegistry() {}

    public static DynamicSceneFrame snapshot() {
        return current;
    }

    /**
     * Replaces one layer: particles (a triangle list) or the selection outline (a line list).
     * Republishing the same vertices keeps the generation, so the GPU copy is reused.
     */
    public static synchronized void publish(boolean lines, byte[] vertices) {
        DynamicSceneFrame frame = current;
        byte[] previous = lines ? frame.getLineVertices() : frame.getParticleVertices();
        // Equal content returns early, so the generation stays the same. Two empty arrays compare
        // equal, so clearing an already empty layer does nothing.
        if (Arrays.equals(previous, vertices)) {
            return;
        }
        // Cloned so that later writes to the caller's array cannot reach the published frame.
        byte[] copy = vertices.clone();
        current = new DynamicSceneFrame(++generation,
                lines ? frame.getParticleVertices() : copy,
                lines ? copy : frame.getLineVertices());
    }
}
