/*
 * Mirrors large 2D textures on the CPU as they are uploaded and hands out one stable, pinned
 * texture as RGBA bytes. allocate keeps level-0 GL_TEXTURE_2D images between the configured
 * minimum and 16384 per side, retaining at most four and preferring larger ones, and subImage
 * patches regions into them. snapshotLargestStable picks the largest texture that has gone 100 ms
 * without an update and pins it. It returns a snapshot only when that pin is newer than the
 * caller's generation, unless forceCurrent is set. The selection epoch counts changes of pinned
 * identity, so callers can tell a different texture from a new upload of the same one.
 */
package net.calnotix.legacy.texture;

import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.render.RendererStats;

public final class TextureMirrorRegistry {
    private static final int GL_TEXTURE_2D = 3553;

    private static final Map<Integer, Texture> TEXTURES = new LinkedHashMap<>();
    private static long generation;
    /**
     * Set to the pinned id on each re-pin and cleared in trimCandidates.
     */
    private static int preferredTextureId;
    /**
     * Holds the Texture object itself, so it stays usable after eviction or reallocation removes
     * it from TEXTURES.
     */
    private static Texture pinnedTexture;
    /**
     * Rises only when the pinned id or dimensions change.
     */
    private static long selectionEpoch;
    /**
     * clear does not reset this, so the notice prints once per class load.
     */
    private static boolean announced;

    private TextureMirrorRegistry() {
    }

    public static synchronized void allocate(int textureId, int target, int level, int width, int height, IntBuffer data) {
        if (!enabled() || target != GL_TEXTURE_2D || level != 0 || textureId <= 0
                || width < LegacyConfig.get().getTextureAtlasMinSize()
                || height < LegacyConfig.get().getTextureAtlasMinSize()
                || width > 16384
                || height > 16384) {
            return;
        }
        // The new Texture takes a generation even without data, replaces any earlier mirror of
        // this id and starts with all-zero pixels.
        Texture texture = new Texture(textureId, width, height, ++generation);
        TEXTURES.put(textureId, texture);
        if (data != null) {
            texture.copy(0, 0, width, height, data);
            texture.generation = ++generation;
        }
        // Runs after the put, so a new texture that is the smallest of five is dropped at once.
        trimCandidates();
        if (!announced) {
            announced = true;
            System.out.println("[Vulcanizator] Large OpenGL texture mirroring active for native Vulkan atlas upload");
        }
    }

    public static synchronized void subImage(int textureId, int target, int level, int xOffset, int yOffset, int width, int height, IntBuffer data) {
        if (!enabled() || target != GL_TEXTURE_2D || level != 0 || data == null) {
            return;
        }
        Texture texture = TEXTURES.get(textureId);
        // Only ids that allocate accepted are patched; copy rejects out-of-range offsets.
        if (texture == null || width <= 0 || height <= 0) {
            return;
        }
        texture.copy(xOffset, yOffset, width, height, data);
        texture.generation = ++generation;
        // The fresh timestamp keeps this texture out of selection for the next 100 ms.
        texture.lastUpdateNanos = System.nanoTime();
    }

    public static synchronized Snapshot snapshotLargestStable(long afterGeneration) {
        return snapshotLargestStable(afterGeneration, false);
    }

    /**
     * forceCurrent skips the settle and generation checks on the pinned texture, but candidate
     * selection still ignores textures updated in the last 100 ms (100_000_000 ns).
     */
    public static synchronized Snapshot snapshotLargestStable(long afterGeneration, boolean forceCurrent) {
        if (!enabled()) {
            return null;
        }
        long now = System.nanoTime();
        Texture selected = null;
        // Largest texture not updated within the last 100 ms; newer generation wins among equal areas.
        for (Texture texture : TEXTURES.values()) {
            if (now - texture.lastUpdateNanos < 100_000_000L) {
                continue;
            }
            if (selected == null || texture.area() > selected.area()
                    || texture.area() == selected.area() && texture.generation > selected.generation) {
                selected = texture;
            }
        }
        // Re-pin only to a larger texture, a newer upload of the pinned one, or a newer texture of the same area.
        if (selected != null && (pinnedTexture == null
                || selected.area() > pinnedTexture.area()
                || selected.textureId == pinnedTexture.textureId && selected.width == pinnedTexture.width && selected.height == pinnedTexture.height && selected.generation > pinnedTexture.generation
                || selected.area() == pinnedTexture.area() && selected.generation > pinnedTexture.generation && (now - selected.lastUpdateNanos >= 100_000_000L || forceCurrent))) {
            // Example: with 1024x1024 pinned (1,048,576 texels), a settled 2048x1024 (2,097,152)
            // wins on area, and because the ids differ the epoch rises. A smaller texture never
            // displaces the pin, even after the pinned one is evicted.
            boolean changedSelection = pinnedTexture == null || pinnedTexture.textureId != selected.textureId || pinnedTexture.width != selected.width || pinnedTexture.height != selected.height;
            pinnedTexture = selected;
            preferredTextureId = selected.textureId;
            if (changedSelection) {
                selectionEpoch++;
                RendererStats.get().textureAtlasPinnedSelection();
            }
        }
        if (pinnedTexture == null) {
            return null;
        }
        // Without forceCurrent, a pin updated in the last 100 ms or no newer than afterGeneration
        // yields null, so the caller keeps its previous copy.
        if (!forceCurrent && now - pinnedTexture.lastUpdateNanos < 100_000_000L) {
            return null;
        }
        if (!forceCurrent && pinnedTexture.generation <= afterGeneration) {
            return null;
        }
        // The whole texture is converted each time, so a 4096x4096 pin yields a 64 MiB byte array.
        return pinnedTexture.snapshot(selectionEpoch);
    }

    public static synchronized int candidateCount() {
        return TEXTURES.size();
    }

    public static synchronized long getPinnedSelectionEpoch() {
        return pinnedTexture == null ? 0L : selectionEpoch;
    }

    public static synchronized void clear() {
        TEXTURES.clear();
        generation = 0L;
        preferredTextureId = 0;
        pinnedTexture = null;
        selectionEpoch = 0L;
    }

    private static boolean enabled() {
        return LegacyConfig.get().isTextureAtlasMirrorEnabled();
    }

    // Evict the smallest textures beyond four.
    private static void trimCandidates() {
        while (TEXTURES.size() > 4) {
            Integer smallestId = null;
            long smallestArea = Long.MAX_VALUE;
            for (Map.Entry<Integer, Texture> entry : TEXTURES.entrySet()) {
                long area = entry.getValue().area();
                // With strict comparison, the earliest-inserted of several equal-area textures is
                // the one evicted.
                if (area < smallestArea) {
                    smallestArea = area;
                    smallestId = entry.getKey();
                }
            }
            if (smallestId == null) {
                return;
            }
            TEXTURES.remove(smallestId);
            // Cleared only if the evicted id is not the pinned one; the pin itself survives
            // eviction.
            if (smallestId == preferredTextureId && (pinnedTexture == null || pinnedTexture.textureId != preferredTextureId)) {
                preferredTextureId = 0;
            }
        }
    }

    public static final class Snapshot {
        public final int textureId;
        public final int width;
        public final int height;
        public final long generation;
        public final long selectionEpoch;
        public final byte[] rgba;

        Snapshot(int textureId, int width, int height, long generation, long selectionEpoch, byte[] rgba) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
            this.generation = generation;
            this.selectionEpoch = selectionEpoch;
            this.rgba = rgba;
        }
    }

    private static final class Texture {
        final int textureId;
        final int width;
        final int height;
        final int[] argb;
        long generation;
        long lastUpdateNanos;

        Texture(int textureId, int width, int height, long generation) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
            this.generation = generation;
            // allocate caps each side at 16384, so width*height is at most 268,435,456, and both
            // it and snapshot's four-times byte count fit in an int.
            this.argb = new int[width * height];
            this.lastUpdateNanos = System.nanoTime();
        }

        long area() {
            return (long) width * (long) height;
        }

        // Copies a region into the mirror, clipped to the texture bounds.
        void copy(int xOffset, int yOffset, int regionWidth, int regionHeight, IntBuffer data) {
            if (xOffset < 0 || yOffset < 0 || xOffset >= width || yOffset >= height) {
                return;
            }
            // Example: on a 1024-wide texture, a 64-wide region at x=1000 keeps 24 columns, while
            // source rows are still read at a stride of 64.
            int clampedWidth = Math.min(regionWidth, width - xOffset);
            int clampedHeight = Math.min(regionHeight, height - yOffset);
            int sourceElements = regionWidth * regionHeight;
            IntBuffer duplicate = data.duplicate();
            // A buffer already consumed by the upload is read again from its start.
            if (duplicate.remaining() < sourceElements && duplicate.capacity() >= sourceElements) {
                duplicate.position(0);
                duplicate.limit(sourceElements);
            }
            for (int y = 0; y < clampedHeight; y++) {
                int sourceY = y * regionWidth;
                int targetY = (yOffset + y) * width + xOffset;
                for (int x = 0; x < clampedWidth; x++) {
                    int sourceIndex = sourceY + x;
                    // A buffer shorter than the region ends the copy, leaving later texels
                    // unchanged.
                    if (sourceIndex >= duplicate.remaining()) {
                        return;
                    }
                    // An absolute get keeps the duplicate's position fixed across all rows.
                    argb[targetY + x] = duplicate.get(duplicate.position() + sourceIndex);
                }
            }
        }

        // Converts the ARGB ints into RGBA bytes.
        Snapshot snapshot(long selectionEpoch) {
            byte[] rgba = new byte[argb.length * 4];
            for (int i = 0; i < argb.length; i++) {
                int value = argb[i];
                int dst = i * 4;
                rgba[dst] = (byte) ((value >>> 16) & 0xFF);
                rgba[dst + 1] = (byte) ((value >>> 8) & 0xFF);
                rgba[dst + 2] = (byte) (value & 0xFF);
                rgba[dst + 3] = (byte) ((value >>> 24) & 0xFF);
            }
            return new Snapshot(textureId, width, height, generation, selectionEpoch, rgba);
        }
    }
}
