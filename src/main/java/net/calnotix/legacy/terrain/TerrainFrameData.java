/*
 * Holds one immutable captured terrain frame: packed 48-byte vertices with their opaque and
 * translucent counts, draw statistics, a capture timestamp, and per-buffer data for the buffers
 * the frame covers. The full constructor normalises every input: null arrays become empty, counts
 * are clamped, and matrices that are not 16 floats become identity. The shorter constructors
 * forward to it with defaults. Buffer lookups binary-search coveredBuffers, and the index found
 * also selects the matching generation and captured matrix. withReprojection derives a copy that
 * differs only in its reprojection matrix.
 */
package net.calnotix.legacy.terrain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class TerrainFrameData {
   /**
    * Bytes per vertex: twelve little-endian floats, laid out as vertex() writes them.
    */
   public static final int VERTEX_STRIDE = 48;
   /**
    * Must be initialised before EMPTY, because EMPTY's constructor hands it to safeMatrix, which
    * clones it; in the reverse order it would still be null at that point.
    */
   private static final float[] IDENTITY = identity();
   /**
    * Shared frame with no vertices and capturedNanos 0, so isEmpty is true and ageNanos reports
    * Long.MAX_VALUE.
    */
   public static final TerrainFrameData EMPTY = new TerrainFrameData(new byte[0], 0, 0, 0, 0, 0, 0, false, 0L, IDENTITY, new int[0], new long[0], new float[0][], new int[0], IDENTITY, 0L, 0, 0);
   /**
    * Kept by reference and never copied by this class.
    */
   private final byte[] vertices;
   private final int vertexCount;
   private final int opaqueVertexCount;
   private final int translucentVertexCount;
   private final int drawCalls;
   private final int culledDrawCalls;
   private final int droppedVertices;
   private final boolean visible;
   private final long capturedNanos;
   private final float[] reprojectionMatrix;
   private final int[] coveredBuffers;
   private final long[] coveredGenerations;
   /**
    * One 16-float matrix per entry of coveredBuffers, at the same index.
    */
   private final float[][] capturedMvpByBuffer;
   /**
    * Ascending, positive, duplicate-free ids, as produced by sortedUnique.
    */
   private final int[] blendedBuffers;
   private final float[] capturedCameraViewProjection;
   private final long atlasSelectionEpoch;
   private final int capturedDraws;
   private final int coveredDraws;

   /**
    * Treats every vertex as opaque and gives each covered buffer generation 0. It counts every
    * draw call as captured and each covered buffer as one covered draw.
    */
   TerrainFrameData(byte[] vertices, int vertexCount, int drawCalls, int culledDrawCalls, int droppedVertices, boolean visible, long capturedNanos, float[] reprojectionMatrix, int[] coveredBuffers, float[][] capturedMvpByBuffer) {
      this(vertices, vertexCount, vertexCount, 0, drawCalls, culledDrawCalls, droppedVertices, visible, capturedNanos, reprojectionMatrix, coveredBuffers, zeroGenerations(coveredBuffers), capturedMvpByBuffer, new int[0], IDENTITY, 0L, drawCalls, coveredBuffers == null ? 0 : coveredBuffers.length);
   }

   /**
    * Like the shorter form, this counts every vertex as opaque and marks no buffer as blended.
    */
   TerrainFrameData(byte[] vertices, int vertexCount, int drawCalls, int culledDrawCalls, int droppedVertices, boolean visible, long capturedNanos, float[] reprojectionMatrix, int[] coveredBuffers, long[] coveredGenerations, float[][] capturedMvpByBuffer, float[] capturedCameraViewProjection, long atlasSelectionEpoch, int capturedDraws, int coveredDraws) {
      this(vertices, vertexCount, vertexCount, 0, drawCalls, culledDrawCalls, droppedVertices, visible, capturedNanos, reprojectionMatrix, coveredBuffers, coveredGenerations, capturedMvpByBuffer, new int[0], capturedCameraViewProjection, atlasSelectionEpoch, capturedDraws, coveredDraws);
   }

   TerrainFrameData(byte[] vertices, int vertexCount, int opaqueVertexCount, int translucentVertexCount, int drawCalls, int culledDrawCalls, int droppedVertices, boolean visible, long capturedNanos, float[] reprojectionMatrix, int[] coveredBuffers, long[] coveredGenerations, float[][] capturedMvpByBuffer, int[] blendedBuffers, float[] capturedCameraViewProjection, long atlasSelectionEpoch, int capturedDraws, int coveredDraws) {
      this.vertices = vertices == null ? new byte[0] : vertices;
      int safeVertexCount = Math.max(0, vertexCount);
      int safeOpaque = Math.max(0, Math.min(safeVertexCount, opaqueVertexCount));
      int safeTranslucent = Math.max(0, Math.min(safeVertexCount - safeOpaque, translucentVertexCount));

      // Opaque absorbs any remainder, so opaque + translucent always equals the clamped count. For
      // example, with vertexCount 10, opaque 4 and translucent 3, translucent becomes min(6, 3) =
      // 3, and since 7 < 10, opaque becomes 7.
      if (safeOpaque + safeTranslucent < safeVertexCount) {
         safeOpaque = safeVertexCount - safeTranslucent;
      }

      this.vertexCount = safeVertexCount;
      this.opaqueVertexCount = safeOpaque;
      this.translucentVertexCount = safeTranslucent;
      this.drawCalls = drawCalls;
      this.culledDrawCalls = culledDrawCalls;
      this.droppedVertices = droppedVertices;
      this.visible = visible;
      this.capturedNanos = capturedNanos;
      this.reprojectionMatrix = safeMatrix(reprojectionMatrix);
      // Copied but not sorted, while every lookup binary-searches it, so callers must pass ids in
      // ascending order.
      this.coveredBuffers = coveredBuffers == null ? new int[0] : coveredBuffers.clone();
      // A shorter source is padded with generation 0, and a longer one is truncated.
      this.coveredGenerations = safeGenerations(coveredGenerations, this.coveredBuffers.length);
      // Entries missing from the source become identity matrices.
      this.capturedMvpByBuffer = deepCopy(capturedMvpByBuffer, this.coveredBuffers.length);
      this.blendedBuffers = sortedUnique(blendedBuffers);
      this.capturedCameraViewProjection = safeMatrix(capturedCameraViewProjection);
      this.atlasSelectionEpoch = Math.max(0L, atlasSelectionEpoch);
      this.capturedDraws = Math.max(0, capturedDraws);
      this.coveredDraws = Math.max(0, coveredDraws);
   }

   /**
    * Builds a tiny three-vertex triangle around the origin with identity matrices, so three
    * 48-byte vertices fill 144 bytes. It records one draw and one captured draw but zero covered
    * draws, so getCoverageRatio returns 0 and visible is false.
    */
   public static TerrainFrameData transparentSelfTestTriangle() {
      ByteBuffer buffer = ByteBuffer.allocate(VERTEX_STRIDE * 3).order(ByteOrder.LITTLE_ENDIAN);

      vertex(buffer, -0.010f, -0.010f, 0.0f, 1.0f, 0.0f, 0.0f, 0.5f, 0.5f);
      vertex(buffer, 0.010f, -0.010f, 0.0f, 1.0f, 1.0f, 0.0f, 0.5f, 0.5f);
      vertex(buffer, 0.0f, 0.010f, 0.0f, 1.0f, 0.5f, 1.0f, 0.5f, 0.5f);

      return new TerrainFrameData(buffer.array(), 3, 3, 0, 1, 0, 0, false, System.nanoTime(), IDENTITY, new int[0], new long[0], new float[0][], new int[0], IDENTITY, 0L, 1, 0);
   }

   /**
    * Writes one 48-byte vertex: four position floats, four zero floats, then the four given
    * values, in the buffer's little-endian order.
    */
   private static void vertex(ByteBuffer buffer, float x, float y, float z, float w, float v0, float v1, float v2, float v3) {
      buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
      buffer.putFloat(0.0f).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
      buffer.putFloat(v0).putFloat(v1);
      buffer.putFloat(v2).putFloat(v3);
   }

   /**
    * An empty frame is returned unchanged, so EMPTY stays the shared instance. Otherwise, a matrix
    * that is null or not 16 floats becomes identity in the copy.
    */
   TerrainFrameData withReprojection(float[] matrix) {
      if (this.isEmpty()) {
         return this;
      }
      return new TerrainFrameData(this.vertices, this.vertexCount, this.opaqueVertexCount, this.translucentVertexCount, this.drawCalls, this.culledDrawCalls, this.droppedVertices, this.visible, this.capturedNanos, matrix, this.coveredBuffers, this.coveredGenerations, this.capturedMvpByBuffer, this.blendedBuffers, this.capturedCameraViewProjection, this.atlasSelectionEpoch, this.capturedDraws, this.coveredDraws);
   }

   /**
    * Returns the internal array, not a copy, so changes made by the caller show up in this frame.
    */
   public byte[] getVertices() {
      return this.vertices;
   }

   public int getVertexCount() {
      return this.vertexCount;
   }

   public int getOpaqueVertexCount() {
      return this.opaqueVertexCount;
   }

   public int getTranslucentVertexCount() {
      return this.translucentVertexCount;
   }

   public boolean hasTranslucentGeometry() {
      return this.translucentVertexCount > 0;
   }

   public int getDrawCalls() {
      return this.drawCalls;
   }

   public int getCulledDrawCalls() {
      return this.culledDrawCalls;
   }

   public int getDroppedVertices() {
      return this.droppedVertices;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public long getCapturedNanos() {
      return this.capturedNanos;
   }

   /**
    * Returns a copy, so callers cannot alter the stored matrix.
    */
   public float[] getReprojectionMatrix() {
      return this.reprojectionMatrix.clone();
   }

   public int getCoveredBufferCount() {
      return this.coveredBuffers.length;
   }

   int[] coveredBuffersCopy() {
      return this.coveredBuffers.clone();
   }

   long[] coveredGenerationsCopy() {
      return this.coveredGenerations.clone();
   }

   int[] blendedBuffersCopy() {
      return this.blendedBuffers.clone();
   }

   public float[] getCapturedCameraViewProjection() {
      return this.capturedCameraViewProjection.clone();
   }

   public long getAtlasSelectionEpoch() {
      return this.atlasSelectionEpoch;
   }

   public int getCapturedDraws() {
      return this.capturedDraws;
   }

   public int getCoveredDraws() {
      return this.coveredDraws;
   }

   /**
    * Covered draws divided by captured draws, capped at 1, and 0 when nothing was captured: 3 of 4
    * gives 0.75, and 5 of 4 gives 1.0.
    */
   public double getCoverageRatio() {
      return this.capturedDraws <= 0 ? 0.0D : Math.min(1.0D, (double)this.coveredDraws / (double)this.capturedDraws);
   }

   /**
    * Ids of 0 or below never match.
    */
   public boolean coversBuffer(int bufferId) {
      return bufferId > 0 && Arrays.binarySearch(this.coveredBuffers, bufferId) >= 0;
   }

   /**
    * Also requires the generation stored at the buffer's index to equal the given one; unlike
    * coversBuffer, it does not reject non-positive ids up front.
    */
   public boolean coversBufferGeneration(int bufferId, long generation) {
      int index = Arrays.binarySearch(this.coveredBuffers, bufferId);
      return index >= 0 && index < this.coveredGenerations.length && this.coveredGenerations[index] == generation;
   }

   public boolean isBlendedBuffer(int bufferId) {
      return bufferId > 0 && Arrays.binarySearch(this.blendedBuffers, bufferId) >= 0;
   }

   /**
    * Returns a copy of the matrix stored at the buffer's index in coveredBuffers, or null when the
    * buffer is not covered.
    */
   float[] capturedMvpForBuffer(int bufferId) {
      int index = Arrays.binarySearch(this.coveredBuffers, bufferId);
      if (index < 0 || index >= this.capturedMvpByBuffer.length) {
         return null;
      }

      return this.capturedMvpByBuffer[index].clone();
   }

   public long frameKey() {
      return this.capturedNanos;
   }

   /**
    * A capture time of 0 or less, as in EMPTY, reads as maximally old, and a now earlier than the
    * capture time clamps to 0.
    */
   public long ageNanos(long nowNanos) {
      return this.capturedNanos <= 0L ? Long.MAX_VALUE : Math.max(0L, nowNanos - this.capturedNanos);
   }

   /**
    * The frame counts as empty when either the count or the byte array is empty, even if the other
    * is not.
    */
   public boolean isEmpty() {
      return this.vertexCount <= 0 || this.vertices.length == 0;
   }

   public int byteSize() {
      return this.vertices.length;
   }

   /**
    * Every stored matrix is a private 16-float copy.
    */
   private static float[] safeMatrix(float[] source) {
      return source == null || source.length != 16 ? IDENTITY.clone() : source.clone();
   }

   private static float[][] deepCopy(float[][] source, int expected) {
      float[][] copy = new float[expected][];

      for (int i = 0; i < expected; i++) {
         copy[i] = safeMatrix(source != null && i < source.length ? source[i] : null);
      }

      return copy;
   }

   private static long[] zeroGenerations(int[] coveredBuffers) {
      return new long[coveredBuffers == null ? 0 : coveredBuffers.length];
   }

   private static long[] safeGenerations(long[] source, int expected) {
      long[] copy = new long[expected];

      if (source != null) {
         System.arraycopy(source, 0, copy, 0, Math.min(source.length, expected));
      }

      return copy;
   }

   /**
    * Sorts a copy, then compacts it in place, keeping each positive id once. For example, {5, 0,
    * 3, 5, -2} sorts to {-2, 0, 3, 5, 5} and compacts to {3, 5}. Writing at next is sound because
    * next never overtakes the read position.
    */
   private static int[] sortedUnique(int[] ids) {
      if (ids == null || ids.length == 0) {
         return new int[0];
      }

      int[] sorted = ids.clone();
      Arrays.sort(sorted);
      int next = 0;

      for (int id : sorted) {
         if (id > 0 && (next == 0 || sorted[next - 1] != id)) {
            sorted[next++] = id;
         }
      }

      // Returns the sorted array itself when nothing was removed.
      return next == sorted.length ? sorted : Arrays.copyOf(sorted, next);
   }

   /**
    * Diagonal entries 0, 5, 10 and 15 are the same in row-major and column-major order.
    */
   private static float[] identity() {
      float[] matrix = new float[16];

      matrix[0] = 1.0f;
      matrix[5] = 1.0f;
      matrix[10] = 1.0f;
      matrix[15] = 1.0f;

      return matrix;
   }
}
