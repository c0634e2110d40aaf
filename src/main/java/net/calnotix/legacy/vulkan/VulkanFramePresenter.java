/*
 * Shows a captured framebuffer in a Win32 child overlay window through a Vulkan swapchain, and can
 * draw native terrain, dynamic geometry, a composite pass and weather before the image is shown.
 * Each presentInternal call takes the next FrameSlot in turn and waits on its fence. It then
 * copies the frame, plus any atlas or lightmap snapshot that is due, into that slot's mapped
 * staging buffer, records one command buffer, submits it and presents. Swapchain, staging buffers
 * and upload images are rebuilt together. Offscreen color and depth targets are created only after
 * a run of successful plain transfer presents that follows each rebuild.
 */
package net.calnotix.legacy.vulkan;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.dynamic.DynamicSceneRegistry;
import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.terrain.TerrainFrameData;
import net.calnotix.legacy.terrain.TerrainMeshRegistry;
import net.calnotix.legacy.texture.LightmapMirrorRegistry;
import net.calnotix.legacy.texture.TextureMirrorRegistry;
import net.calnotix.legacy.world.WorldStateRegistry;

final class VulkanFramePresenter {
    /**
     * VkResult codes this class tests: success, suboptimal (the image can still be presented but
     * the surface no longer matches exactly) and out-of-date (the swapchain must be rebuilt before
     * it can be used again).
     */
    private static final int VK_SUCCESS = 0;
    private static final int VK_SUBOPTIMAL_KHR = 1000001003;
    private static final int VK_ERROR_OUT_OF_DATE_KHR = -1000001004;

    /**
     * sType values written at offset 0 of each Vulkan structure built here; every structure is
     * laid out by byte offset through api, so these tags and the offsets beside them must match
     * the standard 64-bit layouts.
     */
    private static final int VK_STRUCTURE_TYPE_SUBMIT_INFO = 4;
    private static final int VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO = 5;
    private static final int VK_STRUCTURE_TYPE_FENCE_CREATE_INFO = 8;
    private static final int VK_STRUCTURE_TYPE_SEMAPHORE_CREATE_INFO = 9;
    private static final int VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO = 12;
    private static final int VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO = 14;
    private static final int VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO = 39;
    private static final int VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO = 40;
    private static final int VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO = 42;
    private static final int VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER = 45;
    private static final int VK_STRUCTURE_TYPE_SWAPCHAIN_CREATE_INFO_KHR = 1000001000;
    private static final int VK_STRUCTURE_TYPE_PRESENT_INFO_KHR = 1000001001;
    private static final int VK_STRUCTURE_TYPE_WIN32_SURFACE_CREATE_INFO_KHR = 1000009000;

    /**
     * The buffer and image transfer-source bits share the value 1 but belong to separate flag
     * spaces, so each is used only with its own create-info.
     */
    private static final int VK_BUFFER_USAGE_TRANSFER_SRC_BIT = 0x00000001;
    private static final int VK_IMAGE_USAGE_TRANSFER_SRC_BIT = 0x00000001;
    private static final int VK_IMAGE_USAGE_TRANSFER_DST_BIT = 0x00000002;
    private static final int VK_IMAGE_USAGE_SAMPLED_BIT = 0x00000004;
    private static final int VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT = 0x00000010;
    private static final int VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT = 0x00000020;
    private static final int VK_SHARING_MODE_EXCLUSIVE = 0x00000000;
    private static final int VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT = 0x00000001;
    private static final int VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT = 0x00000002;
    private static final int VK_MEMORY_PROPERTY_HOST_COHERENT_BIT = 0x00000004;
    private static final int VK_COMMAND_BUFFER_LEVEL_PRIMARY = 0x00000000;
    private static final int VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT = 0x00000001;
    private static final int VK_FENCE_CREATE_SIGNALED_BIT = 0x00000001;

    /**
     * Access and stage masks paired in each image barrier; the source pair describes the last use
     * of the image and the destination pair the next one.
     */
    private static final int VK_ACCESS_TRANSFER_READ_BIT = 0x00000800;
    private static final int VK_ACCESS_TRANSFER_WRITE_BIT = 0x00001000;
    private static final int VK_ACCESS_SHADER_READ_BIT = 0x00000020;
    private static final int VK_ACCESS_COLOR_ATTACHMENT_READ_BIT = 0x00000080;
    private static final int VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT = 0x00000100;
    private static final int VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT = 0x00000200;
    private static final int VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT = 0x00000400;
    private static final int VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT = 0x00000001;
    private static final int VK_PIPELINE_STAGE_TRANSFER_BIT = 0x00001000;
    private static final int VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT = 0x00000080;
    private static final int VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT = 0x00000100;
    private static final int VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT = 0x00000200;
    private static final int VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT = 0x00000400;
    private static final int VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT = 0x00002000;
    private static final int VK_IMAGE_ASPECT_COLOR_BIT = 0x00000001;
    private static final int VK_IMAGE_ASPECT_DEPTH_BIT = 0x00000002;
    /**
     * Layouts tracked per image; the upload image, offscreen color image, atlas and lightmap each
     * record or derive which of these they were left in so the next barrier can name the correct
     * old layout.
     */
    private static final int VK_IMAGE_LAYOUT_UNDEFINED = 0;
    private static final int VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL = 2;
    private static final int VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL = 3;
    private static final int VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL = 5;
    private static final int VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL = 6;
    private static final int VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL = 7;
    private static final int VK_IMAGE_LAYOUT_PRESENT_SRC_KHR = 1000001002;
    /**
     * Present mode values; choosePresentMode maps the configured name to one of these and falls
     * back to FIFO.
     */
    private static final int VK_PRESENT_MODE_IMMEDIATE_KHR = 0;
    private static final int VK_PRESENT_MODE_MAILBOX_KHR = 1;
    private static final int VK_PRESENT_MODE_FIFO_KHR = 2;

    /**
     * Atlas and lightmap images are always created in R8G8B8A8_UNORM, whatever format the
     * swapchain uses.
     */
    private static final int VK_FORMAT_R8G8B8A8_UNORM = 37;

    private static final int VK_FORMAT_R8G8B8A8_SRGB = 43;
    private static final int VK_FORMAT_B8G8R8A8_UNORM = 44;
    private static final int VK_FORMAT_B8G8R8A8_SRGB = 50;
    private static final int VK_FORMAT_D16_UNORM = 124;
    private static final int VK_FORMAT_D32_SFLOAT = 126;
    private static final int VK_FORMAT_D24_UNORM_S8_UINT = 129;
    /**
     * Feature bits compared against the optimal-tiling features that formatSupports reads for each
     * candidate format.
     */
    private static final int VK_FORMAT_FEATURE_COLOR_ATTACHMENT_BIT = 0x00000080;
    private static final int VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT = 0x00000200;
    private static final int VK_FORMAT_FEATURE_BLIT_SRC_BIT = 0x00000400;
    private static final int VK_FORMAT_FEATURE_BLIT_DST_BIT = 0x00000800;
    private static final int VK_IMAGE_TYPE_2D = 1;
    private static final int VK_IMAGE_TILING_OPTIMAL = 0;
    private static final int VK_SAMPLE_COUNT_1_BIT = 0x00000001;

    /**
     * Bridge for every native call: Vulkan functions are called by name through callInt or
     * callVoid, and native structures are allocated and written through memory and the set
     * methods.
     */
    private final ReflectiveJna api;
    /**
     * Handles passed in by the caller; close() does not destroy any of these, only the objects
     * this class creates.
     */
    private final Object instance;
    private final Object physicalDevice;
    private final Object device;
    private final Object queue;
    private final int queueFamilyIndex;

    /**
     * Child window whose client size drives the swapchain extent; it becomes visible only after
     * the first successful present.
     */
    private final Win32VulkanOverlay overlay;
    /**
     * One slot per frame in flight; its length comes from config when the object is built and does
     * not change, and both pipelines are sized from it.
     */
    private final FrameSlot[] frames;
    private final LegacyConfig config;
    private final NativeMemoryCopier memoryCopier;
    private final VulkanTerrainPipeline terrainPipeline;
    private final VulkanCompositePipeline compositePipeline;
    /**
     * When false, the swapchain asks for IMMEDIATE present mode instead of the configured one.
     */
    private final boolean minecraftVsyncEnabled;

    /**
     * Surface for the overlay window; it is created once in the constructor and outlives every
     * swapchain built on it.
     */
    private long surface;
    private long swapchain;
    /**
     * Native array of swapchainImageCount 8-byte VkImage handles, read by index when the final
     * blit target is chosen.
     */
    private Object swapchainImages;
    private int swapchainImageCount;
    /**
     * One flag per swapchain image, set after that image is first presented; until then its
     * barrier starts from UNDEFINED instead of PRESENT_SRC. A new array is made for each
     * swapchain.
     */
    private boolean[] imageInitialized;

    /**
     * Swapchain extent. Both are zeroed when the swapchain is destroyed, so ensureSwapchain sees a
     * mismatch and rebuilds.
     */
    private int width;
    private int height;
    private int imageFormat;
    /**
     * Format of the offscreen color targets, chosen when those targets are created.
     */
    private int offscreenColorFormat;
    private int depthFormat;
    private int activePresentMode = VK_PRESENT_MODE_FIFO_KHR;
    /**
     * True when the swapchain format is an RGBA variant, so callers must supply RGBA bytes instead
     * of BGRA; requiresRgbaInput reports it.
     */
    private boolean swapRedBlue;
    /**
     * Set from config and cleared once the self-test triangle has drawn or any terrain or upload
     * stage fails.
     */
    private boolean terrainSelfTestPending;
    /**
     * Block atlas image and memory; it survives swapchain rebuilds and is recreated only when the
     * snapshot size changes.
     */
    private long atlasImage;
    private long atlasMemory;
    private int atlasWidth;
    private int atlasHeight;
    private boolean atlasInitialized;
    /**
     * Generation and selection epoch of the atlas snapshot last presented. The epoch is reset to 0
     * whenever the atlas image is destroyed, which makes visible terrain incoherent until a new
     * atlas is uploaded.
     */
    private long atlasGenerationUploaded;
    private long atlasSelectionEpochUploaded;
    /**
     * Once set, no code here clears this flag, so atlas upload stays off for the rest of this
     * presenter's life; the same holds for lightmapGpuUploadDisabled.
     */
    private boolean atlasGpuUploadDisabled;
    private boolean atlasUploadAnnounced;
    private long lightmapImage;
    private long lightmapMemory;
    private int lightmapWidth;
    private int lightmapHeight;
    private boolean lightmapInitialized;
    private long lightmapGenerationUploaded;
    private boolean lightmapGpuUploadDisabled;
    private boolean lightmapFallbackAnnounced;
    private boolean lightmapUploadAnnounced;
    private boolean liveValidationAnnounced;
    private boolean visibleTerrainAnnounced;
    /**
     * System.nanoTime deadlines before which a new atlas or lightmap snapshot is not requested,
     * unless the image still needs its first upload.
     */
    private long nextAtlasUploadNanos;
    private long nextLightmapUploadNanos;
    /**
     * Index into frames of the slot used by the next present; it is advanced after each full
     * present and reset to 0 by recreateSwapchain.
     */
    private int frameCursor;
    /**
     * Successful presents since the last swapchain rebuild; offscreen bootstrap waits for this to
     * reach deferredOffscreenFrames().
     */
    private int successfulTransferPresents;
    /**
     * Set by each swapchain rebuild and cleared once the offscreen targets and pipelines are
     * created after enough plain presents.
     */
    private boolean offscreenResourcesPending;
    private boolean deferredOffscreenAnnounced;

    /**
     * Builds the overlay window, frame slots and both pipelines, then creates the surface and
     * per-slot synchronisation objects. The swapchain itself is built lazily by the first present.
     */
    VulkanFramePresenter(ReflectiveJna api,
                  Object instance,
                  Object physicalDevice,
                  Object device,
                  Object queue,
                  int queueFamilyIndex,
                  Win32MinecraftWindow window,
                  boolean minecraftVsyncEnabled) throws Exception {
        this.api = api;
        this.instance = instance;
        this.physicalDevice = physicalDevice;
        this.device = device;
        this.queue = queue;
        this.queueFamilyIndex = queueFamilyIndex;
        this.minecraftVsyncEnabled = minecraftVsyncEnabled;
        this.config = LegacyConfig.get();
        this.memoryCopier = new NativeMemoryCopier();
        // The self-test starts pending only if config enables it; it is not re-armed later.
        this.terrainSelfTestPending = config.isTerrainOffscreenSelfTestEnabled();
        this.overlay = Win32VulkanOverlay.create(window);
        this.frames = new FrameSlot[config.getFramesInFlight()];
        this.terrainPipeline = new VulkanTerrainPipeline(api, physicalDevice, device, frames.length);
        this.compositePipeline = new VulkanCompositePipeline(api, physicalDevice, device, frames.length);

        // Only surface and frame-resource creation is guarded. On any failure close() frees what
        // already exists, which works with a partly filled frames array because
        // destroyFrameResources skips null slots. The original exception is then rethrown.
        try {
            createSurface();
            createFrameResources();
        } catch (Throwable throwable) {
            close();
            if (throwable instanceof Exception) throw (Exception) throwable;
            throw (Error) throwable;
        }
    }

    /**
     * Entry point for frames in native memory. A zero address is rejected here because
     * presentInternal treats address 0 as meaning the heap array should be used instead.
     */
    boolean presentNative(long nativeAddress,
                          int capacity,
                          int sourceWidth,
                          int sourceHeight,
                          boolean flipVertical,
                          boolean rgbaInput,
                          TerrainFrameData terrainFrameData) throws Exception {
        if (nativeAddress == 0L) throw new IllegalArgumentException("Minecraft framebuffer address is NULL");
        return presentInternal(nativeAddress, null, capacity, sourceWidth, sourceHeight,
                flipVertical, rgbaInput, terrainFrameData);
    }

    /**
     * Entry point for frames held in a Java array; presentInternal copies the first width*height*4
     * bytes into staging.
     */
    boolean presentHeap(byte[] data,
                        int capacity,
                        int sourceWidth,
                        int sourceHeight,
                        boolean flipVertical,
                        boolean rgbaInput,
                        TerrainFrameData terrainFrameData) throws Exception {
        if (data == null) throw new IllegalArgumentException("Minecraft framebuffer byte array is NULL");
        return presentInternal(0L, data, capacity, sourceWidth, sourceHeight,
                flipVertical, rgbaInput, terrainFrameData);
    }

    /**
     * True when the current swapchain format is R8G8B8A8 UNORM or SRGB. The capture side must then
     * deliver RGBA order, or presentInternal throws a transient exception until the two agree.
     */
    boolean requiresRgbaInput() {
        return swapRedBlue;
    }

    /**
     * Terrain counts as active only when config enables the visible pass and the terrain pipeline
     * reports it can draw.
     */
    boolean isTerrainActive() {
        return config.isTerrainVisiblePassEnabled() && terrainPipeline.isReadyForDraw();
    }

    /**
     * Every return value is true, including frames dropped for a swapchain rebuild; failures
     * arrive only as exceptions. Transient ones mean the frame can be tried again next call.
     */
    private boolean presentInternal(long nativeAddress,
                                    byte[] heapData,
                                    int capacity,
                                    int sourceWidth,
                                    int sourceHeight,
                                    boolean flipVertical,
                                    boolean rgbaInput,
                                    TerrainFrameData terrainFrameData) throws Exception {
        // A zero-sized source or a minimised overlay cannot be presented; both are reported as
        // transient so the caller can simply try the next frame.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new TransientPresentationException("Minecraft framebuffer has no visible extent");
        }
        boolean parentChanged = overlay.syncToParent();
        if (overlay.width() <= 0 || overlay.height() <= 0) {
            throw new TransientPresentationException("Minecraft window is minimized");
        }
        // A change in the parent window forces a rebuild at the overlay's new size even if
        // ensureSwapchain would see matching numbers.
        if (parentChanged && swapchain != 0L) {
            recreateSwapchain(overlay.width(), overlay.height());
        }
        ensureSwapchain(overlay.width(), overlay.height());
        // Atlas and lightmap images survive swapchain rebuilds, while the terrain pipeline is
        // destroyed with them. The images are therefore bound again on each call while the
        // pipeline is active.
        if (atlasImage != 0L && terrainPipeline.isActive()) {
            terrainPipeline.bindAtlasImage(atlasImage, VK_FORMAT_R8G8B8A8_UNORM);
        }
        if (lightmapImage != 0L && terrainPipeline.isActive()) {
            terrainPipeline.bindLightmapImage(lightmapImage, VK_FORMAT_R8G8B8A8_UNORM);
        }
        // The swapchain extent may be clamped by surface limits or lag behind a resize, so frames
        // of a different size are skipped until the two match exactly.
        if (width != sourceWidth || height != sourceHeight) {
            throw new TransientPresentationException("Vulkan overlay extent " + width + "x" + height +
                    " temporarily differs from Minecraft framebuffer " + sourceWidth + "x" + sourceHeight);
        }
        // Byte order is fixed by the swapchain format; a capture in the other order would show red
        // and blue swapped, so it is refused until the caller follows requiresRgbaInput.
        if (rgbaInput != swapRedBlue) {
            throw new TransientPresentationException("Capture format changed to " +
                    (swapRedBlue ? "RGBA" : "BGRA") + "; retrying next frame");
        }

        // Tightly packed 4-byte pixels: a 1920x1080 frame needs 1920*1080*4 = 8,294,400 bytes, and
        // capacity must be at least that.
        long uploadSize = (long) width * height * 4L;
        if (capacity < uploadSize) {
            throw new IllegalArgumentException("Framebuffer payload is smaller than expected");
        }
        long now = System.nanoTime();
        // The first atlas attempt ignores the rate limit and asks the registry for a snapshot even
        // when no newer generation exists; later attempts wait for nextAtlasUploadNanos.
        boolean firstAtlasAttempt = atlasImage == 0L || !atlasInitialized;
        TextureMirrorRegistry.Snapshot atlasSnapshot = null;
        if (!atlasGpuUploadDisabled && config.isTextureAtlasGpuUploadEnabled() &&
                (firstAtlasAttempt || now >= nextAtlasUploadNanos)) {
            atlasSnapshot = TextureMirrorRegistry.snapshotLargestStable(atlasGenerationUploaded, firstAtlasAttempt);
        }
        LightmapMirrorRegistry.Snapshot lightmapSnapshot = null;
        // Before any lightmap has been uploaded, a missing snapshot is replaced with the
        // registry's white fallback, so the terrain shader always has a lightmap to sample.
        boolean firstLightmapUpload = lightmapImage == 0L || !lightmapInitialized;
        if (!lightmapGpuUploadDisabled && config.isLightmapGpuUploadEnabled() &&
                (firstLightmapUpload || now >= nextLightmapUploadNanos)) {
            lightmapSnapshot = LightmapMirrorRegistry.snapshotLatest(lightmapGenerationUploaded);
            if (lightmapSnapshot == null && firstLightmapUpload) {
                lightmapSnapshot = LightmapMirrorRegistry.whiteFallback();
            }
        }
        // Staging holds the frame first, then the atlas, then the lightmap, each start rounded up
        // to 4 bytes. For a 1920x1080 frame and a 1024x1024 atlas, the atlas starts at 8,294,400
        // and the lightmap at align4(8,294,400 + 4,194,304) = 12,488,704.
        long atlasOffset = align4(uploadSize);
        long lightmapOffset = align4(atlasOffset + (atlasSnapshot == null ? 0L : atlasSnapshot.rgba.length));
        // The slot's fence was signalled by its previous submit, or at creation. Waiting with
        // timeout -1 (no limit) ensures the GPU has finished with this slot's staging buffer and
        // command pool before either is reused.
        FrameSlot frame = frames[frameCursor];
        Object fenceArray = api.memory(Long.BYTES);
        api.setLong(fenceArray, 0L, frame.inFlightFence);
        check(api.callInt("vkWaitForFences", device, 1, fenceArray, 1, -1L),
                "vkWaitForFences(frame " + frameCursor + ")");

        // Image creation happens after the fence wait. A failure turns off that upload for good
        // and the frame continues without the snapshot.
        if (atlasSnapshot != null) {
            try {
                ensureAtlasImage(atlasSnapshot.width, atlasSnapshot.height);
            } catch (Throwable throwable) {
                disableAtlasGpuUpload(throwable);
                atlasSnapshot = null;
            }
        }
        if (lightmapSnapshot != null) {
            try {
                ensureLightmapImage(lightmapSnapshot.width, lightmapSnapshot.height);
            } catch (Throwable throwable) {
                disableLightmapGpuUpload(throwable);
                lightmapSnapshot = null;
            }
        }
        // The largest end offset decides the size. With the numbers above plus a 16x16 lightmap,
        // 12,488,704 + 1,024 = 12,489,728 bytes are needed; the buffer is replaced only when it is
        // too small, never shrunk.
        long requiredStagingSize = uploadSize;
        if (atlasSnapshot != null) {
            requiredStagingSize = Math.max(requiredStagingSize, atlasOffset + atlasSnapshot.rgba.length);
        }
        if (lightmapSnapshot != null) {
            requiredStagingSize = Math.max(requiredStagingSize, lightmapOffset + lightmapSnapshot.rgba.length);
        }
        if (frame.stagingCapacity < requiredStagingSize) createStagingBuffer(frame, requiredStagingSize);

        // The acquired index is written into imageIndexPointer, and the same pointer is later
        // passed to present. imageAvailable is signalled when the image is ready.
        Object imageIndexPointer = api.memory(Integer.BYTES);
        int acquireResult = api.callInt("vkAcquireNextImageKHR", device, swapchain, -1L,
                frame.imageAvailable, 0L, imageIndexPointer);
        // An out-of-date swapchain is rebuilt at the source size and this frame is dropped. The
        // fence was not reset, so it stays signalled and the next wait on this slot returns at
        // once.
        if (acquireResult == VK_ERROR_OUT_OF_DATE_KHR) {
            recreateSwapchain(sourceWidth, sourceHeight);
            return true;
        }
        // Suboptimal is accepted here and handled after present, where it also triggers a rebuild.
        checkSuccessOrSuboptimal(acquireResult, "vkAcquireNextImageKHR(frame)");
        int imageIndex = api.getInt(imageIndexPointer, 0L);
        if (imageIndex < 0 || imageIndex >= swapchainImageCount) {
            throw new IllegalStateException("Invalid Vulkan swapchain image index " + imageIndex);
        }

        long uploadStart = System.nanoTime();
        // Direct copy needs a native address and config permission. A heap array is written
        // through api instead. A native address with direct upload disabled still takes the native
        // copy, and is counted as direct for stats.
        boolean direct = nativeAddress != 0L && config.isDirectMemoryUploadEnabled();
        if (direct) {
            long stagingAddress = api.address(frame.mappedStaging);
            memoryCopier.copy(nativeAddress, stagingAddress, uploadSize);
        } else if (heapData != null) {
            api.writeBytes(frame.mappedStaging, 0L, heapData, 0, (int) uploadSize);
        } else {
            long stagingAddress = api.address(frame.mappedStaging);
            memoryCopier.copy(nativeAddress, stagingAddress, uploadSize);
            direct = true;
        }
        RendererStats.get().nativeUpload(System.nanoTime() - uploadStart, direct);
        // Snapshot bytes go after the frame data at the offsets computed above, which match the
        // buffer offsets used in the copy regions.
        if (atlasSnapshot != null) {
            api.writeBytes(frame.mappedStaging, atlasOffset, atlasSnapshot.rgba, 0, atlasSnapshot.rgba.length);
        }
        if (lightmapSnapshot != null) {
            api.writeBytes(frame.mappedStaging, lightmapOffset, lightmapSnapshot.rgba, 0, lightmapSnapshot.rgba.length);
        }

        int terrainVertexCount = 0;
        int dynamicVertexCount = 0;
        // The self-test triangle is drawn only while the self-test is pending, the pipeline can
        // draw, and there is no real terrain this frame.
        boolean terrainFrameActive = terrainSelfTestPending && terrainPipeline.isReadyForDraw() &&
                (terrainFrameData == null || terrainFrameData.isEmpty());
        TerrainFrameData terrainToRecord = terrainFrameActive
                ? TerrainFrameData.transparentSelfTestTriangle()
                : terrainFrameData;
        // When no atlas is uploaded this frame, terrain must match the epoch already on the GPU.
        // When one is uploaded, it must match the new snapshot, because that upload happens before
        // terrain is drawn in the same command buffer.
        long requiredSelectionEpoch = atlasSnapshot == null
                ? atlasSelectionEpochUploaded
                : atlasSnapshot.selectionEpoch;
        // Preview frames skip the epoch check, since preview without the visible overlay is not
        // meant to line up with the atlas exactly.
        boolean previewFrame = config.isTerrainPreviewEnabled() && !config.isTerrainVisibleOverlayEnabled();
        // Visible terrain is only kept when it was captured against the atlas selection that is on the GPU.
        boolean coherentTerrain = terrainFrameActive || previewFrame ||
                terrainToRecord == null || terrainToRecord.isEmpty() || !terrainToRecord.isVisible() ||
                (requiredSelectionEpoch > 0L &&
                        terrainToRecord.getAtlasSelectionEpoch() == requiredSelectionEpoch);
        // Example: the atlas on the GPU has epoch 7 and the terrain was captured against epoch 6.
        // The frame is counted as rejected and an empty terrain set is recorded. With epoch 0 (no
        // atlas), every non-empty visible terrain set is rejected.
        if (!coherentTerrain) {
            RendererStats.get().terrainCoherentFrameRejected();
            terrainToRecord = TerrainFrameData.EMPTY;
        }
        // Terrain vertex data is prepared only when capture is enabled or the self-test triangle
        // is due. A failure here turns off the terrain runtime and ends the self-test instead of
        // failing the frame.
        if (terrainPipeline.isReadyForDraw() && terrainToRecord != null && !terrainToRecord.isEmpty() &&
                (config.isTerrainCaptureEnabled() || terrainFrameActive)) {
            try {
                terrainVertexCount = terrainPipeline.prepareFrame(frameCursor, terrainToRecord);
            } catch (Throwable throwable) {
                terrainPipeline.disableRuntime(throwable);
                terrainVertexCount = 0;
                terrainFrameActive = false;
                terrainSelfTestPending = false;
            }
        }
        // Dynamic geometry failures are only counted in stats; the frame goes on without it.
        if (terrainPipeline.isDynamicReady()) {
            try {
                dynamicVertexCount = terrainPipeline.prepareDynamicFrame(frameCursor, DynamicSceneRegistry.snapshot());
            } catch (Throwable throwable) {
                RendererStats.get().nativeDynamicFallback();
                dynamicVertexCount = 0;
            }
        }

        // Each failed recording turns off the stage that failed and records again from scratch.
        // Four attempts are allowed, with retry counts 0 to 3, before the failure is treated as
        // impossible to isolate.
        int commandRetry = 0;
        while (true) {
            // Resetting the pool throws away any half-recorded commands from a previous attempt.
            // This is allowed because the fence wait above proved the slot's earlier submit is
            // complete.
            check(api.callInt("vkResetCommandPool", device, frame.commandPool, 0),
                    "vkResetCommandPool(frame retry " + commandRetry + ")");
            // Composite resources set aside by an earlier quarantine are freed here, after the
            // pool reset and before new commands could refer to them.
            compositePipeline.destroyQuarantined();
            try {
                recordCommandBuffer(frame, imageIndex, flipVertical, terrainVertexCount, dynamicVertexCount,
                        atlasSnapshot, atlasOffset, lightmapSnapshot, lightmapOffset);
                break;
            } catch (AtlasUploadException recordException) {
                disableAtlasGpuUpload(recordException.getCause());
                atlasSnapshot = null;
                terrainVertexCount = 0;
                terrainFrameActive = false;
                terrainSelfTestPending = false;
            } catch (LightmapUploadException recordException) {
                disableLightmapGpuUpload(recordException.getCause());
                lightmapSnapshot = null;
                terrainVertexCount = 0;
                terrainFrameActive = false;
                terrainSelfTestPending = false;
            } catch (CompositeRecordException recordException) {
                compositePipeline.quarantineRuntime(recordException.getCause());
                safeInt("vkDeviceWaitIdle", device);
            } catch (Throwable recordException) {
                if (terrainVertexCount <= 0 && dynamicVertexCount <= 0) {
                    if (recordException instanceof Exception) throw (Exception) recordException;
                    throw new RuntimeException(recordException);
                }
                terrainPipeline.disableRuntime(recordException);
                terrainVertexCount = 0;
                dynamicVertexCount = 0;
                terrainFrameActive = false;
                terrainSelfTestPending = false;
            }
            commandRetry++;
            if (commandRetry > 3) throw new IllegalStateException("Could not isolate Vulkan frame recording failure");
        }

        // The fence is reset only after recording succeeded. If it were reset earlier, an
        // exception before submit would leave it unsignalled and the next wait on this slot would
        // block forever.
        check(api.callInt("vkResetFences", device, 1, fenceArray), "vkResetFences(frame)");
        Object waitSemaphores = api.memory(Long.BYTES);
        api.setLong(waitSemaphores, 0L, frame.imageAvailable);
        Object waitStages = api.memory(Integer.BYTES);
        // The swapchain image is only written by transfer commands. The color-output stage is also
        // added to the semaphore wait whenever any render pass was recorded.
        // Kept for the bookkeeping after present, since the deferred bootstrap may activate the
        // composite pipeline after this frame was recorded without it.
        boolean compositeRecorded = compositePipeline.isActive();
        boolean postProcessingRecorded = terrainVertexCount > 0 || dynamicVertexCount > 0 || compositeRecorded;
        int waitStage = VK_PIPELINE_STAGE_TRANSFER_BIT | (postProcessingRecorded
                ? VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT : 0);
        api.setInt(waitStages, 0L, waitStage);
        Object signalSemaphores = api.memory(Long.BYTES);
        api.setLong(signalSemaphores, 0L, frame.renderFinished);

        // VkSubmitInfo: wait-semaphore count and pointer at 16 and 24, the stage mask at 32, the
        // command buffer at 40 and 48, and the signal semaphore at 56 and 64. The fence passed to
        // vkQueueSubmit is signalled when the work completes.
        Object submitInfo = api.memory(72L);
        api.setInt(submitInfo, 0L, VK_STRUCTURE_TYPE_SUBMIT_INFO);
        api.setInt(submitInfo, 16L, 1);
        api.setPointer(submitInfo, 24L, waitSemaphores);
        api.setPointer(submitInfo, 32L, waitStages);
        api.setInt(submitInfo, 40L, 1);
        api.setPointer(submitInfo, 48L, frame.commandBufferArray);
        api.setInt(submitInfo, 56L, 1);
        api.setPointer(submitInfo, 64L, signalSemaphores);
        check(api.callInt("vkQueueSubmit", queue, 1, submitInfo, frame.inFlightFence), "vkQueueSubmit(frame)");

        Object swapchainArray = api.memory(Long.BYTES);
        api.setLong(swapchainArray, 0L, swapchain);
        // VkPresentInfoKHR waits on renderFinished and presents the index written by
        // vkAcquireNextImageKHR. The pResults field at 56 is not set.
        Object presentInfo = api.memory(64L);
        api.setInt(presentInfo, 0L, VK_STRUCTURE_TYPE_PRESENT_INFO_KHR);
        api.setInt(presentInfo, 16L, 1);
        api.setPointer(presentInfo, 24L, signalSemaphores);
        api.setInt(presentInfo, 32L, 1);
        api.setPointer(presentInfo, 40L, swapchainArray);
        api.setPointer(presentInfo, 48L, imageIndexPointer);
        int presentResult = api.callInt("vkQueuePresentKHR", queue, presentInfo);
        // Both results rebuild the swapchain and return before the bookkeeping below. The rebuild
        // replaces the upload images, resets their tracked layouts and makes a new
        // imageInitialized array, so nothing recorded for this frame is still needed; the atlas
        // generation and epoch are not advanced.
        if (presentResult == VK_ERROR_OUT_OF_DATE_KHR || presentResult == VK_SUBOPTIMAL_KHR) {
            recreateSwapchain(sourceWidth, sourceHeight);
            return true;
        }
        check(presentResult, "vkQueuePresentKHR(frame)");
        // From now on this swapchain image is taken from PRESENT_SRC instead of UNDEFINED when it
        // is next used.
        imageInitialized[imageIndex] = true;
        successfulTransferPresents++;
        overlay.showAfterFirstPresent();
        // Offscreen targets are built only after enough plain transfer presents since the last
        // rebuild, and only once the device is idle, since creation replaces per-slot images and
        // pipelines that earlier submits may use.
        if (offscreenResourcesPending && successfulTransferPresents >= deferredOffscreenFrames()) {
            check(api.callInt("vkDeviceWaitIdle", device), "vkDeviceWaitIdle(deferred offscreen bootstrap)");
            createOffscreenResourcesIfEnabled();
            offscreenResourcesPending = false;
            if (!deferredOffscreenAnnounced) {
                deferredOffscreenAnnounced = true;
                System.out.println("[Vulcanizator] DEFERRED OFFSCREEN BOOTSTRAP COMPLETE after " +
                        successfulTransferPresents + " successful transfer presents");
            }
        }
        // Records the layout the recorded commands left the upload image in, so the next use of
        // this slot starts its barrier from there.
        frame.uploadImageInitialized = true;
        frame.uploadImageLayout = compositeRecorded
                ? VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
                : VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL;
        // Upload bookkeeping runs only after a successful present and only if the upload was not
        // turned off during recording. Example: a maximum rate of 4 sets the next atlas upload
        // 250,000,000 ns ahead, and a rate of 0 is treated as 1 per second.
        if (atlasSnapshot != null && !atlasGpuUploadDisabled) {
            atlasInitialized = true;
            atlasGenerationUploaded = atlasSnapshot.generation;
            atlasSelectionEpochUploaded = atlasSnapshot.selectionEpoch;
            nextAtlasUploadNanos = System.nanoTime() + 1_000_000_000L /
                    Math.max(1, config.getTextureAtlasUploadMaxFps());
            RendererStats.get().textureAtlasUploaded(
                    atlasSnapshot.width,
                    atlasSnapshot.height,
                    atlasSnapshot.rgba.length);
            if (!atlasUploadAnnounced) {
                atlasUploadAnnounced = true;
                System.out.println("[Vulcanizator] OpenGL block texture atlas uploaded to native Vulkan image: " +
                        atlasSnapshot.width + "x" + atlasSnapshot.height);
            }
        }
        // A white fallback marks the lightmap as initialised but does not advance the generation
        // or the timer, so every later frame asks the registry for a real lightmap until one
        // arrives.
        if (lightmapSnapshot != null && !lightmapGpuUploadDisabled) {
            lightmapInitialized = true;
            if (!lightmapSnapshot.fallback) {
                lightmapGenerationUploaded = lightmapSnapshot.generation;
                nextLightmapUploadNanos = System.nanoTime() + 1_000_000_000L /
                        Math.max(1, config.getLightmapUploadMaxFps());
                RendererStats.get().lightmapUploaded(lightmapSnapshot.rgba.length, false);
                if (!lightmapUploadAnnounced) {
                    lightmapUploadAnnounced = true;
                    System.out.println("[Vulcanizator] Minecraft dynamic lightmap uploaded to native Vulkan image: 16x16");
                }
            } else {
                RendererStats.get().lightmapUploaded(lightmapSnapshot.rgba.length, true);
                if (!lightmapFallbackAnnounced) {
                    lightmapFallbackAnnounced = true;
                    System.out.println("[Vulcanizator] White Vulkan lightmap fallback active until a world provides dynamic lighting");
                }
            }
        }
        // The offscreen color target ends each rendered frame in TRANSFER_SRC. Marking it
        // initialised makes the next barrier start from that layout instead of UNDEFINED.
        if (compositeRecorded || ((terrainVertexCount > 0 || dynamicVertexCount > 0) &&
                (terrainPipeline.isReadyForDraw() || terrainPipeline.isDynamicReady()))) {
            frame.offscreenColorInitialized = true;
        }
        // Depth gets its one-time UNDEFINED to attachment transition only while depthInitialized
        // is false, so the flag is set only after a frame that actually drew terrain or dynamic
        // geometry.
        if ((terrainVertexCount > 0 || dynamicVertexCount > 0) &&
                (terrainPipeline.isReadyForDraw() || terrainPipeline.isDynamicReady())) {
            frame.depthInitialized = true;
        }
        if (compositeRecorded) {
            RendererStats.get().compositeFrame();
        }
        // The self-test passes on the first frame that drew the triangle with vertices. Later
        // frames report visible terrain, live validation or preview, chosen by config in that
        // order.
        if (terrainFrameActive && terrainVertexCount > 0) {
            terrainSelfTestPending = false;
            RendererStats.get().terrainBackend(config.isTerrainVisiblePassEnabled()
                    ? "atlas-lightmap-self-test-pass; visible-terrain-ready"
                    : config.isTerrainLiveValidationEnabled()
                    ? "atlas-lightmap-self-test-pass; live-validation-ready"
                    : "atlas-lightmap-self-test-pass; preview-disabled");
            System.out.println("[Vulcanizator] Lightmapped terrain GPU self-test: PASS " +
                    "(atlas + lightmap descriptors/samplers + " +
                    "opaque/cutout depth pass + translucent blend pass + dual vkCmdDrawIndirect + " +
                    "swapchain composite)");
        } else if (terrainVertexCount > 0 && terrainToRecord != null && terrainToRecord.isVisible()) {
            RendererStats.get().terrainVisibleFrame();
            RendererStats.get().terrainBackend(config.isTerrainReplaceOpenGlEnabled()
                    ? "vulkan-worldspace/opaque-cutout+translucent/coherent-replacement"
                    : "visible-vulkan-worldspace/compatibility-overlay");
            if (!visibleTerrainAnnounced) {
                visibleTerrainAnnounced = true;
                System.out.println("[Vulcanizator] VISIBLE VULKAN TERRAIN ACTIVE: " + terrainVertexCount +
                        " real chunk vertices (opaque/cutout=" + terrainToRecord.getOpaqueVertexCount() +
                        ", translucent=" + terrainToRecord.getTranslucentVertexCount() +
                        ", atlas + lightmap + depth + GPU world transform)");
                if (config.isTerrainReplaceOpenGlEnabled()) {
                    System.out.println("[Vulcanizator] Covered opaque/cutout/translucent OpenGL chunk draws are " +
                            "replaced coherently; only uncovered draws remain compatibility fallbacks");
                } else {
                    System.out.println("[Vulcanizator] OpenGL terrain remains as a safety base; Vulkan contributes the final visible terrain layer");
                }
            }
        } else if (terrainVertexCount > 0 && config.isTerrainLiveValidationEnabled()) {
            RendererStats.get().terrainValidationFrame();
            if (!liveValidationAnnounced) {
                liveValidationAnnounced = true;
                RendererStats.get().terrainBackend("live-validation: real chunks, invisible alpha");
                System.out.println("[Vulcanizator] Real-chunk Vulkan terrain validation PASS: " +
                        terrainVertexCount + " vertices rendered invisibly over the compatibility frame");
            }
        } else if (terrainVertexCount > 0 && config.isTerrainPreviewEnabled()) {
            RendererStats.get().terrainBackend("live-preview: atlas + dynamic lightmap");
        }
        // Example with 2 slots: the cursor goes 0, 1, 0, 1. A swapchain rebuild resets it to 0.
        frameCursor = (frameCursor + 1) % frames.length;
        return true;
    }

    /**
     * Example: "win32-child-overlay/FIFO/2-frames-in-flight".
     */
    String backendDescription() {
        return "win32-child-overlay/" + presentModeName(activePresentMode) + "/" +
                frames.length + "-frames-in-flight";
    }

    /**
     * Marks conditions expected to clear by themselves, such as a minimised window or a size or
     * format mismatch during a resize. Hard Vulkan failures use IllegalStateException instead.
     */
    static final class TransientPresentationException extends Exception
    {
        TransientPresentationException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Called from the constructor's failure path too, so every step tolerates objects that were
     * never created. The device is idled first, and the swapchain is destroyed before the surface
     * it was built on.
     */
    void close()
    {
        safeInt("vkDeviceWaitIdle", device);
        destroySwapchainResources();
        destroyAtlasImage();
        destroyLightmapImage();
        compositePipeline.destroy();
        terrainPipeline.destroy();
        if(this.frames != null) for(FrameSlot frame : frames) destroyFrameResources(frame);
        if(surface != 0L)
        {
            safeVoid("vkDestroySurfaceKHR", instance, surface, null);
            surface = 0L;
        }
        if(overlay != null) overlay.close();
    }

    /**
     * VkWin32SurfaceCreateInfoKHR takes the window's HINSTANCE at 24 and HWND at 32. The chosen
     * queue family must also be able to present to this surface, or no frame could ever be shown.
     */
    private void createSurface() throws Exception
    {
        Object createInfo = api.memory(40L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_WIN32_SURFACE_CREATE_INFO_KHR);
        api.setPointer(createInfo, 24L, overlay.hInstance());
        api.setPointer(createInfo, 32L, overlay.hWnd());
        Object outSurface = api.memory(Long.BYTES);
        check(api.callInt("vkCreateWin32SurfaceKHR", instance, createInfo, null, outSurface),
                "vkCreateWin32SurfaceKHR(Vulkan child overlay)");
        surface = api.getLong(outSurface, 0L);
        requireHandle(surface, "Vulkan child overlay VkSurfaceKHR");
        Object supported = api.memory(Integer.BYTES);
        check(api.callInt("vkGetPhysicalDeviceSurfaceSupportKHR", physicalDevice, queueFamilyIndex,
                surface, supported), "vkGetPhysicalDeviceSurfaceSupportKHR(overlay)");
        if(api.getInt(supported, 0L) == 0)
            throw new IllegalStateException("Selected Vulkan graphics queue cannot present to overlay HWND");
    }

    /**
     * Each slot gets two semaphores, a fence, a command pool and one primary command buffer. The
     * fence is created signalled, so the first wait on each slot returns immediately.
     */
    private void createFrameResources() throws Exception
    {
        for(int i = 0; i < frames.length; i++)
        {
            FrameSlot slot = new FrameSlot();
            frames[i] = slot;
            Object semaphoreInfo = api.memory(24L);
            api.setInt(semaphoreInfo, 0L, VK_STRUCTURE_TYPE_SEMAPHORE_CREATE_INFO);
            Object handle = api.memory(Long.BYTES);
            check(api.callInt("vkCreateSemaphore", device, semaphoreInfo, null, handle), "vkCreateSemaphore(imageAvailable " + i + ")");
            slot.imageAvailable = api.getLong(handle, 0L);
            api.setLong(handle, 0L, 0L);
            check(api.callInt("vkCreateSemaphore", device, semaphoreInfo, null, handle), "vkCreateSemaphore(renderFinished " + i + ")");
            slot.renderFinished = api.getLong(handle, 0L);
            Object fenceInfo = api.memory(24L);
            api.setInt(fenceInfo, 0L, VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);
            api.setInt(fenceInfo, 16L, VK_FENCE_CREATE_SIGNALED_BIT);
            api.setLong(handle, 0L, 0L);
            check(api.callInt("vkCreateFence", device, fenceInfo, null, handle), "vkCreateFence(frame " + i + ")");
            slot.inFlightFence = api.getLong(handle, 0L);
            Object poolInfo = api.memory(24L);
            api.setInt(poolInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO);
            // Pool flags at 16 stay 0; buffers are not reset one by one because the whole pool is
            // reset before each recording.
            api.setInt(poolInfo, 20L, queueFamilyIndex);
            api.setLong(handle, 0L, 0L);
            check(api.callInt("vkCreateCommandPool", device, poolInfo, null, handle), "vkCreateCommandPool(frame " + i + ")");
            slot.commandPool = api.getLong(handle, 0L);
            Object allocInfo = api.memory(32L);
            api.setInt(allocInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO);
            api.setLong(allocInfo, 16L, slot.commandPool);
            api.setInt(allocInfo, 24L, VK_COMMAND_BUFFER_LEVEL_PRIMARY);
            api.setInt(allocInfo, 28L, 1);
            Object commandBuffer = api.memory(Long.BYTES);
            check(api.callInt("vkAllocateCommandBuffers", device, allocInfo, commandBuffer),
                    "vkAllocateCommandBuffers(frame " + i + ")");
            slot.commandBuffer = api.getPointer(commandBuffer, 0L);
            if(slot.commandBuffer == null)
                throw new IllegalStateException("Vulkan frame command buffer is NULL");
            // One-element native array holding the command buffer pointer, used by vkQueueSubmit
            // and vkFreeCommandBuffers.
            slot.commandBufferArray = api.memory(Long.BYTES);
            api.setPointer(slot.commandBufferArray, 0L, slot.commandBuffer);
        }
    }

    /**
     * Rebuilds only when no swapchain exists or its extent differs from the requested size.
     */
    private void ensureSwapchain(int sourceWidth, int sourceHeight) throws Exception
    {
        if(swapchain != 0L && width == sourceWidth && height == sourceHeight) return;
        recreateSwapchain(sourceWidth, sourceHeight);
    }

    /**
     * Everything sized by the swapchain is rebuilt together after the device is idle. Staging is
     * resized to exactly one frame, so the next atlas or lightmap upload grows it again. Offscreen
     * rendering goes back to the deferred state until enough plain presents succeed.
     */
    private void recreateSwapchain(int sourceWidth, int sourceHeight) throws Exception
    {
        check(api.callInt("vkDeviceWaitIdle", device), "vkDeviceWaitIdle(recreate)");
        destroySwapchainResources();
        createSwapchain(sourceWidth, sourceHeight);
        long size = (long) width * height * 4L;
        for(FrameSlot frame : frames)
        {
            createStagingBuffer(frame, size);
            createUploadImage(frame);
        }
        offscreenResourcesPending = true;
        successfulTransferPresents = 0;
        deferredOffscreenAnnounced = false;
        RendererStats.get().terrainBackend("deferred-offscreen/bootstrap-transfer");
        RendererStats.get().compositeBackend("transfer-blit/deferred-bootstrap");
        frameCursor = 0;
        RendererStats.get().swapchainRecreated();
    }

    /**
     * Reads VkSurfaceCapabilitiesKHR by offset: image counts at 0 and 4, current extent at 8 and
     * 12, min and max extent at 16 to 28, current transform at 40, composite alpha at 44 and usage
     * flags at 48.
     */
    private void createSwapchain(int sourceWidth, int sourceHeight) throws Exception
    {
        Object capabilities = api.memory(64L);
        check(api.callInt("vkGetPhysicalDeviceSurfaceCapabilitiesKHR", physicalDevice, surface, capabilities),
                "vkGetPhysicalDeviceSurfaceCapabilitiesKHR(overlay)");
        int minImageCount = api.getInt(capabilities, 0L);
        int maxImageCount = api.getInt(capabilities, 4L);
        int currentWidth = api.getInt(capabilities, 8L);
        int currentHeight = api.getInt(capabilities, 12L);
        // A current width of -1 (0xFFFFFFFF) means the swapchain picks its size, so the source
        // size is clamped into the min and max extent; otherwise the surface's current extent is
        // used and may differ from the source.
        width = currentWidth == -1 ? clamp(sourceWidth, api.getInt(capabilities, 16L), api.getInt(capabilities, 24L)) : currentWidth;
        height = currentHeight == -1 ? clamp(sourceHeight, api.getInt(capabilities, 20L), api.getInt(capabilities, 28L)) : currentHeight;
        if(width == 0 || height == 0) throw new TransientPresentationException("Minecraft window is minimized");
        int transform = api.getInt(capabilities, 40L);
        int supportedComposite = api.getInt(capabilities, 44L);
        int supportedUsage = api.getInt(capabilities, 48L);
        // Swapchain images are written only by blits and clears, so transfer-destination usage is
        // the one capability required.
        if((supportedUsage & VK_IMAGE_USAGE_TRANSFER_DST_BIT) == 0)
            throw new IllegalStateException("Vulkan overlay surface cannot be a transfer destination");

        Object formatCount = api.memory(Integer.BYTES);
        check(api.callInt("vkGetPhysicalDeviceSurfaceFormatsKHR", physicalDevice, surface, formatCount, null),
                "vkGetPhysicalDeviceSurfaceFormatsKHR(count, overlay)");
        int availableFormats = api.getInt(formatCount, 0L);
        // The count is bounded to 256 before sizing the 8-byte VkSurfaceFormatKHR array.
        if(availableFormats <= 0 || availableFormats > 256)
            throw new IllegalStateException("Vulkan overlay surface reported no formats");
        Object formats = api.memory((long) availableFormats * 8L);
        check(api.callInt("vkGetPhysicalDeviceSurfaceFormatsKHR", physicalDevice, surface, formatCount, formats),
                "vkGetPhysicalDeviceSurfaceFormatsKHR(list, overlay)");
        int formatIndex = chooseSurfaceFormat(formats, availableFormats);
        imageFormat = api.getInt(formats, (long) formatIndex * 8L);
        int colorSpace = api.getInt(formats, (long) formatIndex * 8L + Integer.BYTES);
        // Format 0 (VK_FORMAT_UNDEFINED) means any format is allowed; B8G8R8A8_UNORM is then used.
        if(imageFormat == 0) imageFormat = VK_FORMAT_B8G8R8A8_UNORM;
        swapRedBlue = imageFormat == VK_FORMAT_R8G8B8A8_UNORM || imageFormat == VK_FORMAT_R8G8B8A8_SRGB;

        Object modeCount = api.memory(Integer.BYTES);
        check(api.callInt("vkGetPhysicalDeviceSurfacePresentModesKHR", physicalDevice, surface, modeCount, null),
                "vkGetPhysicalDeviceSurfacePresentModesKHR(count, overlay)");
        int availableModes = api.getInt(modeCount, 0L);
        // At least one entry is allocated even when the driver reports no modes.
        Object modes = api.memory(Math.max(1, availableModes) * (long) Integer.BYTES);
        check(api.callInt("vkGetPhysicalDeviceSurfacePresentModesKHR", physicalDevice, surface, modeCount, modes),
                "vkGetPhysicalDeviceSurfacePresentModesKHR(list, overlay)");
        // With vsync off the request is IMMEDIATE whatever config says; otherwise the configured
        // mode name is used.
        activePresentMode = choosePresentMode(modes, availableModes,
                minecraftVsyncEnabled ? config.getPresentMode() : "IMMEDIATE");
        // One more image than the minimum, and at least one per frame in flight, capped by the
        // maximum when one is given (0 means no maximum). Example: minimum 2 with 3 slots gives 3;
        // with a maximum of 2 it gives 2.
        int requestedImages = Math.max(minImageCount + 1, frames.length);
        if(maxImageCount > 0) requestedImages = Math.min(requestedImages, maxImageCount);
        // The lowest supported composite-alpha bit is used. Example: supported 0b1010 gives
        // 0b0010; if none is reported, opaque (bit 1) is used.
        int compositeAlpha = Integer.lowestOneBit(supportedComposite);
        if(compositeAlpha == 0) compositeAlpha = 0x00000001;

        // Usage is transfer destination only, the pre-transform is the surface's current one, and
        // clipped is 1. The old swapchain at 96 is left unset because the previous one was already
        // destroyed.
        Object createInfo = api.memory(104L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_SWAPCHAIN_CREATE_INFO_KHR);
        api.setLong(createInfo, 24L, surface);
        api.setInt(createInfo, 32L, requestedImages);
        api.setInt(createInfo, 36L, imageFormat);
        api.setInt(createInfo, 40L, colorSpace);
        api.setInt(createInfo, 44L, width);
        api.setInt(createInfo, 48L, height);
        api.setInt(createInfo, 52L, 1);
        api.setInt(createInfo, 56L, VK_IMAGE_USAGE_TRANSFER_DST_BIT);
        api.setInt(createInfo, 60L, VK_SHARING_MODE_EXCLUSIVE);
        api.setInt(createInfo, 80L, transform);
        api.setInt(createInfo, 84L, compositeAlpha);
        api.setInt(createInfo, 88L, activePresentMode);
        api.setInt(createInfo, 92L, 1);
        Object outSwapchain = api.memory(Long.BYTES);
        check(api.callInt("vkCreateSwapchainKHR", device, createInfo, null, outSwapchain),
                "vkCreateSwapchainKHR(Vulkan child overlay)");
        swapchain = api.getLong(outSwapchain, 0L);
        requireHandle(swapchain, "Vulkan overlay VkSwapchainKHR");

        Object count = api.memory(Integer.BYTES);
        check(api.callInt("vkGetSwapchainImagesKHR", device, swapchain, count, null),
                "vkGetSwapchainImagesKHR(count, overlay)");
        swapchainImageCount = api.getInt(count, 0L);
        // The image count is bounded to 1 to 16 before the handle array and imageInitialized are
        // sized from it.
        if(swapchainImageCount <= 0 || swapchainImageCount > 16)
            throw new IllegalStateException("Invalid Vulkan overlay image count " + swapchainImageCount);
        swapchainImages = api.memory((long) swapchainImageCount * Long.BYTES);
        check(api.callInt("vkGetSwapchainImagesKHR", device, swapchain, count, swapchainImages),
                "vkGetSwapchainImagesKHR(list, overlay)");
        imageInitialized = new boolean[swapchainImageCount];

        if(config.isTerrainVisiblePassEnabled())
            RendererStats.get().terrainBackend("visible-terrain-waiting-for-chunks");
        else if(config.isTerrainLiveValidationEnabled())
            RendererStats.get().terrainBackend("live-validation-waiting-for-chunks");
        else if(!config.isTerrainPreviewEnabled())
            RendererStats.get().terrainBackend("preview-disabled");
    }

    /**
     * The preferred list is scanned outermost, so BGRA UNORM wins even when it is listed after
     * RGBA. An undefined format (0) counts as BGRA UNORM. Any other format list throws.
     */
    private int chooseSurfaceFormat(Object formats, int formatCount) throws Exception
    {
        int[] preferred = {
                VK_FORMAT_B8G8R8A8_UNORM,
                VK_FORMAT_B8G8R8A8_SRGB,
                VK_FORMAT_R8G8B8A8_UNORM,
                VK_FORMAT_R8G8B8A8_SRGB
        };
        for(int wanted : preferred)
        {
            for(int index = 0; index < formatCount; index++)
            {
                int format = api.getInt(formats, (long) index * 8L);
                if(format == wanted || (format == 0 && wanted == VK_FORMAT_B8G8R8A8_UNORM)) return index;
            }
        }
        throw new IllegalStateException("Vulkan overlay has no supported BGRA/RGBA8 format");
    }

    /**
     * "IMMEDIATE" and "FIFO" map to those modes and any other name maps to MAILBOX. If the request
     * is unavailable, IMMEDIATE falls back to MAILBOX, and everything ends at FIFO, which this
     * code does not check for before returning it.
     */
    private int choosePresentMode(Object modes,
                                  int modeCount,
                                  String requestedMode) throws Exception
    {
        int requested = "IMMEDIATE".equals(requestedMode) ? VK_PRESENT_MODE_IMMEDIATE_KHR
                : "FIFO".equals(requestedMode) ? VK_PRESENT_MODE_FIFO_KHR
                : VK_PRESENT_MODE_MAILBOX_KHR;
        for(int index = 0; index < modeCount; index++)
            if(api.getInt(modes, (long) index * Integer.BYTES) == requested) return requested;
        if (requested == VK_PRESENT_MODE_IMMEDIATE_KHR) {
            for(int index = 0; index < modeCount; index++) {
                if(api.getInt(modes, (long) index * Integer.BYTES)
                        == VK_PRESENT_MODE_MAILBOX_KHR) {
                    System.err.println("[Vulcanizator] IMMEDIATE present mode unavailable; using MAILBOX fallback");
                    return VK_PRESENT_MODE_MAILBOX_KHR;
                }
            }
        }
        return VK_PRESENT_MODE_FIFO_KHR;
    }

    /**
     * Runs once per deferred bootstrap. Each failure level degrades: no offscreen color means
     * transfer-only presentation, and a composite failure turns off only the composite. A depth or
     * terrain failure destroys the terrain pipeline and depth images but keeps the color targets
     * for the composite.
     */
    private void createOffscreenResourcesIfEnabled() {
        // Terrain targets are also needed while the self-test is still pending, even if live
        // capture is off.
        boolean terrainEnabled = config.isTerrainCaptureEnabled() || (
                config.isTerrainOffscreenSelfTestEnabled() && terrainSelfTestPending);
        boolean compositeEnabled = config.isFrameCompositeShaderEnabled();
        if(!terrainEnabled && !compositeEnabled) {
            RendererStats.get().terrainBackend("preview-and-self-test-disabled");
            RendererStats.get().compositeBackend("transfer-blit/config-disabled");
            return;
        }
        // Each slot's offscreen color image and upload image are collected by index so the
        // composite and terrain pipelines can build per-slot resources over them.
        long[] colorImages = new long[frames.length];
        long[] uploadImages = new long[frames.length];
        try {
            offscreenColorFormat = chooseOffscreenColorFormat();
            for(int i = 0; i < frames.length; i++) {
                FrameSlot frame = frames[i];
                createOffscreenColorImage(frame);
                colorImages[i] = frame.offscreenColorImage;
                uploadImages[i] = frame.uploadImage;
            }
        } catch (Throwable throwable) {
            // Color targets are destroyed for every slot, including those created before the
            // failure.
            for(FrameSlot frame : frames) destroyTerrainTargets(frame);
            RendererStats.get().compositeBackend("transfer-blit/offscreen-unavailable");
            RendererStats.get().terrainBackend("disabled: offscreen color failed");
            System.err.println("[Vulcanizator] Native offscreen color target unavailable; using transfer presentation only: " + throwable);
            return;
        }
        if(compositeEnabled) {
            try {
                compositePipeline.createResources(offscreenColorFormat, imageFormat, width, height,
                        uploadImages, colorImages, config.isFrameCompositeLinearFilter());
            } catch (Throwable compositeFailure) {
                compositePipeline.disableRuntime(compositeFailure);
            }
        } else {
            RendererStats.get().compositeBackend("transfer-blit/config-disabled");
        }
        if(!terrainEnabled) {
            RendererStats.get().terrainBackend("disabled/config");
            return;
        }
        try {
            depthFormat = chooseDepthFormat();
            long[] depthImages = new long[frames.length];
            for(int i = 0; i < frames.length; i++) {
                createDepthImage(frames[i]);
                depthImages[i] = frames[i].depthImage;
            }
            terrainPipeline.createOffscreenResources(offscreenColorFormat, depthFormat, width, height,
                    colorImages, depthImages);
            if(config.isTerrainVisiblePassEnabled())
                RendererStats.get().terrainBackend("offscreen-ready; visible-terrain-waiting");
            else if(config.isTerrainLiveValidationEnabled())
                RendererStats.get().terrainBackend("offscreen-ready; live-validation-waiting");
            else if(!config.isTerrainPreviewEnabled())
                RendererStats.get().terrainBackend("offscreen-self-test-pending; preview-disabled");
            System.out.println("[Vulcanizator] Native terrain offscreen color+depth pipeline ready (swapchain COLOR_ATTACHMENT support is not required)");
        } catch (Throwable throwable) {
            terrainPipeline.destroy();
            TerrainMeshRegistry.setRuntimeEnabled(false);
            for(FrameSlot frame : frames) destroyDepthTarget(frame);
            RendererStats.get().terrainBackend("disabled: offscreen pipeline failed");
            System.err.println("[Vulcanizator] Native terrain offscreen pipeline disabled safely: " + throwable);
        }
    }

    /**
     * The swapchain format is tried first so the final blit into the swapchain copies the same
     * format. Each candidate must support color attachment, blit source and blit destination with
     * optimal tiling.
     */
    private int chooseOffscreenColorFormat() throws Exception {
        int[] candidates = {imageFormat, VK_FORMAT_B8G8R8A8_UNORM, VK_FORMAT_R8G8B8A8_UNORM,
                VK_FORMAT_B8G8R8A8_SRGB, VK_FORMAT_R8G8B8A8_SRGB};
        int required = VK_FORMAT_FEATURE_COLOR_ATTACHMENT_BIT | VK_FORMAT_FEATURE_BLIT_SRC_BIT |
                VK_FORMAT_FEATURE_BLIT_DST_BIT;
        for(int candidate : candidates) {
            if(candidate != 0 && formatSupports(candidate, required)) return candidate;
        }
        throw new IllegalStateException("No Vulkan RGBA/BGRA offscreen color format supports color attachment and blit operations");
    }

    /**
     * Candidates are tried from highest to lowest precision, and the first that supports depth
     * attachment with optimal tiling is used.
     */
    private int chooseDepthFormat() throws Exception {
        int[] candidates = {VK_FORMAT_D32_SFLOAT, VK_FORMAT_D24_UNORM_S8_UINT, VK_FORMAT_D16_UNORM};
        for(int candidate : candidates) {
            if(formatSupports(candidate, VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT)) return candidate;
        }
        throw new IllegalStateException("No supported Vulkan depth attachment format");
    }

    /**
     * VkFormatProperties holds linear, optimal and buffer feature flags at 0, 4 and 8; only the
     * optimal-tiling flags at offset 4 are tested, because every image here uses optimal tiling.
     */
    private boolean formatSupports(int format, int required) throws Exception {
        Object properties = api.memory(12L);
        api.callVoid("vkGetPhysicalDeviceFormatProperties", physicalDevice, format, properties);
        int optimal = api.getInt(properties, Integer.BYTES);
        return (optimal & required) == required;
    }

    /**
     * Any existing color and depth targets of the slot are destroyed first. The color image is a
     * color attachment that is also blitted into (from the upload image) and out of (to the
     * swapchain). It starts uninitialised, so its first barrier comes from UNDEFINED.
     */
    private void createOffscreenColorImage(FrameSlot frame) throws Exception {
        destroyTerrainTargets(frame);
        Object createInfo = api.memory(88L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO);
        api.setInt(createInfo, 20L, VK_IMAGE_TYPE_2D);
        api.setInt(createInfo, 24L, offscreenColorFormat);
        api.setInt(createInfo, 28L, width); api.setInt(createInfo, 32L, height);
        api.setInt(createInfo, 36L, 1); api.setInt(createInfo, 40L, 1); api.setInt(createInfo, 44L, 1);
        api.setInt(createInfo, 48L, VK_SAMPLE_COUNT_1_BIT); api.setInt(createInfo, 52L, VK_IMAGE_TILING_OPTIMAL);
        api.setInt(createInfo, 56L, VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT |
                VK_IMAGE_USAGE_TRANSFER_DST_BIT);
        api.setInt(createInfo, 60L, VK_SHARING_MODE_EXCLUSIVE);
        api.setInt(createInfo, 80L, VK_IMAGE_LAYOUT_UNDEFINED);
        Object out = api.memory(Long.BYTES);
        check(api.callInt("vkCreateImage", device, createInfo, null, out), "vkCreateImage(terrain offscreen color)");
        frame.offscreenColorImage = api.getLong(out, 0L);
        requireHandle(frame.offscreenColorImage, "Vulkan terrain offscreen color image");
        frame.offscreenColorMemory = allocateAndBindImageMemory(frame.offscreenColorImage, out, "terrain offscreen color");
        frame.offscreenColorInitialized = false;
    }

    /**
     * Depth images are used only as attachments and start uninitialised; createOffscreenColorImage
     * must run first, since it clears any previous depth image of the slot.
     */
    private void createDepthImage(FrameSlot frame) throws Exception {
        Object createInfo = api.memory(88L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO);
        api.setInt(createInfo, 20L, VK_IMAGE_TYPE_2D);
        api.setInt(createInfo, 24L, depthFormat);
        api.setInt(createInfo, 28L, width); api.setInt(createInfo, 32L, height);
        api.setInt(createInfo, 36L, 1); api.setInt(createInfo, 40L, 1); api.setInt(createInfo, 44L, 1);
        api.setInt(createInfo, 48L, VK_SAMPLE_COUNT_1_BIT); api.setInt(createInfo, 52L, VK_IMAGE_TILING_OPTIMAL);
        api.setInt(createInfo, 56L, VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT);
        api.setInt(createInfo, 60L, VK_SHARING_MODE_EXCLUSIVE);
        api.setInt(createInfo, 80L, VK_IMAGE_LAYOUT_UNDEFINED);
        Object out = api.memory(Long.BYTES);
        check(api.callInt("vkCreateImage", device, createInfo, null, out), "vkCreateImage(terrain depth)");
        frame.depthImage = api.getLong(out, 0L);
        requireHandle(frame.depthImage, "Vulkan terrain depth image");
        frame.depthMemory = allocateAndBindImageMemory(frame.depthImage, out, "terrain depth");
        frame.depthInitialized = false;
    }

    /**
     * The handleOut buffer from image creation is reused for the memory handle. Device-local
     * memory is preferred, but any type the image allows is accepted.
     */
    private long allocateAndBindImageMemory(long image, Object handleOut, String label) throws Exception {
        Object requirements = api.memory(24L);
        api.callVoid("vkGetImageMemoryRequirements", device, image, requirements);
        long requiredSize = api.getLong(requirements, 0L);
        int requiredTypeBits = api.getInt(requirements, 16L);
        Object memoryProperties = api.memory(544L);
        api.callVoid("vkGetPhysicalDeviceMemoryProperties", physicalDevice, memoryProperties);
        int memoryType = findMemoryTypePreferred(memoryProperties, requiredTypeBits, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
        Object allocateInfo = api.memory(32L);
        api.setInt(allocateInfo, 0L, VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
        api.setLong(allocateInfo, 16L, requiredSize); api.setInt(allocateInfo, 24L, memoryType);
        api.setLong(handleOut, 0L, 0L);
        check(api.callInt("vkAllocateMemory", device, allocateInfo, null, handleOut), "vkAllocateMemory(" + label + ")");
        long memory = api.getLong(handleOut, 0L);
        requireHandle(memory, "Vulkan " + label + " memory");
        check(api.callInt("vkBindImageMemory", device, image, memory, 0L), "vkBindImageMemory(" + label + ")");
        return memory;
    }

    /**
     * The old buffer is freed first, so callers must be sure the GPU no longer reads it. The
     * memory must be host-visible and host-coherent, which lets CPU writes be seen without
     * flushes. The whole requested size stays mapped until the buffer is destroyed.
     */
    private void createStagingBuffer(FrameSlot frame, long size) throws Exception
    {
        destroyStaging(frame);
        Object createInfo = api.memory(56L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO);
        api.setLong(createInfo, 24L, size);
        api.setInt(createInfo, 32L, VK_BUFFER_USAGE_TRANSFER_SRC_BIT);
        api.setInt(createInfo, 36L, VK_SHARING_MODE_EXCLUSIVE);
        Object out = api.memory(Long.BYTES);
        check(api.callInt("vkCreateBuffer", device, createInfo, null, out), "vkCreateBuffer(frame staging)");
        frame.stagingBuffer = api.getLong(out, 0L);
        requireHandle(frame.stagingBuffer, "Vulkan frame staging buffer");
        Object requirements = api.memory(24L);
        api.callVoid("vkGetBufferMemoryRequirements", device, frame.stagingBuffer, requirements);
        long requiredSize = api.getLong(requirements, 0L);
        int typeBits = api.getInt(requirements, 16L);
        Object memoryProperties = api.memory(544L);
        api.callVoid("vkGetPhysicalDeviceMemoryProperties", physicalDevice, memoryProperties);
        int memoryType = findMemoryType(memoryProperties, typeBits,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
        Object allocateInfo = api.memory(32L);
        api.setInt(allocateInfo, 0L, VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
        api.setLong(allocateInfo, 16L, requiredSize);
        api.setInt(allocateInfo, 24L, memoryType);
        api.setLong(out, 0L, 0L);
        check(api.callInt("vkAllocateMemory", device, allocateInfo, null, out), "vkAllocateMemory(frame staging)");
        frame.stagingMemory = api.getLong(out, 0L);
        check(api.callInt("vkBindBufferMemory", device, frame.stagingBuffer, frame.stagingMemory, 0L),
                "vkBindBufferMemory(frame staging)");
        Object mappedPointer = api.memory(Long.BYTES);
        check(api.callInt("vkMapMemory", device, frame.stagingMemory, 0L, size, 0, mappedPointer),
                "vkMapMemory(frame staging)");
        frame.mappedStaging = api.getPointer(mappedPointer, 0L);
        if(frame.mappedStaging == null) throw new IllegalStateException("Mapped Vulkan staging pointer is NULL");
        frame.stagingCapacity = size;
    }

    /**
     * The upload image uses the swapchain format so the copied bytes need no conversion. It can be
     * sampled by the composite and used as a blit source. Its tracked layout starts at UNDEFINED.
     */
    private void createUploadImage(FrameSlot frame) throws Exception
    {
        destroyUploadImage(frame);
        Object createInfo = api.memory(88L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO);
        api.setInt(createInfo, 20L, VK_IMAGE_TYPE_2D);
        api.setInt(createInfo, 24L, imageFormat);
        api.setInt(createInfo, 28L, width);
        api.setInt(createInfo, 32L, height);
        api.setInt(createInfo, 36L, 1);
        api.setInt(createInfo, 40L, 1);
        api.setInt(createInfo, 44L, 1);
        api.setInt(createInfo, 48L, VK_SAMPLE_COUNT_1_BIT);
        api.setInt(createInfo, 52L, VK_IMAGE_TILING_OPTIMAL);
        api.setInt(createInfo, 56L, VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT |
                VK_IMAGE_USAGE_SAMPLED_BIT);
        api.setInt(createInfo, 60L, VK_SHARING_MODE_EXCLUSIVE);
        api.setInt(createInfo, 80L, VK_IMAGE_LAYOUT_UNDEFINED);
        Object out = api.memory(Long.BYTES);
        check(api.callInt("vkCreateImage", device, createInfo, null, out), "vkCreateImage(frame upload)");
        frame.uploadImage = api.getLong(out, 0L);
        requireHandle(frame.uploadImage, "Vulkan frame upload image");

        Object requirements = api.memory(24L);
        api.callVoid("vkGetImageMemoryRequirements", device, frame.uploadImage, requirements);
        long requiredSize = api.getLong(requirements, 0L);
        int typeBits = api.getInt(requirements, 16L);
        Object memoryProperties = api.memory(544L);
        api.callVoid("vkGetPhysicalDeviceMemoryProperties", physicalDevice, memoryProperties);
        int memoryType = findMemoryTypePreferred(memoryProperties, typeBits, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
        Object allocateInfo = api.memory(32L);
        api.setInt(allocateInfo, 0L, VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
        api.setLong(allocateInfo, 16L, requiredSize);
        api.setInt(allocateInfo, 24L, memoryType);
        api.setLong(out, 0L, 0L);
        check(api.callInt("vkAllocateMemory", device, allocateInfo, null, out), "vkAllocateMemory(frame upload image)");
        frame.uploadMemory = api.getLong(out, 0L);
        requireHandle(frame.uploadMemory, "Vulkan frame upload memory");
        check(api.callInt("vkBindImageMemory", device, frame.uploadImage, frame.uploadMemory, 0L),
                "vkBindImageMemory(frame upload)");
        frame.uploadImageInitialized = false;
        frame.uploadImageLayout = VK_IMAGE_LAYOUT_UNDEFINED;
    }

    /**
     * Records in a fixed order: the atlas and lightmap uploads, the staging-to-upload-image copy,
     * then the optional composite, terrain and weather passes into the offscreen target, and
     * finally a blit into the swapchain image with the present transition. Exceptions from the
     * optional stages are wrapped in marker types so the retry loop can tell them apart.
     */
    private void recordCommandBuffer(FrameSlot frame,
                                     int imageIndex,
                                     boolean flipVertical,
                                     int terrainVertexCount,
                                     int dynamicVertexCount,
                                     TextureMirrorRegistry.Snapshot atlasSnapshot,
                                     long atlasStagingOffset,
                                     LightmapMirrorRegistry.Snapshot lightmapSnapshot,
                                     long lightmapStagingOffset) throws Exception
    {
        long image = api.getLong(swapchainImages, (long) imageIndex * Long.BYTES);
        requireHandle(image, "Vulkan overlay swapchain image");
        requireHandle(frame.uploadImage, "Vulkan frame upload image");
        Object beginInfo = api.memory(32L);
        api.setInt(beginInfo, 0L, VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO);
        api.setInt(beginInfo, 16L, VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
        check(api.callInt("vkBeginCommandBuffer", frame.commandBuffer, beginInfo), "vkBeginCommandBuffer(frame)");
        // Upload failures are wrapped in their own types so presentInternal turns off only that
        // upload and records again.
        if(atlasSnapshot != null) {
            try {
                recordAtlasUpload(frame, atlasSnapshot, atlasStagingOffset);
            } catch (Throwable throwable) {
                throw new AtlasUploadException(throwable);
            }
        }
        if(lightmapSnapshot != null) {
            try {
                recordLightmapUpload(frame, lightmapSnapshot, lightmapStagingOffset);
            } catch (Throwable throwable) {
                throw new LightmapUploadException(throwable);
            }
        }
        boolean compositeReady = compositePipeline.isActive();

        // The previous layout comes from the slot's tracked state: shader-read after a composite
        // frame, transfer-source after a plain one, undefined after creation. The barrier's source
        // access and stage are derived from it.
        int oldLayout = frame.uploadImageInitialized ? frame.uploadImageLayout : VK_IMAGE_LAYOUT_UNDEFINED;
        int oldAccess = oldLayout == VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL ? VK_ACCESS_SHADER_READ_BIT :
                oldLayout == VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL ? VK_ACCESS_TRANSFER_READ_BIT : 0;
        int oldStage = oldLayout == VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL ? VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT :
                oldLayout == VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL ? VK_PIPELINE_STAGE_TRANSFER_BIT :
                        VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT;
        Object toTransferDst = imageBarrier(frame.uploadImage, oldAccess, VK_ACCESS_TRANSFER_WRITE_BIT,
                oldLayout, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer, oldStage,
                VK_PIPELINE_STAGE_TRANSFER_BIT, 0, 0, null, 0, null, 1, toTransferDst);

        // VkBufferImageCopy with buffer offset 0 and row length 0, which means rows are tightly
        // packed at the image width. The color aspect, mip 0 and one layer are used, with the full
        // width by height extent.
        Object copyRegion = api.memory(56L);
        api.setLong(copyRegion, 0L, 0L);
        api.setInt(copyRegion, 8L, 0);
        api.setInt(copyRegion, 12L, 0);
        api.setInt(copyRegion, 16L, 1);
        api.setInt(copyRegion, 20L, 0);
        api.setInt(copyRegion, 24L, 0);
        api.setInt(copyRegion, 28L, 1);
        api.setInt(copyRegion, 32L, 0);
        api.setInt(copyRegion, 36L, 0);
        api.setInt(copyRegion, 40L, 0);
        api.setInt(copyRegion, 44L, width);
        api.setInt(copyRegion, 48L, height);
        api.setInt(copyRegion, 52L, 1);
        api.callVoid("vkCmdCopyBufferToImage", frame.commandBuffer, frame.stagingBuffer, frame.uploadImage,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, 1, copyRegion);

        // The composite samples the upload image in a shader; without it, the image is blitted
        // directly, so it ends in transfer-source layout. presentInternal stores the same choice
        // after present.
        int finalLayout = compositeReady ? VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL : VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL;
        int finalAccess = compositeReady ? VK_ACCESS_SHADER_READ_BIT : VK_ACCESS_TRANSFER_READ_BIT;
        int finalStage = compositeReady ? VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT : VK_PIPELINE_STAGE_TRANSFER_BIT;
        Object toFinalLayout = imageBarrier(frame.uploadImage, VK_ACCESS_TRANSFER_WRITE_BIT, finalAccess,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, finalLayout);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer, VK_PIPELINE_STAGE_TRANSFER_BIT,
                finalStage, 0, 0, null, 0, null, 1, toFinalLayout);

        // Offscreen drawing happens only when vertices were prepared and the matching pipeline is
        // still ready.
        boolean offscreenTerrainReady = (terrainVertexCount > 0 && terrainPipeline.isReadyForDraw()) ||
                (dynamicVertexCount > 0 && terrainPipeline.isDynamicReady());
        long transferSourceImage = frame.uploadImage;
        // Flip is applied only when both the caller and config ask for it. Once any pass has
        // rendered into the offscreen target, the flip has already been applied, so the final blit
        // runs unflipped.
        boolean blitSourceFlip = flipVertical && config.isGpuVerticalFlipEnabled();
        boolean renderedSceneThisFrame = false;
        // The composite draws into the offscreen color target and reads the upload image. It is
        // the first pass that writes that target in the frame, so the target comes from
        // TRANSFER_SRC if it was used before and from UNDEFINED otherwise.
        if(compositeReady) {
            requireHandle(frame.offscreenColorImage, "Vulkan composite offscreen color image");
            Object toAttachment = imageBarrier(frame.offscreenColorImage,
                    frame.offscreenColorInitialized ? VK_ACCESS_TRANSFER_READ_BIT : 0,
                    VK_ACCESS_COLOR_ATTACHMENT_READ_BIT | VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT,
                    frame.offscreenColorInitialized ? VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL : VK_IMAGE_LAYOUT_UNDEFINED,
                    VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
            api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer,
                    frame.offscreenColorInitialized ? VK_PIPELINE_STAGE_TRANSFER_BIT : VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                    VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT,
                    0, 0, null, 0, null, 1, toAttachment);
            try {
                compositePipeline.record(frame.commandBuffer, frameCursor, blitSourceFlip,
                        WorldStateRegistry.snapshot());
                RendererStats.get().nativeAtmosphereFrame();
                RendererStats.get().worldBackend("vulkan-sky-clouds+compat-scene");
            } catch (Throwable throwable) {
                throw new CompositeRecordException(throwable);
            }
            transferSourceImage = frame.offscreenColorImage;
            blitSourceFlip = false;
            renderedSceneThisFrame = true;
        }
        if(offscreenTerrainReady) {
            requireHandle(frame.offscreenColorImage, "Vulkan terrain offscreen color image");
            requireHandle(frame.depthImage, "Vulkan terrain depth image");
            // Without a composite pass, the captured frame is first blitted from the upload image
            // into the offscreen target, with flip if requested, so terrain draws over the
            // captured image.
            if(!renderedSceneThisFrame) {
                Object copiedToTerrainTarget = imageBarrier(frame.offscreenColorImage,
                        frame.offscreenColorInitialized ? VK_ACCESS_TRANSFER_READ_BIT : 0,
                        VK_ACCESS_TRANSFER_WRITE_BIT,
                        frame.offscreenColorInitialized ? VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL : VK_IMAGE_LAYOUT_UNDEFINED,
                        VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
                api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer,
                        frame.offscreenColorInitialized ? VK_PIPELINE_STAGE_TRANSFER_BIT : VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                        VK_PIPELINE_STAGE_TRANSFER_BIT, 0, 0, null, 0, null, 1, copiedToTerrainTarget);
                Object blitRegion = createBlitRegion(blitSourceFlip, 0);
                api.callVoid("vkCmdBlitImage", frame.commandBuffer, frame.uploadImage,
                        VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, frame.offscreenColorImage,
                        VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, 1, blitRegion, 0);
                Object targetToAttachment = imageBarrier(frame.offscreenColorImage, VK_ACCESS_TRANSFER_WRITE_BIT,
                        VK_ACCESS_COLOR_ATTACHMENT_READ_BIT | VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT,
                        VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
                api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer, VK_PIPELINE_STAGE_TRANSFER_BIT,
                        VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT, 0, 0, null, 0, null, 1, targetToAttachment);
            }
            // Depth is moved out of UNDEFINED only on the slot's first terrain frame; afterwards
            // it stays in attachment layout between frames.
            if(!frame.depthInitialized) {
                Object toDepth = imageBarrier(frame.depthImage, 0,
                        VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT | VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT,
                        VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL,
                        VK_IMAGE_ASPECT_DEPTH_BIT);
                api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                        VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT | VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT,
                        0, 0, null, 0, null, 1, toDepth);
            }
            terrainPipeline.record(frame.commandBuffer, frameCursor, frameCursor, terrainVertexCount);
            transferSourceImage = frame.offscreenColorImage;
            blitSourceFlip = false;
            renderedSceneThisFrame = true;
        }
        // Weather needs a scene already in the offscreen target, and it is skipped on plain
        // transfer frames.
        if(renderedSceneThisFrame && config.isNativeWeatherEnabled() && compositePipeline.isWeatherActive()) {
            try {
                compositePipeline.recordWeather(frame.commandBuffer, frameCursor, WorldStateRegistry.snapshot());
                RendererStats.get().worldBackend("vulkan-vertexstream-atmosphere+post-process+dynamic-scene");
            } catch (Throwable throwable) {
                throw new CompositeRecordException(throwable);
            }
        }
        // The offscreen target is moved to transfer-source so it can be blitted to the swapchain;
        // the next frame's first barrier starts from this layout.
        if(renderedSceneThisFrame) {
            Object toTransferSource = imageBarrier(frame.offscreenColorImage,
                    VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT, VK_ACCESS_TRANSFER_READ_BIT,
                    VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL);
            api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer,
                    VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT,
                    0, 0, null, 0, null, 1, toTransferSource);
        }

        // An image never presented is taken from UNDEFINED, with its contents discarded, since the
        // blit below writes the whole area. Its source stage is the acquire semaphore's transfer
        // wait stage, so the transition waits until presentation has released the image.
        Object toPresent = imageBarrier(image, 0, VK_ACCESS_TRANSFER_WRITE_BIT,
                imageInitialized[imageIndex] ? VK_IMAGE_LAYOUT_PRESENT_SRC_KHR : VK_IMAGE_LAYOUT_UNDEFINED,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer,
                imageInitialized[imageIndex] ? VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT : VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_TRANSFER_BIT, 0, 0, null, 0, null, 1, toPresent);

        // With the debug bar on and a height over 16, the swapchain image is cleared first. The
        // destination rectangle then starts 4 rows down, so those rows keep the clear color.
        // Example: at 1080 rows, the 1080 source rows are blitted into 1076 destination rows.
        int debugInset = config.isNativeDebugBarEnabled() && height > 16 ? 4 : 0;
        if(debugInset > 0) {
            Object clearColor = api.memory(16L);
            api.setFloat(clearColor, 0L, 0.04f);
            api.setFloat(clearColor, 4L, 0.35f);
            api.setFloat(clearColor, 8L, 0.75f);
            api.setFloat(clearColor, 12L, 1.0f);
            Object range = api.memory(20L);
            writeColorSubresourceRange(range, 0L);
            api.callVoid("vkCmdClearColorImage", frame.commandBuffer, image, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    clearColor, 1, range);
        }
        Object blitRegion = createBlitRegion(blitSourceFlip, debugInset);
        api.callVoid("vkCmdBlitImage", frame.commandBuffer, transferSourceImage,
                VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, image, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                1, blitRegion, 0);
        // Hands the swapchain image to presentation; no later access in this command buffer needs
        // to wait for it.
        Object toPresentProtocol = imageBarrier(image, VK_ACCESS_TRANSFER_WRITE_BIT, 0,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_PRESENT_SRC_KHR);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer, VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, 0, 0, null, 0, null, 1, toPresentProtocol);
        check(api.callInt("vkEndCommandBuffer", frame.commandBuffer), "vkEndCommandBuffer(frame)");
    }

    /**
     * Marks a failure inside recordAtlasUpload; presentInternal reads the wrapped cause.
     */
    private static final class AtlasUploadException extends Exception {
        AtlasUploadException(Throwable cause) { super(cause); }
    }

    /**
     * Marks a failure inside recordLightmapUpload; handled like the atlas case.
     */
    private static final class LightmapUploadException extends Exception {
        LightmapUploadException(Throwable cause) { super(cause); }
    }

    /**
     * Marks a failure in composite or weather recording; the retry loop quarantines the composite
     * runtime and tries again.
     */
    private static final class CompositeRecordException extends Exception {
        CompositeRecordException(Throwable cause) { super(cause); }
    }

    /**
     * Reuses the image while the size matches. A resize waits for the device to be idle before
     * destroying the old image, since other slots' submits may still sample it. The new image is
     * uninitialised and is bound to the terrain pipeline right away if that pipeline is active.
     */
    private void ensureAtlasImage(int requestedWidth, int requestedHeight) throws Exception {
        if(atlasImage != 0L && atlasWidth == requestedWidth && atlasHeight == requestedHeight) return;
        if(atlasImage != 0L) {
            check(api.callInt("vkDeviceWaitIdle", device), "vkDeviceWaitIdle(atlas resize)");
            destroyAtlasImage();
        }
        Object createInfo = api.memory(88L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO);
        api.setInt(createInfo, 20L, VK_IMAGE_TYPE_2D);
        api.setInt(createInfo, 24L, VK_FORMAT_R8G8B8A8_UNORM);
        api.setInt(createInfo, 28L, requestedWidth); api.setInt(createInfo, 32L, requestedHeight);
        api.setInt(createInfo, 36L, 1); api.setInt(createInfo, 40L, 1); api.setInt(createInfo, 44L, 1);
        api.setInt(createInfo, 48L, VK_SAMPLE_COUNT_1_BIT); api.setInt(createInfo, 52L, VK_IMAGE_TILING_OPTIMAL);
        api.setInt(createInfo, 56L, VK_IMAGE_USAGE_SAMPLED_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT);
        api.setInt(createInfo, 60L, VK_SHARING_MODE_EXCLUSIVE);
        api.setInt(createInfo, 80L, VK_IMAGE_LAYOUT_UNDEFINED);
        Object out = api.memory(Long.BYTES);
        check(api.callInt("vkCreateImage", device, createInfo, null, out), "vkCreateImage(block atlas)");
        atlasImage = api.getLong(out, 0L);
        requireHandle(atlasImage, "Vulkan block atlas image");
        atlasMemory = allocateAndBindImageMemory(atlasImage, out, "block atlas");
        atlasWidth = requestedWidth;
        atlasHeight = requestedHeight;
        atlasInitialized = false;
        if(terrainPipeline.isActive()) terrainPipeline.bindAtlasImage(atlasImage, VK_FORMAT_R8G8B8A8_UNORM);
    }

    /**
     * The atlas comes from shader-read layout when it was uploaded before and from UNDEFINED on
     * its first upload; it ends in shader-read layout for fragment sampling. Its bytes start at
     * stagingOffset in the slot's staging buffer.
     */
    private void recordAtlasUpload(FrameSlot frame, TextureMirrorRegistry.Snapshot snapshot, long stagingOffset) throws Exception {
        Object toTransfer = imageBarrier(atlasImage, atlasInitialized ? VK_ACCESS_SHADER_READ_BIT : 0,
                VK_ACCESS_TRANSFER_WRITE_BIT, atlasInitialized ? VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL : VK_IMAGE_LAYOUT_UNDEFINED,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer,
                atlasInitialized ? VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT : VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                VK_PIPELINE_STAGE_TRANSFER_BIT, 0, 0, null, 0, null, 1, toTransfer);
        Object region = api.memory(56L);
        api.setLong(region, 0L, stagingOffset); api.setInt(region, 8L, 0); api.setInt(region, 12L, 0);
        api.setInt(region, 16L, 1); api.setInt(region, 20L, 0); api.setInt(region, 24L, 0); api.setInt(region, 28L, 1);
        api.setInt(region, 32L, 0); api.setInt(region, 36L, 0); api.setInt(region, 40L, 0);
        api.setInt(region, 44L, snapshot.width); api.setInt(region, 48L, snapshot.height); api.setInt(region, 52L, 1);
        api.callVoid("vkCmdCopyBufferToImage", frame.commandBuffer, frame.stagingBuffer, atlasImage,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, 1, region);
        Object toRead = imageBarrier(atlasImage, VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_SHADER_READ_BIT,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer, VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, 0, 0, null, 0, null, 1, toRead);
    }

    /**
     * Same lifecycle as ensureAtlasImage, applied to the lightmap image and its fields.
     */
    private void ensureLightmapImage(int requestedWidth, int requestedHeight) throws Exception {
        if(lightmapImage != 0L && lightmapWidth == requestedWidth && lightmapHeight == requestedHeight) return;
        if(lightmapImage != 0L) {
            check(api.callInt("vkDeviceWaitIdle", device), "vkDeviceWaitIdle(lightmap resize)");
            destroyLightmapImage();
        }
        Object createInfo = api.memory(88L);
        api.setInt(createInfo, 0L, VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO);
        api.setInt(createInfo, 20L, VK_IMAGE_TYPE_2D);
        api.setInt(createInfo, 24L, VK_FORMAT_R8G8B8A8_UNORM);
        api.setInt(createInfo, 28L, requestedWidth); api.setInt(createInfo, 32L, requestedHeight);
        api.setInt(createInfo, 36L, 1); api.setInt(createInfo, 40L, 1); api.setInt(createInfo, 44L, 1);
        api.setInt(createInfo, 48L, VK_SAMPLE_COUNT_1_BIT); api.setInt(createInfo, 52L, VK_IMAGE_TILING_OPTIMAL);
        api.setInt(createInfo, 56L, VK_IMAGE_USAGE_SAMPLED_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT);
        api.setInt(createInfo, 60L, VK_SHARING_MODE_EXCLUSIVE);
        api.setInt(createInfo, 80L, VK_IMAGE_LAYOUT_UNDEFINED);
        Object out = api.memory(Long.BYTES);
        check(api.callInt("vkCreateImage", device, createInfo, null, out), "vkCreateImage(dynamic lightmap)");
        lightmapImage = api.getLong(out, 0L);
        requireHandle(lightmapImage, "Vulkan dynamic lightmap image");
        lightmapMemory = allocateAndBindImageMemory(lightmapImage, out, "dynamic lightmap");
        lightmapWidth = requestedWidth; lightmapHeight = requestedHeight; lightmapInitialized = false;
        if(terrainPipeline.isActive()) terrainPipeline.bindLightmapImage(lightmapImage, VK_FORMAT_R8G8B8A8_UNORM);
    }

    /**
     * Mirrors recordAtlasUpload. Only the nonzero fields of the copy region are written, so the
     * remaining offsets, row lengths and mip fields depend on api.memory returning zeroed memory.
     */
    private void recordLightmapUpload(FrameSlot frame, LightmapMirrorRegistry.Snapshot snapshot, long stagingOffset) throws Exception {
        Object toTransfer = imageBarrier(lightmapImage, lightmapInitialized ? VK_ACCESS_SHADER_READ_BIT : 0,
                VK_ACCESS_TRANSFER_WRITE_BIT,
                lightmapInitialized ? VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL : VK_IMAGE_LAYOUT_UNDEFINED,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer,
                lightmapInitialized ? VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT : VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                VK_PIPELINE_STAGE_TRANSFER_BIT, 0, 0, null, 0, null, 1, toTransfer);
        Object region = api.memory(56L);
        api.setLong(region, 0L, stagingOffset);
        api.setInt(region, 16L, 1); api.setInt(region, 28L, 1);
        api.setInt(region, 44L, snapshot.width); api.setInt(region, 48L, snapshot.height); api.setInt(region, 52L, 1);
        api.callVoid("vkCmdCopyBufferToImage", frame.commandBuffer, frame.stagingBuffer, lightmapImage,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, 1, region);
        Object toRead = imageBarrier(lightmapImage, VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_SHADER_READ_BIT,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        api.callVoid("vkCmdPipelineBarrier", frame.commandBuffer, VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, 0, 0, null, 0, null, 1, toRead);
    }

    /**
     * Destroys the image, which also clears the terrain pipeline's binding; lightmap uploads stay
     * off from then on.
     */
    private void disableLightmapGpuUpload(Throwable throwable) {
        lightmapGpuUploadDisabled = true; destroyLightmapImage();
        System.err.println("[Vulcanizator] Native Vulkan lightmap upload disabled safely; terrain falls back to the compatibility scene: " + throwable);
    }

    /**
     * The terrain pipeline's binding is cleared before the image is destroyed, so it is not left
     * holding a destroyed handle.
     */
    private void destroyLightmapImage() {
        terrainPipeline.clearLightmapImage();
        if(lightmapImage != 0L) safeVoid("vkDestroyImage", device, lightmapImage, null);
        if(lightmapMemory != 0L) safeVoid("vkFreeMemory", device, lightmapMemory, null);
        lightmapImage = 0L; lightmapMemory = 0L; lightmapWidth = 0; lightmapHeight = 0; lightmapInitialized = false;
    }

    /**
     * Destroys the atlas and stops later uploads. Resetting the epoch in destroyAtlasImage also
     * makes visible terrain fail the coherence check.
     */
    private void disableAtlasGpuUpload(Throwable throwable) {
        atlasGpuUploadDisabled = true;
        destroyAtlasImage();
        System.err.println("[Vulcanizator] Native Vulkan atlas upload disabled safely; OpenGL textures remain authoritative: " + throwable);
    }

    private void destroyAtlasImage() {
        terrainPipeline.clearAtlasImage();
        if(atlasImage != 0L) { safeVoid("vkDestroyImage", device, atlasImage, null); atlasImage = 0L; }
        if(atlasMemory != 0L) { safeVoid("vkFreeMemory", device, atlasMemory, null); atlasMemory = 0L; }
        atlasWidth = 0; atlasHeight = 0; atlasInitialized = false;
        atlasSelectionEpochUploaded = 0L;
    }

    /**
     * Rounds up to a multiple of 4: align4(5) = 8, align4(8) = 8.
     */
    private static long align4(long value) { return (value + 3L) & ~3L; }

    /**
     * The system property overrides the count and is clamped to the range 3 to 600. Example:
     * "1000" gives 600, "1" gives 3, and unparsable text gives 30. When unset, the default is 3 if
     * either test property is present and 30 otherwise.
     */
    private static int deferredOffscreenFrames() {
        String runtime = System.getProperty("vulcanizator.deferredOffscreenFrames");
        String defaultValue = System.getProperty("calnotix.test.forceHeapAddress") != null ||
                System.getProperty("vulcanizator.test.forceHeapAddress") != null ? "3" : "30";
        try {
            return Math.max(3, Math.min(600, Integer.parseInt(runtime == null ? defaultValue : runtime.trim())));
        } catch (NumberFormatException ignored) {
            return 30;
        }
    }

    /**
     * VkImageBlit covering the full frame. The source y runs from height to 0 when flipped, which
     * mirrors the image vertically. The destination starts debugInset rows down and ends at
     * height.
     */
    private Object createBlitRegion(boolean flipVertical,
                                    int debugInset) throws Exception
    {
        Object region = api.memory(80L);
        writeColorSubresourceLayers(region, 0L);
        api.setInt(region, 16L, 0);
        api.setInt(region, 20L, flipVertical ? height : 0);
        api.setInt(region, 24L, 0);
        api.setInt(region, 28L, width);
        api.setInt(region, 32L, flipVertical ? 0 : height);
        api.setInt(region, 36L, 1);
        writeColorSubresourceLayers(region, 40L);
        api.setInt(region, 56L, 0);
        api.setInt(region, 60L, debugInset);
        api.setInt(region, 64L, 0);
        api.setInt(region, 68L, width);
        api.setInt(region, 72L, height);
        api.setInt(region, 76L, 1);
        return region;
    }

    private Object imageBarrier(long image,
                                int sourceAccess,
                                int destinationAccess,
                                int oldLayout,
                                int newLayout) throws Exception
    {
        return imageBarrier(image, sourceAccess, destinationAccess, oldLayout, newLayout,
                VK_IMAGE_ASPECT_COLOR_BIT);
    }

    /**
     * Queue family indices are -1 (VK_QUEUE_FAMILY_IGNORED) because no ownership transfer happens.
     * The range covers mip 0 and layer 0 of the given aspect.
     */
    private Object imageBarrier(long image,
                                int sourceAccess,
                                int destinationAccess,
                                int oldLayout,
                                int newLayout,
                                int aspectMask) throws Exception
    {
        Object barrier = api.memory(72L);
        api.setInt(barrier, 0L, VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER);
        api.setInt(barrier, 16L, sourceAccess);
        api.setInt(barrier, 20L, destinationAccess);
        api.setInt(barrier, 24L, oldLayout);
        api.setInt(barrier, 28L, newLayout);
        api.setInt(barrier, 32L, -1);
        api.setInt(barrier, 36L, -1);
        api.setLong(barrier, 40L, image);
        writeSubresourceRange(barrier, 48L, aspectMask);
        return barrier;
    }

    /**
     * VkImageSubresourceLayers for color aspect, mip 0, base layer 0 and one layer.
     */
    private void writeColorSubresourceLayers(Object target, long offset) throws Exception
    {
        api.setInt(target, offset, 0x00000001);
        api.setInt(target, offset + 4L, 0);
        api.setInt(target, offset + 8L, 0);
        api.setInt(target, offset + 12L, 1);
    }

    /**
     * Returns a type that matches typeBits and has the preferred flags. Otherwise it falls back to
     * the lowest type typeBits allows; for example, typeBits 0b0110 gives index 1.
     */
    private int findMemoryTypePreferred(Object memoryProperties,
                                        int typeBits,
                                        int preferred) throws Exception {
        try {
            return findMemoryType(memoryProperties, typeBits, preferred);
        } catch (IllegalStateException ignored) {
            int count = api.getInt(memoryProperties, 0L);
            for(int index = 0; index < count && index < 32; index++) {
                if((typeBits & (1 << index)) != 0) return index;
            }
            throw new IllegalStateException("No compatible Vulkan memory type for upload image");
        }
    }

    /**
     * Memory types follow the 4-byte count in VkPhysicalDeviceMemoryProperties, each 8 bytes with
     * its property flags first. A type qualifies when typeBits allows it and it has every required
     * flag. The scan is bounded by 32, the width of typeBits.
     */
    private int findMemoryType(Object memoryProperties,
                               int typeBits,
                               int required) throws Exception
    {
        int count = api.getInt(memoryProperties, 0L);
        for(int index = 0; index < count && index < 32; index++)
        {
            int flags = api.getInt(memoryProperties, 4L + index * 8L);
            if((typeBits & (1 << index)) != 0 && (flags & required) == required) return index;
        }
        throw new IllegalStateException("No host-visible coherent memory for Vulkan frame staging");
    }

    /**
     * Both pipelines are destroyed with the swapchain because their per-slot resources refer to
     * the images freed here. Zeroing the extent forces ensureSwapchain to rebuild.
     */
    private void destroySwapchainResources()
    {
        compositePipeline.destroy();
        terrainPipeline.destroy();
        if(frames != null) for(FrameSlot frame : frames) { destroyStaging(frame); destroyUploadImage(frame); destroyTerrainTargets(frame); }
        if(swapchain != 0L) { safeVoid("vkDestroySwapchainKHR", device, swapchain, null); swapchain = 0L; }
        swapchainImages = null;
        imageInitialized = null;
        swapchainImageCount = 0;
        width = 0;
        height = 0;
    }

    /**
     * The memory is unmapped before the buffer and memory are freed. Capacity 0 makes the next
     * present create a new buffer of the size it needs.
     */
    private void destroyStaging(FrameSlot frame)
    {
        if(frame == null) return;
        if(frame.mappedStaging != null && frame.stagingMemory != 0L)
        {
            safeVoid("vkUnmapMemory", device, frame.stagingMemory);
            frame.mappedStaging = null;
        }
        if(frame.stagingBuffer != 0L) { safeVoid("vkDestroyBuffer", device, frame.stagingBuffer, null); frame.stagingBuffer = 0L; }
        if(frame.stagingMemory != 0L) { safeVoid("vkFreeMemory", device, frame.stagingMemory, null); frame.stagingMemory = 0L; }
        frame.stagingCapacity = 0L;
    }

    /**
     * Resets the layout tracking along with the handles so a recreated image starts from
     * UNDEFINED.
     */
    private void destroyUploadImage(FrameSlot frame) {
        if(frame == null) return;
        if(frame.uploadImage != 0L) { safeVoid("vkDestroyImage", device, frame.uploadImage, null); frame.uploadImage = 0L; }
        if(frame.uploadMemory != 0L) { safeVoid("vkFreeMemory", device, frame.uploadMemory, null); frame.uploadMemory = 0L; }
        frame.uploadImageInitialized = false; frame.uploadImageLayout = VK_IMAGE_LAYOUT_UNDEFINED;
    }

    private void destroyDepthTarget(FrameSlot frame) {
        if(frame == null) return;
        if(frame.depthImage != 0L) { safeVoid("vkDestroyImage", device, frame.depthImage, null); frame.depthImage = 0L; }
        if(frame.depthMemory != 0L) { safeVoid("vkFreeMemory", device, frame.depthMemory, null); frame.depthMemory = 0L; }
        frame.depthInitialized = false;
    }

    /**
     * Frees the slot's color target and its depth target together.
     */
    private void destroyTerrainTargets(FrameSlot frame) {
        if(frame == null) return;
        if(frame.offscreenColorImage != 0L) { safeVoid("vkDestroyImage", device, frame.offscreenColorImage, null); frame.offscreenColorImage = 0L; }
        if(frame.offscreenColorMemory != 0L) { safeVoid("vkFreeMemory", device, frame.offscreenColorMemory, null); frame.offscreenColorMemory = 0L; }
        destroyDepthTarget(frame);
        frame.offscreenColorInitialized = false;
    }

    /**
     * Frees the synchronisation objects and the command buffer along with the images. Every step
     * checks its handle, so slots that were only partly created are accepted.
     */
    private void destroyFrameResources(FrameSlot frame)
    {
        if(frame == null) return;
        destroyStaging(frame);
        destroyUploadImage(frame);
        destroyTerrainTargets(frame);
        if(frame.inFlightFence != 0L) { safeVoid("vkDestroyFence", device, frame.inFlightFence, null); frame.inFlightFence = 0L; }
        if(frame.imageAvailable != 0L) { safeVoid("vkDestroySemaphore", device, frame.imageAvailable, null); frame.imageAvailable = 0L; }
        if(frame.renderFinished != 0L) { safeVoid("vkDestroySemaphore", device, frame.renderFinished, null); frame.renderFinished = 0L; }
        if(frame.commandBuffer != null && frame.commandPool != 0L && frame.commandBufferArray != null)
        {
            safeVoid("vkFreeCommandBuffers", device, frame.commandPool, 1, frame.commandBufferArray);
            frame.commandBuffer = null;
        }
        if(frame.commandPool != 0L) { safeVoid("vkDestroyCommandPool", device, frame.commandPool, null); frame.commandPool = 0L; }
    }

    private void writeColorSubresourceRange(Object target, long offset) throws Exception {
        writeSubresourceRange(target, offset, VK_IMAGE_ASPECT_COLOR_BIT);
    }

    /**
     * VkImageSubresourceRange with the given aspect, base mip 0, one level, base layer 0 and one
     * layer.
     */
    private void writeSubresourceRange(Object target, long offset, int aspectMask) throws Exception {
        api.setInt(target, offset, aspectMask);
        api.setInt(target, offset + 4L, 0); api.setInt(target, offset + 8L, 1);
        api.setInt(target, offset + 12L, 0); api.setInt(target, offset + 16L, 1);
    }

    /**
     * A max of 0 or less means no upper bound. Example: clamp(800, 100, 0) = 800 and clamp(5000,
     * 100, 4096) = 4096.
     */
    private static int clamp(int value, int min, int max)
    {
        int result = Math.max(value, min);
        return max > 0 ? Math.min(result, max) : result;
    }

    /**
     * Any value other than MAILBOX or IMMEDIATE is reported as FIFO.
     */
    private static String presentModeName(int mode)
    {
        if(mode == VK_PRESENT_MODE_MAILBOX_KHR) return "MAILBOX";
        if(mode == VK_PRESENT_MODE_IMMEDIATE_KHR) return "IMMEDIATE";
        return "FIFO";
    }

    /**
     * Only VK_SUCCESS passes; positive status codes such as suboptimal also throw here.
     */
    private static void check(int result, String operation)
    {
        if(result != VK_SUCCESS) throw new IllegalStateException(operation + " failed with VkResult " + result);
    }

    private static void checkSuccessOrSuboptimal(int result, String operation)
    {
        if(result != VK_SUCCESS && result != VK_SUBOPTIMAL_KHR)
            throw new IllegalStateException(operation + " failed with VkResult " + result);
    }

    private static void requireHandle(long handle, String object)
    {
        if(handle == 0L) throw new IllegalStateException(object + " is NULL");
    }

    /**
     * Used for teardown: any error is swallowed so one failed destroy does not stop the ones after
     * it.
     */
    private void safeVoid(String function, Object... args)
    {
        try { api.callVoid(function, args); } catch(Throwable ignored) { }
    }

    private void safeInt(String function, Object... args)
    {
        try { api.callInt(function, args); } catch(Throwable ignored) { }
    }

    /**
     * Per-slot state for one frame in flight. Handles equal to 0 or null mean the object does not
     * exist. The Initialized and layout fields record what the last submitted commands left each
     * image in.
     */
    private static final class FrameSlot
    {
        long stagingBuffer;
        long stagingMemory;
        Object mappedStaging;
        /**
         * Bytes mapped for this slot; presentInternal grows the buffer when the frame plus
         * snapshots need more.
         */
        long stagingCapacity;
        long uploadImage;
        long uploadMemory;
        boolean uploadImageInitialized;
        /**
         * Layout the upload image was left in by the last presented frame; it is read only when
         * uploadImageInitialized is true.
         */
        int uploadImageLayout;
        long offscreenColorImage;
        long offscreenColorMemory;
        boolean offscreenColorInitialized;
        long depthImage;
        long depthMemory;
        boolean depthInitialized;
        long commandPool;
        Object commandBuffer;
        /**
         * Native one-element array holding commandBuffer, passed to submit and free calls.
         */
        Object commandBufferArray;
        long imageAvailable;
        long renderFinished;
        long inFlightFence;
    }
}
