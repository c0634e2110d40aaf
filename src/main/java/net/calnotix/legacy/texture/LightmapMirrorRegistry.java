/*
 * Keeps CPU copies of 16x16 2D textures as they are uploaded, so that a later reader can fetch the
 * newest contents as RGBA bytes. allocate and subImage receive each upload and keep only level-0
 * GL_TEXTURE_2D data of exactly 16x16. They store the ints in a Candidate keyed by texture id, and
 * snapshotLatest chooses among these candidates. A registry-wide generation counter stamps each
 * copy that changes pixels, so a caller passes the generation of its last snapshot to receive only
 * newer contents. All shared state is static and guarded by the class monitor, and clear resets
 * it.
 */
package net.calnotix.legacy.texture;

import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.render.RendererStats;

public final class LightmapMirrorRegistry {
    public static final int WIDTH = 16;
    public static final int HEIGHT = 16;
    private static final int GL_TEXTURE_2D = 3553;

    /**
     * Insertion-ordered map from texture id to mirror. Putting an id again keeps its original
     * position, which matters only for eviction ties in trim.
     */
    private static final Map<Integer, Candidate> CANDIDATES = new LinkedHashMap<>();
    /**
     * Rises only when a copy changes pixels, so it starts at 1 and stays monotonic until clear.
     */
    private static long generation;
    private static boolean announced;

    private LightmapMirrorRegistry() {
    }

    public static synchronized void allocate(int textureId, int target, int level, int width, int height, IntBuffer data) {
        if (!enabled() || target != GL_TEXTURE_2D || level != 0 || textureId <= 0 || width != WIDTH || height != HEIGHT) {
            return;
        }

        // A fresh Candidate replaces any earlier one for this id, so a reallocation resets its
        // update count. With data it starts at one update and needs one subImage more to qualify
        // for snapshots.
        Candidate candidate = new Candidate(textureId);
        CANDIDATES.put(textureId, candidate);
        if (data != null) {
            boolean changed = candidate.copy(data);
            candidate.updates++;
            if (changed) {
                candidate.generation = ++generation;
            } else {
                // Identical content keeps the old generation, so a caller already holding it sees
                // nothing new.
                RendererStats.get().lightmapDuplicateUpdate();
            }
        }
        trim();
    }

    public static synchronized void subImage(int textureId, int target, int level, int xOffset, int yOffset, int width, int height, IntBuffer data) {
        if (!enabled() || target != GL_TEXTURE_2D || level != 0 || textureId <= 0
                || xOffset != 0 || yOffset != 0 || width != WIDTH || height != HEIGHT || data == null) {
            return;
        }

        Candidate candidate = CANDIDATES.get(textureId);
        // A full-texture sub-image upload to an id that allocate never saw still starts a mirror
        // here.
        if (candidate == null) {
            candidate = new Candidate(textureId);
            CANDIDATES.put(textureId, candidate);
            trim();
        }
        boolean changed = candidate.copy(data);
        candidate.updates++;
        if (changed) {
            candidate.generation = ++generation;
        } else {
            RendererStats.get().lightmapDuplicateUpdate();
        }
        candidate.lastUpdateNanos = System.nanoTime();
        // The notice prints once, when any candidate first reaches two updates, the same threshold
        // snapshotLatest uses.
        if (candidate.updates >= 2 && !announced) {
            announced = true;
            System.out.println("[Vulcanizator] Minecraft dynamic 16x16 lightmap mirroring active");
        }
    }

    public static synchronized Snapshot snapshotLatest(long afterGeneration) {
        if (!enabled()) {
            return null;
        }

        // Pick the most recently updated candidate that has been updated repeatedly and is newer than the caller's copy.
        Candidate selected = null;
        for (Candidate candidate : CANDIDATES.values()) {
            // An afterGeneration of 0 accepts any candidate that has had a changed copy, because
            // generations start at 1.
            if (candidate.updates < 2 || candidate.generation <= afterGeneration) {
                continue;
            }
            if (selected == null || candidate.lastUpdateNanos > selected.lastUpdateNanos || candidate.lastUpdateNanos == selected.lastUpdateNanos && candidate.generation > selected.generation) {
                selected = candidate;
            }
        }
        return selected == null ? null : selected.snapshot(false);
    }

    /**
     * Needs no lock because it touches no shared state. Each call builds a new array of 16*16*4 =
     * 1024 bytes, all 255, with id 0, generation 0 and the fallback flag set.
     */
    public static Snapshot whiteFallback() {
        byte[] rgba = new byte[WIDTH * HEIGHT * 4];
        for (int i = 0; i < rgba.length; i++) {
            rgba[i] = (byte) 255;
        }
        return new Snapshot(0, WIDTH, HEIGHT, 0L, rgba, true);
    }

    public static synchronized int candidateCount() {
        return CANDIDATES.size();
    }

    public static synchronized void clear() {
        CANDIDATES.clear();
        generation = 0L;
        announced = false;
    }

    private static boolean enabled() {
        return LegacyConfig.get().isLightmapMirrorEnabled();
    }

    // Evict the least recently updated candidates beyond eight.
    private static void trim() {
        while (CANDIDATES.size() > 8) {
            Integer oldestId = null;
            long oldest = Long.MAX_VALUE;
            for (Map.Entry<Integer, Candidate> entry : CANDIDATES.entrySet()) {
                // With strict comparison, the earliest-inserted of several equal timestamps is the
                // one evicted.
                if (entry.getValue().lastUpdateNanos < oldest) {
                    oldest = entry.getValue().lastUpdateNanos;
                    oldestId = entry.getKey();
                }
            }
            if (oldestId == null) {
                return;
            }
            CANDIDATES.remove(oldestId);
        }
    }

    public static final class Snapshot {
        public final int textureId;
        public final int width;
        public final int height;
        public final long generation;
        public final byte[] rgba;
        public final boolean fallback;

        Snapshot(int textureId, int width, int height, long generation, byte[] rgba, boolean fallback) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
            this.generation = generation;
            this.rgba = rgba;
            this.fallback = fallback;
        }
    }

    private static final class Candidate {
        final int textureId;
        final int[] argb = new int[WIDTH * HEIGHT];
        int updates;
        boolean initialized;
        long generation;
        long lastUpdateNanos = System.nanoTime();

        Candidate(int textureId) {
            this.textureId = textureId;
        }

        // Copies the pixels and reports whether anything differed from the previous contents.
        boolean copy(IntBuffer data) {
            // The duplicate shares the pixel data but has its own position and limit, so the
            // caller's buffer position is not moved.
            IntBuffer duplicate = data.duplicate();
            int expected = WIDTH * HEIGHT;
            // A buffer already consumed by the upload is read again from its start.
            if (duplicate.remaining() < expected && duplicate.capacity() >= expected) {
                duplicate.position(0);
                duplicate.limit(expected);
            }
            int count = Math.min(expected, duplicate.remaining());
            int start = duplicate.position();
            // A first copy or a short buffer always counts as changed. With 200 ints available,
            // only argb[0..199] are refreshed and the rest keep their old values.
            boolean changed = !initialized || count != expected;
            for (int i = 0; i < count; i++) {
                // An absolute get relative to the start position leaves the duplicate's position
                // unchanged.
                int next = duplicate.get(start + i);
                if (!initialized || argb[i] != next) {
                    changed = true;
                }
                argb[i] = next;
            }
            initialized = true;
            return changed;
        }

        // Converts the ARGB ints into RGBA bytes.
        Snapshot snapshot(boolean fallback) {
            byte[] rgba = new byte[argb.length * 4];
            for (int i = 0; i < argb.length; i++) {
                int value = argb[i];
                int dst = i * 4;
                // Example: ARGB 0x80FF4020 becomes the bytes FF, 40, 20, 80, that is red, green,
                // blue, then alpha.
                rgba[dst] = (byte) ((value >>> 16) & 0xFF);
                rgba[dst + 1] = (byte) ((value >>> 8) & 0xFF);
                rgba[dst + 2] = (byte) (value & 0xFF);
                rgba[dst + 3] = (byte) ((value >>> 24) & 0xFF);
            }
            return new Snapshot(textureId, WIDTH, HEIGHT, generation, rgba, fallback);
        }
    }
}
