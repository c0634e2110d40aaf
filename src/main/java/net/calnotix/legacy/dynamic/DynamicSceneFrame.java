/*
 * Holds one snapshot of the dynamic scene as two raw vertex byte arrays, plus a generation number
 * that tells consumers whether the content changed. The capture bridges fill those arrays with
 * putVertex, and only DynamicSceneRegistry builds frames from them. The count getters divide by
 * VERTEX_BYTES, so every array should be a whole number of vertices.
 */
package net.calnotix.legacy.dynamic;

import java.nio.ByteBuffer;

/**
 * Immutable dynamic scene: world-space particle triangles and selection outline lines in the
 * 40-byte vertex layout of the dynamic pipelines (vec4 position, vec4 colour, vec2 uv,
 * little-endian floats). The arrays are never changed after construction.
 */
public final class DynamicSceneFrame {
    /**
     * Ten 4-byte floats: position x, y, z, w, then colour r, g, b, a, then u, v.
     */
    public static final int VERTEX_BYTES = 40;

    /**
     * Generation 0 marks the starting scene; the registry pre-increments its counter, so published
     * frames start at 1.
     */
    static final DynamicSceneFrame EMPTY = new DynamicSceneFrame(0L, new byte[0], new byte[0]);

    private final long generation;
    private final byte[] particleVertices;
    private final byte[] lineVertices;

    /**
     * The arrays are stored as given, with no copy, so callers must hand over arrays that nobody
     * changes later.
     */
    DynamicSceneFrame(long generation, byte[] particleVertices, byte[] lineVertices) {
        this.generation = generation;
        this.particleVertices = particleVertices;
        this.lineVertices = lineVertices;
    }

    public boolean isEmpty() {
        return particleVertices.length == 0 && lineVertices.length == 0;
    }

    /** Changes whenever the published content changes, so an unchanged scene is not uploaded again. */
    public long getGeneration() {
        return generation;
    }

    public byte[] getParticleVertices() {
        return particleVertices;
    }

    public byte[] getLineVertices() {
        return lineVertices;
    }

    public int getParticleVertexCount() {
        // Integer division drops a trailing partial vertex; for example, 480 bytes give 12
        // vertices.
        return particleVertices.length / VERTEX_BYTES;
    }

    public int getLineVertexCount() {
        return lineVertices.length / VERTEX_BYTES;
    }

    /** Writes one vertex in the 40-byte layout; out must be little-endian. */
    static void putVertex(ByteBuffer out, float x, float y, float z, float r, float g, float b, float a, float u, float v) {
        // The fourth position component is always 1.0, which makes each position a point.
        out.putFloat(x).putFloat(y).putFloat(z).putFloat(1.0f)
                .putFloat(r).putFloat(g).putFloat(b).putFloat(a)
                .putFloat(u).putFloat(v);
    }
}
