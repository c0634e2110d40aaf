/*
 * Boots a Vulkan instance and device through reflective JNA calls, checks that they work, then
 * drives a presenter that shows captured game frames in a target window. initialize builds a
 * Context (instance, chosen physical device, logical device, one graphics queue). It runs a GPU
 * buffer-fill readback test and, when a helper surface exists, a one-frame swapchain
 * clear-and-present. It then drops that surface and helper window but keeps the device. Every
 * present method goes through prepareMinecraftPresenter, which builds a VulkanFramePresenter on
 * the shared Context when none exists and waits 50 ms after failures whose messages look
 * transient. All state is static and every public static method is synchronized on the class, so
 * frame calls, V-Sync changes and shutdown never overlap.
 */
package net.calnotix.legacy.vulkan;

import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.terrain.TerrainFrameData;
import net.calnotix.legacy.terrain.TerrainMeshRegistry;

public final class JnaVulkanBridge {
    /**
     * Return code that check requires; any other value becomes a VulkanCallException carrying the
     * raw number.
     */
    private static final int VK_SUCCESS = 0;

    /**
     * sType values written at byte offset 0 of each hand-built struct, so the driver can tell
     * which struct a raw pointer refers to.
     */
    private static final int VK_STRUCTURE_TYPE_APPLICATION_INFO = 0;
    private static final int VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO = 1;
    private static final int VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO = 2;
    private static final int VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO = 3;
    private static final int VK_STRUCTURE_TYPE_SUBMIT_INFO = 4;
    private static final int VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO = 5;
    private static final int VK_STRUCTURE_TYPE_FENCE_CREATE_INFO = 8;
    private static final int VK_STRUCTURE_TYPE_SEMAPHORE_CREATE_INFO = 9;
    private static final int VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO = 12;
    private static final int VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO = 39;
    private static final int VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO = 40;
    private static final int VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO = 42;
    private static final int VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER = 45;
    /**
     * Extension-range sType values; these structs are only valid when the matching KHR extension
     * was enabled at instance or device creation.
     */
    private static final int VK_STRUCTURE_TYPE_SWAPCHAIN_CREATE_INFO_KHR = 1000001000;
    private static final int VK_STRUCTURE_TYPE_PRESENT_INFO_KHR = 1000001001;

    /**
     * Only used for the helper-window surface, which createContext builds on the path where the
     * win32 surface extension is enabled.
     */
    private static final int VK_STRUCTURE_TYPE_WIN32_SURFACE_CREATE_INFO_KHR = 1000009000;

    /**
     * Flag and enum values passed straight into native calls; the flag constants are combined with
     * bitwise OR or tested with AND.
     */
    private static final int VK_QUEUE_GRAPHICS_BIT = 0x00000001;
    private static final int VK_BUFFER_USAGE_TRANSFER_DST_BIT = 0x00000002;
    private static final int VK_SHARING_MODE_EXCLUSIVE = 0;
    private static final int VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT = 0x00000002;
    private static final int VK_MEMORY_PROPERTY_HOST_COHERENT_BIT = 0x00000004;
    private static final int VK_COMMAND_BUFFER_LEVEL_PRIMARY = 0;
    private static final int VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT = 0x00000001;
    private static final int VK_IMAGE_USAGE_TRANSFER_DST_BIT = 0x00000002;
    private static final int VK_ACCESS_TRANSFER_WRITE_BIT = 0x00001000;
    private static final int VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT = 0x00000001;
    private static final int VK_PIPELINE_STAGE_TRANSFER_BIT = 0x00001000;
    private static final int VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT = 0x00002000;
    private static final int VK_IMAGE_ASPECT_COLOR_BIT = 0x00000001;
    private static final int VK_IMAGE_LAYOUT_UNDEFINED = 0;
    private static final int VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL = 7;
    private static final int VK_IMAGE_LAYOUT_PRESENT_SRC_KHR = 1000001002;
    /**
     * The swapchain self-test starts from FIFO and switches to MAILBOX only if the surface lists
     * it.
     */
    private static final int VK_PRESENT_MODE_MAILBOX_KHR = 1;
    private static final int VK_PRESENT_MODE_FIFO_KHR = 2;
    /**
     * Accepted alongside VK_SUCCESS by checkSuccessOrSuboptimal, so acquire and present go on when
     * the swapchain still works but no longer matches the surface exactly.
     */
    private static final int VK_SUBOPTIMAL_KHR = 1000001003;

    /**
     * Byte size of the self-test buffer; the same value is used for creation, mapping, zeroing and
     * the GPU fill, so those four steps always cover the same range.
     */
    private static final long TEST_BUFFER_SIZE = 4096L;
    /**
     * 32-bit word the GPU fill writes; the self-test passes only if the first word read back from
     * mapped memory equals it.
     */
    private static final int TEST_PATTERN = 324508639;

    /**
     * Set only after initialize fully succeeds; null before that, after a failed initialize and
     * after shutdown, which is what isReady tests.
     */
    private static Context context;
    /**
     * Cached outcome of the first initialize call, success or failure; once non-null, initialize
     * returns it without trying again.
     */
    private static VulkanBridgeResult result;
    /**
     * Built on demand by ensureMinecraftPresenter; null while waiting out a transient failure,
     * after a hard failure, after disable, and after a V-Sync change.
     */
    private static VulkanFramePresenter minecraftPresenter;
    /**
     * Read only when a new presenter is built; changing it through setMinecraftVsyncEnabled tears
     * down any live presenter so the next build picks up the new value.
     */
    private static boolean minecraftVsyncEnabled = true;
    /**
     * System.nanoTime deadline before which prepareMinecraftPresenter answers WAITING without
     * trying; 0 means no wait is pending.
     */
    private static long presenterRetryAfterNanos;
    /**
     * Retries since the last successful presenter build; reported in the recovery or start log
     * line, then reset.
     */
    private static int presenterWaitAttempts;
    /**
     * Keeps the waiting message to one per waiting episode; cleared on success, disable or a
     * V-Sync rebuild.
     */
    private static boolean presenterWaitAnnounced;
    /**
     * Marks that the current waiting episode began during frame presentation rather than during
     * the first build; it picks which log line success prints and keeps the recovery count from
     * rising more than once per episode.
     */
    private static boolean presenterRecoveryPending;
    /**
     * Total recovery episodes since class load; nothing in this class resets it.
     */
    private static long presenterRecoveries;

    private JnaVulkanBridge() {
    }

    /**
     * Runs the full bootstrap once per process. createContext builds the device,
     * runCommandBufferSelfTest proves GPU work completes, and the swapchain test runs only when a
     * helper surface exists. Any Throwable from these steps is caught, the partial context is torn
     * down, and a failure result is cached. Because the cached result is returned on later calls,
     * a failed bootstrap is not retried, and calling initialize after shutdown does not rebuild
     * the context.
     */
    public static synchronized VulkanBridgeResult initialize() {
        // Placed before the cache check so every call, including ones that return the cached
        // result, sets the terrain runtime flag.
        TerrainMeshRegistry.setRuntimeEnabled(true);

        if (result != null) {
            return result;
        }

        long start = System.nanoTime();
        Context created = null;
        try {
            created = createContext();
            runCommandBufferSelfTest(created);

            boolean presented = false;
            String presentationSource = null;
            // The surface is non-zero only when createContext took the helper-window path, so on
            // other systems presented stays false and presentationSource stays null.
            if (created.surface != 0L) {
                runSwapchainPresentSelfTest(created);
                presented = true;
                presentationSource = "hidden-win32-surface";
            }

            // The helper surface and window were only needed for device selection and the
            // self-test; the kept context holds no surface after this, while instance, device and
            // queue stay alive.
            releaseSurfaceAndWindow(created);
            context = created;
            // Reached only on the first successful bootstrap, because later calls return the
            // cached result earlier, so at most one hook is added.
            registerShutdownHook();

            result = VulkanBridgeResult.success(
                created.deviceName,
                formatVersion(created.apiVersion),
                created.vendorId,
                created.deviceId,
                created.deviceType,
                created.queueFamilyIndex,
                presented,
                presentationSource,
                elapsedMs(start)
            );
        } catch (Throwable error) {
            // created is still null when createContext itself threw, since that method already
            // cleaned up before rethrowing; destroyContext returns at once on null.
            destroyContext(created);
            context = null;
            // The failure result keeps the original Throwable along with a coarse category string
            // from classifyFailure.
            result = VulkanBridgeResult.failure(
                classifyFailure(error),
                error,
                elapsedMs(start)
            );
        }
        return result;
    }

    /**
     * Needs both a live context and a cached result that reports success; after shutdown the
     * result is still cached but context is null, so this returns false.
     */
    public static synchronized boolean isReady() {
        return context != null && result != null && result.isInitialized();
    }

    /**
     * Outcome of trying to obtain a presenter: READY means minecraftPresenter is usable, WAITING
     * means a retry is scheduled or pending, FAILED means the bridge is not ready or a
     * non-transient error occurred.
     */
    public enum PresenterState {
        READY,
        WAITING,
        FAILED
    }

    /**
     * Per-frame outcome; the boolean present wrappers treat both PRESENTED and WAITING as true, so
     * only FAILED reads as false.
     */
    public enum FramePresentState {
        PRESENTED,
        WAITING,
        FAILED
    }

    /**
     * Checks run cheapest first: no bridge gives FAILED, an existing presenter gives READY, and an
     * unexpired retry deadline gives WAITING without touching the window. Only then is a build
     * attempted. Success clears all waiting state. A transient error schedules a 50 ms retry. Any
     * other error disables the presenter, but no flag blocks later attempts, so the next call
     * after the deadline tries a fresh build.
     */
    public static synchronized PresenterState prepareMinecraftPresenter(String windowTitle) {
        if (!isReady()) {
            return PresenterState.FAILED;
        }
        if (minecraftPresenter != null) {
            return PresenterState.READY;
        }
        // Example: a transient failure at time T sets the deadline to T + 50 ms; calls at T + 10
        // ms return WAITING, and the first call at or after T + 50 ms tries a build again.
        if (System.nanoTime() < presenterRetryAfterNanos) {
            return PresenterState.WAITING;
        }

        try {
            ensureMinecraftPresenter(windowTitle);
            // A success log appears only if a waiting message was announced first, so a presenter
            // that builds on the first try logs nothing here.
            if (presenterWaitAnnounced) {
                if (presenterRecoveryPending) {
                    System.out.println(
                        "[Vulcanizator] Vulkan overlay recovered after fullscreen/window transition ("
                            + presenterWaitAttempts
                            + " retries)"
                    );
                } else {
                    System.out.println(
                        "[Vulcanizator] Minecraft window became visible; Vulkan takeover is starting after "
                            + presenterWaitAttempts
                            + " bootstrap retries"
                    );
                }
            }
            // Resetting here ends the waiting episode, so the next transient failure starts a
            // fresh count and may log and count a recovery again.
            presenterWaitAttempts = 0;
            presenterWaitAnnounced = false;
            presenterRecoveryPending = false;
            presenterRetryAfterNanos = 0L;
            return PresenterState.READY;
        } catch (Throwable error) {
            // Passing false means failures during the first build never raise the recovery
            // counter.
            if (isTransientPresenterFailure(error)) {
                schedulePresenterRetry(error, false);
                return PresenterState.WAITING;
            }
            // Hard failure: the presenter is closed and retry state cleared, and the caller gets
            // FAILED for this call.
            disableMinecraftPresenter();
            System.err.println("[Vulcanizator] Vulkan main-window presenter failed: " + error);
            return PresenterState.FAILED;
        }
    }

    /**
     * Walks the cause chain looking for known message fragments that mean the window is briefly
     * unusable. A null message becomes the text "null" through String.valueOf and so matches
     * nothing. Matching is case-sensitive, which is why both capitalizations of the invalid-handle
     * phrase are listed.
     */
    private static boolean isTransientPresenterFailure(Throwable error) {
        Throwable cursor = error;
        // Limits the walk to eight throwables, so a cause chain that loops back on itself still
        // ends.
        for (int depth = 0; cursor != null && depth < 8; depth++, cursor = cursor.getCause()) {
            String message = String.valueOf(cursor.getMessage());
            if (message.contains("client area is not visible yet")
                || message.contains("Could not resolve the Minecraft Win32 window handle")
                || message.contains("GetClientRect(Minecraft) failed")
                || message.contains("Minecraft window is minimized")
                || message.contains("temporarily differs from Minecraft framebuffer")
                || message.contains("Capture format changed")
                || message.contains("invalid window handle")
                || message.contains("Invalid window handle")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the current presenter and sets a retry deadline 50 ms ahead while the caller answers
     * WAITING. When the failure happened mid-presentation and no recovery is already pending, it
     * counts one recovery and flags the episode; further failures in the same episode add retries
     * but not recoveries.
     */
    private static void schedulePresenterRetry(Throwable error, boolean duringPresentation) {
        if (duringPresentation && !presenterRecoveryPending) {
            presenterRecoveries++;
            RendererStats.get().presenterRecovery();
            presenterRecoveryPending = true;
            System.out.println(
                "[Vulcanizator] Minecraft fullscreen/window transition detected; temporarily using OpenGL while the Vulkan overlay is rebuilt"
            );
        }
        // Closing before the retry makes the next prepareMinecraftPresenter call build a fresh
        // presenter instead of reusing the failed one.
        closeMinecraftPresenterOnly();
        presenterWaitAttempts++;
        // 50_000_000 ns is 50 ms; the deadline is measured from this call, so every repeated
        // failure pushes it out again.
        presenterRetryAfterNanos = System.nanoTime() + 50_000_000L;
        RendererStats.get().backend("OpenGL transition bootstrap");
        // Only the first failure of an episode logs; when the episode is a recovery, the recovery
        // message has already been printed, so the generic waiting message is skipped.
        if (!presenterWaitAnnounced) {
            presenterWaitAnnounced = true;
            if (!presenterRecoveryPending) {
                System.out.println(
                    "[Vulcanizator] Vulkan presenter is waiting for a visible Minecraft client area; temporary OpenGL bootstrap remains active"
                );
            }
        }
    }

    /**
     * Maps a Throwable from a frame attempt to a state. A TransientPresentationException from the
     * presenter keeps the presenter as it is and sets no delay, so the next frame reuses it
     * directly. Message-matched transient errors close the presenter and count as a recovery.
     * Everything else disables the presenter and reports FAILED.
     */
    private static FramePresentState handlePresentationFailure(Throwable error) {
        if (error instanceof VulkanFramePresenter.TransientPresentationException) {
            return FramePresentState.WAITING;
        }
        if (isTransientPresenterFailure(error)) {
            schedulePresenterRetry(error, true);
            return FramePresentState.WAITING;
        }

        disableMinecraftPresenter();
        System.err.println("[Vulcanizator] Vulkan main-window presenter failed: " + error);
        return FramePresentState.FAILED;
    }

    /**
     * Frame path for pixels held in native memory at the given address; width, height, rowBytes
     * and the two flags are passed through unchanged to the presenter's presentNative.
     */
    public static synchronized FramePresentState presentMinecraftFrameState(
        long nativePixels,
        int width,
        int height,
        int rowBytes,
        boolean bottomUp,
        boolean alpha,
        String windowTitle,
        TerrainFrameData terrainData
    ) {
        if (!isReady()) {
            return FramePresentState.FAILED;
        }

        try {
            // Re-entering the synchronized prepare method is allowed because Java monitors are
            // reentrant; a WAITING or FAILED answer returns before minecraftPresenter is read,
            // since it may be null then.
            PresenterState presenterState = prepareMinecraftPresenter(windowTitle);
            if (presenterState == PresenterState.WAITING) {
                return FramePresentState.WAITING;
            }
            if (presenterState == PresenterState.FAILED) {
                return FramePresentState.FAILED;
            }
            // Non-null here, because prepare only answers READY after ensureMinecraftPresenter has
            // assigned the field.
            boolean presented = minecraftPresenter.presentNative(
                nativePixels,
                width,
                height,
                rowBytes,
                bottomUp,
                alpha,
                terrainData
            );
            // Published after every presented frame so the stats show the presenter's current
            // backend.
            RendererStats.get().backend(minecraftPresenter.backendDescription());
            // A false return from the presenter becomes FAILED but, unlike a thrown error, leaves
            // the presenter open for the next frame.
            return presented ? FramePresentState.PRESENTED : FramePresentState.FAILED;
        } catch (Throwable error) {
            return handlePresentationFailure(error);
        }
    }

    /**
     * Boolean form of the native frame path; WAITING counts as true, so callers only see false
     * when the frame truly failed.
     */
    public static synchronized boolean presentMinecraftFrame(
        long nativePixels,
        int width,
        int height,
        int rowBytes,
        boolean bottomUp,
        boolean alpha,
        String windowTitle,
        TerrainFrameData terrainData
    ) {
        return presentMinecraftFrameState(
            nativePixels,
            width,
            height,
            rowBytes,
            bottomUp,
            alpha,
            windowTitle,
            terrainData
        ) != FramePresentState.FAILED;
    }

    /**
     * Shortest heap overload: adds empty terrain data and then defaults to top-down rows without
     * alpha through the next overload.
     */
    public static synchronized boolean presentMinecraftFrame(
        byte[] pixels,
        int width,
        int height,
        int rowBytes,
        String windowTitle
    ) {
        return presentMinecraftFrame(
            pixels,
            width,
            height,
            rowBytes,
            windowTitle,
            TerrainFrameData.EMPTY
        );
    }

    /**
     * Fixes bottomUp and alpha to false, then forwards to the full boolean heap overload.
     */
    public static synchronized boolean presentMinecraftFrame(
        byte[] pixels,
        int width,
        int height,
        int rowBytes,
        String windowTitle,
        TerrainFrameData terrainData
    ) {
        return presentMinecraftFrame(
            pixels,
            width,
            height,
            rowBytes,
            false,
            false,
            windowTitle,
            terrainData
        );
    }

    /**
     * Same control flow as the native-pointer variant; only the presenter call differs, taking a
     * Java byte array through presentHeap.
     */
    public static synchronized FramePresentState presentMinecraftFrameState(
        byte[] pixels,
        int width,
        int height,
        int rowBytes,
        boolean bottomUp,
        boolean alpha,
        String windowTitle,
        TerrainFrameData terrainData
    ) {
        if (!isReady()) {
            return FramePresentState.FAILED;
        }

        try {
            PresenterState presenterState = prepareMinecraftPresenter(windowTitle);
            if (presenterState == PresenterState.WAITING) {
                return FramePresentState.WAITING;
            }
            if (presenterState == PresenterState.FAILED) {
                return FramePresentState.FAILED;
            }
            boolean presented = minecraftPresenter.presentHeap(
                pixels,
                width,
                height,
                rowBytes,
                bottomUp,
                alpha,
                terrainData
            );
            RendererStats.get().backend(minecraftPresenter.backendDescription());
            return presented ? FramePresentState.PRESENTED : FramePresentState.FAILED;
        } catch (Throwable error) {
            return handlePresentationFailure(error);
        }
    }

    /**
     * Boolean form of the heap frame path, with WAITING counting as success in the same way as the
     * native variant.
     */
    public static synchronized boolean presentMinecraftFrame(
        byte[] pixels,
        int width,
        int height,
        int rowBytes,
        boolean bottomUp,
        boolean alpha,
        String windowTitle,
        TerrainFrameData terrainData
    ) {
        return presentMinecraftFrameState(
            pixels,
            width,
            height,
            rowBytes,
            bottomUp,
            alpha,
            windowTitle,
            terrainData
        ) != FramePresentState.FAILED;
    }

    /**
     * Counts recovery episodes, not individual retries; see schedulePresenterRetry.
     */
    public static synchronized long getPresenterRecoveries() {
        return presenterRecoveries;
    }

    /**
     * False whenever no presenter exists, including while waiting for a retry.
     */
    public static synchronized boolean isRgbaCapturePreferred() {
        return minecraftPresenter != null && minecraftPresenter.requiresRgbaInput();
    }

    /**
     * False whenever no presenter exists, so terrain is reported inactive during retries.
     */
    public static synchronized boolean isTerrainRendererActive() {
        return minecraftPresenter != null && minecraftPresenter.isTerrainActive();
    }

    /**
     * Assumes context is non-null; every caller passes through isReady first. The field is
     * assigned only after the constructor returns, so an exception from find or the constructor
     * leaves it null and the next attempt starts over.
     */
    private static void ensureMinecraftPresenter(String windowTitle) throws Exception {
        if (minecraftPresenter == null) {
            Win32MinecraftWindow target = Win32MinecraftWindow.find(windowTitle);
            minecraftPresenter = new VulkanFramePresenter(
                context.api,
                context.instance,
                context.physicalDevice,
                context.device,
                context.queue,
                context.queueFamilyIndex,
                target,
                minecraftVsyncEnabled
            );
            RendererStats.get().backend(minecraftPresenter.backendDescription());
        }
    }

    /**
     * Setting the value it already has does nothing. Otherwise the new value is stored, and any
     * live presenter is closed with retry state cleared, so the next prepare call rebuilds at once
     * with the new setting instead of waiting out a deadline. With no live presenter the value is
     * simply kept for the next build.
     */
    public static synchronized void setMinecraftVsyncEnabled(boolean enabled) {
        if (minecraftVsyncEnabled == enabled) {
            return;
        }

        minecraftVsyncEnabled = enabled;
        if (minecraftPresenter != null) {
            closeMinecraftPresenterOnly();
            presenterRetryAfterNanos = 0L;
            presenterWaitAttempts = 0;
            presenterWaitAnnounced = false;
            presenterRecoveryPending = false;
            System.out.println(
                "[Vulcanizator] Rebuilding Vulkan overlay for Minecraft V-Sync "
                    + (enabled ? "ON" : "OFF")
            );
        }
    }

    public static synchronized boolean isMinecraftVsyncEnabled() {
        return minecraftVsyncEnabled;
    }

    /**
     * Returns the fixed text "inactive" when no presenter exists, otherwise the presenter's own
     * description.
     */
    public static synchronized String getMinecraftPresenterBackend() {
        return minecraftPresenter == null
            ? "inactive"
            : minecraftPresenter.backendDescription();
    }

    /**
     * Errors from close are swallowed and the field is nulled anyway, so a broken presenter cannot
     * block a rebuild. Retry counters are left alone, which schedulePresenterRetry relies on.
     */
    private static void closeMinecraftPresenterOnly() {
        if (minecraftPresenter != null) {
            try {
                minecraftPresenter.close();
            } catch (Throwable ignored) {
            }
            minecraftPresenter = null;
        }
    }

    /**
     * Resets every retry field before closing, so a later prepare call tries a build at once and
     * starts a new waiting episode.
     */
    public static synchronized void disableMinecraftPresenter() {
        presenterRetryAfterNanos = 0L;
        presenterWaitAttempts = 0;
        presenterWaitAnnounced = false;
        presenterRecoveryPending = false;
        closeMinecraftPresenterOnly();
    }

    /**
     * The presenter is closed before the device is destroyed because it was built on that device
     * and queue. The cached result is not cleared, so initialize afterwards returns it without
     * rebuilding, while isReady reports false.
     */
    public static synchronized void shutdown() {
        disableMinecraftPresenter();

        destroyContext(context);
        context = null;
    }

    /**
     * Builds the Vulkan objects in dependency order: instance, optional helper surface, physical
     * device choice, logical device, queue. Each create-info struct is written into native memory
     * at offsets matching the Vulkan C layout for 64-bit pointers. On any failure the half-built
     * context is destroyed and the same Throwable is rethrown with its original type.
     */
    private static Context createContext() throws Exception {
        ReflectiveJna api = ReflectiveJna.loadVulkan();
        Context created = new Context(api);

        try {
            Object applicationName = api.cString("Vulcanizator 1.12.2");
            Object engineName = api.cString("Vulcanizator JNA Bridge");
            // VkApplicationInfo, 48 bytes: sType at 0, pApplicationName at 16, applicationVersion
            // at 24, pEngineName at 32, engineVersion at 40, apiVersion at 44.
            Object applicationInfo = api.memory(48L);
            api.setInt(applicationInfo, 0L, VK_STRUCTURE_TYPE_APPLICATION_INFO);
            api.setPointer(applicationInfo, 16L, applicationName);
            // makeVersion(0, 1, 0) is 1 << 12, which is 4096.
            api.setInt(applicationInfo, 24L, makeVersion(0, 1, 0));
            api.setPointer(applicationInfo, 32L, engineName);
            api.setInt(applicationInfo, 40L, makeVersion(0, 1, 0));
            // Requests API 1.0.0, that is 1 << 22, which is 4194304.
            api.setInt(applicationInfo, 44L, makeVersion(1, 0, 0));

            // The surface extensions, helper window and swapchain self-test all depend on this
            // flag; without it the context has no surface and device selection only needs a
            // graphics queue.
            boolean windows = System.getProperty("os.name", "")
                .toLowerCase()
                .contains("win");
            Object extensionNames = null;
            int extensionCount = 0;
            if (windows) {
                Object surfaceExt = api.cString("VK_KHR_surface");
                Object win32Ext = api.cString("VK_KHR_win32_surface");
                // Array of two pointers, read by the driver as ppEnabledExtensionNames.
                extensionNames = api.memory(16L);
                api.setPointer(extensionNames, 0L, surfaceExt);
                api.setPointer(extensionNames, 8L, win32Ext);
                extensionCount = 2;
            }

            // VkInstanceCreateInfo, 64 bytes: pApplicationInfo at 24, enabledExtensionCount at 48,
            // ppEnabledExtensionNames at 56.
            Object instanceInfo = api.memory(64L);
            api.setInt(instanceInfo, 0L, VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO);
            api.setPointer(instanceInfo, 24L, applicationInfo);
            api.setInt(instanceInfo, 48L, extensionCount);
            if (extensionNames != null) {
                api.setPointer(instanceInfo, 56L, extensionNames);
            }

            // Out-parameter slot; Vulkan writes the new handle into it, and it is read back only
            // after check has confirmed success.
            Object instancePointer = api.memory(8L);
            check(api.callInt("vkCreateInstance", instanceInfo, null, instancePointer), "vkCreateInstance");
            created.instance = requirePointer(api.getPointer(instancePointer, 0L), "VkInstance");

            // A hidden helper window gives the surface a real window handle, so device selection
            // can require present support and the swapchain test has a target.
            if (windows) {
                created.helperWindow = Win32HelperWindow.create();
                // VkWin32SurfaceCreateInfoKHR, 40 bytes: hinstance at 24, hwnd at 32.
                Object surfaceInfo = api.memory(40L);
                api.setInt(
                    surfaceInfo,
                    0L,
                    VK_STRUCTURE_TYPE_WIN32_SURFACE_CREATE_INFO_KHR
                );
                api.setPointer(surfaceInfo, 24L, created.helperWindow.getHInstance());
                api.setPointer(surfaceInfo, 32L, created.helperWindow.getHWnd());

                Object surfacePointer = api.memory(8L);
                check(
                    api.callInt(
                        "vkCreateWin32SurfaceKHR",
                        created.instance,
                        surfaceInfo,
                        null,
                        surfacePointer
                    ),
                    "vkCreateWin32SurfaceKHR"
                );
                // Surfaces are non-dispatchable 64-bit handles, so they are kept as long;
                // dispatchable handles such as instance, device, queue and command buffers stay as
                // pointer objects.
                created.surface = api.getLong(surfacePointer, 0L);
                requireHandle(created.surface, "VkSurfaceKHR");
            }

            // Standard two-call enumeration: the first call with a null array returns only the
            // count, and the second fills an array of that size.
            Object countPointer = api.memory(4L);
            check(
                api.callInt("vkEnumeratePhysicalDevices", created.instance, countPointer, null),
                "vkEnumeratePhysicalDevices(count)"
            );
            int deviceCount = api.getInt(countPointer, 0L);
            // A count above 128 is treated the same as zero, so an implausible value never sizes a
            // native allocation.
            if (deviceCount <= 0 || deviceCount > 128) {
                throw new IllegalStateException("No Vulkan physical devices were reported");
            }

            // One pointer-sized slot per device, since physical devices are dispatchable handles.
            Object deviceHandles = api.memory((long) deviceCount * api.pointerSize());
            check(
                api.callInt("vkEnumeratePhysicalDevices", created.instance, countPointer, deviceHandles),
                "vkEnumeratePhysicalDevices(list)"
            );

            // Highest score wins; the comparison is strict, so among equal scores the first
            // enumerated device stays chosen, and devices without a suitable queue are skipped.
            Candidate best = null;
            for (int index = 0; index < deviceCount; index++) {
                Object physicalDevice = api.getPointer(deviceHandles, (long) index * api.pointerSize());
                Candidate candidate = inspectDevice(api, physicalDevice, created.surface);
                if (candidate != null && (best == null || candidate.score > best.score)) {
                    best = candidate;
                }
            }

            if (best == null) {
                throw new IllegalStateException("No Vulkan device with a graphics queue was found");
            }

            created.physicalDevice = best.physicalDevice;
            created.deviceName = best.deviceName;
            created.apiVersion = best.apiVersion;
            created.vendorId = best.vendorId;
            created.deviceId = best.deviceId;
            created.deviceType = best.deviceType;
            created.queueFamilyIndex = best.queueFamilyIndex;

            // A single queue with priority 1.0; the float array must stay alive until
            // vkCreateDevice returns.
            Object queuePriority = api.memory(4L);
            api.setFloat(queuePriority, 0L, 1.0F);

            // VkDeviceQueueCreateInfo, 40 bytes: queueFamilyIndex at 20, queueCount at 24,
            // pQueuePriorities at 32.
            Object queueInfo = api.memory(40L);
            api.setInt(queueInfo, 0L, VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO);
            api.setInt(queueInfo, 20L, created.queueFamilyIndex);
            api.setInt(queueInfo, 24L, 1);
            api.setPointer(queueInfo, 32L, queuePriority);

            // VkDeviceCreateInfo, 72 bytes: queueCreateInfoCount at 20, pQueueCreateInfos at 24,
            // enabledExtensionCount at 48, ppEnabledExtensionNames at 56.
            Object deviceInfo = api.memory(72L);
            api.setInt(deviceInfo, 0L, VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO);
            api.setInt(deviceInfo, 20L, 1);
            api.setPointer(deviceInfo, 24L, queueInfo);

            Object swapchainExtensionNames = null;
            Object swapchainExtensions = null;
            // The swapchain extension is enabled only when a surface exists, which is exactly when
            // the swapchain self-test will run.
            if (created.surface != 0L) {
                swapchainExtensionNames = api.cString("VK_KHR_swapchain");
                swapchainExtensions = api.memory(8L);
                api.setPointer(swapchainExtensions, 0L, swapchainExtensionNames);
                api.setInt(deviceInfo, 48L, 1);
                api.setPointer(deviceInfo, 56L, swapchainExtensions);
            }

            Object devicePointer = api.memory(8L);
            check(
                api.callInt(
                    "vkCreateDevice",
                    created.physicalDevice,
                    deviceInfo,
                    null,
                    devicePointer
                ),
                "vkCreateDevice"
            );
            created.device = requirePointer(api.getPointer(devicePointer, 0L), "VkDevice");

            // Takes queue 0 of the chosen family, the only queue requested at device creation.
            Object queuePointer = api.memory(8L);
            api.callVoid(
                "vkGetDeviceQueue",
                created.device,
                created.queueFamilyIndex,
                0,
                queuePointer
            );
            created.queue = requirePointer(api.getPointer(queuePointer, 0L), "VkQueue");

            return created;
        } catch (Throwable error) {
            destroyContext(created);
            // Exceptions and Errors are rethrown as the same object so classifyFailure and the
            // caller see the original type and message.
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            throw (Error) error;
        }
    }

    /**
     * Reads the device's properties, then picks the first queue family that has graphics and at
     * least one queue and, when a surface is given, can present to it. Returns null when no family
     * qualifies, so the caller skips the device. A failing support query throws instead, which
     * aborts the whole createContext.
     */
    private static Candidate inspectDevice(ReflectiveJna api, Object physicalDevice, long surface) throws Exception {
        // The 1024-byte buffer is larger than the properties struct the call fills.
        Object properties = api.memory(1_024L);
        api.callVoid("vkGetPhysicalDeviceProperties", physicalDevice, properties);

        // VkPhysicalDeviceProperties starts with apiVersion at 0, driverVersion at 4, vendorID at
        // 8, deviceID at 12, deviceType at 16 and the fixed-size deviceName char array at 20.
        int apiVersion = api.getInt(properties, 0L);
        int vendorId = api.getInt(properties, 8L);
        int deviceId = api.getInt(properties, 12L);
        int deviceType = api.getInt(properties, 16L);
        String deviceName = api.getString(properties, 20L);

        Object countPointer = api.memory(4L);
        api.callVoid(
            "vkGetPhysicalDeviceQueueFamilyProperties",
            physicalDevice,
            countPointer,
            null
        );
        int familyCount = api.getInt(countPointer, 0L);
        // Counts of zero or above 256 reject the device rather than sizing an allocation from a
        // suspect value.
        if (familyCount <= 0 || familyCount > 256) {
            return null;
        }

        // VkQueueFamilyProperties is 24 bytes each: queueFlags at 0, queueCount at 4.
        Object families = api.memory((long) familyCount * 24L);
        api.callVoid(
            "vkGetPhysicalDeviceQueueFamilyProperties",
            physicalDevice,
            countPointer,
            families
        );

        int selectedQueueFamily = -1;
        for (int family = 0; family < familyCount; family++) {
            long entry = (long) family * 24L;
            int queueFlags = api.getInt(families, entry);
            int queueCount = api.getInt(families, entry + 4L);
            if (queueCount <= 0 || (queueFlags & VK_QUEUE_GRAPHICS_BIT) == 0) {
                continue;
            }

            // Without a surface, any graphics family qualifies.
            if (surface != 0L) {
                Object supportedPointer = api.memory(4L);
                check(
                    api.callInt(
                        "vkGetPhysicalDeviceSurfaceSupportKHR",
                        physicalDevice,
                        family,
                        surface,
                        supportedPointer
                    ),
                    "vkGetPhysicalDeviceSurfaceSupportKHR"
                );
                if (api.getInt(supportedPointer, 0L) == 0) {
                    continue;
                }
            }

            // The first qualifying family is taken; later ones are not considered even if they
            // would also work.
            selectedQueueFamily = family;
            break;
        }
        if (selectedQueueFamily < 0) {
            return null;
        }

        // Discrete GPUs are preferred over integrated ones, which are preferred over the rest
        int score = deviceType == 2
            ? 1_000
            : deviceType == 1 ? 500 : 100;
        // A blank or missing name is replaced so the result always has readable device text.
        return new Candidate(
            physicalDevice,
            deviceName == null || deviceName.trim().isEmpty()
                ? "Unknown Vulkan device"
                : deviceName,
            apiVersion,
            vendorId,
            deviceId,
            deviceType,
            selectedQueueFamily,
            score
        );
    }

    /**
     * Proves the device runs GPU work. It creates a host-visible coherent buffer, zeroes it from
     * the CPU, records a GPU fill of TEST_PATTERN, submits with a fence, waits, and reads back the
     * first word. The finally block releases whatever was created, each step guarded by its own
     * handle and with errors swallowed, so a failure midway still frees earlier objects.
     */
    private static void runCommandBufferSelfTest(Context ready) throws Exception {
        ReflectiveJna api = ready.api;
        long buffer = 0L;
        long memory = 0L;
        long commandPool = 0L;
        long fence = 0L;
        Object commandBuffer = null;
        Object commandBufferHandles = null;
        Object mappedMemory = null;
        boolean mapped = false;

        try {
            // VkBufferCreateInfo, 56 bytes: size at 24, usage at 32, sharingMode at 36.
            Object bufferInfo = api.memory(56L);
            api.setInt(bufferInfo, 0L, VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO);
            api.setLong(bufferInfo, 24L, TEST_BUFFER_SIZE);
            api.setInt(bufferInfo, 32L, VK_BUFFER_USAGE_TRANSFER_DST_BIT);
            api.setInt(bufferInfo, 36L, VK_SHARING_MODE_EXCLUSIVE);

            Object bufferPointer = api.memory(8L);
            check(
                api.callInt("vkCreateBuffer", ready.device, bufferInfo, null, bufferPointer),
                "vkCreateBuffer"
            );
            buffer = api.getLong(bufferPointer, 0L);
            requireHandle(buffer, "VkBuffer");

            // VkMemoryRequirements, 24 bytes: size at 0, alignment at 8, memoryTypeBits at 16.
            Object requirements = api.memory(24L);
            api.callVoid(
                "vkGetBufferMemoryRequirements",
                ready.device,
                buffer,
                requirements
            );
            // The allocation may be larger than TEST_BUFFER_SIZE because of driver alignment; the
            // allocation uses this size, while map and fill use TEST_BUFFER_SIZE.
            long allocationSize = api.getLong(requirements, 0L);
            int memoryTypeBits = api.getInt(requirements, 16L);
            if (allocationSize <= 0L) {
                throw new IllegalStateException("Vulkan returned an invalid buffer allocation size");
            }

            Object memoryProperties = api.memory(544L);
            api.callVoid(
                "vkGetPhysicalDeviceMemoryProperties",
                ready.physicalDevice,
                memoryProperties
            );
            int memoryType = findMemoryType(
                api,
                memoryProperties,
                memoryTypeBits,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT
            );

            // VkMemoryAllocateInfo, 32 bytes: allocationSize at 16, memoryTypeIndex at 24.
            Object allocationInfo = api.memory(32L);
            api.setInt(allocationInfo, 0L, VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
            api.setLong(allocationInfo, 16L, allocationSize);
            api.setInt(allocationInfo, 24L, memoryType);

            Object memoryPointer = api.memory(8L);
            check(
                api.callInt(
                    "vkAllocateMemory",
                    ready.device,
                    allocationInfo,
                    null,
                    memoryPointer
                ),
                "vkAllocateMemory"
            );
            memory = api.getLong(memoryPointer, 0L);
            requireHandle(memory, "VkDeviceMemory");

            // The buffer is bound at offset 0 of its own allocation.
            check(
                api.callInt("vkBindBufferMemory", ready.device, buffer, memory, 0L),
                "vkBindBufferMemory"
            );

            Object mappedPointer = api.memory(8L);
            check(
                api.callInt(
                    "vkMapMemory",
                    ready.device,
                    memory,
                    0L,
                    TEST_BUFFER_SIZE,
                    0,
                    mappedPointer
                ),
                "vkMapMemory"
            );
            // Mapping succeeded, so the finally block must unmap before the memory is freed.
            mappedMemory = requirePointer(api.getPointer(mappedPointer, 0L), "mapped Vulkan memory");
            mapped = true;
            // Zeroing first means the readback can only match if the GPU fill really ran, not
            // because of leftover bytes.
            api.setMemory(mappedMemory, 0L, TEST_BUFFER_SIZE, (byte) 0);

            // VkCommandPoolCreateInfo, 24 bytes: queueFamilyIndex at 20; the pool must belong to
            // the family of the queue used for submission.
            Object poolInfo = api.memory(24L);
            api.setInt(poolInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO);
            api.setInt(poolInfo, 20L, ready.queueFamilyIndex);

            Object poolPointer = api.memory(8L);
            check(
                api.callInt("vkCreateCommandPool", ready.device, poolInfo, null, poolPointer),
                "vkCreateCommandPool"
            );
            commandPool = api.getLong(poolPointer, 0L);
            requireHandle(commandPool, "VkCommandPool");

            // VkCommandBufferAllocateInfo, 32 bytes: commandPool at 16, level at 24,
            // commandBufferCount at 28.
            Object commandBufferInfo = api.memory(32L);
            api.setInt(
                commandBufferInfo,
                0L,
                VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO
            );
            api.setLong(commandBufferInfo, 16L, commandPool);
            api.setInt(commandBufferInfo, 24L, VK_COMMAND_BUFFER_LEVEL_PRIMARY);
            api.setInt(commandBufferInfo, 28L, 1);

            Object commandBufferPointer = api.memory(8L);
            check(
                api.callInt(
                    "vkAllocateCommandBuffers",
                    ready.device,
                    commandBufferInfo,
                    commandBufferPointer
                ),
                "vkAllocateCommandBuffers"
            );
            commandBuffer = requirePointer(
                api.getPointer(commandBufferPointer, 0L),
                "VkCommandBuffer"
            );

            Object beginInfo = api.memory(32L);
            api.setInt(beginInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO);
            api.setInt(beginInfo, 16L, VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            check(
                api.callInt("vkBeginCommandBuffer", commandBuffer, beginInfo),
                "vkBeginCommandBuffer"
            );
            // Writes the 32-bit pattern across all 4096 bytes, that is 1024 words starting at
            // offset 0.
            api.callVoid("vkCmdFillBuffer", commandBuffer, buffer, 0L, TEST_BUFFER_SIZE, TEST_PATTERN);
            check(api.callInt("vkEndCommandBuffer", commandBuffer), "vkEndCommandBuffer");

            Object fenceInfo = api.memory(24L);
            api.setInt(fenceInfo, 0L, VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);
            Object fencePointer = api.memory(8L);
            check(
                api.callInt("vkCreateFence", ready.device, fenceInfo, null, fencePointer),
                "vkCreateFence"
            );
            fence = api.getLong(fencePointer, 0L);
            requireHandle(fence, "VkFence");

            // Kept in the outer variable so the finally block can reuse the same array for
            // vkFreeCommandBuffers.
            commandBufferHandles = api.memory(8L);
            api.setPointer(commandBufferHandles, 0L, commandBuffer);

            // VkSubmitInfo, 72 bytes; only commandBufferCount at 40 and pCommandBuffers at 48 are
            // set here, since no semaphores are involved.
            Object submitInfo = api.memory(72L);
            api.setInt(submitInfo, 0L, VK_STRUCTURE_TYPE_SUBMIT_INFO);
            api.setInt(submitInfo, 40L, 1);
            api.setPointer(submitInfo, 48L, commandBufferHandles);

            check(
                api.callInt("vkQueueSubmit", ready.queue, 1, submitInfo, fence),
                "vkQueueSubmit"
            );

            Object fences = api.memory(8L);
            api.setLong(fences, 0L, fence);
            // waitAll is 1, and a timeout of -1L has every bit set, so the wait has no time limit.
            check(
                api.callInt("vkWaitForFences", ready.device, 1, fences, 1, -1L),
                "vkWaitForFences"
            );

            // The memory is host-coherent, so the GPU write is visible after the fence without an
            // explicit invalidate.
            int firstValue = api.getInt(mappedMemory, 0L);
            if (firstValue != TEST_PATTERN) {
                throw new IllegalStateException(
                    "Vulkan command buffer test returned 0x"
                        + Integer.toHexString(firstValue)
                        + " instead of 0x"
                        + Integer.toHexString(TEST_PATTERN)
                );
            }
        } finally {
            // Cleanup order: unmap before freeing memory, free the command buffer before
            // destroying its pool, destroy the buffer before freeing the memory bound to it.
            if (mapped && memory != 0L) {
                safeVoid(api, "vkUnmapMemory", ready.device, memory);
            }
            if (fence != 0L) {
                safeVoid(api, "vkDestroyFence", ready.device, fence, null);
            }
            if (commandBuffer != null && commandPool != 0L) {
                // When the failure came before the handle array was built, one is built here so
                // the command buffer can still be freed.
                if (commandBufferHandles == null) {
                    try {
                        commandBufferHandles = api.memory(8L);
                        api.setPointer(commandBufferHandles, 0L, commandBuffer);
                    } catch (Throwable ignored) {
                        commandBufferHandles = null;
                    }
                }
                if (commandBufferHandles != null) {
                    safeVoid(
                        api,
                        "vkFreeCommandBuffers",
                        ready.device,
                        commandPool,
                        1,
                        commandBufferHandles
                    );
                }
            }
            if (commandPool != 0L) {
                safeVoid(api, "vkDestroyCommandPool", ready.device, commandPool, null);
            }
            if (buffer != 0L) {
                safeVoid(api, "vkDestroyBuffer", ready.device, buffer, null);
            }
            if (memory != 0L) {
                safeVoid(api, "vkFreeMemory", ready.device, memory, null);
            }
        }
    }

    /**
     * Shows one frame on the helper surface. It reads surface capabilities, formats and present
     * modes, creates a swapchain, acquires an image, clears it to a fixed colour with transfer
     * commands, and moves it to present layout. The submit waits on the acquire semaphore and
     * signals a second semaphore that the present waits on. The finally block waits for the device
     * to go idle, then destroys every created object.
     */
    private static void runSwapchainPresentSelfTest(Context ready) throws Exception {
        ReflectiveJna api = ready.api;
        long swapchain = 0L;
        long commandPool = 0L;
        long imageAvailable = 0L;
        long renderFinished = 0L;
        long fence = 0L;
        Object commandBuffer = null;
        Object commandBufferHandles = null;

        try {
            // VkSurfaceCapabilitiesKHR: minImageCount 0, maxImageCount 4, currentExtent 8 and 12,
            // minImageExtent 16 and 20, maxImageExtent 24 and 28, currentTransform 40,
            // supportedCompositeAlpha 44, supportedUsageFlags 48.
            Object capabilities = api.memory(64L);
            check(
                api.callInt(
                    "vkGetPhysicalDeviceSurfaceCapabilitiesKHR",
                    ready.physicalDevice,
                    ready.surface,
                    capabilities
                ),
                "vkGetPhysicalDeviceSurfaceCapabilitiesKHR"
            );

            int minImageCount = api.getInt(capabilities, 0L);
            int maxImageCount = api.getInt(capabilities, 4L);
            int currentWidth = api.getInt(capabilities, 8L);
            int currentHeight = api.getInt(capabilities, 12L);
            // An extent of all ones, read as a signed int, is -1 and means the swapchain picks the
            // size. The code then uses the minimum extent raised to at least 16 and capped at the
            // maximum. Example: min width 1, max width 4096 gives clamp(16, 1, 4096), which is 16.
            if (currentWidth == -1 || currentHeight == -1) {
                currentWidth = clamp(16, api.getInt(capabilities, 16L), api.getInt(capabilities, 24L));
                currentHeight = clamp(16, api.getInt(capabilities, 20L), api.getInt(capabilities, 28L));
            }
            int currentTransform = api.getInt(capabilities, 40L);
            int supportedCompositeAlpha = api.getInt(capabilities, 44L);
            int supportedUsage = api.getInt(capabilities, 48L);
            // Transfer-destination usage is required because the image is filled with
            // vkCmdClearColorImage rather than rendered to.
            if ((supportedUsage & VK_IMAGE_USAGE_TRANSFER_DST_BIT) == 0) {
                throw new IllegalStateException("Vulkan surface does not support transfer-destination images");
            }

            Object countPointer = api.memory(4L);
            check(
                api.callInt(
                    "vkGetPhysicalDeviceSurfaceFormatsKHR",
                    ready.physicalDevice,
                    ready.surface,
                    countPointer,
                    null
                ),
                "vkGetPhysicalDeviceSurfaceFormatsKHR(count)"
            );
            int formatCount = api.getInt(countPointer, 0L);
            if (formatCount <= 0 || formatCount > 256) {
                throw new IllegalStateException("Vulkan surface reported no formats");
            }
            // Each VkSurfaceFormatKHR is 8 bytes: format at 0, colorSpace at 4.
            Object formats = api.memory((long) formatCount * 8L);
            check(
                api.callInt(
                    "vkGetPhysicalDeviceSurfaceFormatsKHR",
                    ready.physicalDevice,
                    ready.surface,
                    countPointer,
                    formats
                ),
                "vkGetPhysicalDeviceSurfaceFormatsKHR(list)"
            );
            // Only the first reported format is used, and its colour space is kept alongside it.
            int surfaceFormat = api.getInt(formats, 0L);
            int colorSpace = api.getInt(formats, 4L);
            if (surfaceFormat == 0) {
                // VK_FORMAT_B8G8R8A8_UNORM
                surfaceFormat = 44;
            }

            Object presentCountPointer = api.memory(4L);
            check(
                api.callInt(
                    "vkGetPhysicalDeviceSurfacePresentModesKHR",
                    ready.physicalDevice,
                    ready.surface,
                    presentCountPointer,
                    null
                ),
                "vkGetPhysicalDeviceSurfacePresentModesKHR(count)"
            );
            int presentModeCount = api.getInt(presentCountPointer, 0L);
            if (presentModeCount <= 0 || presentModeCount > 256) {
                throw new IllegalStateException("Vulkan surface reported no present modes");
            }
            Object presentModes = api.memory((long) presentModeCount * 4L);
            check(
                api.callInt(
                    "vkGetPhysicalDeviceSurfacePresentModesKHR",
                    ready.physicalDevice,
                    ready.surface,
                    presentCountPointer,
                    presentModes
                ),
                "vkGetPhysicalDeviceSurfacePresentModesKHR(list)"
            );
            // Example: modes [FIFO, MAILBOX] give MAILBOX; modes [FIFO] keep FIFO.
            int presentMode = VK_PRESENT_MODE_FIFO_KHR;
            for (int index = 0; index < presentModeCount; index++) {
                if (api.getInt(presentModes, (long) index * 4L) == VK_PRESENT_MODE_MAILBOX_KHR) {
                    presentMode = VK_PRESENT_MODE_MAILBOX_KHR;
                    break;
                }
            }

            // One image above the minimum, capped by the maximum when the maximum is non-zero,
            // since 0 means no upper limit. Example: min 2, max 3 gives 3; min 3, max 3 gives 4,
            // capped to 3.
            int requestedImages = minImageCount + 1;
            if (maxImageCount > 0 && requestedImages > maxImageCount) {
                requestedImages = maxImageCount;
            }
            // Takes the lowest supported composite alpha bit. Example: supported 0b1010 gives
            // 0b0010.
            int compositeAlpha = Integer.lowestOneBit(supportedCompositeAlpha);
            if (compositeAlpha == 0) {
                // VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR
                compositeAlpha = 1;
            }

            // VkSwapchainCreateInfoKHR, 104 bytes: surface 24, minImageCount 32, format 36,
            // colorSpace 40, extent 44 and 48, arrayLayers 52, usage 56, sharing 60, preTransform
            // 80, compositeAlpha 84, presentMode 88, clipped 92.
            Object swapchainInfo = api.memory(104L);
            api.setInt(swapchainInfo, 0L, VK_STRUCTURE_TYPE_SWAPCHAIN_CREATE_INFO_KHR);
            api.setLong(swapchainInfo, 24L, ready.surface);
            api.setInt(swapchainInfo, 32L, requestedImages);
            api.setInt(swapchainInfo, 36L, surfaceFormat);
            api.setInt(swapchainInfo, 40L, colorSpace);
            api.setInt(swapchainInfo, 44L, currentWidth);
            api.setInt(swapchainInfo, 48L, currentHeight);
            api.setInt(swapchainInfo, 52L, 1);
            api.setInt(swapchainInfo, 56L, VK_IMAGE_USAGE_TRANSFER_DST_BIT);
            api.setInt(swapchainInfo, 60L, VK_SHARING_MODE_EXCLUSIVE);
            api.setInt(swapchainInfo, 80L, currentTransform);
            api.setInt(swapchainInfo, 84L, compositeAlpha);
            api.setInt(swapchainInfo, 88L, presentMode);
            api.setInt(swapchainInfo, 92L, 1);

            Object swapchainPointer = api.memory(8L);
            check(
                api.callInt("vkCreateSwapchainKHR", ready.device, swapchainInfo, null, swapchainPointer),
                "vkCreateSwapchainKHR"
            );
            swapchain = api.getLong(swapchainPointer, 0L);
            requireHandle(swapchain, "VkSwapchainKHR");

            Object imageCountPointer = api.memory(4L);
            check(
                api.callInt(
                    "vkGetSwapchainImagesKHR",
                    ready.device,
                    swapchain,
                    imageCountPointer,
                    null
                ),
                "vkGetSwapchainImagesKHR(count)"
            );
            int imageCount = api.getInt(imageCountPointer, 0L);
            // The driver may create more images than requested; counts above 16 are rejected
            // before the handle array is sized.
            if (imageCount <= 0 || imageCount > 16) {
                throw new IllegalStateException("Swapchain returned invalid image count: " + imageCount);
            }
            // Swapchain images are non-dispatchable 64-bit handles, 8 bytes each.
            Object images = api.memory((long) imageCount * 8L);
            check(
                api.callInt(
                    "vkGetSwapchainImagesKHR",
                    ready.device,
                    swapchain,
                    imageCountPointer,
                    images
                ),
                "vkGetSwapchainImagesKHR(list)"
            );

            Object semaphoreInfo = api.memory(24L);
            api.setInt(semaphoreInfo, 0L, VK_STRUCTURE_TYPE_SEMAPHORE_CREATE_INFO);
            Object semaphorePointer = api.memory(8L);
            check(
                api.callInt(
                    "vkCreateSemaphore",
                    ready.device,
                    semaphoreInfo,
                    null,
                    semaphorePointer
                ),
                "vkCreateSemaphore(imageAvailable)"
            );
            imageAvailable = api.getLong(semaphorePointer, 0L);
            requireHandle(imageAvailable, "VkSemaphore imageAvailable");
            // Clears the reused out-slot so the first handle cannot be read back as the second if
            // the call writes nothing; requireHandle then catches the zero.
            api.setLong(semaphorePointer, 0L, 0L);
            check(
                api.callInt(
                    "vkCreateSemaphore",
                    ready.device,
                    semaphoreInfo,
                    null,
                    semaphorePointer
                ),
                "vkCreateSemaphore(renderFinished)"
            );
            renderFinished = api.getLong(semaphorePointer, 0L);
            requireHandle(renderFinished, "VkSemaphore renderFinished");

            Object fenceInfo = api.memory(24L);
            api.setInt(fenceInfo, 0L, VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);
            Object fencePointer = api.memory(8L);
            check(
                api.callInt("vkCreateFence", ready.device, fenceInfo, null, fencePointer),
                "vkCreateFence(swapchain)"
            );
            fence = api.getLong(fencePointer, 0L);
            requireHandle(fence, "VkFence swapchain");

            Object commandPoolInfo = api.memory(24L);
            api.setInt(commandPoolInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO);
            api.setInt(commandPoolInfo, 20L, ready.queueFamilyIndex);
            Object commandPoolPointer = api.memory(8L);
            check(
                api.callInt(
                    "vkCreateCommandPool",
                    ready.device,
                    commandPoolInfo,
                    null,
                    commandPoolPointer
                ),
                "vkCreateCommandPool(swapchain)"
            );
            commandPool = api.getLong(commandPoolPointer, 0L);
            requireHandle(commandPool, "VkCommandPool swapchain");

            Object allocateInfo = api.memory(32L);
            api.setInt(allocateInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO);
            api.setLong(allocateInfo, 16L, commandPool);
            api.setInt(allocateInfo, 24L, VK_COMMAND_BUFFER_LEVEL_PRIMARY);
            api.setInt(allocateInfo, 28L, 1);
            Object commandBufferPointer = api.memory(8L);
            check(
                api.callInt(
                    "vkAllocateCommandBuffers",
                    ready.device,
                    allocateInfo,
                    commandBufferPointer
                ),
                "vkAllocateCommandBuffers(swapchain)"
            );
            commandBuffer = requirePointer(
                api.getPointer(commandBufferPointer, 0L),
                "VkCommandBuffer swapchain"
            );

            Object imageIndexPointer = api.memory(4L);
            // An infinite timeout; the acquire signals imageAvailable and passes no fence (0L).
            int acquireResult = api.callInt(
                "vkAcquireNextImageKHR",
                ready.device,
                swapchain,
                -1L,
                imageAvailable,
                0L,
                imageIndexPointer
            );
            // A suboptimal result still yields a usable image index, so the test goes on.
            checkSuccessOrSuboptimal(acquireResult, "vkAcquireNextImageKHR");
            int imageIndex = api.getInt(imageIndexPointer, 0L);
            // Guards the handle lookup below from reading outside the image array.
            if (imageIndex < 0 || imageIndex >= imageCount) {
                throw new IllegalStateException("vkAcquireNextImageKHR returned invalid image index " + imageIndex);
            }
            long presentedImage = api.getLong(images, (long) imageIndex * 8L);
            requireHandle(presentedImage, "VkImage swapchain");

            Object beginInfo = api.memory(32L);
            api.setInt(beginInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO);
            api.setInt(beginInfo, 16L, VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            check(api.callInt("vkBeginCommandBuffer", commandBuffer, beginInfo), "vkBeginCommandBuffer(swapchain)");

            // VkImageMemoryBarrier, 72 bytes: srcAccessMask 16, dstAccessMask 20, oldLayout 24,
            // newLayout 28, queue family fields 32 and 36, image 40, subresourceRange 48.
            Object barrier = api.memory(72L);
            api.setInt(barrier, 0L, VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER);
            api.setInt(barrier, 20L, VK_ACCESS_TRANSFER_WRITE_BIT);
            // Old layout UNDEFINED lets the driver discard current contents, which is fine because
            // the clear overwrites the whole image.
            api.setInt(barrier, 24L, 0);
            api.setInt(barrier, 28L, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
            // -1 is VK_QUEUE_FAMILY_IGNORED, so no ownership transfer between queue families takes
            // place.
            api.setInt(barrier, 32L, -1);
            api.setInt(barrier, 36L, -1);
            api.setLong(barrier, 40L, presentedImage);
            writeColorSubresourceRange(api, barrier, 48L);
            api.callVoid(
                "vkCmdPipelineBarrier",
                commandBuffer,
                VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                VK_PIPELINE_STAGE_TRANSFER_BIT,
                0,
                0,
                null,
                0,
                null,
                1,
                barrier
            );

            // VkClearColorValue as four floats in RGBA order; alpha 1.0 gives an opaque colour.
            Object clearColor = api.memory(16L);
            api.setFloat(clearColor, 0L, 0.02F);
            api.setFloat(clearColor, 4L, 0.08F);
            api.setFloat(clearColor, 8L, 0.16F);
            api.setFloat(clearColor, 12L, 1.0F);
            // The range covers mip 0 and layer 0 only, matching the single-layer, unmipped
            // swapchain image.
            Object clearRange = api.memory(20L);
            writeColorSubresourceRange(api, clearRange, 0L);
            api.callVoid(
                "vkCmdClearColorImage",
                commandBuffer,
                presentedImage,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                clearColor,
                1,
                clearRange
            );

            // The same barrier struct is reused; image and range stay as set, and only access
            // masks and layouts change, moving the image from transfer-written to present layout.
            api.setInt(barrier, 16L, VK_ACCESS_TRANSFER_WRITE_BIT);
            api.setInt(barrier, 20L, 0);
            api.setInt(barrier, 24L, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
            api.setInt(barrier, 28L, VK_IMAGE_LAYOUT_PRESENT_SRC_KHR);
            api.callVoid(
                "vkCmdPipelineBarrier",
                commandBuffer,
                VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT,
                0,
                0,
                null,
                0,
                null,
                1,
                barrier
            );
            check(api.callInt("vkEndCommandBuffer", commandBuffer), "vkEndCommandBuffer(swapchain)");

            // The GPU waits on imageAvailable at the transfer stage, the first point where it
            // touches the image, and signals renderFinished for the present to wait on.
            Object waitSemaphores = api.memory(8L);
            api.setLong(waitSemaphores, 0L, imageAvailable);
            Object waitStages = api.memory(4L);
            api.setInt(waitStages, 0L, VK_PIPELINE_STAGE_TRANSFER_BIT);
            commandBufferHandles = api.memory(8L);
            api.setPointer(commandBufferHandles, 0L, commandBuffer);
            Object signalSemaphores = api.memory(8L);
            api.setLong(signalSemaphores, 0L, renderFinished);

            // Full VkSubmitInfo: waitSemaphoreCount 16, pWaitSemaphores 24, pWaitDstStageMask 32,
            // commandBufferCount 40, pCommandBuffers 48, signalSemaphoreCount 56,
            // pSignalSemaphores 64.
            Object submitInfo = api.memory(72L);
            api.setInt(submitInfo, 0L, VK_STRUCTURE_TYPE_SUBMIT_INFO);
            api.setInt(submitInfo, 16L, 1);
            api.setPointer(submitInfo, 24L, waitSemaphores);
            api.setPointer(submitInfo, 32L, waitStages);
            api.setInt(submitInfo, 40L, 1);
            api.setPointer(submitInfo, 48L, commandBufferHandles);
            api.setInt(submitInfo, 56L, 1);
            api.setPointer(submitInfo, 64L, signalSemaphores);
            check(api.callInt("vkQueueSubmit", ready.queue, 1, submitInfo, fence), "vkQueueSubmit(swapchain)");

            Object fences = api.memory(8L);
            api.setLong(fences, 0L, fence);
            check(api.callInt("vkWaitForFences", ready.device, 1, fences, 1, -1L), "vkWaitForFences(swapchain)");

            Object swapchains = api.memory(8L);
            api.setLong(swapchains, 0L, swapchain);
            // VkPresentInfoKHR, 64 bytes: waitSemaphoreCount 16, pWaitSemaphores 24,
            // swapchainCount 32, pSwapchains 40, pImageIndices 48; the acquire's out-slot doubles
            // as the one-entry index array.
            Object presentInfo = api.memory(64L);
            api.setInt(presentInfo, 0L, VK_STRUCTURE_TYPE_PRESENT_INFO_KHR);
            api.setInt(presentInfo, 16L, 1);
            api.setPointer(presentInfo, 24L, signalSemaphores);
            api.setInt(presentInfo, 32L, 1);
            api.setPointer(presentInfo, 40L, swapchains);
            api.setPointer(presentInfo, 48L, imageIndexPointer);
            checkSuccessOrSuboptimal(api.callInt("vkQueuePresentKHR", ready.queue, presentInfo), "vkQueuePresentKHR");

            // Waiting for the queue to drain means nothing is in flight when the finally block
            // destroys semaphores and the swapchain.
            check(api.callInt("vkQueueWaitIdle", ready.queue), "vkQueueWaitIdle");
        } finally {
            // Runs on every exit path with errors ignored, so objects used by a partly submitted
            // frame are not destroyed while the GPU may still use them.
            safeInt(api, "vkDeviceWaitIdle", ready.device);
            if (fence != 0L) {
                safeVoid(api, "vkDestroyFence", ready.device, fence, null);
            }
            if (imageAvailable != 0L) {
                safeVoid(api, "vkDestroySemaphore", ready.device, imageAvailable, null);
            }
            if (renderFinished != 0L) {
                safeVoid(api, "vkDestroySemaphore", ready.device, renderFinished, null);
            }
            if (commandBuffer != null && commandPool != 0L) {
                if (commandBufferHandles == null) {
                    try {
                        commandBufferHandles = api.memory(8L);
                        api.setPointer(commandBufferHandles, 0L, commandBuffer);
                    } catch (Throwable ignored) {
                        commandBufferHandles = null;
                    }
                }
                if (commandBufferHandles != null) {
                    safeVoid(api, "vkFreeCommandBuffers", ready.device, commandPool, 1, commandBufferHandles);
                }
            }
            if (commandPool != 0L) {
                safeVoid(api, "vkDestroyCommandPool", ready.device, commandPool, null);
            }
            if (swapchain != 0L) {
                safeVoid(api, "vkDestroySwapchainKHR", ready.device, swapchain, null);
            }
        }
    }

    /**
     * Writes a VkImageSubresourceRange at the given offset: color aspect, base mip 0, one level,
     * base layer 0, one layer.
     */
    private static void writeColorSubresourceRange(
        ReflectiveJna api,
        Object pointer,
        long offset
    ) throws Exception {
        api.setInt(pointer, offset, VK_IMAGE_ASPECT_COLOR_BIT);
        api.setInt(pointer, offset + 4L, 0);
        api.setInt(pointer, offset + 8L, 1);
        api.setInt(pointer, offset + 12L, 0);
        api.setInt(pointer, offset + 16L, 1);
    }

    /**
     * A maximum of zero or less means no upper bound. Examples: clamp(16, 8, 0) gives 16,
     * clamp(16, 100, 64) gives 64.
     */
    private static int clamp(int minimum, int value, int maximum) {
        int clamped = Math.max(minimum, value);
        if (maximum > 0) {
            clamped = Math.min(clamped, maximum);
        }
        return clamped;
    }

    private static void checkSuccessOrSuboptimal(int code, String operation) {
        if (code != VK_SUCCESS && code != VK_SUBOPTIMAL_KHR) {
            throw new VulkanCallException(operation, code);
        }
    }

    /**
     * Returns the first memory type that is allowed by the bitmask and has every required flag.
     * Example: allowed bits 0b0110, type 1 lacking host-visible, type 2 with host-visible and
     * host-coherent gives 2. A count of zero, or no match, throws.
     */
    private static int findMemoryType(
        ReflectiveJna api,
        Object memoryProperties,
        int allowedTypeBits,
        int requiredFlags
    ) throws Exception {
        int memoryTypeCount = api.getInt(memoryProperties, 0L);
        // The count must fit the 32-entry type array and the 32-bit mask that the loop shifts
        // through.
        if (memoryTypeCount < 0 || memoryTypeCount > 32) {
            throw new IllegalStateException("Invalid Vulkan memory type count: " + memoryTypeCount);
        }

        for (int index = 0; index < memoryTypeCount; index++) {
            int bit = 1 << index;
            boolean allowed = (allowedTypeBits & bit) != 0;
            // memoryTypes starts at offset 4, and each entry is 8 bytes: propertyFlags then
            // heapIndex.
            int propertyFlags = api.getInt(memoryProperties, 4L + (long) index * 8L);
            if (allowed && (propertyFlags & requiredFlags) == requiredFlags) {
                return index;
            }
        }
        throw new IllegalStateException("No host-visible coherent Vulkan memory type was found");
    }

    /**
     * Works on fully or partly built contexts. It waits for the device to idle, then destroys
     * device, then surface and helper window, then instance, the reverse of creation. Each field
     * is nulled after release, so a second call does nothing.
     */
    private static void destroyContext(Context ready) {
        if (ready == null || ready.api == null) {
            return;
        }
        if (ready.device != null) {
            safeInt(ready.api, "vkDeviceWaitIdle", ready.device);
            safeVoid(ready.api, "vkDestroyDevice", ready.device, null);
            ready.device = null;
        }
        releaseSurfaceAndWindow(ready);
        if (ready.instance != null) {
            safeVoid(ready.api, "vkDestroyInstance", ready.instance, null);
            ready.instance = null;
        }
    }

    /**
     * The surface is destroyed only while its instance still exists, and the zeroed field keeps a
     * later call from destroying it twice.
     */
    private static void releaseSurfaceAndWindow(Context ready) {
        if (ready == null || ready.api == null) {
            return;
        }
        if (ready.surface != 0L && ready.instance != null) {
            safeVoid(ready.api, "vkDestroySurfaceKHR", ready.instance, ready.surface, null);
            ready.surface = 0L;
        }
        if (ready.helperWindow != null) {
            ready.helperWindow.close();
            ready.helperWindow = null;
        }
    }

    /**
     * The hook runs shutdown at JVM exit; if registration fails, for example because the JVM is
     * already shutting down, the error is ignored and the bridge keeps working.
     */
    private static void registerShutdownHook() {
        try {
            Runtime.getRuntime().addShutdownHook(new Thread("Vulcanizator-Shutdown") {
                @Override
                public void run() {
                    JnaVulkanBridge.shutdown();
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tests the lowercased toString, which holds the exception class name as well as the message.
     * The first matching rule wins, so the JNA check comes before the Vulkan one. A failed Vulkan
     * call skips the JNA check, since its class name holds the bridge's name.
     */
    private static String classifyFailure(Throwable error) {
        // String.valueOf gives "null" for a null error, which falls through to the generic
        // category.
        String message = String.valueOf(error).toLowerCase();
        if (!(error instanceof VulkanCallException) && (message.contains("com.sun.jna") || message.contains("jna"))) {
            return "JNA_UNAVAILABLE";
        }
        // The plain "vulkan" test already covers the two longer ones. Example: "No Vulkan physical
        // devices were reported" lands here.
        if (message.contains("vulkan-1")
            || message.contains("libvulkan")
            || message.contains("vulkan")) {
            return "VULKAN_INITIALIZATION_FAILED";
        }
        // Example: an IllegalStateException reading "VkInstance is null" mentions neither term and
        // ends here.
        return "VULKAN_BRIDGE_FAILED";
    }

    /**
     * Any non-zero code, including positive status codes, fails the call, so this suits only calls
     * whose sole success value is VK_SUCCESS.
     */
    private static void check(int code, String operation) {
        if (code != VK_SUCCESS) {
            throw new VulkanCallException(operation, code);
        }
    }

    /**
     * Used for dispatchable handles read back as pointer objects; a null means the call reported
     * success but wrote no handle.
     */
    private static Object requirePointer(Object pointer, String name) {
        if (pointer == null) {
            throw new IllegalStateException(name + " is null");
        }
        return pointer;
    }

    /**
     * Long counterpart of requirePointer for non-dispatchable handles, where zero is the null
     * handle.
     */
    private static void requireHandle(long handle, String name) {
        if (handle == 0L) {
            throw new IllegalStateException(name + " is null");
        }
    }

    /**
     * Packs major from bit 22, minor in bits 12 to 21 and patch in bits 0 to 11. Example: 1, 2, 3
     * gives 4194304 + 8192 + 3, which is 4202499.
     */
    private static int makeVersion(int major, int minor, int patch) {
        return (major << 22) | (minor << 12) | patch;
    }

    /**
     * Inverse of makeVersion with 7-bit major, 10-bit minor and 12-bit patch masks. Example:
     * 4206592 formats as "1.3.0".
     */
    private static String formatVersion(int packedVersion) {
        int major = (packedVersion >>> 22) & 0x7f;
        int minor = (packedVersion >>> 12) & 0x3ff;
        int patch = packedVersion & 0xfff;
        return major + "." + minor + "." + patch;
    }

    /**
     * Integer division truncates, so anything under one millisecond reports 0.
     */
    private static long elapsedMs(long start) {
        return (System.nanoTime() - start) / 1_000_000L;
    }

    /**
     * Swallows every failure so one failed release does not skip the cleanup steps after it.
     */
    private static void safeVoid(ReflectiveJna api, String function, Object... args) {
        try {
            api.callVoid(function, args);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same as safeVoid for calls that return a result code; the code is discarded.
     */
    private static void safeInt(ReflectiveJna api, String function, Object... args) {
        try {
            api.callInt(function, args);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Mutable holder shared by bootstrap, self-tests and presenter creation; null and zero fields
     * mark objects not yet created or already released, which the cleanup methods rely on.
     */
    private static final class Context {
        private final ReflectiveJna api;
        private Object instance;
        private Object physicalDevice;
        private Object device;
        private Object queue;
        private long surface;
        private Win32HelperWindow helperWindow;
        private String deviceName;
        private int apiVersion;
        private int vendorId;
        private int deviceId;
        private int deviceType;
        private int queueFamilyIndex;

        private Context(ReflectiveJna api) {
            this.api = api;
        }
    }

    /**
     * Immutable snapshot of one device's properties, its chosen queue family and its score, so
     * createContext can compare devices before creating anything.
     */
    private static final class Candidate {
        private final Object physicalDevice;
        private final String deviceName;
        private final int apiVersion;
        private final int vendorId;
        private final int deviceId;
        private final int deviceType;
        private final int queueFamilyIndex;
        private final int score;

        private Candidate(
            Object physicalDevice,
            String deviceName,
            int apiVersion,
            int vendorId,
            int deviceId,
            int deviceType,
            int queueFamilyIndex,
            int score
        ) {
            this.physicalDevice = physicalDevice;
            this.deviceName = deviceName;
            this.apiVersion = apiVersion;
            this.vendorId = vendorId;
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.queueFamilyIndex = queueFamilyIndex;
            this.score = score;
        }
    }

    /**
     * Carries the operation name and the raw VkResult in its message; classifyFailure tests for
     * this type.
     */
    private static final class VulkanCallException extends RuntimeException {
        private VulkanCallException(String operation, int result) {
            super(operation + " failed with VkResult " + result);
        }
    }
}
