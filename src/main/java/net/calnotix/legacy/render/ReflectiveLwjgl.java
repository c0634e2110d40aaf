/*
 * Wraps LWJGL 2 display and OpenGL calls in Method handles that are resolved once in the
 * constructor, and uses them to read the back buffer into Frame objects. capture tries an
 * asynchronous ring of pixel-pack buffers first. Each call issues a readback into a free slot and
 * then maps the oldest slot filled by an earlier call, so a returned frame lags at least one call
 * behind and may be null. If any step of that path throws, the ring is destroyed, pboDisabled
 * latches, and later calls read synchronously into a reused direct buffer. Slot state persists
 * across calls, so an async Frame must be released before its slot can be reused.
 */
package net.calnotix.legacy.render;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.calnotix.legacy.config.LegacyConfig;

/**
 * Reflection facade for LWJGL 2.
 *
 * Every LWJGL call goes through reflection so that optional entry points
 * (GL15 buffers, GL32 sync objects, display modes) can be probed at runtime.
 */
final class ReflectiveLwjgl {
    /**
     * OpenGL enum values are kept as raw ints because the GL classes are only reached through
     * reflection.
     */
    private static final int GL_BACK = 0x405;
    private static final int GL_PACK_ALIGNMENT = 0xD05;
    private static final int GL_BGRA = 0x80E1;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_PIXEL_PACK_BUFFER = 0x88EB;
    private static final int GL_STREAM_READ = 0x88E1;
    private static final int GL_READ_ONLY = 0x88B8;
    private static final int GL_SYNC_GPU_COMMANDS_COMPLETE = 0x9117;
    private static final int GL_SYNC_FLUSH_COMMANDS_BIT = 0x00000001;
    private static final int GL_ALREADY_SIGNALED = 0x911A;
    private static final int GL_TIMEOUT_EXPIRED = 0x911B;
    private static final int GL_CONDITION_SATISFIED = 0x911C;
    private static final int GL_WAIT_FAILED = 0x911D;
    /**
     * Used as the blocking timeout in waitForSlot; read as an unsigned 64-bit value, -1L is the
     * largest possible timeout.
     */
    private static final long GL_TIMEOUT_IGNORED = -1L;

    /**
     * Handles fetched with getMethod or findReadPixelsBuffer are required, and a missing one makes
     * construction throw. Those fetched through the find helpers may stay null, and invoke throws
     * if a null handle is ever called.
     */
    private final Method displayUpdate;
    private final Method displayProcessMessages;
    private final Method displayGetWidth;
    private final Method displayGetHeight;
    private final Method displayGetTitle;
    private final Method displayGetDisplayMode;
    private final Method displayGetDesktopDisplayMode;
    private final Method glReadBuffer;
    private final Method glPixelStorei;
    private final Method glReadPixelsBuffer;
    private final Method glReadPixelsOffset;
    private final Method glGenBuffers;
    private final Method glDeleteBuffers;
    private final Method glBindBuffer;
    private final Method glBufferData;
    private final Method glMapBuffer;
    private final Method glUnmapBuffer;
    private final Method glFenceSync;
    private final Method glClientWaitSync;
    private final Method glDeleteSync;
    private final Method memoryGetAddress;
    private final Method minecraftGetInstance;
    private final Field minecraftGameSettings;
    private final Field gameSettingsVsync;
    private final Field minecraftWorld;

    /**
     * Direct buffer reused by every synchronous capture. It is reallocated only when a frame needs
     * more than synchronousCapacity bytes, so after the window shrinks the larger buffer is kept.
     */
    private ByteBuffer synchronousReadback;
    private int synchronousCapacity;

    /**
     * The ring is rebuilt whenever its size or the frame dimensions change; pboCapacity, pboWidth
     * and pboHeight record what it was last built for.
     */
    private CaptureSlot[] captureSlots;
    private int pboCapacity;
    private int pboWidth;
    private int pboHeight;
    /**
     * Counter incremented once per issued readback. A slot whose sequence equals it was issued
     * during the current call, so it is not yet eligible for mapping.
     */
    private long captureSequence;
    /**
     * Set after any async failure and never cleared in this class, so the synchronous path is used
     * from then on.
     */
    private boolean pboDisabled;
    private boolean pboAnnounced;
    /**
     * Holds the captureMode of the last non-null frame and is reported by captureBackend.
     */
    private String lastCaptureMode = "not-yet-captured";

    static ReflectiveLwjgl load() throws Exception {
        return new ReflectiveLwjgl();
    }

    /**
     * Display, GL11 and MemoryUtil must load; GL15 and GL32 may be absent. When they are, tryClass
     * returns null and every helper that receives a null class returns null instead of throwing.
     */
    private ReflectiveLwjgl() throws Exception {
        ClassLoader loader = ReflectiveLwjgl.class.getClassLoader();
        Class<?> display = Class.forName("org.lwjgl.opengl.Display", true, loader);
        Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", true, loader);
        Class<?> gl15 = tryClass(loader, "org.lwjgl.opengl.GL15");
        Class<?> gl32 = tryClass(loader, "org.lwjgl.opengl.GL32");
        Class<?> memoryUtil = Class.forName("org.lwjgl.MemoryUtil", true, loader);
        displayUpdate = display.getMethod("update");
        displayProcessMessages = display.getMethod("processMessages");
        displayGetWidth = display.getMethod("getWidth");
        displayGetHeight = display.getMethod("getHeight");
        displayGetTitle = display.getMethod("getTitle");
        displayGetDisplayMode = findOptional(display, "getDisplayMode");
        displayGetDesktopDisplayMode = findOptional(display, "getDesktopDisplayMode");
        glReadBuffer = gl11.getMethod("glReadBuffer", int.class);
        glPixelStorei = gl11.getMethod("glPixelStorei", int.class, int.class);
        glReadPixelsBuffer = findReadPixelsBuffer(gl11);
        glReadPixelsOffset = findReadPixelsOffset(gl11);
        glGenBuffers = findOptional(gl15, "glGenBuffers");
        glDeleteBuffers = findOptional(gl15, "glDeleteBuffers", int.class);
        glBindBuffer = findOptional(gl15, "glBindBuffer", int.class, int.class);
        glBufferData = findBufferData(gl15);
        glMapBuffer = findMapBuffer(gl15);
        glUnmapBuffer = findOptional(gl15, "glUnmapBuffer", int.class);
        glFenceSync = findSyncMethod(gl32, "glFenceSync", 2);
        glClientWaitSync = findSyncMethod(gl32, "glClientWaitSync", 3);
        glDeleteSync = findSyncMethod(gl32, "glDeleteSync", 1);
        memoryGetAddress = findGetAddress(memoryUtil);
        Method instanceMethod = null;
        Field gameSettingsField = null;
        Field vsyncField = null;
        Field worldField = null;
        // Each pair of names is tried in order, first name before second. Any throwable, including
        // a missing class, leaves the remaining probe fields null.
        try {
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", true, loader);
            instanceMethod = findOptional(minecraft, "getMinecraft");
            if (instanceMethod == null) instanceMethod = findOptional(minecraft, "func_71410_x");
            gameSettingsField = findField(minecraft, "gameSettings", "field_71474_y");
            worldField = findField(minecraft, "world", "field_71441_e");
            if (gameSettingsField != null) {
                // The vsync field is looked up on the declared type of the settings field, not on
                // the runtime object.
                vsyncField = findField(gameSettingsField.getType(), "enableVsync", "field_74352_v");
            }
        } catch (Throwable ignored) {
            // Without the Minecraft classes the world and vsync probes stay disabled.
        }
        this.minecraftGetInstance = instanceMethod;
        this.minecraftGameSettings = gameSettingsField;
        this.gameSettingsVsync = vsyncField;
        this.minecraftWorld = worldField;
    }

    /**
     * Unboxes the reflected result, so a null return from LWJGL would throw NullPointerException
     * here.
     */
    int width() throws Exception { return ((Integer) invoke(displayGetWidth)).intValue(); }
    int height() throws Exception { return ((Integer) invoke(displayGetHeight)).intValue(); }

    String title() throws Exception {
        Object value = invoke(displayGetTitle);
        // A null title maps to a fixed default string instead of the text "null".
        return value == null ? "Minecraft 1.12.2" : String.valueOf(value);
    }

    boolean supportsMinecraftWorldProbe() {
        return minecraftGetInstance != null && minecraftWorld != null;
    }

    /**
     * The system property wins when it is set. A missing probe counts as loaded (true), while a
     * failing reflective call or a null instance counts as not loaded.
     */
    boolean minecraftWorldLoaded() {
        String override = System.getProperty("vulcanizator.test.worldLoaded");
        if (override != null) return Boolean.parseBoolean(override.trim());
        if (minecraftGetInstance == null || minecraftWorld == null) return true;
        try {
            Object mc = minecraftGetInstance.invoke(null);
            return mc != null && minecraftWorld.get(mc) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tri-state result: null means unknown, which covers a missing probe, a null instance or
     * settings object, or any exception. The override yields true only for case-insensitive "true"
     * and false for any other text.
     */
    Boolean minecraftVsyncEnabled() {
        String override = System.getProperty("vulcanizator.test.minecraftVsync");
        if (override != null) return Boolean.valueOf(Boolean.parseBoolean(override.trim()));
        if (minecraftGetInstance == null || minecraftGameSettings == null || gameSettingsVsync == null) return null;
        try {
            Object mc = minecraftGetInstance.invoke(null);
            if (mc == null) return null;
            Object settings = minecraftGameSettings.get(mc);
            if (settings == null) return null;
            return Boolean.valueOf(gameSettingsVsync.getBoolean(settings));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sources are tried in order: a parsable override, the active display mode, the desktop mode,
     * then 60. Unparsable override text is ignored, but a parsable one is returned after
     * normalizing even when that gives 0. For example, "59" returns 60 and "20" returns 0.
     */
    int refreshRateHz() {
        String override = System.getProperty("vulcanizator.test.refreshRate");
        if (override != null) {
            try { return normalizeRefreshRate(Integer.parseInt(override.trim())); }
            catch (NumberFormatException ignored) {}
        }
        int active = frequencyFromDisplayMode(displayGetDisplayMode);
        if (active > 0) return active;
        int desktop = frequencyFromDisplayMode(displayGetDesktopDisplayMode);
        return desktop > 0 ? desktop : 60;
    }

    /**
     * Calls getFrequency on whatever mode object the getter returns. A null getter, a null mode, a
     * non-Number value or any exception yields 0, which refreshRateHz reads as "try the next
     * source".
     */
    private int frequencyFromDisplayMode(Method getter) {
        if (getter == null) return 0;
        try {
            Object mode = invoke(getter);
            if (mode == null) return 0;
            Object value = mode.getClass().getMethod("getFrequency").invoke(mode);
            return normalizeRefreshRate(value instanceof Number ? ((Number) value).intValue() : 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Values outside 30..1000 become 0. Rates one below a common rate are rounded up, so 59
     * becomes 60 and 143 becomes 144. Any other in-range value, such as 75, passes unchanged.
     */
    private static int normalizeRefreshRate(int value) {
        if (value < 30 || value > 1000) return 0;
        if (value == 59) return 60;
        if (value == 119) return 120;
        if (value == 143) return 144;
        if (value == 164) return 165;
        if (value == 239) return 240;
        return value;
    }

    void updateOpenGl() throws Exception { invoke(displayUpdate); }
    void processMessages() throws Exception { invoke(displayProcessMessages); }

    /**
     * May return null while the async path is active and no earlier readback is ready; the
     * synchronous path returns a frame or throws. An exception from the async path is caught here,
     * and the same call then falls through to a synchronous read.
     */
    Frame capture(boolean fastPath) throws Exception {
        LegacyConfig cfg = LegacyConfig.get();
        if (cfg.isAsyncPboCaptureEnabled() && !pboDisabled && pboSupported()) {
            try {
                Frame pbo = captureAsyncPbo(fastPath, cfg);
                if (!pboAnnounced) {
                    pboAnnounced = true;
                    System.out.println("[Vulcanizator] Asynchronous OpenGL PBO capture ring active ("
                        + cfg.getCaptureRingSize() + " buffers, nonBlocking="
                        + cfg.isNonBlockingReadbackEnabled() + ")");
                }
                // A null result leaves lastCaptureMode unchanged.
                if (pbo != null) lastCaptureMode = pbo.captureMode;
                return pbo;
            } catch (Throwable error) {
                // Disabling first means later calls skip the async branch. destroyCaptureSlots
                // catches its own errors, so this handler only logs.
                pboDisabled = true;
                destroyCaptureSlots();
                System.err.println("[Vulcanizator] Async PBO capture disabled; using sync direct readback: " + error);
            }
        }
        Frame frame = captureSynchronous(fastPath);
        lastCaptureMode = frame.captureMode;
        return frame;
    }

    String captureBackend() {
        return lastCaptureMode;
    }

    /**
     * Issues this call's readback before looking for one to map. findOldestReadySlot then skips
     * the new slot because its sequence equals captureSequence. Example with three slots and no
     * fences: call 1 issues sequence 1 and returns null; call 2 issues 2, but 2 - 1 < 2, so it
     * also returns null; call 3 issues 3 and maps sequence 1.
     */
    private Frame captureAsyncPbo(boolean fastPath, LegacyConfig cfg) throws Exception {
        final int width = width();
        final int height = height();
        final int size = checkedByteCount(width, height);
        ensureCaptureSlots(width, height, size, cfg.getCaptureRingSize());
        CaptureSlot target = findWritableSlot(cfg.isNonBlockingReadbackEnabled());
        // A null target means the ring is full. No readback is issued this call, but an older slot
        // can still be mapped below.
        if (target != null) issueReadback(target, width, height, size, fastPath);

        final CaptureSlot ready = findOldestReadySlot(cfg.isNonBlockingReadbackEnabled());
        if (ready == null) {
            RendererStats.get().readbackSkipped();
            return null;
        }
        bindPbo(ready.bufferId);
        // The buffer must stay bound while glMapBuffer runs, and it is unbound on every exit path
        // below.
        ByteBuffer mapped = mapPbo(size);
        if (mapped == null) {
            bindPbo(0);
            throw new IllegalStateException("glMapBuffer returned NULL for PBO capture");
        }
        // clear resets the position to 0, and the limit then exposes exactly size bytes even if
        // the mapping is larger.
        mapped.clear();
        mapped.limit(size);
        final long address = bufferAddress(mapped);
        // Unmaps before throwing so the buffer is not left mapped; capture then catches the
        // exception and destroys the ring.
        if (address == 0L) {
            unmapBoundPbo();
            bindPbo(0);
            throw new IllegalStateException("LWJGL MemoryUtil returned a NULL PBO address");
        }
        // Marked mapped only after both checks pass. The slot also stays pending, so neither slot
        // finder picks it until the frame is released.
        ready.mapped = true;
        // Unbinding leaves the mapping in place; releaseSlot rebinds the buffer to unmap it.
        bindPbo(0);
        // The address points into the GL mapping and is valid only until release. rgba comes from
        // the slot, which holds the fastPath value of the call that issued the readback and may
        // differ from this call's.
        return new Frame(width, height, address, null, size, true, ready.rgba, "ASYNC_PBO", new ReleaseAction() {
            @Override public void release() throws Exception { releaseSlot(ready); }
        });
    }

    private Frame captureSynchronous(boolean fastPath) throws Exception {
        int width = width();
        int height = height();
        // Throws for sizes outside 1..16384 before any buffer is touched.
        int size = checkedByteCount(width, height);
        if (synchronousReadback == null || size > synchronousCapacity) {
            synchronousReadback = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            synchronousCapacity = size;
        }
        synchronousReadback.clear();
        // Reads the back buffer with pack alignment 1, so rows carry no padding and size =
        // width*height*4 holds exactly.
        invoke(glReadBuffer, GL_BACK);
        invoke(glPixelStorei, GL_PACK_ALIGNMENT, 1);
        // fastPath picks RGBA, otherwise BGRA; the Frame's rgba flag carries the same choice.
        invoke(glReadPixelsBuffer, 0, 0, width, height, fastPath ? GL_RGBA : GL_BGRA, GL_UNSIGNED_BYTE, synchronousReadback);
        // Resets position and limit to the pixel region, because a reused buffer may be larger
        // than size.
        synchronousReadback.position(0);
        synchronousReadback.limit(size);

        // Prefer the direct buffer's native address; fall back to a heap copy when it is unavailable.
        long nativeAddress = 0L;
        if (memoryGetAddress != null) {
            try { nativeAddress = bufferAddress(synchronousReadback); }
            catch (Throwable error) {
                System.err.println("[Vulcanizator] Direct-buffer address unavailable; using safe heap upload: " + error);
            }
        }
        // This frame aliases synchronousReadback, so the next synchronous capture overwrites its
        // pixels. It needs no release action.
        if (nativeAddress != 0L) {
            return new Frame(width, height, nativeAddress, null, size, true, fastPath, "SYNC_DIRECT", null);
        }
        // The heap fallback copies exactly size bytes through a duplicate, leaving the shared
        // buffer's position and limit untouched.
        byte[] copy = new byte[size];
        ByteBuffer view = synchronousReadback.duplicate();
        view.position(0);
        view.limit(size);
        view.get(copy);
        return new Frame(width, height, 0L, copy, size, true, fastPath, "SYNC_HEAP_FALLBACK", null);
    }

    /**
     * The ring is reused only when the slot count and dimensions match and capacity covers size.
     * Any change destroys every slot, mapped or in flight, and allocates ringSize new buffers of
     * exactly size bytes.
     */
    private void ensureCaptureSlots(int width, int height, int size, int ringSize) throws Exception {
        if (captureSlots != null && captureSlots.length == ringSize
            && pboCapacity >= size && pboWidth == width && pboHeight == height) return;
        destroyCaptureSlots();
        captureSlots = new CaptureSlot[ringSize];
        for (int i = 0; i < ringSize; i++) {
            CaptureSlot slot = new CaptureSlot();
            slot.bufferId = ((Integer) invoke(glGenBuffers)).intValue();
            // An exception here leaves later array entries null; destroyCaptureSlots skips them
            // when capture cleans up.
            if (slot.bufferId == 0) throw new IllegalStateException("glGenBuffers returned 0");
            bindPbo(slot.bufferId);
            // Allocates storage only, with no initial data; the explicit long cast matches
            // glBufferData's long size parameter.
            invoke(glBufferData, GL_PIXEL_PACK_BUFFER, (long) size, GL_STREAM_READ);
            captureSlots[i] = slot;
        }
        bindPbo(0);
        pboCapacity = size;
        pboWidth = width;
        pboHeight = height;
    }

    /**
     * Returns the first idle slot. Failing that, it takes the oldest unmapped pending slot once
     * waitForSlot says its readback has finished, and discards that unread result so the slot can
     * be reused. Mapped slots are never chosen. When nothing qualifies, the ring-full event is
     * counted and null is returned.
     */
    private CaptureSlot findWritableSlot(boolean nonBlocking) throws Exception {
        CaptureSlot oldest = null;
        for (CaptureSlot slot : captureSlots) {
            if (!slot.pending && !slot.mapped) return slot;
            if (!slot.mapped && (oldest == null || slot.sequence < oldest.sequence)) oldest = slot;
        }
        if (oldest != null && waitForSlot(oldest, nonBlocking)) {
            discardSlot(oldest);
            return oldest;
        }
        RendererStats.get().pboRingFull();
        return null;
    }

    /**
     * Only readbacks issued before the current call qualify. Only the single oldest candidate is
     * checked, so when it is not ready, newer ones are not tried.
     */
    private CaptureSlot findOldestReadySlot(boolean nonBlocking) throws Exception {
        CaptureSlot oldest = null;
        for (CaptureSlot slot : captureSlots) {
            if (slot.pending && !slot.mapped && slot.sequence < captureSequence) {
                if (oldest == null || slot.sequence < oldest.sequence) oldest = slot;
            }
        }
        if (oldest != null && waitForSlot(oldest, nonBlocking)) return oldest;
        return null;
    }

    /**
     * With a pixel-pack buffer bound, glReadPixels takes its last argument as a byte offset into
     * that buffer. Here 0L writes from the start of the buffer, and the call does not need to wait
     * for the pixels.
     */
    private void issueReadback(CaptureSlot slot, int width, int height, int size, boolean fastPath) throws Exception {
        if (slot.pending || slot.mapped) throw new IllegalStateException("Attempted to overwrite an in-flight PBO slot");
        bindPbo(slot.bufferId);
        invoke(glReadBuffer, GL_BACK);
        invoke(glPixelStorei, GL_PACK_ALIGNMENT, 1);
        invoke(glReadPixelsOffset, 0, 0, width, height, fastPath ? GL_RGBA : GL_BGRA, GL_UNSIGNED_BYTE, 0L);
        // A fence is created only when sync is enabled and the GL32 entry point exists; otherwise
        // waitForSlot falls back to sequence distance.
        slot.sync = LegacyConfig.get().isGlSyncEnabled() && glFenceSync != null
            ? invoke(glFenceSync, GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
            : null;
        slot.pending = true;
        // Pre-increment makes the first sequence 1, so 0 can mark an idle slot, as discardSlot
        // sets it.
        slot.sequence = ++captureSequence;
        slot.length = size;
        slot.rgba = fastPath;
        bindPbo(0);
        RendererStats.get().pboReadbackIssued();
    }

    /**
     * An idle slot is ready at once. With a fence, non-blocking mode polls with a zero timeout and
     * no flush, while blocking mode flushes and waits as long as it takes. A signaled result means
     * ready, a timeout or unknown result means not ready, and GL_WAIT_FAILED throws. The fence is
     * bypassed when sync is disabled after it was created.
     */
    private boolean waitForSlot(CaptureSlot slot, boolean nonBlocking) throws Exception {
        if (!slot.pending) return true;
        if (slot.sync != null && glClientWaitSync != null && LegacyConfig.get().isGlSyncEnabled()) {
            long timeout = nonBlocking ? 0L : GL_TIMEOUT_IGNORED;
            int flags = nonBlocking ? 0 : GL_SYNC_FLUSH_COMMANDS_BIT;
            int result = (Integer) invoke(glClientWaitSync, slot.sync, flags, timeout);
            if (result == GL_ALREADY_SIGNALED || result == GL_CONDITION_SATISFIED) return true;
            if (result == GL_TIMEOUT_EXPIRED) return false;
            if (result == GL_WAIT_FAILED) throw new IllegalStateException("glClientWaitSync returned GL_WAIT_FAILED");
            return false;
        }
        // Without a fence, a slot counts as ready once enough newer readbacks have been issued.
        return captureSequence - slot.sequence >= Math.max(1, captureSlots.length - 1);
    }

    /**
     * Returns at once unless the slot is mapped. The buffer must be bound to unmap it. If
     * unmapping throws, mapped stays true and Frame.release only logs the error.
     */
    private void releaseSlot(CaptureSlot slot) throws Exception {
        if (!slot.mapped) return;
        bindPbo(slot.bufferId);
        unmapBoundPbo();
        bindPbo(0);
        slot.mapped = false;
        discardSlot(slot);
    }

    /**
     * Deletes the fence and returns the slot to idle. bufferId and mapped are left alone, so the
     * GL buffer is kept for reuse.
     */
    private void discardSlot(CaptureSlot slot) throws Exception {
        if (slot.sync != null && glDeleteSync != null) invoke(glDeleteSync, slot.sync);
        slot.sync = null;
        slot.pending = false;
        slot.sequence = 0L;
        slot.length = 0;
    }

    /**
     * Best-effort teardown: a failure on one slot is swallowed and the loop continues. The fields
     * are cleared afterwards, so the next ensureCaptureSlots call rebuilds the ring.
     */
    private void destroyCaptureSlots() {
        if (captureSlots == null) return;
        for (CaptureSlot slot : captureSlots) {
            if (slot == null) continue;
            try {
                if (slot.mapped) { bindPbo(slot.bufferId); unmapBoundPbo(); }
                if (slot.sync != null && glDeleteSync != null) invoke(glDeleteSync, slot.sync);
                if (slot.bufferId != 0) invoke(glDeleteBuffers, slot.bufferId);
            } catch (Throwable ignored) {}
        }
        try { bindPbo(0); } catch (Throwable ignored) {}
        captureSlots = null;
        pboCapacity = 0;
        pboWidth = 0;
        pboHeight = 0;
    }

    /**
     * Fence functions are not required here because waitForSlot falls back to sequence distance
     * when they are missing.
     */
    private boolean pboSupported() {
        return glReadPixelsOffset != null && glGenBuffers != null && glDeleteBuffers != null
            && glBindBuffer != null && glBufferData != null && glMapBuffer != null && glUnmapBuffer != null
            && memoryGetAddress != null;
    }

    private void bindPbo(int id) throws Exception { invoke(glBindBuffer, GL_PIXEL_PACK_BUFFER, id); }

    /**
     * Picks the argument list by arity, matching the two shapes findMapBuffer accepts, and passes
     * null as the old buffer.
     */
    private ByteBuffer mapPbo(int size) throws Exception {
        Class<?>[] p = glMapBuffer.getParameterTypes();
        Object result;
        if (p.length == 4) result = invoke(glMapBuffer, GL_PIXEL_PACK_BUFFER, GL_READ_ONLY, (long) size, null);
        else if (p.length == 3) result = invoke(glMapBuffer, GL_PIXEL_PACK_BUFFER, GL_READ_ONLY, null);
        else throw new IllegalStateException("Unsupported glMapBuffer signature");
        return (ByteBuffer) result;
    }

    /**
     * Only an explicit false result throws; any other return value is accepted.
     */
    private void unmapBoundPbo() throws Exception {
        Object ok = invoke(glUnmapBuffer, GL_PIXEL_PACK_BUFFER);
        if (ok instanceof Boolean && !((Boolean) ok).booleanValue()) {
            throw new IllegalStateException("glUnmapBuffer reported corrupted PBO data");
        }
    }

    private long bufferAddress(ByteBuffer buffer) throws Exception {
        return ((Long) invoke(memoryGetAddress, buffer)).longValue();
    }

    /**
     * Each side must be 1..16384, and the product is computed in long. Example: 1920x1080 gives
     * 1920*1080*4 = 8294400 bytes.
     */
    private static int checkedByteCount(int width, int height) {
        if (width <= 0 || height <= 0 || width > 16384 || height > 16384) {
            throw new IllegalStateException("Invalid Minecraft framebuffer size " + width + "x" + height);
        }
        long size = (long) width * (long) height * 4L;
        if (size > Integer.MAX_VALUE) throw new IllegalStateException("Minecraft framebuffer is too large");
        return (int) size;
    }

    private static Class<?> tryClass(ClassLoader loader, String name) {
        try { return Class.forName(name, true, loader); } catch (Throwable ignored) { return null; }
    }

    /**
     * A null class, such as an absent GL15 or GL32, yields null instead of an exception.
     */
    private static Method findOptional(Class<?> type, String name, Class<?>... parameters) {
        if (type == null) return null;
        try { return type.getMethod(name, parameters); } catch (Throwable ignored) { return null; }
    }

    /**
     * Required: the first 7-argument glReadPixels whose last parameter is ByteBuffer or a subtype.
     * Without it the constructor throws.
     */
    private static Method findReadPixelsBuffer(Class<?> type) {
        for (Method method : type.getMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if ("glReadPixels".equals(method.getName()) && p.length == 7
                && ByteBuffer.class.isAssignableFrom(p[6])) return method;
        }
        throw new IllegalStateException("LWJGL 2 ByteBuffer glReadPixels overload was not found");
    }

    /**
     * Tries public fields, including inherited ones, and then fields declared on the type itself.
     * setAccessible lets private declared fields be read.
     */
    private static Field findField(Class<?> type, String... names) {
        if (type == null) return null;
        for (String name : names) {
            try {
                Field field = type.getField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {}
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * The overload whose last argument is a long offset; null here makes pboSupported false.
     */
    private static Method findReadPixelsOffset(Class<?> type) {
        for (Method method : type.getMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if ("glReadPixels".equals(method.getName()) && p.length == 7 && p[6] == long.class) return method;
        }
        return null;
    }

    private static Method findBufferData(Class<?> type) {
        if (type == null) return null;
        for (Method method : type.getMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if ("glBufferData".equals(method.getName()) && p.length == 3
                && p[0] == int.class && p[1] == long.class && p[2] == int.class) return method;
        }
        return null;
    }

    /**
     * The sized 4-argument form returns as soon as it is seen. The 3-argument form is kept only as
     * a fallback, and a later match replaces an earlier one.
     */
    private static Method findMapBuffer(Class<?> type) {
        if (type == null) return null;
        Method unsized = null;      // glMapBuffer(target, access, old) without a size argument
        for (Method method : type.getMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if (!"glMapBuffer".equals(method.getName()) || !ByteBuffer.class.isAssignableFrom(method.getReturnType())) continue;
            // glMapBuffer(target, access, size, old) is preferred
            if (p.length == 4 && p[0] == int.class && p[1] == int.class && p[2] == long.class
                && ByteBuffer.class.isAssignableFrom(p[3])) return method;
            if (p.length == 3 && p[0] == int.class && p[1] == int.class
                && ByteBuffer.class.isAssignableFrom(p[2])) unsized = method;
        }
        return unsized;
    }

    /**
     * Matches by name and arity, then checks per name. glFenceSync needs (int, int).
     * glClientWaitSync needs an int and a long after its first parameter and must return int; that
     * first parameter is left unchecked because it takes the object glFenceSync returns. Any
     * single-parameter glDeleteSync is accepted.
     */
    private static Method findSyncMethod(Class<?> type, String name, int arity) {
        if (type == null) return null;
        for (Method method : type.getMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if (!name.equals(method.getName()) || p.length != arity) continue;
            if ("glFenceSync".equals(name) && p[0] == int.class && p[1] == int.class) return method;
            if ("glClientWaitSync".equals(name) && p[1] == int.class && p[2] == long.class && method.getReturnType() == int.class)
                return method;
            if ("glDeleteSync".equals(name)) return method;
        }
        return null;
    }

    /**
     * Prefers an exact static getAddress(ByteBuffer) returning long. Otherwise it scans for a
     * static one-argument getAddress returning long whose parameter accepts a ByteBuffer: a Buffer
     * parameter returns at once, and any other supertype is kept as a fallback.
     */
    private static Method findGetAddress(Class<?> memoryUtil) {
        try {
            Method exact = memoryUtil.getMethod("getAddress", ByteBuffer.class);
            if (Modifier.isStatic(exact.getModifiers()) && exact.getReturnType() == long.class) return exact;
        } catch (NoSuchMethodException ignored) {}
        Method fallback = null;
        for (Method method : memoryUtil.getMethods()) {
            Class<?>[] p = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || !"getAddress".equals(method.getName())
                || method.getReturnType() != long.class || p.length != 1) continue;
            Class<?> accepted = p[0];
            if (accepted.isAssignableFrom(ByteBuffer.class)) {
                if (accepted == Buffer.class) return method;
                fallback = method;
            }
        }
        if (fallback != null) return fallback;
        return null;
    }

    /**
     * Every handle is static, so the receiver is null. InvocationTargetException is unwrapped, so
     * callers see the exception LWJGL threw itself.
     */
    private static Object invoke(Method method, Object... arguments) throws Exception {
        if (method == null) throw new IllegalStateException("Required LWJGL method is unavailable");
        Object[] bound = coerceArguments(method.getParameterTypes(), arguments);
        try { return method.invoke(null, bound); }
        catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("LWJGL reflection mismatch for "
                + method.toGenericString() + ": " + error.getMessage(), error);
        }
        catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /**
     * Counts that differ return the arguments untouched, and Method.invoke then reports the
     * mismatch. Otherwise a copy is made, and each boxed number bound to a primitive parameter is
     * converted to that primitive's wrapper. For example, Long 3 for an int parameter becomes
     * Integer 3, a narrowing that Method.invoke rejects. Nulls and non-numbers pass through
     * unchanged.
     */
    private static Object[] coerceArguments(Class<?>[] parameterTypes, Object[] arguments) {
        if (parameterTypes.length != arguments.length) return arguments;
        Object[] bound = arguments.clone();
        for (int i = 0; i < bound.length; i++) {
            Object value = bound[i];
            Class<?> target = parameterTypes[i];
            if (value == null || target.isInstance(value) || !(value instanceof Number) || !target.isPrimitive()) continue;
            Number number = (Number) value;
            if (target == Integer.TYPE) bound[i] = Integer.valueOf(number.intValue());
            else if (target == Long.TYPE) bound[i] = Long.valueOf(number.longValue());
            else if (target == Float.TYPE) bound[i] = Float.valueOf(number.floatValue());
            else if (target == Double.TYPE) bound[i] = Double.valueOf(number.doubleValue());
            else if (target == Short.TYPE) bound[i] = Short.valueOf(number.shortValue());
            else if (target == Byte.TYPE) bound[i] = Byte.valueOf(number.byteValue());
        }
        return bound;
    }

    /**
     * Pixels are either at nativeAddress or in heapPixels, never both, and span length bytes.
     * Every frame built in this class passes bottomUp as true, matching glReadPixels'
     * bottom-row-first order.
     */
    static final class Frame {
        final int width;
        final int height;
        final long nativeAddress;
        final byte[] heapPixels;
        final int length;
        final boolean bottomUp;
        final boolean rgba;
        final String captureMode;
        private final ReleaseAction releaseAction;
        private boolean released;

        Frame(int width, int height, long nativeAddress, byte[] heapPixels, int length,
              boolean bottomUp, boolean rgba, String captureMode, ReleaseAction releaseAction) {
            this.width = width;
            this.height = height;
            this.nativeAddress = nativeAddress;
            this.heapPixels = heapPixels;
            this.length = length;
            this.bottomUp = bottomUp;
            this.rgba = rgba;
            this.captureMode = captureMode;
            this.releaseAction = releaseAction;
        }

        boolean isNative() { return nativeAddress != 0L; }

        /**
         * Runs the action at most once, and failures are logged rather than thrown. Synchronous
         * frames have no action, so this only marks them released.
         */
        void release() {
            if (released) return;
            released = true;
            if (releaseAction != null) {
                try { releaseAction.release(); }
                catch (Throwable error) {
                    System.err.println("[Vulcanizator] Could not release capture frame: " + error);
                }
            }
        }
    }

    /**
     * A slot is idle when neither pending nor mapped, in flight when pending, and held by a Frame
     * when both pending and mapped. An idle slot has sequence 0.
     */
    private static final class CaptureSlot {
        int bufferId;
        /**
         * Whatever glFenceSync returned, passed back unchanged to glClientWaitSync and
         * glDeleteSync; null means no fence.
         */
        Object sync;
        long sequence;
        int length;
        boolean rgba;
        boolean pending;
        boolean mapped;
    }

    /**
     * Called through Frame.release to return an async slot to the ring.
     */
    interface ReleaseAction {
        void release() throws Exception;
    }
}
