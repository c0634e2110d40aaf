/*
 * Keeps CPU copies of uploaded terrain vertex buffers, records which of them are drawn in a frame
 * along with their matrices, and packs a frame's draws into one world-space vertex payload for the
 * Vulkan side. upload and delete maintain a mesh cache with a byte limit, evicting in access
 * order. shouldCaptureDraw and queueDraw gate and record draws and also sample the camera matrix.
 * finishFrame snapshots the queued draws, then either reuses the front frame or builds a new one,
 * synchronously or on a fork/join pool, and returns the frame to present. shouldSuppressOpenGlDraw
 * reads the published frame to decide which GL draws it replaces; shared state sits under the
 * class monitor, with volatile fields for lock-free reads.
 */
package net.calnotix.legacy.terrain;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.texture.TextureMirrorRegistry;

/**
 * Static-only holder; the private constructor prevents instances. Building runs outside the class
 * lock. The snapshot is taken under the lock, and packing then reads only the queued Draw copies
 * and mesh byte arrays, which nothing here writes after upload creates them.
 */
public final class TerrainMeshRegistry {
    /**
     * OpenGL primitive mode values; draws in any other mode are ignored, and quad draws are
     * expanded to two triangles per quad.
     */
    private static final int GL_TRIANGLES = 0x0004;
    private static final int GL_QUADS = 0x0007;
    /**
     * Source vertex size in the layout appendVertex reads: 12 bytes position, 4 color, 8 UV, 4
     * lightmap. inferStride falls back to it when the draw range does not divide the buffer
     * evenly.
     */
    private static final int BLOCK_VERTEX_STRIDE = 28;
    /**
     * Bytes per output vertex. PackedVertices.vertex reserves this much and then writes twelve
     * 4-byte floats, so the value has to be at least 48.
     */
    private static final int OUTPUT_VERTEX_STRIDE = TerrainFrameData.VERTEX_STRIDE;
    /**
     * If fewer draws than this are selected, they are packed on one thread even with
     * multithreading enabled.
     */
    private static final int PARALLEL_DRAW_THRESHOLD = 4;

    /**
     * Maps buffer id to mirrored mesh in access order (third constructor argument true). get and
     * put move an entry to the tail, so trimCache, iterating from the head, evicts the least
     * recently touched mesh first; containsKey does not reorder.
     */
    private static final LinkedHashMap<Integer, Mesh> MESHES = new LinkedHashMap<Integer, Mesh>(256, 0.75f, true);
    /**
     * Draws recorded since the last finishFrame; every path through finishFrame clears it.
     */
    private static final List<Draw> DRAWS = new ArrayList<Draw>();
    /**
     * Guards buildPool and buildPoolParallelism separately from the class monitor, because pool is
     * called from submitAsync and runSynchronous outside the class lock.
     */
    private static final Object POOL_LOCK = new Object();
    /**
     * Numbers worker thread names across pool re-creations, so names stay unique.
     */
    private static final AtomicInteger WORKER_IDS = new AtomicInteger();

    /**
     * Sum of bytes.length over MESHES; upload, remove and trimCache keep it in step with the map.
     */
    private static long cachedBytes;
    /**
     * One counter for both upload generations and lastUsed stamps. Each upload therefore gets a
     * value larger than any generation handed out before it.
     */
    private static long generation;
    /**
     * Increases on each upload and on each removal of an existing mesh. Comparing it with
     * lastAcceptedUploadRevision tells finishFrame whether any buffer changed since the front
     * frame's snapshot was taken.
     */
    private static long uploadRevision;
    /**
     * -1 until a frame is accepted, so it cannot equal uploadRevision, which starts at 0 and only
     * grows, and the first reuse test fails.
     */
    private static long lastAcceptedUploadRevision = -1L;
    /**
     * Deadline after which a stable frame is rebuilt anyway; acceptVisibleFrame sets it one second
     * after each acceptance.
     */
    private static long nextForcedSceneRefreshNanos;
    /**
     * True once a draw has been recorded in the current capture window. The frame's remaining
     * draws then pass the rate limit until finishFrame closes the window.
     */
    private static boolean drawCaptureOpen;
    /**
     * Set when queueDraw takes a camera matrix this frame. While false in visible mode,
     * shouldCaptureDraw lets draws through so one of them can supply it.
     */
    private static boolean cameraSampledThisFrame;
    /**
     * Earliest time a new capture window may open, spaced by the configured build rate.
     */
    private static long nextDrawCaptureNanos;
    /**
     * Each *Announced flag makes its status line print only once; clear resets some of them.
     */
    private static boolean mirrorAnnounced;
    private static boolean multicoreAnnounced;
    private static boolean multicoreFailureAnnounced;
    private static boolean asyncAnnounced;
    private static boolean asyncFailureAnnounced;
    /**
     * Master switch. It is volatile because isRuntimeEnabled reads it without the lock.
     */
    private static volatile boolean runtimeEnabled = true;
    /**
     * Statistics of the last finished build. finalizeBuild writes them, and the getters read them
     * without locking.
     */
    private static volatile boolean lastBuildParallel;
    private static volatile int lastBuildWorkerCount = 1;
    private static volatile int lastConfiguredParallelism = 1;
    private static volatile int lastBuildPackedCacheHits;
    private static volatile int lastBuildPackedCacheMisses;
    /**
     * Count of finishFrame calls that kept the front frame instead of rebuilding.
     */
    private static volatile long stableSceneReuseCount;
    /**
     * Build pool, created lazily and replaced whenever the requested parallelism changes; guarded
     * by POOL_LOCK.
     */
    private static ForkJoinPool buildPool;
    private static int buildPoolParallelism;
    /**
     * At most one async build is in flight. While its task is not done, no new draws are captured,
     * and finishFrame discards queued draws as backpressure.
     */
    private static PendingBuild pendingBuild;
    /**
     * Frames left in the current live-validation burst. While it is zero and validation is
     * enabled, capture stops until an upload after the cooldown starts a new burst.
     */
    private static int validationBurstRemaining;
    private static long validationCooldownUntilNanos;
    /**
     * Vertex budget for visible builds, adapted from build times; 0 means not yet initialized.
     */
    private static int adaptiveVisibleVertexBudget;
    private static boolean visibleBudgetAnnounced;
    /**
     * Last accepted visible frame; finishFrame presents it in visible mode.
     */
    private static volatile TerrainFrameData visibleFrontFrame = TerrainFrameData.EMPTY;
    /**
     * The frame shouldSuppressOpenGlDraw consults. It is kept apart from the front frame so that
     * an upload touching one of its buffers can withdraw it at once.
     */
    private static volatile TerrainFrameData suppressionFrontFrame = TerrainFrameData.EMPTY;
    /**
     * Time of the last acceptance or stable reuse; frontFreshnessAgeNanos measures the front
     * frame's age from here.
     */
    private static volatile long visibleFrontAcceptedNanos;
    /**
     * Camera matrix, in Vulkan clip convention, that the presented world-space frame is drawn
     * with; identity until a camera is sampled.
     */
    private static volatile float[] latestReprojectionMatrix = identity();
    /**
     * Newest finite world-to-GL-clip camera matrix taken from a terrain-layer draw; null until one
     * is seen.
     */
    private static volatile float[] latestCameraViewProjection;
    /**
     * Set when a terrain-layer draw yields a finite camera matrix or when
     * noteChunkTranslationObserved is called. GL replacement and overlay builds wait for it.
     */
    private static volatile boolean chunkTranslationObserved;
    private static boolean cameraLateLatchAnnounced;
    private static boolean gpuWorldTransformAnnounced;
    private static boolean translucentAnnounced;
    private static boolean replacementAnnounced;
    private static boolean replacementGuardAnnounced;
    private static boolean coherentReplacementAnnounced;
    private static boolean stableReuseAnnounced;
    /**
     * A visible frame older than this, measured by frontFreshnessAgeNanos, is not presented.
     */
    private static final long VISIBLE_FRAME_MAX_AGE_NANOS = 2_000_000_000L;
    private static final long FORCED_SCENE_REFRESH_NANOS = 1_000_000_000L;
    /**
     * Share of this frame's buffer layers that the front frame must already cover, at current
     * generation and blend state, for it to be kept without rebuilding.
     */
    private static final double STABLE_DRAW_COVERAGE = 0.90d;
    /**
     * Minimum coverage ratio a frame needs before it may replace GL draws.
     */
    private static final double MIN_REPLACEMENT_COVERAGE = 0.66d;

    private TerrainMeshRegistry() {
    }

    /**
     * Copies the remaining bytes of data into a new Mesh for bufferId, replacing any earlier copy;
     * an empty buffer is handled as a deletion. Each upload gets a fresh generation and increments
     * uploadRevision, which forces the next finishFrame to rebuild. It may start a validation
     * burst, then trims the cache. The trim can evict this very mesh if it alone exceeds the byte
     * limit.
     */
    public static synchronized void upload(int bufferId, ByteBuffer data) {
        if (!runtimeEnabled) {
            return;
        }
        if (bufferId <= 0 || data == null) {
            return;
        }
        LegacyConfig config = LegacyConfig.get();
        if (!config.isTerrainCaptureEnabled()) {
            return;
        }

        // duplicate shares the content but keeps its own position, so reading from it leaves the
        // caller's buffer position unchanged.
        ByteBuffer slice = data.duplicate();
        int length = slice.remaining();
        if (length <= 0) {
            remove(bufferId);
            return;
        }

        byte[] bytes = new byte[length];
        slice.get(bytes);

        // A suppression frame that includes this buffer now holds outdated geometry. It is
        // withdrawn before the new bytes land, so GL draws this buffer again right away.
        TerrainFrameData staleFrame = suppressionFrontFrame;
        if (staleFrame != null && !staleFrame.isEmpty() && staleFrame.coversBuffer(bufferId)) {
            suppressionFrontFrame = TerrainFrameData.EMPTY;
            RendererStats.get().terrainCoherentFrameRejected();
        }
        // Removing before put takes the old bytes out of the total and moves the new entry to the
        // tail of the access order.
        Mesh previous = MESHES.remove(bufferId);
        if (previous != null) {
            cachedBytes -= previous.bytes.length;
        }
        // ++generation gives the new mesh an uploadGeneration different from the one recorded in
        // any earlier frame's coverage, which is how frames detect a re-upload of the same id.
        Mesh mesh = new Mesh(bufferId, bytes, ++generation);
        MESHES.put(bufferId, mesh);
        uploadRevision++;
        cachedBytes += bytes.length;
        // A burst starts only when none is running and the cooldown has passed. For example, with
        // a 10 second cooldown the next burst can start no sooner than 10 seconds after this one.
        if (config.isTerrainLiveValidationEnabled() && validationBurstRemaining <= 0) {
            long upload = System.nanoTime();
            if (upload >= validationCooldownUntilNanos) {
                validationBurstRemaining = config.getTerrainValidationBurstFrames();
                validationCooldownUntilNanos = upload
                        + config.getTerrainValidationCooldownSeconds() * 1_000_000_000L;
            }
        }
        // Trimming comes after the new bytes are counted, so the limit applies to the total
        // including them.
        trimCache();
        RendererStats.get().terrainMeshUploaded(bytes.length, MESHES.size(), cachedBytes);
        if (!mirrorAnnounced) {
            mirrorAnnounced = true;
            System.out.println("[Vulcanizator] Terrain VBO mirror receiving vanilla chunk meshes");
        }
    }

    /**
     * Drops the copy for bufferId. An unknown id changes nothing, not even uploadRevision.
     */
    public static synchronized void delete(int bufferId) {
        remove(bufferId);
    }

    /**
     * Quick pre-check that tells the caller whether queueDraw would use this draw, so matrices
     * need not be gathered otherwise. It applies queueDraw's gates in the same order, with one
     * exception. In visible mode, before a camera is sampled this frame, it returns true even if
     * later gates would reject the draw, because queueDraw samples the camera before reaching
     * those gates.
     */
    public static synchronized boolean shouldCaptureDraw(int bufferId, int mode, int count) {
        LegacyConfig config = LegacyConfig.get();
        if (!runtimeEnabled || !config.isTerrainCaptureEnabled() || bufferId <= 0 || count <= 0
                || (mode != GL_QUADS && mode != GL_TRIANGLES) || !MESHES.containsKey(bufferId)) {
            return false;
        }
        if (config.isTerrainVisiblePassEnabled() && !cameraSampledThisFrame) {
            // Visible mode samples the camera from at least one draw per frame.
            return true;
        }
        if (config.isTerrainLiveValidationEnabled() && validationBurstRemaining <= 0) {
            return false;
        }
        if (DRAWS.size() >= config.getTerrainCaptureMaxDraws()) {
            return false;
        }
        if (pendingBuild != null && !pendingBuild.task.isDone()) {
            return false;
        }
        // Either a window is already open this frame, or the rate-limit interval since the last
        // build has elapsed.
        return drawCaptureOpen || System.nanoTime() >= nextDrawCaptureNanos;
    }

    /**
     * Shorthand for an opaque terrain-layer draw with no chunk translation.
     */
    public static void queueDraw(int bufferId, int mode, int first, int count, float[] modelView, float[] projection) {
        queueDraw(bufferId, mode, first, count, modelView, projection, 0.0d, 0.0d, 0.0d, true, false);
    }

    /**
     * Shorthand for an opaque terrain-layer draw with a chunk translation.
     */
    public static void queueDraw(int bufferId, int mode, int first, int count, float[] modelView, float[] projection,
                                  double translateX, double translateY, double translateZ) {
        queueDraw(bufferId, mode, first, count, modelView, projection, translateX, translateY, translateZ, true, false);
    }

    /**
     * Shorthand for an opaque draw whose terrain-layer flag the caller chooses.
     */
    public static void queueDraw(int bufferId, int mode, int first, int count, float[] modelView, float[] projection,
                                  double translateX, double translateY, double translateZ,
                                  boolean includeTerrainLayer) {
        queueDraw(bufferId, mode, first, count, modelView, projection, translateX, translateY, translateZ, includeTerrainLayer, false);
    }

    /**
     * Records one draw of a mirrored buffer. Matrices are cloned, so later changes by the caller
     * do not reach the queued copy, and a null matrix becomes identity. A terrain-layer draw with
     * finite matrices samples the camera first, even when later gates reject it, so the
     * late-latched matrix stays current on frames that build nothing. The draw then passes the
     * validation, draw-count, backpressure and rate-limit gates.
     */
    public static synchronized void queueDraw(int bufferId, int mode, int first, int count, float[] modelView, float[] projection,
                                               double translateX, double translateY, double translateZ,
                                               boolean includeTerrainLayer, boolean blended) {
        LegacyConfig config = LegacyConfig.get();
        if (!runtimeEnabled || !config.isTerrainCaptureEnabled() || bufferId <= 0 || count <= 0
                || (mode != GL_QUADS && mode != GL_TRIANGLES)) {
            return;
        }

        Mesh mesh = MESHES.get(bufferId);
        if (mesh == null) {
            return;
        }

        float[] safeModelView = modelView == null ? identity() : modelView.clone();
        float[] safeProjection = projection == null ? identity() : projection.clone();
        multiply(safeProjection, safeModelView);
        // cameraViewProjection takes the chunk translation out of the model-view, giving one
        // world-to-clip matrix shared by all chunks of the frame.
        float[] cameraViewProjection = includeTerrainLayer
                ? cameraViewProjection(safeModelView, safeProjection, translateX, translateY, translateZ)
                : null;
        // In overlay mode, a draw that produced no finite camera matrix, which includes every
        // non-terrain-layer draw, is dropped here before it is queued.
        if (includeTerrainLayer && finiteMatrix(cameraViewProjection)) {
            chunkTranslationObserved = true;
            latestCameraViewProjection = cameraViewProjection;
            cameraSampledThisFrame = true;
            // Converted here, at capture, so finishFrame can present with the newest camera
            // without waiting for a build.
            latestReprojectionMatrix = worldToVulkanClip(cameraViewProjection);
        } else if (config.isTerrainVisibleOverlayEnabled()) {
            return;
        }
        if (config.isTerrainLiveValidationEnabled() && validationBurstRemaining <= 0) {
            return;
        }
        if (DRAWS.size() >= config.getTerrainCaptureMaxDraws()) {
            return;
        }
        if (pendingBuild != null && !pendingBuild.task.isDone()) {
            return;
        }
        // The rate limit is checked once per window. After the first draw opens it, the remaining
        // draws of the frame pass until finishFrame closes it.
        if (!drawCaptureOpen) {
            if (System.nanoTime() < nextDrawCaptureNanos) {
                return;
            }
            drawCaptureOpen = true;
        }

        // Stamps the mesh as used; the queued draw keeps the upload generation current at capture
        // time.
        mesh.lastUsed = ++generation;
        DRAWS.add(new Draw(bufferId, mode, first, count, safeModelView, safeProjection,
                translateX, translateY, translateZ, blended, cameraViewProjection, mesh.uploadGeneration));
    }

    /**
     * Called once per frame. Under the class lock it takes any finished async build, then turns
     * the queued draws into a snapshot, unless a build is still running (backpressure) or the
     * stable-reuse test keeps the front frame. Outside the lock it finalizes the finished build,
     * starts or runs the new one, and accepts visible results. In visible mode it returns the
     * front frame with the newest camera if renderable and fresh, else EMPTY; in other modes it
     * returns what this call finished, possibly EMPTY.
     */
    public static TerrainFrameData finishFrame(boolean uiPassStarted) {
        LegacyConfig config = LegacyConfig.get();
        PendingBuild completed = null;
        BuildSnapshot snapshot = null;
        synchronized (TerrainMeshRegistry.class) {
            // Taking the finished build first frees the slot, so the same call can start the next
            // build.
            if (pendingBuild != null && pendingBuild.task.isDone()) {
                completed = pendingBuild;
                pendingBuild = null;
            }

            // Queued draws become a build only when uiPassStarted is true, the runtime is on and
            // capture is enabled; otherwise they are discarded.
            if (runtimeEnabled && uiPassStarted && !DRAWS.isEmpty() && config.isTerrainCaptureEnabled()) {
                if (pendingBuild == null) {
                    // Draws whose mesh was deleted or evicted after queueing are dropped here and
                    // take no part in the build.
                    List<DrawInput> inputs = new ArrayList<DrawInput>(DRAWS.size());
                    for (Draw draw : DRAWS) {
                        Mesh mesh = MESHES.get(draw.bufferId);
                        if (mesh != null) {
                            inputs.add(new DrawInput(mesh, draw));
                        }
                    }
                    DRAWS.clear();
                    drawCaptureOpen = false;
                    cameraSampledThisFrame = false;
                    // The next capture window opens 1/fps seconds from now; for example, 20 fps
                    // gives 50,000,000 ns. The max with 1 keeps a zero or negative setting from
                    // dividing by zero.
                    int captureFps = Math.max(1, config.getTerrainBuildMaxFps());
                    long now = System.nanoTime();
                    nextDrawCaptureNanos = now + 1_000_000_000L / captureFps;
                    TerrainFrameData currentVisibleFrame = visibleFrontFrame;
                    double coverage = currentDrawCoverage(inputs, currentVisibleFrame);
                    // Reuse needs every condition: visible mode, a non-empty front frame, no
                    // upload or removal since its snapshot, at least 90% coverage, the refresh
                    // deadline not yet reached, and every covered buffer still at its built
                    // generation. For example, 19 of 20 layers covered gives 0.95 and can be
                    // reused; 17 of 20 gives 0.85 and forces a rebuild.
                    boolean reuseStableFrame = config.isTerrainVisiblePassEnabled()
                            && currentVisibleFrame != null
                            && !currentVisibleFrame.isEmpty()
                            && uploadRevision == lastAcceptedUploadRevision
                            && coverage >= STABLE_DRAW_COVERAGE
                            && now < nextForcedSceneRefreshNanos
                            && coverageGenerationsCurrent(currentVisibleFrame);
                    if (reuseStableFrame) {
                        // No terrain buffer changed since the last CPU build. Keep the persistent
                        // world vertices and only advance the camera matrix from this draw. A rebuild
                        // is forced periodically, and any VBO upload forces one as well.
                        visibleFrontAcceptedNanos = now;
                        // The vertices stay the same, but the camera matrix is taken again from
                        // the newest sample, so camera movement still shows.
                        latestReprojectionMatrix = correctionForCurrentCamera(currentVisibleFrame);
                        ++stableSceneReuseCount;
                        RendererStats.get().terrainStableSceneReuse(coverage);
                        if (!stableReuseAnnounced) {
                            stableReuseAnnounced = true;
                            System.out.println("[Vulcanizator] Persistent terrain scene reuse ACTIVE (unchanged VBO generations skip CPU rebuilds; camera updates every present)");
                        }
                    } else {
                        // The budget is read before the snapshot, so the snapshot constructor can
                        // cut the draw list to fit it.
                        int vertexBudget = resolveVertexBudget(config);
                        // Becomes the snapshot's visible flag: set in preview mode, or in overlay
                        // mode once a chunk translation has been seen.
                        boolean probeWorldTransform = config.isTerrainPreviewEnabled()
                                || (config.isTerrainVisibleOverlayEnabled() && chunkTranslationObserved);
                        snapshot = new BuildSnapshot(inputs,
                                config.isTerrainFrustumCullingEnabled(),
                                config.getTerrainBuildOpacity(),
                                vertexBudget,
                                MESHES.size(),
                                cachedBytes,
                                probeWorldTransform,
                                now,
                                firstCameraViewProjection(inputs),
                                TextureMirrorRegistry.getPinnedSelectionEpoch(),
                                uploadRevision);
                        // A validation burst counts down one frame for each build actually
                        // started.
                        if (config.isTerrainLiveValidationEnabled()
                                && !inputs.isEmpty()
                                && validationBurstRemaining > 0) {
                            validationBurstRemaining--;
                        }
                    }
                } else {
                    // A build is still running, so this frame's draws are discarded instead of
                    // waiting behind it.
                    DRAWS.clear();
                    drawCaptureOpen = false;
                    cameraSampledThisFrame = false;
                    RendererStats.get().terrainBuildBackpressure();
                }
            } else {
                DRAWS.clear();
                drawCaptureOpen = false;
                cameraSampledThisFrame = false;
            }
        }

        // join inside completeBuild does not block, because the task was seen done under the lock.
        TerrainFrameData completedFrame = completed == null
                ? TerrainFrameData.EMPTY
                : completeBuild(completed);
        if (!completedFrame.isEmpty() && completedFrame.isVisible()) {
            // Acceptance records the snapshot's upload revision, not the current one. An upload
            // made while the build ran therefore still fails the next reuse test.
            acceptVisibleFrame(completedFrame, completed == null ? uploadRevision : completed.snapshot.uploadRevision);
        }

        // Only a snapshot with draws starts a build; a reused frame leaves snapshot null.
        if (snapshot != null && !snapshot.inputs.isEmpty()) {
            if (config.isTerrainAsyncBuildEnabled()) {
                submitAsync(snapshot, config);
            } else {
                // This path blocks the calling thread for the whole build.
                TerrainFrameData synchronousFrame = runSynchronous(snapshot, config);
                if (!synchronousFrame.isEmpty() && synchronousFrame.isVisible()) {
                    acceptVisibleFrame(synchronousFrame, snapshot.uploadRevision);
                }
                // In the non-visible return value, a finished async frame takes precedence over
                // the synchronous one.
                if (completedFrame.isEmpty()) {
                    completedFrame = synchronousFrame;
                }
            }
        }

        if (config.isTerrainVisiblePassEnabled()) {
            TerrainFrameData visibleFrame = visibleFrontFrame;
            // The suppression frame is republished every frame from the current front frame, so GL
            // replacement applies the same renderability test as presentation.
            publishSuppressionFrame(config, visibleFrame, System.nanoTime());
            if (visibleFrame != null && !visibleFrame.isEmpty() && isFrameRenderable(visibleFrame)) {
                long frameAge = frontFreshnessAgeNanos(visibleFrame, System.nanoTime());
                // Counted as a temporal representation when this call built nothing or built a
                // frame other than the one shown.
                RendererStats.get().terrainTemporalFramePresented(
                        frameAge,
                        completedFrame.isEmpty() || completedFrame.frameKey() != visibleFrame.frameKey());
                if (frameAge <= VISIBLE_FRAME_MAX_AGE_NANOS) {
                    float[] correction = latestReprojectionMatrix;
                    // A non-identity correction shows that a camera matrix has been sampled; the
                    // late-latch statistic counts those presents.
                    if (!isIdentity(correction)) {
                        RendererStats.get().terrainCameraLateLatched();
                        if (!cameraLateLatchAnnounced) {
                            cameraLateLatchAnnounced = true;
                            System.out.println("[Vulcanizator] Vulkan terrain camera late-latching ACTIVE (GPU transforms persistent world-space geometry every present)");
                        }
                    }
                    // The frame's world-space vertices are paired with the newest camera matrix,
                    // not the one captured at build time.
                    return visibleFrame.withReprojection(correction);
                }
                RendererStats.get().terrainStaleFrameSkipped(frameAge);
            }
            return TerrainFrameData.EMPTY;
        }
        return completedFrame;
    }

    /**
     * Submits the build to the pool and records it as pendingBuild without waiting. Parallel
     * splitting needs multithreading enabled, more than one worker, and at least four selected
     * draws. The task writes its own run time into the one-element array, so completeBuild reports
     * time spent running rather than queued. The array and worker-name set are shared with the
     * task, and completeBuild and finalizeBuild read them after join.
     */
    private static void submitAsync(BuildSnapshot snapshot, LegacyConfig config) {
        int configuredParallelism = config.getResolvedTerrainWorkerThreads();
        boolean parallel = config.isTerrainMultithreadedBuildEnabled()
                && configuredParallelism > 1
                && snapshot.selectedInputCount >= PARALLEL_DRAW_THRESHOLD;
        Set<String> workerNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        int finalConfiguredParallelism = configuredParallelism;
        boolean finalParallel = parallel;
        long startedNanos = System.nanoTime();
        long[] taskNanos = new long[1];
        // At least 1 is requested; a change from the previous parallelism re-creates the pool.
        ForkJoinTask<BuildResult> task = pool(Math.max(1, configuredParallelism)).submit(new RecursiveTask<BuildResult>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected BuildResult compute() {
                long taskStarted = System.nanoTime();
                try {
                    return executeBuild(snapshot, finalConfiguredParallelism, finalParallel, workerNames);
                } finally {
                    taskNanos[0] = System.nanoTime() - taskStarted;
                }
            }
        });
        // Published under the class lock, which is also where finishFrame, shouldCaptureDraw and
        // queueDraw read pendingBuild.
        synchronized (TerrainMeshRegistry.class) {
            pendingBuild = new PendingBuild(
                    snapshot,
                    task,
                    workerNames,
                    startedNanos,
                    taskNanos,
                    configuredParallelism,
                    parallel);
        }
        if (!asyncAnnounced) {
            asyncAnnounced = true;
            System.out.println("[Vulcanizator] Asynchronous Vulkan terrain pipeline active (no client-thread wait; one build in flight with backpressure)");
        }
    }

    /**
     * Builds while the calling thread waits and returns the finalized frame. In parallel mode the
     * range is split into about four leaves per worker. For example, 50 selected draws with 4
     * workers gives leafSize (50 + 16 - 1) / 16 = 4. If the pool invocation throws, the build is
     * redone on this thread.
     */
    private static TerrainFrameData runSynchronous(BuildSnapshot snapshot, LegacyConfig config) {
        int configuredParallelism = config.getResolvedTerrainWorkerThreads();
        boolean parallel = config.isTerrainMultithreadedBuildEnabled()
                && configuredParallelism > 1
                && snapshot.selectedInputCount >= PARALLEL_DRAW_THRESHOLD;
        Set<String> workerNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        long startedNanos = System.nanoTime();
        BuildResult result;
        if (parallel) {
            int leafSize = Math.max(1, (snapshot.selectedInputCount + configuredParallelism * 4 - 1)
                    / (configuredParallelism * 4));
            try {
                result = pool(configuredParallelism).invoke(new BuildTask(snapshot,
                        0,
                        snapshot.selectedInputCount,
                        leafSize,
                        workerNames));
            } catch (Throwable throwable) {
                // Fall back to a single-thread build with a fresh worker set.
                workerNames.clear();
                // Cleared flag and worker set make the statistics report a single-thread build by
                // this thread.
                parallel = false;
                result = buildRange(snapshot, 0, snapshot.selectedInputCount, workerNames);
            }
        } else {
            result = buildRange(snapshot, 0, snapshot.selectedInputCount, workerNames);
        }
        return finalizeBuild(snapshot,
                result,
                workerNames,
                System.nanoTime() - startedNanos,
                configuredParallelism,
                parallel);
    }

    /**
     * Task body for async builds. It runs on a pool worker, so BuildTask.invoke forks its subtasks
     * into the same pool. Any throwable from either path leads to a single-thread rebuild on the
     * worker. A throwable from that rebuild propagates to join in completeBuild.
     */
    private static BuildResult executeBuild(BuildSnapshot snapshot,
                                            int configuredParallelism,
                                            boolean parallel,
                                            Set<String> workerNames) {
        try {
            if (parallel) {
                int leafSize = Math.max(1, (snapshot.selectedInputCount + configuredParallelism * 4 - 1)
                        / (configuredParallelism * 4));
                return new BuildTask(snapshot, 0, snapshot.selectedInputCount, leafSize, workerNames).invoke();
            }
            return buildRange(snapshot, 0, snapshot.selectedInputCount, workerNames);
        } catch (Throwable throwable) {
            if (!multicoreFailureAnnounced) {
                multicoreFailureAnnounced = true;
                System.err.println("[Vulcanizator] Multicore terrain preparation failed; using safe single-thread build: "
                        + throwable);
            }
            workerNames.clear();
            return buildRange(snapshot, 0, snapshot.selectedInputCount, workerNames);
        }
    }

    /**
     * Joins a task already known to be done and finalizes its result. If the task never recorded a
     * run time, the time since submission is used instead. A failed or cancelled task yields EMPTY
     * and increments the failure statistic instead of propagating.
     */
    private static TerrainFrameData completeBuild(PendingBuild pending) {
        try {
            BuildResult result = pending.task.join();
            long buildNanos = pending.taskNanos[0] > 0L ? pending.taskNanos[0]
                    : System.nanoTime() - pending.startedNanos;
            return finalizeBuild(pending.snapshot,
                    result,
                    pending.workerNames,
                    buildNanos,
                    pending.configuredWorkers,
                    pending.parallel);
        } catch (Throwable throwable) {
            if (!asyncFailureAnnounced) {
                asyncFailureAnnounced = true;
                System.err.println("[Vulcanizator] Async terrain build failed safely; dropping validation frame: "
                        + throwable);
            }
            RendererStats.get().terrainAsyncBuildFailure();
            return TerrainFrameData.EMPTY;
        }
    }

    /**
     * Turns a raw BuildResult into a TerrainFrameData and updates statistics and the adaptive
     * budget. The dropped count adds the vertices the snapshot omitted before building. In the
     * combined payload, opaque vertices come first, followed by translucent ones, matching the two
     * counts passed with it. A build with no vertices yields EMPTY, but the budget is still
     * adjusted.
     */
    private static TerrainFrameData finalizeBuild(BuildSnapshot snapshot,
                                                  BuildResult result,
                                                  Set<String> workerNames,
                                                  long buildNanos,
                                                  int configuredParallelism,
                                                  boolean parallel) {
        // Clamped to 1, so statistics never report zero workers.
        int workerCount = Math.max(1, workerNames.size());
        lastBuildParallel = parallel;
        lastBuildWorkerCount = workerCount;
        lastConfiguredParallelism = configuredParallelism;
        RendererStats.get().terrainBuild(buildNanos, workerCount, parallel);
        lastBuildPackedCacheHits = result.cacheHits;
        lastBuildPackedCacheMisses = result.cacheMisses;
        RendererStats.get().terrainPackedCache(result.cacheHits, result.cacheMisses);
        if (parallel && !multicoreAnnounced) {
            multicoreAnnounced = true;
            System.out.println("[Vulcanizator] Multicore Vulkan terrain preparation active (" + configuredParallelism
                    + " worker threads: frustum culling + pass split + world-space vertex packing)");
        }

        adjustVisibleBudget(snapshot, buildNanos);
        // Coverage arrays are ordered by ascending buffer id, so equal coverage always produces
        // the same arrays.
        CoverageData coverage = sortedCoverage(result.coveredMvp, result.coveredGenerations, result.blendedBuffers);
        int droppedVertices = result.droppedVertices + snapshot.omittedVertices;
        // Opaque bytes followed by translucent bytes in one array.
        byte[] combinedVertices = result.combinedVertices();
        int totalVertexCount = result.opaqueVertexCount + result.translucentVertexCount;
        TerrainFrameData frame = totalVertexCount == 0
                ? TerrainFrameData.EMPTY
                : new TerrainFrameData(
                combinedVertices,
                totalVertexCount,
                result.opaqueVertexCount,
                result.translucentVertexCount,
                result.acceptedDraws,
                result.culledDraws,
                droppedVertices,
                snapshot.visible,
                snapshot.capturedNanos,
                worldToVulkanClip(snapshot.capturedCameraViewProjection),
                coverage.bufferIds,
                coverage.generations,
                coverage.captureMvp,
                coverage.blendedBuffers,
                snapshot.capturedCameraViewProjection,
                snapshot.atlasSelectionEpoch,
                snapshot.inputs.size(),
                coverage.bufferIds.length);
        RendererStats.get().terrainFrame(frame.getVertexCount(), frame.getOpaqueVertexCount(), frame.getTranslucentVertexCount(), result.acceptedDraws,
                result.acceptedOpaqueDraws, result.acceptedTranslucentDraws, result.culledDraws,
                droppedVertices, snapshot.cachedMeshes, snapshot.cachedBytes);
        if (frame.getTranslucentVertexCount() > 0 && !translucentAnnounced) {
            translucentAnnounced = true;
            System.out.println("[Vulcanizator] Native translucent Vulkan terrain capture ACTIVE (water + glass + ice + blended chunk layers)");
        }
        if (!frame.isEmpty() && !gpuWorldTransformAnnounced) {
            gpuWorldTransformAnnounced = true;
            System.out.println("[Vulcanizator] GPU world-space terrain transform ACTIVE (CPU clip transform removed; current camera matrix pushed every present)");
        }
        return frame;
    }

    /**
     * Makes frame the front frame and restarts both its age and the forced-refresh deadline. The
     * correction is recomputed from the newest sampled camera, which may be newer than the frame's
     * capture camera.
     */
    private static synchronized void acceptVisibleFrame(TerrainFrameData frame, long acceptedUploadRevision) {
        visibleFrontFrame = frame;
        visibleFrontAcceptedNanos = System.nanoTime();
        lastAcceptedUploadRevision = acceptedUploadRevision;
        nextForcedSceneRefreshNanos = visibleFrontAcceptedNanos + FORCED_SCENE_REFRESH_NANOS;
        latestReprojectionMatrix = correctionForCurrentCamera(frame);
        RendererStats.get().terrainTemporalFrameAccepted();
    }

    /**
     * Returns Long.MAX_VALUE for null, so callers treat a missing frame as too old. A front frame
     * whose acceptance time is still 0 falls back to its own age.
     */
    private static long frontFreshnessAgeNanos(TerrainFrameData frame, long nowNanos) {
        // The front frame ages from the time it was last accepted or reused; other frames use their own age.
        if (frame == visibleFrontFrame && visibleFrontAcceptedNanos > 0L) {
            return Math.max(0L, nowNanos - visibleFrontAcceptedNanos);
        }
        return frame == null ? Long.MAX_VALUE : frame.ageNanos(nowNanos);
    }

    /**
     * Fraction of distinct (buffer, blend) layers among the inputs that frame covers at the mesh's
     * current generation and with the same blend state. Each layer key is the id times 2 plus the
     * blend bit: buffer 7 opaque is 14, buffer 7 blended is 15. For example, inputs 7 opaque, 7
     * blended and 9 opaque make three layers; a frame holding only 7 as opaque covers one, giving
     * 1/3.
     */
    private static double currentDrawCoverage(List<DrawInput> inputs, TerrainFrameData frame) {
        if (inputs == null || inputs.isEmpty() || frame == null || frame.isEmpty()) {
            return 0.0d;
        }
        Set<Long> drawBuffers = new HashSet<Long>();
        int covered = 0;
        for (DrawInput input : inputs) {
            if (input == null || input.mesh == null || input.draw == null) {
                continue;
            }
            // Opaque and translucent draws from the same VBO are counted as separate layers.
            if (!drawBuffers.add((((long) input.mesh.id) << 1) | (input.draw.blended ? 1L : 0L))) {
                continue;
            }
            if (frame.coversBufferGeneration(input.mesh.id, input.mesh.uploadGeneration)
                    && frame.isBlendedBuffer(input.mesh.id) == input.draw.blended) {
                covered++;
            }
        }
        return drawBuffers.isEmpty() ? 0.0d : (double) covered / (double) drawBuffers.size();
    }

    /**
     * Returns a copy, so callers cannot change the shared matrix.
     */
    public static float[] currentWorldToVulkanClipMatrix() {
        float[] matrix = latestReprojectionMatrix;
        return matrix == null ? identity() : matrix.clone();
    }

    /**
     * Disabling also clears all meshes, draws and frames. Enabling only sets the flag, and since
     * capture requires the id in MESHES, buffers have to be uploaded again before any draw is
     * captured.
     */
    public static synchronized void setRuntimeEnabled(boolean enabled) {
        runtimeEnabled = enabled;
        if (!enabled) {
            clear();
        }
    }

    public static boolean isRuntimeEnabled() {
        return runtimeEnabled;
    }

    /**
     * These statistics getters read volatile fields written by finalizeBuild and take no lock.
     */
    public static boolean wasLastBuildParallel() {
        return lastBuildParallel;
    }

    public static int getLastBuildWorkerCount() {
        return lastBuildWorkerCount;
    }

    public static int getLastConfiguredParallelism() {
        return lastConfiguredParallelism;
    }

    public static int getLastBuildPackedCacheHits() {
        return lastBuildPackedCacheHits;
    }

    public static int getLastBuildPackedCacheMisses() {
        return lastBuildPackedCacheMisses;
    }

    public static long getStableSceneReuseCount() {
        return stableSceneReuseCount;
    }

    /**
     * Resets mirrored, queued and frame state to its starting values. The validation burst is
     * refilled from config instead of zeroed, so validation can capture straight away. A running
     * build is cancelled and its record dropped, so its result is never finalized or accepted.
     */
    public static synchronized void clear() {
        MESHES.clear();
        DRAWS.clear();
        cachedBytes = 0L;
        uploadRevision = 0L;
        lastAcceptedUploadRevision = -1L;
        nextForcedSceneRefreshNanos = 0L;
        lastBuildParallel = false;
        lastBuildWorkerCount = 1;
        lastBuildPackedCacheHits = 0;
        lastBuildPackedCacheMisses = 0;
        stableSceneReuseCount = 0L;
        drawCaptureOpen = false;
        cameraSampledThisFrame = false;
        nextDrawCaptureNanos = 0L;
        validationBurstRemaining = LegacyConfig.get().getTerrainValidationBurstFrames();
        validationCooldownUntilNanos = 0L;
        adaptiveVisibleVertexBudget = 0;
        visibleBudgetAnnounced = false;
        visibleFrontFrame = TerrainFrameData.EMPTY;
        suppressionFrontFrame = TerrainFrameData.EMPTY;
        visibleFrontAcceptedNanos = 0L;
        latestReprojectionMatrix = identity();
        latestCameraViewProjection = null;
        chunkTranslationObserved = false;
        cameraLateLatchAnnounced = false;
        gpuWorldTransformAnnounced = false;
        translucentAnnounced = false;
        replacementAnnounced = false;
        replacementGuardAnnounced = false;
        coherentReplacementAnnounced = false;
        stableReuseAnnounced = false;
        if (pendingBuild != null) {
            pendingBuild.task.cancel(true);
        }
        pendingBuild = null;
    }

    public static synchronized int meshCount() {
        return MESHES.size();
    }

    public static synchronized long cachedBytes() {
        return cachedBytes;
    }

    public static synchronized int getAdaptiveVisibleVertexBudget() {
        return adaptiveVisibleVertexBudget;
    }

    /**
     * Test access without the lock; the field is volatile.
     */
    public static TerrainFrameData getVisibleFrontFrameForTest() {
        return visibleFrontFrame;
    }

    public static long getVisibleFrontAcceptedNanosForTest() {
        return visibleFrontAcceptedNanos;
    }

    /**
     * Asks about the opaque layer of bufferId.
     */
    public static boolean shouldSuppressOpenGlDraw(int bufferId) {
        return shouldSuppressOpenGlDraw(bufferId, false);
    }

    /**
     * Decides whether the GL draw of bufferId may be skipped because the published suppression
     * frame already renders it. It needs the replace and overlay options, an observed chunk
     * translation, and for translucent layers the translucent option. The frame must be visible,
     * still match the atlas selection, and hold this buffer at its current generation in the same
     * blend layer; otherwise GL draws it. Each call counts either a suppressed draw or a fallback
     * draw.
     */
    public static synchronized boolean shouldSuppressOpenGlDraw(int bufferId, boolean translucentLayer) {
        LegacyConfig config = LegacyConfig.get();
        if (!runtimeEnabled
                || !config.isTerrainReplaceOpenGlEnabled()
                || !config.isTerrainVisibleOverlayEnabled()
                || !chunkTranslationObserved
                || (translucentLayer && !config.isTerrainTranslucentEnabled())) {
            RendererStats.get().terrainOpenGlFallbackDraw();
            return false;
        }

        TerrainFrameData frame = suppressionFrontFrame;
        long selectionEpoch = TextureMirrorRegistry.getPinnedSelectionEpoch();
        if (frame != null && !frame.isEmpty() && frame.getAtlasSelectionEpoch() != selectionEpoch) {
            // A changed atlas selection invalidates the retained UVs; drop the replacement frame.
            suppressionFrontFrame = TerrainFrameData.EMPTY;
            frame = TerrainFrameData.EMPTY;
            RendererStats.get().terrainCoherentFrameRejected();
        }
        // A buffer evicted from the mirror cannot match, so GL draws it.
        Mesh mesh = MESHES.get(bufferId);
        boolean suppress = frame != null
                && !frame.isEmpty()
                && frame.isVisible()
                && mesh != null
                && frame.coversBufferGeneration(bufferId, mesh.uploadGeneration)
                && frame.isBlendedBuffer(bufferId) == translucentLayer;
        if (suppress) {
            RendererStats.get().terrainOpenGlDrawSuppressed();
            if (!replacementAnnounced) {
                replacementAnnounced = true;
                System.out.println("[Vulcanizator] Frame-coherent Vulkan terrain replacement ACTIVE (generation-safe VBO coverage; no mid-frame GL/Vulkan switching)");
            }
        } else {
            RendererStats.get().terrainOpenGlFallbackDraw();
        }
        return suppress;
    }

    /**
     * Outside visible mode the configured per-mode limit is used as is. In visible mode it returns
     * the adaptive budget, reset to the overlay or per-frame ceiling when uninitialized or above
     * that ceiling. For example, 300,000 with a new ceiling of 200,000 becomes 200,000.
     */
    private static synchronized int resolveVertexBudget(LegacyConfig config) {
        if (!config.isTerrainVisiblePassEnabled()) {
            return config.getTerrainMaxVerticesForCurrentMode();
        }
        int guiBudget = config.isTerrainVisibleOverlayEnabled()
                ? config.getTerrainVisibleMaxVertices()
                : config.getTerrainMaxVerticesPerFrame();
        if (adaptiveVisibleVertexBudget <= 0 || adaptiveVisibleVertexBudget > guiBudget) {
            adaptiveVisibleVertexBudget = guiBudget;
        }
        return adaptiveVisibleVertexBudget;
    }

    /**
     * Adapts the visible budget from the last build time. Above 1.5 times the target it is cut to
     * three quarters. Below 0.75 times the target, with headroom, it is raised by 1,500. Results
     * are rounded down to a multiple of 3 and clamped between floor and ceiling. For example, with
     * a 4 ms target, a 7 ms build takes 200,000 to 150,000, and a 2 ms build takes it to 201,498.
     */
    private static synchronized void adjustVisibleBudget(BuildSnapshot snapshot, long buildNanos) {
        if (!snapshot.visible) {
            return;
        }
        LegacyConfig config = LegacyConfig.get();
        int ceiling = config.isTerrainVisibleOverlayEnabled()
                ? config.getTerrainVisibleMaxVertices()
                : config.getTerrainMaxVerticesPerFrame();
        int floor = config.isTerrainReplaceOpenGlEnabled() ? Math.min(ceiling, 120_000) : Math.min(ceiling, 3_000);
        if (adaptiveVisibleVertexBudget <= 0) {
            adaptiveVisibleVertexBudget = ceiling;
        }
        long target = config.getTerrainAdaptiveTargetMillis() * 1_000_000L;
        int previous = adaptiveVisibleVertexBudget;
        if (buildNanos > target * 3L / 2L) {
            adaptiveVisibleVertexBudget = Math.max(floor, (adaptiveVisibleVertexBudget * 3 / 4) / 3 * 3);
        } else if (buildNanos < target * 3L / 4L && resultBudgetHasHeadroom(snapshot)) {
            adaptiveVisibleVertexBudget = Math.min(ceiling, ((adaptiveVisibleVertexBudget + 1_500) / 3) * 3);
        }
        RendererStats.get().terrainVisibleBudget(adaptiveVisibleVertexBudget);
        if (adaptiveVisibleVertexBudget != previous && !visibleBudgetAnnounced) {
            visibleBudgetAnnounced = true;
            System.out.println("[Vulcanizator] Visible Vulkan terrain adaptive budget active: "
                    + previous + " -> " + adaptiveVisibleVertexBudget + " vertices");
        }
    }

    /**
     * Headroom means the frame had fewer draws than the capture limit; reaching the limit means
     * queueDraw turned later draws away.
     */
    private static boolean resultBudgetHasHeadroom(BuildSnapshot snapshot) {
        return snapshot.inputs.size() < LegacyConfig.get().getTerrainCaptureMaxDraws();
    }

    /**
     * Returns the shared build pool, replacing it when the parallelism changes or the pool has
     * been shut down. Replacing calls shutdownNow on the old pool, which attempts to cancel tasks
     * still queued or running there. Workers are named daemon threads, so they do not keep the JVM
     * alive, and the final true selects async (FIFO) scheduling.
     */
    private static ForkJoinPool pool(int parallelism) {
        synchronized (POOL_LOCK) {
            if (buildPool == null || buildPoolParallelism != parallelism || buildPool.isShutdown() || buildPool.isTerminated()) {
                if (buildPool != null) {
                    buildPool.shutdownNow();
                }
                buildPool = new ForkJoinPool(parallelism, new ForkJoinPool.ForkJoinWorkerThreadFactory() {
                    @Override
                    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
                        ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                        thread.setName("Vulcanizator-Terrain-" + WORKER_IDS.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                }, null, true);
                buildPoolParallelism = parallelism;
            }
            return buildPool;
        }
    }

    /**
     * Vertices a draw produces after quad expansion: every 4 quad vertices become 6, and a
     * trailing partial quad is dropped. For example, 10 quad vertices give 2 quads, which is 12
     * vertices. Triangle draws count as given.
     */
    private static int expectedVertices(Draw draw) {
        if (draw == null || draw.count <= 0) {
            return 0;
        }
        return draw.mode == GL_QUADS ? draw.count / 4 * 6 : draw.count;
    }

    /**
     * Sum over [start, end), also bounded by the list size.
     */
    private static int expectedVertices(List<DrawInput> inputs, int start, int end) {
        int total = 0;
        for (int i = start; i < end && i < inputs.size(); i++) {
            total += Math.max(0, expectedVertices(inputs.get(i).draw));
        }
        return total;
    }

    /**
     * Builds with the snapshot's full budget.
     */
    private static BuildResult buildRange(BuildSnapshot snapshot, int start, int end, Set<String> workerNames) {
        return buildRange(snapshot, start, end, workerNames, snapshot.maxVertices);
    }

    /**
     * Packs draws start to end-1 into opaque and translucent streams within the vertex budget. For
     * each draw it infers the source stride and may frustum-cull against the draw's own MVP. It
     * then takes the packed bytes from the mesh's one-entry cache or packs them. A draw that would
     * overrun the budget counts as dropped and ends the loop, so later draws in the range are
     * neither packed nor counted. The first accepted draw of each buffer fixes its coverage matrix
     * and generation.
     */
    private static BuildResult buildRange(BuildSnapshot snapshot, int start, int end, Set<String> workerNames, int maxVertices) {
        workerNames.add(Thread.currentThread().getName());
        // Budget rounded down to whole triangles, with at least one triangle; for example, 100
        // becomes 99.
        int safeBudget = Math.max(3, maxVertices - maxVertices % 3);
        // Initial capacity covers up to 32,768 vertices; the translucent stream starts at a
        // quarter of that, and both grow as needed.
        int initial = Math.min(safeBudget, 32768) * OUTPUT_VERTEX_STRIDE;
        PackedVertices opaque = new PackedVertices(Math.max(OUTPUT_VERTEX_STRIDE, initial));
        PackedVertices translucent = new PackedVertices(Math.max(OUTPUT_VERTEX_STRIDE, initial / 4));
        int acceptedDraws = 0;
        int acceptedOpaqueDraws = 0;
        int acceptedTranslucentDraws = 0;
        int culledDraws = 0;
        int droppedVertices = 0;
        int cacheHits = 0;
        int cacheMisses = 0;
        Map<Integer, float[]> coveredMvp = new LinkedHashMap<Integer, float[]>();
        Map<Integer, Long> coveredGenerations = new LinkedHashMap<Integer, Long>();
        Set<Integer> blendedBuffers = new HashSet<Integer>();

        for (int index = start; index < end; index++) {
            DrawInput input = snapshot.inputs.get(index);
            Draw draw = input.draw;
            Mesh mesh = input.mesh;
            // Strides below 16 bytes cannot hold position plus the color appendVertex reads at
            // offsets 12 to 15, so such draws are skipped.
            int stride = inferStride(mesh.bytes.length, draw.first, draw.count);
            if (stride < 16) {
                continue;
            }
            // Model-view-projection as the draw saw it; it is used both for culling and as the
            // buffer's coverage matrix.
            float[] captureMvp = multiply(draw.projection, draw.modelView);
            if (snapshot.frustumCulling && outsideClipVolume(mesh, stride, draw.first, draw.count, captureMvp)) {
                culledDraws++;
                continue;
            }
            // Opacity is part of the cache key, so changing the opacity setting causes a repack.
            PackedLookup lookup = mesh.packed(draw, stride, snapshot.opacity);
            PackedDraw packed = lookup.draw;
            if (lookup.hit) {
                cacheHits++;
            } else {
                cacheMisses++;
            }
            int count = packed.vertexCount;
            int used = opaque.vertexCount() + translucent.vertexCount();
            if (count <= 0) {
                continue;
            }
            // Only whole draws are packed; a draw never contributes part of its vertices.
            if (used + count > safeBudget) {
                droppedVertices += count;
                break;
            }
            PackedVertices target = draw.blended ? translucent : opaque;
            int beforeVertices = target.vertexCount();
            // Packed payloads are appended as one bulk copy.
            target.append(packed.bytes, packed.vertexCount);
            // append ignores an empty payload, so only a draw that actually added vertices counts
            // as accepted.
            if (target.vertexCount() > beforeVertices) {
                acceptedDraws++;
                if (draw.blended) {
                    acceptedTranslucentDraws++;
                    blendedBuffers.add(mesh.id);
                } else {
                    acceptedOpaqueDraws++;
                }
                // Later draws of the same buffer keep the first draw's matrix and generation.
                if (!coveredMvp.containsKey(mesh.id)) {
                    coveredMvp.put(mesh.id, captureMvp.clone());
                    coveredGenerations.put(mesh.id, mesh.uploadGeneration);
                }
            }
            // Stops as soon as the budget is exactly full, so no further draw is examined.
            if (opaque.vertexCount() + translucent.vertexCount() >= safeBudget) {
                break;
            }
        }
        return new BuildResult(opaque.toByteArray(), opaque.vertexCount(),
                translucent.toByteArray(), translucent.vertexCount(),
                acceptedDraws, acceptedOpaqueDraws, acceptedTranslucentDraws, culledDraws,
                droppedVertices, coveredMvp, coveredGenerations, blendedBuffers,
                cacheHits, cacheMisses);
    }

    /**
     * Expands each complete quad (v0, v1, v2, v3) into the triangles v0, v1, v2 and v2, v3, v0.
     * The range is clipped to the vertices actually present in data. The loop stops when six more
     * vertices would exceed maxVertices, and a trailing partial quad is skipped.
     */
    private static void appendQuads(PackedVertices output, byte[] data, int stride, Draw draw, float opacity, int maxVertices) {
        int availableVertices = Math.min(draw.first + draw.count, data.length / stride);
        for (int base = draw.first; base + 3 < availableVertices && output.vertexCount() + 6 <= maxVertices; base += 4) {
            appendVertex(output, data, stride, base, draw, opacity);
            appendVertex(output, data, stride, base + 1, draw, opacity);
            appendVertex(output, data, stride, base + 2, draw, opacity);
            appendVertex(output, data, stride, base + 2, draw, opacity);
            appendVertex(output, data, stride, base + 3, draw, opacity);
            appendVertex(output, data, stride, base, draw, opacity);
        }
    }

    /**
     * Copies vertices in order, clipped to the data present and to maxVertices.
     */
    private static void appendTriangles(PackedVertices output, byte[] data, int stride, Draw draw, float opacity, int maxVertices) {
        int availableVertices = Math.min(draw.first + draw.count, data.length / stride);
        for (int index = draw.first; index < availableVertices && output.vertexCount() < maxVertices; index++) {
            appendVertex(output, data, stride, index, draw, opacity);
        }
    }

    /**
     * Reads one source vertex in the layout noted below and writes one twelve-float output vertex.
     * Adding the chunk translation turns a chunk-relative position into world space. Vertices that
     * would read past the data, or whose position is not finite, are skipped. Color bytes become 0
     * to 1, alpha is scaled by opacity, a non-finite UV becomes 0, and V is flipped to 1 - v. A
     * lightmap short of 0 maps to (0 + 8) / 256 = 0.03125.
     */
    private static void appendVertex(PackedVertices output, byte[] data, int stride, int vertexIndex, Draw draw, float opacity) {
        int offset = vertexIndex * stride;
        // Only the position and color bytes are bounds-checked here. The UV and lightmap reads
        // stay in range because buildRange only passes indices below data.length / stride, which
        // puts the whole vertex inside data.
        if (offset < 0 || offset + 16 > data.length) {
            return;
        }
        float x = readFloat(data, offset) + (float) draw.translateX;
        float y = readFloat(data, offset + 4) + (float) draw.translateY;
        float z = readFloat(data, offset + 8) + (float) draw.translateZ;
        if (!finite(x) || !finite(y) || !finite(z)) {
            return;
        }

        float red = 0.72f;
        float green = 0.78f;
        float blue = 0.72f;
        float alpha = opacity;
        if (stride >= 16) {
            red = (data[offset + 12] & 0xff) / 255.0f;
            green = (data[offset + 13] & 0xff) / 255.0f;
            blue = (data[offset + 14] & 0xff) / 255.0f;
            alpha = ((data[offset + 15] & 0xff) / 255.0f) * opacity;
        }

        float u = 0.0f;
        float v = 0.0f;
        if (stride >= 24) {
            u = readFloat(data, offset + 16);
            v = readFloat(data, offset + 20);
            if (!finite(u) || !finite(v)) {
                u = 0.0f;
                v = 0.0f;
            }
        }

        // The lightmap coordinate defaults to mid-range when the stride carries no lightmap.
        float lightU = 0.5f;
        float lightV = 0.5f;
        if (stride >= 28) {
            int blockLight = readUnsignedShort(data, offset + 24);
            int skyLight = readUnsignedShort(data, offset + 26);
            lightU = (blockLight + 8.0f) / 256.0f;
            lightV = (skyLight + 8.0f) / 256.0f;
        }
        // Source layout: position (12 bytes), color (4), texture UV (8), lightmap shorts (4).
        output.vertex(x, y, z, 1.0f, red, green, blue, alpha, u, 1.0f - v, lightU, lightV);
    }

    /**
     * Conservative frustum test on the draw's bounding box. Each of the 8 corners is transformed
     * to clip space and tagged with one bit per plane it lies beyond (x < -w, x > w, then y and z
     * alike). ANDing the tags leaves a bit set only when all corners lie beyond the same plane,
     * which is the only case reported as outside; a box straddling planes is kept. With no bounds,
     * such as an empty range, the draw is not culled.
     */
    private static boolean outsideClipVolume(Mesh mesh, int stride, int first, int count, float[] mvp) {
        Bounds bounds = mesh.bounds(stride, first, count);
        if (bounds == null) {
            return false;
        }
        int mask = 0x3f;
        for (int corner = 0; corner < 8; corner++) {
            float x = (corner & 1) == 0 ? bounds.minX : bounds.maxX;
            float y = (corner & 2) == 0 ? bounds.minY : bounds.maxY;
            float z = (corner & 4) == 0 ? bounds.minZ : bounds.maxZ;
            float clipX = transformComponent(mvp, 0, x, y, z, 1.0f);
            float clipY = transformComponent(mvp, 1, x, y, z, 1.0f);
            float clipZ = transformComponent(mvp, 2, x, y, z, 1.0f);
            float clipW = transformComponent(mvp, 3, x, y, z, 1.0f);
            int outside = 0;
            if (clipX < -clipW) {
                outside |= 1;
            }
            if (clipX > clipW) {
                outside |= 2;
            }
            if (clipY < -clipW) {
                outside |= 4;
            }
            if (clipY > clipW) {
                outside |= 8;
            }
            if (clipZ < -clipW) {
                outside |= 16;
            }
            if (clipZ > clipW) {
                outside |= 32;
            }
            mask &= outside;
        }
        return mask != 0;
    }

    /**
     * Guesses bytes per vertex by assuming the buffer holds exactly first + count vertices; for
     * example, 3,584 bytes drawn from 0 with count 128 gives 28. If that does not divide evenly or
     * falls outside 12 to 128, it falls back to 28 when the length is a multiple of 28, else -1,
     * which buildRange skips.
     */
    private static int inferStride(int byteLength, int first, int count) {
        int vertexCount = first + count;
        if (vertexCount > 0 && byteLength % vertexCount == 0) {
            int stride = byteLength / vertexCount;
            if (stride >= 12 && stride <= 128) {
                return stride;
            }
        }
        return byteLength % BLOCK_VERTEX_STRIDE == 0 ? BLOCK_VERTEX_STRIDE : -1;
    }

    /**
     * Unlike upload, removing an unknown id leaves uploadRevision unchanged, so stable reuse is
     * not disturbed.
     */
    private static void remove(int bufferId) {
        Mesh removed = MESHES.remove(bufferId);
        if (removed != null) {
            cachedBytes -= removed.bytes.length;
            uploadRevision++;
        }
    }

    /**
     * Evicts meshes from the least recently accessed end until cachedBytes is within the
     * configured limit. Evictions do not increment uploadRevision. A frame covering an evicted
     * buffer fails coverageGenerationsCurrent instead, which blocks both reuse and GL replacement.
     */
    private static void trimCache() {
        long maxBytes = LegacyConfig.get().getTerrainCacheBytes();
        Iterator<Map.Entry<Integer, Mesh>> iterator = MESHES.entrySet().iterator();
        while (cachedBytes > maxBytes && iterator.hasNext()) {
            Map.Entry<Integer, Mesh> entry = iterator.next();
            Mesh mesh = entry.getValue();
            cachedBytes -= mesh.bytes.length;
            iterator.remove();
            RendererStats.get().terrainMeshEvicted();
        }
    }

    /**
     * Column-major 4x4 product a*b, the layout OpenGL matrices use: element (row, column) sits at
     * column * 4 + row. The result is a new array, and neither input is changed.
     */
    private static float[] multiply(float[] a, float[] b) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float value = 0.0f;
                for (int index = 0; index < 4; index++) {
                    value += a[index * 4 + row] * b[column * 4 + index];
                }
                result[column * 4 + row] = value;
            }
        }
        return result;
    }

    /**
     * One row of matrix times (x, y, z, w) in column-major layout; row 3 gives clip w.
     */
    private static float transformComponent(float[] matrix, int row, float x, float y, float z, float w) {
        return matrix[row] * x + matrix[4 + row] * y + matrix[8 + row] * z + matrix[12 + row] * w;
    }

    /**
     * Identity for an empty frame or before any camera has been sampled.
     */
    private static float[] correctionForCurrentCamera(TerrainFrameData frame) {
        if (frame == null || frame.isEmpty() || latestCameraViewProjection == null) {
            return identity();
        }
        // World-space geometry is transformed on the GPU with the newest camera matrix.
        return worldToVulkanClip(latestCameraViewProjection);
    }

    /**
     * Lets callers mark the translation as seen without a terrain-layer draw; only clear resets
     * it.
     */
    public static synchronized void noteChunkTranslationObserved() {
        chunkTranslationObserved = true;
    }

    public static synchronized boolean isChunkTranslationReady() {
        return chunkTranslationObserved;
    }

    /**
     * Camera matrix of the first input that has a finite one. Draw stores identity when no camera
     * was sampled, and identity is finite, so the first input's matrix is taken in either case.
     */
    private static float[] firstCameraViewProjection(List<DrawInput> inputs) {
        if (inputs == null) {
            return identity();
        }
        for (DrawInput input : inputs) {
            if (input != null && input.draw != null && finiteMatrix(input.draw.cameraViewProjection)) {
                return input.draw.cameraViewProjection.clone();
            }
        }
        return identity();
    }

    /**
     * Removes the chunk translation from the draw's model-view: view = modelView * T(-t). A world
     * point p therefore maps as modelView * (p - t), the chunk-relative point the draw used.
     * Returns projection * view, or null when any input or the product is not finite.
     */
    private static float[] cameraViewProjection(float[] modelView, float[] projection,
                                                double translateX, double translateY, double translateZ) {
        if (!finiteMatrix(modelView) || !finiteMatrix(projection)
                || !finite((float) translateX) || !finite((float) translateY) || !finite((float) translateZ)) {
            return null;
        }
        float[] view = multiply(modelView, translationMatrix((float) -translateX, (float) -translateY, (float) -translateZ));
        float[] viewProjection = multiply(projection, view);
        return finiteMatrix(viewProjection) ? viewProjection : null;
    }

    /**
     * Column-major translation matrix, with the offset in elements 12 to 14.
     */
    private static float[] translationMatrix(float x, float y, float z) {
        float[] matrix = identity();
        matrix[12] = x;
        matrix[13] = y;
        matrix[14] = z;
        return matrix;
    }

    /**
     * True only if every buffer the frame covers is still mirrored with the same upload
     * generation; a deletion, eviction or re-upload of any one of them fails it. A frame covering
     * no buffers passes.
     */
    private static synchronized boolean coverageGenerationsCurrent(TerrainFrameData frame) {
        int[] bufferIds = frame.coveredBuffersCopy();
        long[] generations = frame.coveredGenerationsCopy();
        for (int i = 0; i < bufferIds.length; i++) {
            Mesh current = MESHES.get(bufferIds[i]);
            if (current == null || i >= generations.length || current.uploadGeneration != generations[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a frame may be shown. It must be non-empty, visible and within the
     * two-second age limit; in preview-only mode, or overlay without replacement, nothing more is
     * checked. Other modes also require an observed chunk translation, a positive atlas selection
     * epoch equal to the frame's, unchanged buffer generations, and at least 66% coverage.
     */
    private static boolean isFrameRenderable(TerrainFrameData frame) {
        if (frame == null || frame.isEmpty() || !frame.isVisible()) {
            return false;
        }
        if (frontFreshnessAgeNanos(frame, System.nanoTime()) > VISIBLE_FRAME_MAX_AGE_NANOS) {
            return false;
        }
        LegacyConfig config = LegacyConfig.get();
        if (config.isTerrainPreviewEnabled() && !config.isTerrainVisibleOverlayEnabled()) {
            return true;
        }
        if (config.isTerrainVisibleOverlayEnabled() && !config.isTerrainReplaceOpenGlEnabled()) {
            return true;
        }
        if (!chunkTranslationObserved) {
            return false;
        }
        long selectionEpoch = TextureMirrorRegistry.getPinnedSelectionEpoch();
        if (selectionEpoch <= 0L || frame.getAtlasSelectionEpoch() != selectionEpoch) {
            return false;
        }
        if (!coverageGenerationsCurrent(frame)) {
            // Any re-uploaded or removed buffer invalidates the frame.
            return false;
        }
        return frame.getCoverageRatio() >= MIN_REPLACEMENT_COVERAGE;
    }

    /**
     * Chooses the frame that shouldSuppressOpenGlDraw will consult. That is the front frame when
     * replacement and overlay are on, the translation has been seen, and the frame is renderable;
     * otherwise EMPTY, so GL draws everything. A rejected non-empty frame still reports its
     * coverage.
     */
    private static void publishSuppressionFrame(LegacyConfig config, TerrainFrameData frame, long nowNanos) {
        if (!config.isTerrainReplaceOpenGlEnabled() || !config.isTerrainVisibleOverlayEnabled()) {
            suppressionFrontFrame = TerrainFrameData.EMPTY;
            return;
        }
        if (!chunkTranslationObserved) {
            suppressionFrontFrame = TerrainFrameData.EMPTY;
            if (!replacementGuardAnnounced) {
                replacementGuardAnnounced = true;
                System.err.println("[Vulcanizator] Visible terrain replacement held on OpenGL until the real ChunkRenderContainer translation hook is observed");
            }
            return;
        }
        if (frame != null && isFrameRenderable(frame)) {
            suppressionFrontFrame = frame;
            RendererStats.get().terrainReplacementCoverage(frame.getCoverageRatio());
            if (!coherentReplacementAnnounced) {
                coherentReplacementAnnounced = true;
                System.out.println("[Vulcanizator] Coherent Vulkan terrain frame accepted: "
                        + Math.round(frame.getCoverageRatio() * 100.0d)
                        + "% coherent terrain-layer coverage; replacement switched atomically");
            }
        } else {
            suppressionFrontFrame = TerrainFrameData.EMPTY;
            if (frame != null && !frame.isEmpty()) {
                RendererStats.get().terrainReplacementCoverage(frame.getCoverageRatio());
                RendererStats.get().terrainCoherentFrameRejected();
            }
        }
    }

    /**
     * Maps a world-to-GL-clip matrix into Vulkan clip convention, returning identity when the
     * input or the result is not finite.
     */
    private static float[] worldToVulkanClip(float[] worldToOpenGlClip) {
        if (!finiteMatrix(worldToOpenGlClip)) {
            return identity();
        }
        float[] vulkan = multiply(glToVulkanClip(), worldToOpenGlClip);
        return finiteMatrix(vulkan) ? vulkan : identity();
    }

    /**
     * Maps Vulkan clip coordinates under the previous camera to the current one: back to GL clip,
     * to world through the previous inverse, forward with the current matrix, then into Vulkan
     * clip. Returns identity when the previous matrix is singular or the current one is not
     * finite.
     */
    private static float[] clipSpaceReprojection(float[] previousWorldToClip, float[] currentWorldToClip) {
        float[] previousClipToWorld = invert(previousWorldToClip);
        if (previousClipToWorld == null || !finiteMatrix(currentWorldToClip)) {
            return identity();
        }
        float[] previousClipToCurrentClip = multiply(currentWorldToClip, previousClipToWorld);
        float[] vulkanReprojection = multiply(multiply(glToVulkanClip(), previousClipToCurrentClip), vulkanToGlClip());
        return finiteMatrix(vulkanReprojection) ? vulkanReprojection : identity();
    }

    /**
     * Flips y and sets z' = 0.5z + 0.5w; for example, GL depth -1 becomes 0 and depth 1 stays 1.
     */
    private static float[] glToVulkanClip() {
        // [OpenGL NDC z: -1..1] -> [Vulkan NDC y-down z: 0..1].
        float[] transform = new float[16];
        transform[0] = 1.0f;
        transform[5] = -1.0f;
        transform[10] = 0.5f;
        transform[14] = 0.5f;
        transform[15] = 1.0f;
        return transform;
    }

    /**
     * Inverse of glToVulkanClip: z = 2z' - w with y flipped back, so Vulkan depth 0 returns to -1.
     */
    private static float[] vulkanToGlClip() {
        float[] transform = new float[16];
        transform[0] = 1.0f;
        transform[5] = -1.0f;
        transform[10] = 2.0f;
        transform[14] = -1.0f;
        transform[15] = 1.0f;
        return transform;
    }

    /**
     * Requires exactly 16 finite entries.
     */
    private static boolean finiteMatrix(float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return false;
        }
        for (float value : matrix) {
            if (!finite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * General 4x4 inverse by cofactors, computed as the adjugate divided by the determinant, with
     * column-major indexing. Returns null for a wrong-sized input, or when the determinant is not
     * finite or below 1e-9 in magnitude.
     */
    private static float[] invert(float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return null;
        }
        float[] inverse = new float[16];
        inverse[0] = matrix[5] * matrix[10] * matrix[15] - matrix[5] * matrix[11] * matrix[14]
                - matrix[9] * matrix[6] * matrix[15] + matrix[9] * matrix[7] * matrix[14]
                + matrix[13] * matrix[6] * matrix[11] - matrix[13] * matrix[7] * matrix[10];
        inverse[4] = -matrix[4] * matrix[10] * matrix[15] + matrix[4] * matrix[11] * matrix[14]
                + matrix[8] * matrix[6] * matrix[15] - matrix[8] * matrix[7] * matrix[14]
                - matrix[12] * matrix[6] * matrix[11] + matrix[12] * matrix[7] * matrix[10];
        inverse[8] = matrix[4] * matrix[9] * matrix[15] - matrix[4] * matrix[11] * matrix[13]
                - matrix[8] * matrix[5] * matrix[15] + matrix[8] * matrix[7] * matrix[13]
                + matrix[12] * matrix[5] * matrix[11] - matrix[12] * matrix[7] * matrix[9];
        inverse[12] = -matrix[4] * matrix[9] * matrix[14] + matrix[4] * matrix[10] * matrix[13]
                + matrix[8] * matrix[5] * matrix[14] - matrix[8] * matrix[6] * matrix[13]
                - matrix[12] * matrix[5] * matrix[10] + matrix[12] * matrix[6] * matrix[9];
        inverse[1] = -matrix[1] * matrix[10] * matrix[15] + matrix[1] * matrix[11] * matrix[14]
                + matrix[9] * matrix[2] * matrix[15] - matrix[9] * matrix[3] * matrix[14]
                - matrix[13] * matrix[2] * matrix[11] + matrix[13] * matrix[3] * matrix[10];
        inverse[5] = matrix[0] * matrix[10] * matrix[15] - matrix[0] * matrix[11] * matrix[14]
                - matrix[8] * matrix[2] * matrix[15] + matrix[8] * matrix[3] * matrix[14]
                + matrix[12] * matrix[2] * matrix[11] - matrix[12] * matrix[3] * matrix[10];
        inverse[9] = -matrix[0] * matrix[9] * matrix[15] + matrix[0] * matrix[11] * matrix[13]
                + matrix[8] * matrix[1] * matrix[15] - matrix[8] * matrix[3] * matrix[13]
                - matrix[12] * matrix[1] * matrix[11] + matrix[12] * matrix[3] * matrix[9];
        inverse[13] = matrix[0] * matrix[9] * matrix[14] - matrix[0] * matrix[10] * matrix[13]
                - matrix[8] * matrix[1] * matrix[14] + matrix[8] * matrix[2] * matrix[13]
                + matrix[12] * matrix[1] * matrix[10] - matrix[12] * matrix[2] * matrix[9];
        inverse[2] = matrix[1] * matrix[6] * matrix[15] - matrix[1] * matrix[7] * matrix[14]
                - matrix[5] * matrix[2] * matrix[15] + matrix[5] * matrix[3] * matrix[14]
                + matrix[13] * matrix[2] * matrix[7] - matrix[13] * matrix[3] * matrix[6];
        inverse[6] = -matrix[0] * matrix[6] * matrix[15] + matrix[0] * matrix[7] * matrix[14]
                + matrix[4] * matrix[2] * matrix[15] - matrix[4] * matrix[3] * matrix[14]
                - matrix[12] * matrix[2] * matrix[7] + matrix[12] * matrix[3] * matrix[6];
        inverse[10] = matrix[0] * matrix[5] * matrix[15] - matrix[0] * matrix[7] * matrix[13]
                - matrix[4] * matrix[1] * matrix[15] + matrix[4] * matrix[3] * matrix[13]
                + matrix[12] * matrix[1] * matrix[7] - matrix[12] * matrix[3] * matrix[5];
        inverse[14] = -matrix[0] * matrix[5] * matrix[14] + matrix[0] * matrix[6] * matrix[13]
                + matrix[4] * matrix[1] * matrix[14] - matrix[4] * matrix[2] * matrix[13]
                - matrix[12] * matrix[1] * matrix[6] + matrix[12] * matrix[2] * matrix[5];
        inverse[3] = -matrix[1] * matrix[6] * matrix[11] + matrix[1] * matrix[7] * matrix[10]
                + matrix[5] * matrix[2] * matrix[11] - matrix[5] * matrix[3] * matrix[10]
                - matrix[9] * matrix[2] * matrix[7] + matrix[9] * matrix[3] * matrix[6];
        inverse[7] = matrix[0] * matrix[6] * matrix[11] - matrix[0] * matrix[7] * matrix[10]
                - matrix[4] * matrix[2] * matrix[11] + matrix[4] * matrix[3] * matrix[10]
                + matrix[8] * matrix[2] * matrix[7] - matrix[8] * matrix[3] * matrix[6];
        inverse[11] = -matrix[0] * matrix[5] * matrix[11] + matrix[0] * matrix[7] * matrix[9]
                + matrix[4] * matrix[1] * matrix[11] - matrix[4] * matrix[3] * matrix[9]
                - matrix[8] * matrix[1] * matrix[7] + matrix[8] * matrix[3] * matrix[5];
        inverse[15] = matrix[0] * matrix[5] * matrix[10] - matrix[0] * matrix[6] * matrix[9]
                - matrix[4] * matrix[1] * matrix[10] + matrix[4] * matrix[2] * matrix[9]
                + matrix[8] * matrix[1] * matrix[6] - matrix[8] * matrix[2] * matrix[5];

        float determinant = matrix[0] * inverse[0] + matrix[1] * inverse[4]
                + matrix[2] * inverse[8] + matrix[3] * inverse[12];
        if (!finite(determinant) || Math.abs(determinant) < 1.0e-9f) {
            return null;
        }
        float scale = 1.0f / determinant;
        for (int i = 0; i < 16; i++) {
            inverse[i] *= scale;
        }
        return inverse;
    }

    /**
     * Element-wise comparison with identity, within a tolerance of 1e-5.
     */
    private static boolean isIdentity(float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return false;
        }
        float[] identity = identity();
        for (int i = 0; i < 16; i++) {
            if (Math.abs(matrix[i] - identity[i]) > 1.0e-5f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flattens the per-buffer maps into parallel arrays ordered by ascending buffer id, copying
     * each matrix. A missing matrix becomes identity and a missing generation becomes 0.
     * blendedBuffers lists only covered ids, also ascending. For example, covered {9, 3} with 9
     * blended gives ids [3, 9] and blended [9].
     */
    private static CoverageData sortedCoverage(Map<Integer, float[]> coveredMvp, Map<Integer, Long> coveredGenerations,
                                                Set<Integer> blendedBuffers) {
        if (coveredMvp == null || coveredMvp.isEmpty()) {
            return new CoverageData(new int[0], new long[0], new float[0][], new int[0]);
        }
        int[] bufferIds = new int[coveredMvp.size()];
        int index = 0;
        for (Integer bufferId : coveredMvp.keySet()) {
            bufferIds[index++] = bufferId;
        }
        Arrays.sort(bufferIds);
        long[] generations = new long[bufferIds.length];
        float[][] matrices = new float[bufferIds.length][];
        int blendedCount = 0;
        for (int i = 0; i < bufferIds.length; i++) {
            Integer bufferId = bufferIds[i];
            float[] matrix = coveredMvp.get(bufferId);
            Long generation = coveredGenerations == null ? null : coveredGenerations.get(bufferId);
            matrices[i] = matrix == null ? identity() : matrix.clone();
            generations[i] = generation == null ? 0L : generation;
            if (blendedBuffers != null && blendedBuffers.contains(bufferId)) {
                blendedCount++;
            }
        }
        int[] blended = new int[blendedCount];
        index = 0;
        if (blendedCount > 0) {
            for (int bufferId : bufferIds) {
                if (blendedBuffers.contains(bufferId)) {
                    blended[index++] = bufferId;
                }
            }
        }
        return new CoverageData(bufferIds, generations, matrices, blended);
    }

    /**
     * A new array on every call, so callers may modify it freely.
     */
    private static float[] identity() {
        float[] identity = new float[16];
        identity[0] = 1.0f;
        identity[5] = 1.0f;
        identity[10] = 1.0f;
        identity[15] = 1.0f;
        return identity;
    }

    /**
     * Little-endian unsigned 16-bit read; returns 0 when the two bytes are out of range.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
        if (offset < 0 || offset + 2 > data.length) {
            return 0;
        }
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Little-endian IEEE float read; callers keep the offset in range.
     */
    private static float readFloat(byte[] data, int offset) {
        return Float.intBitsToFloat(
                (data[offset] & 0xff)
                        | ((data[offset + 1] & 0xff) << 8)
                        | ((data[offset + 2] & 0xff) << 16)
                        | ((data[offset + 3] & 0xff) << 24));
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Everything completeBuild needs once the async task is done: the snapshot it built from, the
     * task, and the worker-name set and timing array the task fills.
     */
    private static final class PendingBuild {
        final BuildSnapshot snapshot;
        final ForkJoinTask<BuildResult> task;
        final Set<String> workerNames;
        final long startedNanos;
        /**
         * One element written by the task's finally block; stays 0 if the task never ran.
         */
        final long[] taskNanos;
        final int configuredWorkers;
        final boolean parallel;

        PendingBuild(BuildSnapshot snapshot,
                     ForkJoinTask<BuildResult> task,
                     Set<String> workerNames,
                     long startedNanos,
                     long[] taskNanos,
                     int configuredWorkers,
                     boolean parallel) {
            this.snapshot = snapshot;
            this.task = task;
            this.workerNames = workerNames;
            this.startedNanos = startedNanos;
            this.taskNanos = taskNanos;
            this.configuredWorkers = configuredWorkers;
            this.parallel = parallel;
        }
    }

    /**
     * bufferIds, generations and captureMvp are parallel arrays with the same index;
     * blendedBuffers is a separate ascending id list.
     */
    private static final class CoverageData {
        final int[] bufferIds;
        final long[] generations;
        final float[][] captureMvp;
        final int[] blendedBuffers;

        CoverageData(int[] bufferIds, long[] generations, float[][] captureMvp, int[] blendedBuffers) {
            this.bufferIds = bufferIds;
            this.generations = generations;
            this.captureMvp = captureMvp;
            this.blendedBuffers = blendedBuffers;
        }
    }

    /**
     * Halves the selected input range until a part has at most leafSize draws, then packs it with
     * buildRange. The vertex budget is split by each half's expected need. The left gets
     * min(budget, its need), the right gets what remains up to its need, and both are rounded down
     * to multiples of 3. For example, budget 900 with halves needing 600 and 600 gives left 600
     * and right 300.
     */
    private static final class BuildTask extends RecursiveTask<BuildResult> {
        private static final long serialVersionUID = 1L;

        private final BuildSnapshot snapshot;
        private final int start;
        private final int end;
        private final int leafSize;
        private final int vertexBudget;
        private final Set<String> workerNames;

        BuildTask(BuildSnapshot snapshot, int start, int end, int leafSize, Set<String> workerNames) {
            this(snapshot, start, end, leafSize, snapshot.maxVertices, workerNames);
        }

        BuildTask(BuildSnapshot snapshot, int start, int end, int leafSize, int vertexBudget, Set<String> workerNames) {
            this.snapshot = snapshot;
            this.start = start;
            this.end = end;
            this.leafSize = leafSize;
            // Rounded down to whole triangles, with a minimum of 3.
            this.vertexBudget = Math.max(3, vertexBudget - vertexBudget % 3);
            this.workerNames = workerNames;
        }

        @Override
        protected BuildResult compute() {
            if (end - start <= leafSize) {
                return buildRange(snapshot, start, end, workerNames, vertexBudget);
            }
            int middle = (start + end) >>> 1;
            int leftCapacity = expectedVertices(snapshot.inputs, start, middle);
            int rightCapacity = expectedVertices(snapshot.inputs, middle, end);
            int leftBudget = Math.max(3, Math.min(vertexBudget, leftCapacity));
            leftBudget -= leftBudget % 3;
            int rightBudget = Math.max(3, Math.min(vertexBudget - leftBudget, rightCapacity));
            rightBudget -= rightBudget % 3;
            BuildTask left = new BuildTask(snapshot, start, middle, leafSize, leftBudget, workerNames);
            BuildTask right = new BuildTask(snapshot, middle, end, leafSize, rightBudget, workerNames);
            invokeAll(left, right);
            // merge keeps the right half only if it fits in what the left half leaves; otherwise
            // the right half's vertices count as dropped.
            return BuildResult.merge(left.join(), right.join(), vertexBudget);
        }
    }

    /**
     * Frozen inputs of one build, taken under the class lock so building can run without it. The
     * constructor rounds the budget down to a multiple of 3 and selects the longest prefix of
     * inputs whose expected vertices fit. The first input that would overflow, and every input
     * after it, count as omitted. For example, budget 1,000 (rounded to 999) with needs 600, 300,
     * 200 and 50 selects two inputs and omits 250.
     */
    private static final class BuildSnapshot {
        final List<DrawInput> inputs;
        final boolean frustumCulling;
        final float opacity;
        final int maxVertices;
        final int cachedMeshes;
        final long cachedBytes;
        final boolean visible;
        final long capturedNanos;
        /**
         * Camera matrix stored with the frame; identity when none is given.
         */
        final float[] capturedCameraViewProjection;
        final long atlasSelectionEpoch;
        /**
         * Builds read only inputs[0, selectedInputCount).
         */
        final int selectedInputCount;
        final int omittedVertices;
        final long uploadRevision;

        BuildSnapshot(List<DrawInput> inputs, boolean frustumCulling, float opacity,
                      int maxVertices, int cachedMeshes, long cachedBytes,
                      boolean visible, long capturedNanos, float[] capturedCameraViewProjection,
                      long atlasSelectionEpoch, long uploadRevision) {
            this.inputs = inputs;
            this.frustumCulling = frustumCulling;
            this.opacity = opacity;
            this.maxVertices = maxVertices - maxVertices % 3;
            this.cachedMeshes = cachedMeshes;
            this.cachedBytes = cachedBytes;
            this.visible = visible;
            this.capturedNanos = capturedNanos;
            this.capturedCameraViewProjection = capturedCameraViewProjection == null
                    ? TerrainMeshRegistry.identity()
                    : capturedCameraViewProjection.clone();
            this.atlasSelectionEpoch = Math.max(0L, atlasSelectionEpoch);
            this.uploadRevision = uploadRevision;

            int accepted = 0;
            int used = 0;
            int omitted = 0;
            for (int i = 0; i < inputs.size(); i++) {
                DrawInput input = inputs.get(i);
                int expected = TerrainMeshRegistry.expectedVertices(input.draw);
                if (expected <= 0) {
                    continue;
                }
                if (used + expected > this.maxVertices) {
                    for (int remaining = i; remaining < inputs.size(); remaining++) {
                        omitted += Math.max(0, TerrainMeshRegistry.expectedVertices(inputs.get(remaining).draw));
                    }
                    break;
                }
                used += expected;
                accepted = i + 1;
            }
            this.selectedInputCount = accepted;
            this.omittedVertices = omitted;
        }
    }

    /**
     * Output of packing one input range: separate opaque and translucent byte streams with their
     * counts, draw statistics, and per-buffer coverage keyed by buffer id. Null arguments become
     * empty containers.
     */
    private static final class BuildResult {
        final byte[] opaqueVertices;
        final int opaqueVertexCount;
        final byte[] translucentVertices;
        final int translucentVertexCount;
        final int acceptedDraws;
        final int acceptedOpaqueDraws;
        final int acceptedTranslucentDraws;
        final int culledDraws;
        final int droppedVertices;
        final Map<Integer, float[]> coveredMvp;
        final Map<Integer, Long> coveredGenerations;
        final Set<Integer> blendedBuffers;
        final int cacheHits;
        final int cacheMisses;

        BuildResult(byte[] opaqueVertices, int opaqueVertexCount,
                    byte[] translucentVertices, int translucentVertexCount,
                    int acceptedDraws, int acceptedOpaqueDraws, int acceptedTranslucentDraws,
                    int culledDraws, int droppedVertices, Map<Integer, float[]> coveredMvp,
                    Map<Integer, Long> coveredGenerations, Set<Integer> blendedBuffers,
                    int cacheHits, int cacheMisses) {
            this.opaqueVertices = opaqueVertices == null ? new byte[0] : opaqueVertices;
            this.opaqueVertexCount = Math.max(0, opaqueVertexCount);
            this.translucentVertices = translucentVertices == null ? new byte[0] : translucentVertices;
            this.translucentVertexCount = Math.max(0, translucentVertexCount);
            this.acceptedDraws = acceptedDraws;
            this.acceptedOpaqueDraws = acceptedOpaqueDraws;
            this.acceptedTranslucentDraws = acceptedTranslucentDraws;
            this.culledDraws = culledDraws;
            this.droppedVertices = droppedVertices;
            this.coveredMvp = coveredMvp == null ? new LinkedHashMap<Integer, float[]>() : coveredMvp;
            this.coveredGenerations = coveredGenerations == null
                    ? new LinkedHashMap<Integer, Long>() : coveredGenerations;
            this.blendedBuffers = blendedBuffers == null ? new HashSet<Integer>() : blendedBuffers;
            this.cacheHits = Math.max(0, cacheHits);
            this.cacheMisses = Math.max(0, cacheMisses);
        }

        int vertexCount() {
            return opaqueVertexCount + translucentVertexCount;
        }

        /**
         * Opaque bytes first, translucent bytes after.
         */
        byte[] combinedVertices() {
            byte[] combined = new byte[opaqueVertices.length + translucentVertices.length];
            System.arraycopy(opaqueVertices, 0, combined, 0, opaqueVertices.length);
            System.arraycopy(translucentVertices, 0, combined, opaqueVertices.length, translucentVertices.length);
            return combined;
        }

        /**
         * Combines two adjacent ranges in order. The right result is taken whole or not at all. If
         * its vertices exceed what remains of maxVertices after the left, they all count as
         * dropped and its coverage and accepted draws are discarded, while its culled counts and
         * cache hits and misses are still added. For a buffer present in both halves, the right
         * matrix and generation replace the left's.
         */
        static BuildResult merge(BuildResult left, BuildResult right, int maxVertices) {
            int remaining = Math.max(0, maxVertices - left.vertexCount());
            boolean acceptRight = right.vertexCount() <= remaining;
            byte[] opaque = concat(left.opaqueVertices, acceptRight ? right.opaqueVertices : new byte[0]);
            byte[] translucent = concat(left.translucentVertices, acceptRight ? right.translucentVertices : new byte[0]);
            int dropped = left.droppedVertices + right.droppedVertices + (acceptRight ? 0 : right.vertexCount());
            Map<Integer, float[]> mvp = new LinkedHashMap<Integer, float[]>(left.coveredMvp);
            Map<Integer, Long> generations = new LinkedHashMap<Integer, Long>(left.coveredGenerations);
            Set<Integer> blended = new HashSet<Integer>(left.blendedBuffers);
            if (acceptRight) {
                mvp.putAll(right.coveredMvp);
                generations.putAll(right.coveredGenerations);
                blended.addAll(right.blendedBuffers);
            }
            return new BuildResult(
                    opaque,
                    left.opaqueVertexCount + (acceptRight ? right.opaqueVertexCount : 0),
                    translucent,
                    left.translucentVertexCount + (acceptRight ? right.translucentVertexCount : 0),
                    left.acceptedDraws + (acceptRight ? right.acceptedDraws : 0),
                    left.acceptedOpaqueDraws + (acceptRight ? right.acceptedOpaqueDraws : 0),
                    left.acceptedTranslucentDraws + (acceptRight ? right.acceptedTranslucentDraws : 0),
                    left.culledDraws + right.culledDraws,
                    dropped,
                    mvp,
                    generations,
                    blended,
                    left.cacheHits + right.cacheHits,
                    left.cacheMisses + right.cacheMisses);
        }

        /**
         * A new array holding left followed by right.
         */
        private static byte[] concat(byte[] left, byte[] right) {
            byte[] result = new byte[left.length + right.length];
            System.arraycopy(left, 0, result, 0, left.length);
            System.arraycopy(right, 0, result, left.length, right.length);
            return result;
        }
    }

    /**
     * Pairs a queued draw with the mesh it named when the snapshot was taken, so a later re-upload
     * of the id does not change the bytes a build reads.
     */
    private static final class DrawInput {
        final Mesh mesh;
        final Draw draw;

        DrawInput(Mesh mesh, Draw draw) {
            this.mesh = mesh;
            this.draw = draw;
        }
    }

    /**
     * One mirrored buffer: its bytes and upload generation, plus two single-entry caches, one for
     * the packed vertices of the last packing key and one for the bounds of the last range. Both
     * caches are read and filled under the mesh's own monitor, because parallel build tasks can
     * reach the same mesh.
     */
    private static final class Mesh {
        final int id;
        final byte[] bytes;
        final long uploadGeneration;
        long lastUsed;
        private Bounds cachedBounds;
        private int cachedStride;
        private int cachedFirst;
        private int cachedCount;
        private PackedKey cachedPackedKey;
        private PackedDraw cachedPackedDraw;

        Mesh(int id, byte[] bytes, long generation) {
            this.id = id;
            this.bytes = bytes;
            this.uploadGeneration = generation;
            this.lastUsed = generation;
        }

        /**
         * Returns the cached packed vertices when this draw's mode, range, stride, translation and
         * opacity match the last request. Otherwise it packs anew and replaces the cache. Only one
         * entry is kept, so alternating between two different keys repacks on every request.
         */
        synchronized PackedLookup packed(Draw draw, int stride, float opacity) {
            PackedKey key = new PackedKey(draw, stride, opacity);
            if (cachedPackedKey != null && cachedPackedKey.equals(key) && cachedPackedDraw != null) {
                return new PackedLookup(cachedPackedDraw, true);
            }
            // Reserves the expected vertex count, at least one triangle, both as the initial
            // buffer size and as the packing limit.
            int reserve = Math.max(3, expectedVertices(draw));
            PackedVertices vertices = new PackedVertices(reserve * OUTPUT_VERTEX_STRIDE);
            if (draw.mode == GL_QUADS) {
                appendQuads(vertices, bytes, stride, draw, opacity, reserve);
            } else {
                appendTriangles(vertices, bytes, stride, draw, opacity, reserve);
            }
            PackedDraw packed = new PackedDraw(vertices.toByteArray(), vertices.vertexCount());
            cachedPackedKey = key;
            cachedPackedDraw = packed;
            return new PackedLookup(packed, false);
        }

        /**
         * Axis-aligned bounds of the finite positions in [first, first + count), clipped to the
         * data, and cached per (stride, first, count). Returns null for an empty range or when no
         * position is finite. A null result is not reused; it is computed again on the next call.
         */
        synchronized Bounds bounds(int stride, int first, int count) {
            if (cachedBounds != null && cachedStride == stride && cachedFirst == first && cachedCount == count) {
                return cachedBounds;
            }
            int end = Math.min(first + count, bytes.length / stride);
            if (first < 0 || first >= end) {
                return null;
            }
            Bounds result = new Bounds();
            for (int index = first; index < end; index++) {
                int offset = index * stride;
                float x = readFloat(bytes, offset);
                float y = readFloat(bytes, offset + 4);
                float z = readFloat(bytes, offset + 8);
                if (finite(x) && finite(y) && finite(z)) {
                    result.add(x, y, z);
                }
            }
            cachedStride = stride;
            cachedFirst = first;
            cachedCount = count;
            cachedBounds = result.valid ? result : null;
            return cachedBounds;
        }
    }

    /**
     * Packed output of one draw; bytes are never null and the count is never negative.
     */
    private static final class PackedDraw {
        final byte[] bytes;
        final int vertexCount;

        PackedDraw(byte[] bytes, int vertexCount) {
            this.bytes = bytes == null ? new byte[0] : bytes;
            this.vertexCount = Math.max(0, vertexCount);
        }
    }

    /**
     * A packed draw plus whether it came from the mesh cache, for the hit and miss statistics.
     */
    private static final class PackedLookup {
        final PackedDraw draw;
        final boolean hit;

        PackedLookup(PackedDraw draw, boolean hit) {
            this.draw = draw;
            this.hit = hit;
        }
    }

    /**
     * Cache key compared by exact bits. The translation doubles and the opacity float are stored
     * as bit patterns, so equals matches only identical values; 0.0 and -0.0, for example, differ.
     */
    private static final class PackedKey {
        final int mode;
        final int first;
        final int count;
        final int stride;
        final long tx;
        final long ty;
        final long tz;
        final int opacity;

        PackedKey(Draw draw, int stride, float opacity) {
            this.mode = draw.mode;
            this.first = draw.first;
            this.count = draw.count;
            this.stride = stride;
            this.tx = Double.doubleToLongBits(draw.translateX);
            this.ty = Double.doubleToLongBits(draw.translateY);
            this.tz = Double.doubleToLongBits(draw.translateZ);
            this.opacity = Float.floatToRawIntBits(opacity);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof PackedKey)) {
                return false;
            }
            PackedKey other = (PackedKey) object;
            return mode == other.mode
                    && first == other.first
                    && count == other.count
                    && stride == other.stride
                    && tx == other.tx
                    && ty == other.ty
                    && tz == other.tz
                    && opacity == other.opacity;
        }

        @Override
        public int hashCode() {
            int result = mode;
            result = 31 * result + first;
            result = 31 * result + count;
            result = 31 * result + stride;
            result = 31 * result + (int) (tx ^ (tx >>> 32));
            result = 31 * result + (int) (ty ^ (ty >>> 32));
            result = 31 * result + (int) (tz ^ (tz >>> 32));
            return 31 * result + opacity;
        }
    }

    /**
     * Immutable record of one queued draw. modelView and projection are the clones made in
     * queueDraw; the camera matrix is cloned again here, and a missing one is stored as identity.
     */
    private static final class Draw {
        final int bufferId;
        final int mode;
        final int first;
        final int count;
        final float[] modelView;
        final float[] projection;
        final double translateX;
        final double translateY;
        final double translateZ;
        final boolean blended;
        final float[] cameraViewProjection;
        final long meshGeneration;

        Draw(int bufferId, int mode, int first, int count, float[] modelView, float[] projection,
             double translateX, double translateY, double translateZ, boolean blended,
             float[] cameraViewProjection, long meshGeneration) {
            this.bufferId = bufferId;
            this.mode = mode;
            this.first = first;
            this.count = count;
            this.modelView = modelView;
            this.projection = projection;
            this.translateX = translateX;
            this.translateY = translateY;
            this.translateZ = translateZ;
            this.blended = blended;
            this.cameraViewProjection = cameraViewProjection == null
                    ? TerrainMeshRegistry.identity() : cameraViewProjection.clone();
            this.meshGeneration = meshGeneration;
        }
    }

    /**
     * Running min/max box. Infinite starting values let the first add set both ends, and valid
     * records that at least one point was added.
     */
    private static final class Bounds {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        boolean valid;

        void add(float x, float y, float z) {
            valid = true;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
    }

    /**
     * Growable byte buffer of output vertices, written little-endian. size counts bytes written
     * and vertices counts vertices; vertex and append keep the two in step.
     */
    private static final class PackedVertices {
        private byte[] data;
        private int size;
        private int vertices;

        PackedVertices(int capacity) {
            data = new byte[Math.max(OUTPUT_VERTEX_STRIDE, capacity)];
        }

        /**
         * Writes one vertex as twelve floats: position with w, then RGBA, UV and lightmap UV.
         */
        void vertex(float x, float y, float z, float w,
                    float red, float green, float blue, float alpha,
                    float u, float v,
                    float lightU, float lightV) {
            ensure(OUTPUT_VERTEX_STRIDE);
            putFloat(x);
            putFloat(y);
            putFloat(z);
            putFloat(w);
            putFloat(red);
            putFloat(green);
            putFloat(blue);
            putFloat(alpha);
            putFloat(u);
            putFloat(v);
            putFloat(lightU);
            putFloat(lightV);
            vertices++;
        }

        int vertexCount() {
            return vertices;
        }

        /**
         * Bulk-copies bytes already in the output layout. packedVertices must describe those
         * bytes, since it is added to the count without checking. Empty input is ignored.
         */
        void append(byte[] packed, int packedVertices) {
            if (packed == null || packed.length == 0 || packedVertices <= 0) {
                return;
            }
            ensure(packed.length);
            System.arraycopy(packed, 0, data, size, packed.length);
            size += packed.length;
            vertices += packedVertices;
        }

        /**
         * Copy trimmed to the bytes written so far.
         */
        byte[] toByteArray() {
            byte[] copy = new byte[size];
            System.arraycopy(data, 0, copy, 0, size);
            return copy;
        }

        /**
         * Writes little-endian, matching readFloat; callers reserve space with ensure first.
         */
        private void putFloat(float value) {
            int bits = Float.floatToRawIntBits(value);
            data[size++] = (byte) bits;
            data[size++] = (byte) (bits >>> 8);
            data[size++] = (byte) (bits >>> 16);
            data[size++] = (byte) (bits >>> 24);
        }

        /**
         * Grows to the larger of the needed size and 1.5 times the current capacity. For example,
         * capacity 96 with 60 bytes used and 48 more needed grows to 144.
         */
        private void ensure(int extra) {
            if (size + extra <= data.length) {
                return;
            }
            int newCapacity = Math.max(size + extra, data.length + (data.length >>> 1));
            byte[] newData = new byte[newCapacity];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
    }
}
