/*
 * Keeps one process-wide set of renderer counters, timings and backend labels that many call sites
 * report into, and turns them into a one-line text summary or a JSON file. Every public method is
 * synchronized on the single instance, so recording, reading and reporting never interleave.
 * Recording methods either increment a counter, add a clamped non-negative amount, or overwrite a
 * latest-value gauge or label. summary() also consumes a sampling window: each call measures
 * presented FPS since the previous call, or since the pacing target last changed, and then
 * restarts the window. write() does nothing until setOutputDirectory has supplied a file, and then
 * overwrites that file with cumulative totals.
 */
package net.calnotix.legacy.render;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Final class with a private constructor, so get() is the only way to reach the shared counters.
 * Callers must not hold their own copies of the values, because every field lives only in this
 * instance.
 */
public final class RendererStats {
    /**
     * Created eagerly during class initialization, so get() needs no lazy-init locking and always
     * returns the same object.
     */
    private static final RendererStats INSTANCE = new RendererStats();

    /**
     * Fixed at construction and used only by write() as the base for uptime. It makes the JSON FPS
     * an average over the whole process rather than over a recent window.
     */
    private final long startedNanos = System.nanoTime();
    /**
     * Start of the summary FPS window. It starts equal to startedNanos and is reset both by
     * presentationTarget, when the target changes, and by every summary() call.
     */
    private long summarySampleNanos = this.startedNanos;
    /**
     * framesPresented value at the start of the summary window. summary() subtracts it from the
     * current count to get the number of frames presented inside the window.
     */
    private long summarySampleFrames;
    private long framesCaptured;
    private long framesPresented;
    private long framesPaced;
    private long readbackSkips;
    private long pboReadbacksIssued;
    private long pboRingFull;
    private long directUploads;
    private long heapUploads;
    private long bytesUploaded;
    private long captureNanos;
    private long presentNanos;
    private long nativeCopyNanos;
    private long swapchainRecreates;
    private long fallbacks;
    private long presenterRecoveries;
    private long textureAtlasUploads;
    private long textureAtlasBytes;
    private long textureAtlasPinnedSelections;
    private int textureAtlasWidth;
    private int textureAtlasHeight;
    private long lightmapUploads;
    private long lightmapBytes;
    private long lightmapFallbackUploads;
    private long lightmapDuplicateUpdates;
    private int presentationTargetFps;
    /**
     * Starts non-null so that the equals call in presentationTarget cannot throw before the first
     * target is set. No setter stores null into any of the String labels here, and escape()
     * depends on that.
     */
    private String presentationPacing = "unresolved";
    private long compositeFrames;
    private long compositeFallbacks;
    private String compositeBackend = "transfer-blit";
    private long nativeAtmosphereFrames;
    private long nativeWeatherFrames;
    private long nativeAtmosphereFallbacks;
    private long nativeSkySuppressed;
    private long nativeCloudsSuppressed;
    private long nativeWeatherSuppressed;
    private String worldBackend = "compatibility";
    private long nativeParticleCaptures;
    private long nativeParticleFrames;
    private long nativeParticleVertices;
    private long nativeSelectionCaptures;
    private long nativeSelectionFrames;
    private long nativeSelectionVertices;
    private long nativeDynamicFallbacks;
    private long nativeDynamicGpuUploads;
    private long nativeDynamicGpuReuses;
    private long nativeDynamicGpuBytes;
    private long terrainMeshUploads;
    private long terrainMeshEvictions;
    private long terrainFrames;
    private long terrainDrawCalls;
    private long terrainCulledDrawCalls;
    private long terrainVertices;
    private long terrainOpaqueVertices;
    private long terrainTranslucentVertices;
    private long terrainOpaqueDraws;
    private long terrainTranslucentDraws;
    private long terrainDroppedVertices;
    private long terrainBytesUploaded;
    private long terrainFailures;
    private long terrainBuilds;
    private long terrainParallelBuilds;
    private long terrainBuildNanos;
    private long terrainValidationFrames;
    private long terrainVisibleFrames;
    private int terrainVisibleVertexBudget;
    private long terrainBuildBackpressure;
    private long terrainStableSceneReuses;
    private long terrainPackedCacheHits;
    private long terrainPackedCacheMisses;
    /**
     * Fraction kept in the range 0..1 by terrainStableSceneReuse. summary() prints it multiplied
     * by 100 as a percent, while write() emits the raw fraction.
     */
    private double terrainStableCoverage;
    private long terrainAsyncBuildFailures;
    private long terrainTemporalFramesAccepted;
    private long terrainTemporalFramesReused;
    private long terrainStaleFramesSkipped;
    private long terrainGpuFrameUploads;
    private long terrainGpuFrameReuses;
    private long terrainGpuBytesUploaded;
    private long terrainOpenGlDrawsSuppressed;
    private long terrainOpenGlFallbackDraws;
    private long terrainCameraLateLatchFrames;
    private long terrainCoherentFramesRejected;
    private double terrainReplacementCoverage;
    /**
     * Age of the most recently presented temporal terrain frame, in milliseconds. It is
     * overwritten on every present and is not touched by stale skips.
     */
    private double terrainLatestAgeMillis;
    /**
     * High-water mark across presented and stale-skipped frames. Nothing in this class lowers or
     * resets it.
     */
    private double terrainMaximumAgeMillis;
    /**
     * Defaults to 1, and terrainBuild clamps incoming values to at least 1, so the reported worker
     * count is never zero.
     */
    private int terrainBuildWorkers = 1;
    /**
     * Gauge written by both terrainMeshUploaded and terrainFrame without clamping, so the value
     * shown is whichever of the two ran last.
     */
    private int terrainCachedMeshes;
    private long terrainCachedBytes;
    /**
     * The labels start as placeholders and are replaced by their setters, which turn null into
     * "unknown".
     */
    private String backend = "inactive";
    private String captureBackend = "unknown";
    private String terrainBackend = "inactive";
    /**
     * Stays null until setOutputDirectory is called, and write() returns without doing anything
     * while it is null.
     */
    private File outputFile;

    private RendererStats() {
    }

    public static RendererStats get() {
        return INSTANCE;
    }

    /**
     * Only builds the path and does no filesystem work, so a missing directory shows up later as a
     * failed write. Calling this again redirects later writes to the new location.
     */
    public synchronized void setOutputDirectory(File directory) {
        this.outputFile = new File(directory, "renderer-stats.json");
    }

    /**
     * Unlike most recorders, nanos and bytes are added without clamping, so negative input would
     * lower the totals. The capture label is last-writer-wins, and a null label becomes "unknown".
     */
    public synchronized void capture(long nanos, long bytes, String backend) {
        ++this.framesCaptured;
        this.captureNanos += nanos;
        this.bytesUploaded += bytes;
        this.captureBackend = backend == null ? "unknown" : backend;
    }

    /**
     * framesPresented feeds three things: the average present time, the summary window FPS and the
     * JSON uptime FPS.
     */
    public synchronized void present(long nanos) {
        ++this.framesPresented;
        this.presentNanos += nanos;
    }

    public synchronized void framePaced() {
        ++this.framesPaced;
    }

    public synchronized void readbackSkipped() {
        ++this.readbackSkips;
    }

    public synchronized void pboReadbackIssued() {
        ++this.pboReadbacksIssued;
    }

    public synchronized void pboRingFull() {
        ++this.pboRingFull;
    }

    /**
     * Both upload kinds share one copy-time total. The reported average copy time divides that
     * total by directUploads plus heapUploads.
     */
    public synchronized void nativeUpload(long nanos, boolean direct) {
        this.nativeCopyNanos += nanos;
        if (direct) {
            ++this.directUploads;
        } else {
            ++this.heapUploads;
        }
    }

    public synchronized void swapchainRecreated() {
        ++this.swapchainRecreates;
    }

    public synchronized void fallback() {
        ++this.fallbacks;
    }

    public synchronized void presenterRecovery() {
        ++this.presenterRecoveries;
    }

    /**
     * A negative fps is clamped to 0, and the summary prints 0 as "uncapped". The FPS window
     * restarts only when the fps or pacing value actually changes, so the next summary measures
     * the new target alone. For example, a change from 60 to 144 at frame 1000 resets the window
     * start to frame 1000. Repeated identical calls leave the window alone.
     */
    public synchronized void presentationTarget(int fps, String pacing) {
        int normalized = Math.max(0, fps);
        String normalizedPacing = pacing == null ? "unknown" : pacing;
        if (this.presentationTargetFps != normalized || !this.presentationPacing.equals(normalizedPacing)) {
            this.summarySampleNanos = System.nanoTime();
            this.summarySampleFrames = this.framesPresented;
        }
        this.presentationTargetFps = normalized;
        this.presentationPacing = normalizedPacing;
    }

    public synchronized void textureAtlasPinnedSelection() {
        ++this.textureAtlasPinnedSelections;
    }

    /**
     * Width and height hold the latest atlas size, while the byte count accumulates over all
     * uploads with negative sizes ignored.
     */
    public synchronized void textureAtlasUploaded(int width, int height, long bytes) {
        ++this.textureAtlasUploads;
        this.textureAtlasWidth = width;
        this.textureAtlasHeight = height;
        this.textureAtlasBytes += Math.max(0L, bytes);
    }

    public synchronized void lightmapDuplicateUpdate() {
        ++this.lightmapDuplicateUpdates;
    }

    /**
     * Every call counts as an upload. A fallback upload is counted in both the total and the
     * fallback counter, so the fallbacks are a subset of lightmapUploads.
     */
    public synchronized void lightmapUploaded(long bytes, boolean fallbackUpload) {
        ++this.lightmapUploads;
        this.lightmapBytes += Math.max(0L, bytes);
        if (fallbackUpload) {
            ++this.lightmapFallbackUploads;
        }
    }

    public synchronized void backend(String backend) {
        this.backend = backend == null ? "unknown" : backend;
    }

    public synchronized void compositeFrame() {
        ++this.compositeFrames;
    }

    public synchronized void compositeFallback() {
        ++this.compositeFallbacks;
    }

    public synchronized void compositeBackend(String backend) {
        this.compositeBackend = backend == null ? "unknown" : backend;
    }

    public synchronized void nativeAtmosphereFrame() {
        ++this.nativeAtmosphereFrames;
    }

    public synchronized void nativeWeatherFrame() {
        ++this.nativeWeatherFrames;
    }

    public synchronized void nativeAtmosphereFallback() {
        ++this.nativeAtmosphereFallbacks;
    }

    public synchronized void nativeSkySuppressed() {
        ++this.nativeSkySuppressed;
    }

    public synchronized void nativeCloudsSuppressed() {
        ++this.nativeCloudsSuppressed;
    }

    public synchronized void nativeWeatherSuppressed() {
        ++this.nativeWeatherSuppressed;
    }

    public synchronized void nativeParticleCapture(int vertexCount) {
        ++this.nativeParticleCaptures;
    }

    public synchronized void nativeSelectionCapture(int vertexCount) {
        ++this.nativeSelectionCaptures;
    }

    /**
     * A negative vertexCount contributes 0 vertices, but the frame is still counted.
     */
    public synchronized void nativeParticleFrame(int vertexCount) {
        ++this.nativeParticleFrames;
        this.nativeParticleVertices += Math.max(0, vertexCount);
    }

    public synchronized void nativeSelectionFrame(int vertexCount) {
        ++this.nativeSelectionFrames;
        this.nativeSelectionVertices += Math.max(0, vertexCount);
    }

    public synchronized void nativeDynamicFallback() {
        ++this.nativeDynamicFallbacks;
    }

    /**
     * Counts one upload per call and adds the clamped byte size. summary() shows the byte total in
     * MiB, computed as bytes divided by 1048576.
     */
    public synchronized void nativeDynamicGpuUpload(long bytes) {
        ++this.nativeDynamicGpuUploads;
        this.nativeDynamicGpuBytes += Math.max(0L, bytes);
    }

    public synchronized void nativeDynamicGpuReuse() {
        ++this.nativeDynamicGpuReuses;
    }

    /**
     * Private and unsynchronized, so it relies on the lock already held by summary(), its only
     * caller. The result uses integer division and truncates. With only the base stage it returns
     * 100/9 = 11. With four observed stages it returns 5*100/9 = 55. With all eight observed it
     * returns 900/9 = 100. Atlas and lightmap uploads count together as one stage, and only when
     * both are non-zero.
     */
    private int majorVulkanStageCoveragePercent() {
        // One base stage plus each observed stage, out of nine in total.
        int completed = 1;
        if (this.compositeFrames > 0L) completed++;
        if (this.terrainVisibleFrames > 0L) completed++;
        if (this.terrainTranslucentVertices > 0L) completed++;
        if (this.textureAtlasUploads > 0L && this.lightmapUploads > 0L) completed++;
        if (this.nativeAtmosphereFrames > 0L) completed++;
        if (this.nativeWeatherFrames > 0L) completed++;
        if (this.nativeParticleFrames > 0L) completed++;
        if (this.nativeSelectionFrames > 0L) completed++;
        return completed * 100 / 9;
    }

    public synchronized void worldBackend(String backend) {
        this.worldBackend = backend == null ? "unknown" : backend;
    }

    public synchronized void terrainBackend(String backend) {
        this.terrainBackend = backend == null ? "unknown" : backend;
    }

    /**
     * Counts the upload and overwrites the cached mesh and byte gauges with the caller's values.
     * Those gauges are also overwritten by terrainFrame.
     */
    public synchronized void terrainMeshUploaded(long bytes, int cachedMeshes, long cachedBytes) {
        ++this.terrainMeshUploads;
        this.terrainCachedMeshes = cachedMeshes;
        this.terrainCachedBytes = cachedBytes;
    }

    public synchronized void terrainMeshEvicted() {
        ++this.terrainMeshEvictions;
    }

    public synchronized void terrainFailure() {
        ++this.terrainFailures;
    }

    /**
     * Build time is accumulated with negative values clamped to 0. The worker count is a
     * latest-value gauge of at least 1. A parallel build is counted both in terrainBuilds and in
     * terrainParallelBuilds.
     */
    public synchronized void terrainBuild(long nanos, int workers, boolean parallel) {
        ++this.terrainBuilds;
        this.terrainBuildNanos += Math.max(0L, nanos);
        this.terrainBuildWorkers = Math.max(1, workers);
        if (parallel) {
            ++this.terrainParallelBuilds;
        }
    }

    public synchronized void terrainValidationFrame() {
        ++this.terrainValidationFrames;
    }

    public synchronized void terrainVisibleFrame() {
        ++this.terrainVisibleFrames;
    }

    /**
     * Overwrites the budget rather than accumulating it, and negative budgets are stored as 0.
     */
    public synchronized void terrainVisibleBudget(int vertices) {
        this.terrainVisibleVertexBudget = Math.max(0, vertices);
    }

    public synchronized void terrainBuildBackpressure() {
        ++this.terrainBuildBackpressure;
    }

    /**
     * The coverage is clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0. Only the latest
     * coverage is kept, while the reuse count accumulates.
     */
    public synchronized void terrainStableSceneReuse(double coverage) {
        ++this.terrainStableSceneReuses;
        this.terrainStableCoverage = Math.max(0.0, Math.min(1.0, coverage));
    }

    /**
     * Adds per-call hit and miss counts, with negative values ignored. The int arguments are
     * widened into the long totals.
     */
    public synchronized void terrainPackedCache(int hits, int misses) {
        this.terrainPackedCacheHits += Math.max(0, hits);
        this.terrainPackedCacheMisses += Math.max(0, misses);
    }

    public synchronized void terrainAsyncBuildFailure() {
        ++this.terrainAsyncBuildFailures;
    }


    public synchronized void terrainTemporalFrameAccepted() {
        ++this.terrainTemporalFramesAccepted;
    }

    /**
     * Converts nanoseconds to milliseconds, for example 16_600_000 ns becomes 16.6 ms. It updates
     * the latest age and raises the maximum if needed. Only reused frames bump a counter here;
     * accepted frames are counted separately through terrainTemporalFrameAccepted.
     */
    public synchronized void terrainTemporalFramePresented(long ageNanos, boolean reused) {
        double ageMillis = Math.max(0L, ageNanos) / 1.0e6;
        this.terrainLatestAgeMillis = ageMillis;
        this.terrainMaximumAgeMillis = Math.max(this.terrainMaximumAgeMillis, ageMillis);
        if (reused) ++this.terrainTemporalFramesReused;
    }

    /**
     * A skipped frame can raise the maximum age but leaves terrainLatestAgeMillis unchanged, so
     * the latest age always describes a presented frame.
     */
    public synchronized void terrainStaleFrameSkipped(long ageNanos) {
        ++this.terrainStaleFramesSkipped;
        this.terrainMaximumAgeMillis = Math.max(this.terrainMaximumAgeMillis, Math.max(0L, ageNanos) / 1.0e6);
    }

    /**
     * Counts the upload and adds its clamped byte size. terrainGpuBytesUploaded appears only in
     * the JSON output, not in the summary.
     */
    public synchronized void terrainGpuFrameUploaded(long bytes) {
        ++this.terrainGpuFrameUploads;
        this.terrainGpuBytesUploaded += Math.max(0L, bytes);
    }

    public synchronized void terrainGpuFrameReused() { ++this.terrainGpuFrameReuses; }

    public synchronized void terrainOpenGlDrawSuppressed() { ++this.terrainOpenGlDrawsSuppressed; }

    public synchronized void terrainOpenGlFallbackDraw() { ++this.terrainOpenGlFallbackDraws; }

    public synchronized void terrainCameraLateLatched() { ++this.terrainCameraLateLatchFrames; }

    public synchronized void terrainCoherentFrameRejected() { ++this.terrainCoherentFramesRejected; }

    /**
     * Overwrites with the value clamped to 0..1. summary() prints it as a percent and write()
     * prints the raw fraction.
     */
    public synchronized void terrainReplacementCoverage(double coverage) {
        this.terrainReplacementCoverage = Math.max(0.0, Math.min(1.0, coverage));
    }

    /**
     * Adds one frame's counts, each clamped at 0 on its own. A frame is counted in terrainFrames
     * only if it has a positive vertex total, although the draw counts are added either way. Bytes
     * are estimated from the vertex count rather than reported by the caller; the 48L literal
     * makes the product a long, so 1000 vertices add 48000 bytes without int overflow.
     */
    public synchronized void terrainFrame(int vertices,
                                          int opaqueVertices,
                                          int translucentVertices,
                                          int drawCalls,
                                          int opaqueDraws,
                                          int translucentDraws,
                                          int culledDrawCalls,
                                          int droppedVertices,
                                          int cachedMeshes,
                                          long cachedBytes) {
        if (vertices > 0) ++this.terrainFrames;
        this.terrainVertices += Math.max(0, vertices);
        this.terrainOpaqueVertices += Math.max(0, opaqueVertices);
        this.terrainTranslucentVertices += Math.max(0, translucentVertices);
        this.terrainDrawCalls += Math.max(0, drawCalls);
        this.terrainOpaqueDraws += Math.max(0, opaqueDraws);
        this.terrainTranslucentDraws += Math.max(0, translucentDraws);
        this.terrainCulledDrawCalls += Math.max(0, culledDrawCalls);
        this.terrainDroppedVertices += Math.max(0, droppedVertices);
        // 48 bytes per terrain vertex
        this.terrainBytesUploaded += Math.max(0, vertices) * 48L;
        // The cache gauges are overwritten with unclamped values, so they show the most recent
        // report from this method or from terrainMeshUploaded.
        this.terrainCachedMeshes = cachedMeshes;
        this.terrainCachedBytes = cachedBytes;
    }

    /**
     * The getters are synchronized so that the reads see the latest writes made under the same
     * lock. Without it, reads of plain long fields could also be torn.
     */
    public synchronized long getFramesPresented() { return this.framesPresented; }

    public synchronized long getFallbacks() { return this.fallbacks; }

    public synchronized long getTextureAtlasUploads() { return this.textureAtlasUploads; }

    public synchronized long getLightmapUploads() { return this.lightmapUploads; }

    public synchronized long getLightmapDuplicateUpdates() { return this.lightmapDuplicateUpdates; }

    public synchronized long getTextureAtlasPinnedSelections() { return this.textureAtlasPinnedSelections; }

    public synchronized long getTerrainValidationFrames() { return this.terrainValidationFrames; }

    public synchronized long getTerrainVisibleFrames() { return this.terrainVisibleFrames; }

    public synchronized int getTerrainVisibleVertexBudget() { return this.terrainVisibleVertexBudget; }

    /**
     * Not a pure read, because it moves the FPS window forward. Calling it from two places splits
     * the frames between the callers, and each one sees a lower rate than the real one.
     */
    public synchronized String summary() {
        // Each average converts total nanoseconds to milliseconds and divides by its own count. A
        // zero count reports 0.0 instead of NaN.
        double averageCaptureMilliseconds = this.framesCaptured == 0L ? 0.0 : this.captureNanos / 1.0e6 / this.framesCaptured;
        double averagePresentMilliseconds = this.framesPresented == 0L ? 0.0 : this.presentNanos / 1.0e6 / this.framesPresented;
        double averageNativeCopyMilliseconds = this.directUploads + this.heapUploads == 0L ? 0.0 : this.nativeCopyNanos / 1.0e6 / (this.directUploads + this.heapUploads);
        double averageTerrainBuildMilliseconds = this.terrainBuilds == 0L ? 0.0 : this.terrainBuildNanos / 1.0e6 / this.terrainBuilds;
        long now = System.nanoTime();
        // Clamped to at least 1 ns so that two calls within the same nanoTime tick cannot divide
        // by zero.
        long sampleDuration = Math.max(1L, now - this.summarySampleNanos);
        // Frames in the window scaled to one second. For example, 300 frames over 5_000_000_000 ns
        // gives 60.0 FPS.
        double actualFps = (this.framesPresented - this.summarySampleFrames) * 1_000_000_000.0 / sampleDuration;
        // Restarts the window so the next call measures only the frames that come after this one.
        this.summarySampleNanos = now;
        this.summarySampleFrames = this.framesPresented;
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is. Argument
        // order must match the specifiers exactly, and %% prints a literal percent sign. Byte
        // totals are divided by 1048576, so 3145728 bytes prints as 3.0MiB. A target of 0 or less
        // prints as uncapped(pacing) and a positive one prints as, for example, 144Hz(pacing). The
        // labels are inserted as they are, without escaping.
        return String.format(Locale.ROOT,
                "backend=%s capture=%s frames=%d avgCapture=%.3fms avgCopy=%.3fms avgVulkanPresent=%.3fms actualPresent=%.1fFPS targetPresent=%s composite=%s compositeFrames=%d compositeFallbacks=%d world=%s atmosphereFrames=%d weatherFrames=%d atmosphereFallbacks=%d glSkySuppressed=%d glCloudsSuppressed=%d glWeatherSuppressed=%d vulkanStages=%d%% particleFrames=%d particleVerts=%d selectionFrames=%d selectionVerts=%d dynamicFallbacks=%d dynamicGpuUploads=%d dynamicGpuReuses=%d dynamicGpuBytes=%.2fMiB uploaded=%.1fMiB skipped=%d paced=%d pboIssued=%d ringFull=%d direct=%d heap=%d recreates=%d recoveries=%d fallbacks=%d atlasUploads=%d atlas=%dx%d atlasBytes=%.1fMiB atlasPinned=%d lightmapUploads=%d lightmapFallbacks=%d lightmapDuplicates=%d lightmapBytes=%.3fMiB terrain=%s terrainFrames=%d terrainVerts=%d terrainOpaqueVerts=%d terrainTransVerts=%d terrainDraws=%d terrainOpaqueDraws=%d terrainTransDraws=%d terrainCulled=%d terrainDropped=%d terrainFailures=%d terrainBuild=%.3fms terrainWorkers=%d terrainParallel=%d terrainValidation=%d terrainVisible=%d terrainBudget=%d terrainBackpressure=%d terrainStableReuse=%d terrainStableCoverage=%.1f%% terrainPackHits=%d terrainPackMisses=%d terrainAsyncFailures=%d terrainTemporalAccepted=%d terrainTemporalReused=%d terrainStaleSkipped=%d terrainAge=%.1fms terrainMaxAge=%.1fms terrainGpuUploads=%d terrainGpuReuses=%d terrainLateLatch=%d terrainCoverage=%.1f%% terrainCoherentReject=%d terrainGlSuppressed=%d terrainGlFallback=%d terrainMeshes=%d terrainCache=%.1fMiB",
                this.backend,
                this.captureBackend,
                this.framesPresented,
                averageCaptureMilliseconds,
                averageNativeCopyMilliseconds,
                averagePresentMilliseconds,
                actualFps,
                this.presentationTargetFps <= 0 ? "uncapped(" + this.presentationPacing + ")" : this.presentationTargetFps + "Hz(" + this.presentationPacing + ")",
                this.compositeBackend,
                this.compositeFrames,
                this.compositeFallbacks,
                this.worldBackend,
                this.nativeAtmosphereFrames,
                this.nativeWeatherFrames,
                this.nativeAtmosphereFallbacks,
                this.nativeSkySuppressed,
                this.nativeCloudsSuppressed,
                this.nativeWeatherSuppressed,
                this.majorVulkanStageCoveragePercent(),
                this.nativeParticleFrames,
                this.nativeParticleVertices,
                this.nativeSelectionFrames,
                this.nativeSelectionVertices,
                this.nativeDynamicFallbacks,
                this.nativeDynamicGpuUploads,
                this.nativeDynamicGpuReuses,
                this.nativeDynamicGpuBytes / (1024.0 * 1024.0),
                this.bytesUploaded / (1024.0 * 1024.0),
                this.readbackSkips,
                this.framesPaced,
                this.pboReadbacksIssued,
                this.pboRingFull,
                this.directUploads,
                this.heapUploads,
                this.swapchainRecreates,
                this.presenterRecoveries,
                this.fallbacks,
                this.textureAtlasUploads,
                this.textureAtlasWidth,
                this.textureAtlasHeight,
                this.textureAtlasBytes / (1024.0 * 1024.0),
                this.textureAtlasPinnedSelections,
                this.lightmapUploads,
                this.lightmapFallbackUploads,
                this.lightmapDuplicateUpdates,
                this.lightmapBytes / (1024.0 * 1024.0),
                this.terrainBackend,
                this.terrainFrames,
                this.terrainVertices,
                this.terrainOpaqueVertices,
                this.terrainTranslucentVertices,
                this.terrainDrawCalls,
                this.terrainOpaqueDraws,
                this.terrainTranslucentDraws,
                this.terrainCulledDrawCalls,
                this.terrainDroppedVertices,
                this.terrainFailures,
                averageTerrainBuildMilliseconds,
                this.terrainBuildWorkers,
                this.terrainParallelBuilds,
                this.terrainValidationFrames,
                this.terrainVisibleFrames,
                this.terrainVisibleVertexBudget,
                this.terrainBuildBackpressure,
                this.terrainStableSceneReuses,
                this.terrainStableCoverage * 100.0,
                this.terrainPackedCacheHits,
                this.terrainPackedCacheMisses,
                this.terrainAsyncBuildFailures,
                this.terrainTemporalFramesAccepted,
                this.terrainTemporalFramesReused,
                this.terrainStaleFramesSkipped,
                this.terrainLatestAgeMillis,
                this.terrainMaximumAgeMillis,
                this.terrainGpuFrameUploads,
                this.terrainGpuFrameReuses,
                this.terrainCameraLateLatchFrames,
                this.terrainReplacementCoverage * 100.0,
                this.terrainCoherentFramesRejected,
                this.terrainOpenGlDrawsSuppressed,
                this.terrainOpenGlFallbackDraws,
                this.terrainCachedMeshes,
                this.terrainCachedBytes / (1024.0 * 1024.0));
    }

    /**
     * Reports cumulative totals and does not touch the summary window, so calling it does not
     * change what summary() measures. The whole write, including file I/O, happens under the lock,
     * so recorders on other threads wait until it finishes.
     */
    public synchronized void write() {
        if (this.outputFile == null) {
            return;
        }

        // Clamped to 1 ns so the FPS division below always has a positive denominator.
        long uptimeNanos = Math.max(1L, System.nanoTime() - this.startedNanos);
        double averageCaptureMilliseconds = this.framesCaptured == 0L ? 0.0 : this.captureNanos / 1.0e6 / this.framesCaptured;
        double averagePresentMilliseconds = this.framesPresented == 0L ? 0.0 : this.presentNanos / 1.0e6 / this.framesPresented;
        long nativeUploads = this.directUploads + this.heapUploads;
        // Same zero guard as the other averages. With no native uploads the JSON reports 0.0.
        double averageNativeCopyMilliseconds = nativeUploads == 0L ? 0.0 : this.nativeCopyNanos / 1.0e6 / nativeUploads;
        // Averaged over the whole uptime rather than a window. For example, 36000 frames over 600
        // s gives 60.000.
        double averagePresentedFps = this.framesPresented * 1_000_000_000.0 / uptimeNanos;
        // Numbers are written raw, so bytes stay as byte counts and coverages as 0..1 fractions,
        // unlike the summary. String fields pass through escape so that a quote or backslash in a
        // label cannot break the JSON quoting. Locale.ROOT keeps decimals in the '.' form that
        // JSON requires.
        String json = String.format(Locale.ROOT,
                "{\n" +
                "  \"backend\": \"%s\",\n" +
                "  \"captureBackend\": \"%s\",\n" +
                "  \"terrainBackend\": \"%s\",\n" +
                "  \"compositeBackend\": \"%s\",\n" +
                "  \"compositeFrames\": %d,\n" +
                "  \"compositeFallbacks\": %d,\n" +
                "  \"worldBackend\": \"%s\",\n" +
                "  \"nativeAtmosphereFrames\": %d,\n" +
                "  \"nativeWeatherFrames\": %d,\n" +
                "  \"nativeAtmosphereFallbacks\": %d,\n" +
                "  \"nativeSkySuppressed\": %d,\n" +
                "  \"nativeCloudsSuppressed\": %d,\n" +
                "  \"nativeWeatherSuppressed\": %d,\n" +
                "  \"framesCaptured\": %d,\n" +
                "  \"framesPresented\": %d,\n" +
                "  \"framesPaced\": %d,\n" +
                "  \"readbackSkips\": %d,\n" +
                "  \"pboReadbacksIssued\": %d,\n" +
                "  \"pboRingFull\": %d,\n" +
                "  \"directUploads\": %d,\n" +
                "  \"heapUploads\": %d,\n" +
                "  \"averageCaptureMilliseconds\": %.6f,\n" +
                "  \"averageNativeCopyMilliseconds\": %.6f,\n" +
                "  \"averageVulkanPresentMilliseconds\": %.6f,\n" +
                "  \"bytesUploaded\": %d,\n" +
                "  \"averagePresentedFps\": %.3f,\n" +
                "  \"presentationTargetFps\": %d,\n" +
                "  \"presentationPacing\": \"%s\",\n" +
                "  \"swapchainRecreates\": %d,\n" +
                "  \"presenterRecoveries\": %d,\n" +
                "  \"fallbacks\": %d,\n" +
                "  \"textureAtlasUploads\": %d,\n" +
                "  \"textureAtlasWidth\": %d,\n" +
                "  \"textureAtlasHeight\": %d,\n" +
                "  \"textureAtlasBytes\": %d,\n" +
                "  \"textureAtlasPinnedSelections\": %d,\n" +
                "  \"lightmapUploads\": %d,\n" +
                "  \"lightmapFallbackUploads\": %d,\n" +
                "  \"lightmapDuplicateUpdates\": %d,\n" +
                "  \"lightmapBytes\": %d,\n" +
                "  \"terrainMeshUploads\": %d,\n" +
                "  \"terrainMeshEvictions\": %d,\n" +
                "  \"terrainFrames\": %d,\n" +
                "  \"terrainDrawCalls\": %d,\n" +
                "  \"terrainCulledDrawCalls\": %d,\n" +
                "  \"terrainVertices\": %d,\n" +
                "  \"terrainOpaqueVertices\": %d,\n" +
                "  \"terrainTranslucentVertices\": %d,\n" +
                "  \"terrainOpaqueDraws\": %d,\n" +
                "  \"terrainTranslucentDraws\": %d,\n" +
                "  \"terrainDroppedVertices\": %d,\n" +
                "  \"terrainBytesUploaded\": %d,\n" +
                "  \"terrainFailures\": %d,\n" +
                "  \"terrainBuilds\": %d,\n" +
                "  \"terrainParallelBuilds\": %d,\n" +
                "  \"terrainAverageBuildMilliseconds\": %.6f,\n" +
                "  \"terrainBuildWorkers\": %d,\n" +
                "  \"terrainValidationFrames\": %d,\n" +
                "  \"terrainVisibleFrames\": %d,\n" +
                "  \"terrainVisibleVertexBudget\": %d,\n" +
                "  \"terrainBuildBackpressure\": %d,\n" +
                "  \"terrainStableSceneReuses\": %d,\n" +
                "  \"terrainStableCoverage\": %.6f,\n" +
                "  \"terrainPackedCacheHits\": %d,\n" +
                "  \"terrainPackedCacheMisses\": %d,\n" +
                "  \"terrainAsyncBuildFailures\": %d,\n" +
                "  \"terrainTemporalFramesAccepted\": %d,\n" +
                "  \"terrainTemporalFramesReused\": %d,\n" +
                "  \"terrainStaleFramesSkipped\": %d,\n" +
                "  \"terrainLatestAgeMilliseconds\": %.6f,\n" +
                "  \"terrainMaximumAgeMilliseconds\": %.6f,\n" +
                "  \"terrainGpuFrameUploads\": %d,\n" +
                "  \"terrainGpuFrameReuses\": %d,\n" +
                "  \"terrainGpuBytesUploaded\": %d,\n" +
                "  \"terrainCameraLateLatchFrames\": %d,\n" +
                "  \"terrainReplacementCoverage\": %.6f,\n" +
                "  \"terrainCoherentFramesRejected\": %d,\n" +
                "  \"terrainOpenGlDrawsSuppressed\": %d,\n" +
                "  \"terrainOpenGlFallbackDraws\": %d,\n" +
                "  \"terrainCachedMeshes\": %d,\n" +
                "  \"terrainCachedBytes\": %d\n" +
                "}\n",
                escape(this.backend),
                escape(this.captureBackend),
                escape(this.terrainBackend),
                escape(this.compositeBackend),
                this.compositeFrames,
                this.compositeFallbacks,
                escape(this.worldBackend),
                this.nativeAtmosphereFrames,
                this.nativeWeatherFrames,
                this.nativeAtmosphereFallbacks,
                this.nativeSkySuppressed,
                this.nativeCloudsSuppressed,
                this.nativeWeatherSuppressed,
                this.framesCaptured,
                this.framesPresented,
                this.framesPaced,
                this.readbackSkips,
                this.pboReadbacksIssued,
                this.pboRingFull,
                this.directUploads,
                this.heapUploads,
                averageCaptureMilliseconds,
                averageNativeCopyMilliseconds,
                averagePresentMilliseconds,
                this.bytesUploaded,
                averagePresentedFps,
                this.presentationTargetFps,
                escape(this.presentationPacing),
                this.swapchainRecreates,
                this.presenterRecoveries,
                this.fallbacks,
                this.textureAtlasUploads,
                this.textureAtlasWidth,
                this.textureAtlasHeight,
                this.textureAtlasBytes,
                this.textureAtlasPinnedSelections,
                this.lightmapUploads,
                this.lightmapFallbackUploads,
                this.lightmapDuplicateUpdates,
                this.lightmapBytes,
                this.terrainMeshUploads,
                this.terrainMeshEvictions,
                this.terrainFrames,
                this.terrainDrawCalls,
                this.terrainCulledDrawCalls,
                this.terrainVertices,
                this.terrainOpaqueVertices,
                this.terrainTranslucentVertices,
                this.terrainOpaqueDraws,
                this.terrainTranslucentDraws,
                this.terrainDroppedVertices,
                this.terrainBytesUploaded,
                this.terrainFailures,
                this.terrainBuilds,
                this.terrainParallelBuilds,
                this.terrainBuilds == 0L ? 0.0 : this.terrainBuildNanos / 1.0e6 / this.terrainBuilds,
                this.terrainBuildWorkers,
                this.terrainValidationFrames,
                this.terrainVisibleFrames,
                this.terrainVisibleVertexBudget,
                this.terrainBuildBackpressure,
                this.terrainStableSceneReuses,
                this.terrainStableCoverage,
                this.terrainPackedCacheHits,
                this.terrainPackedCacheMisses,
                this.terrainAsyncBuildFailures,
                this.terrainTemporalFramesAccepted,
                this.terrainTemporalFramesReused,
                this.terrainStaleFramesSkipped,
                this.terrainLatestAgeMillis,
                this.terrainMaximumAgeMillis,
                this.terrainGpuFrameUploads,
                this.terrainGpuFrameReuses,
                this.terrainGpuBytesUploaded,
                this.terrainCameraLateLatchFrames,
                this.terrainReplacementCoverage,
                this.terrainCoherentFramesRejected,
                this.terrainOpenGlDrawsSuppressed,
                this.terrainOpenGlFallbackDraws,
                this.terrainCachedMeshes,
                this.terrainCachedBytes);

        // Opening a FileOutputStream truncates an existing file, so each write replaces the
        // previous one instead of appending.
        FileOutputStream output = null;
        try {
            // A missing directory or denied path throws FileNotFoundException here. It is an
            // IOException, so it is logged below like any other failure.
            output = new FileOutputStream(this.outputFile);
            output.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            // Failures are only logged to standard error and not rethrown, so callers cannot tell
            // whether the file was written.
            System.err.println("[Vulcanizator] Could not write renderer stats: " + exception);
        } finally {
            // The stream is closed in finally so it is released even after a failed write. An
            // exception from close itself is swallowed.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped. In the other order, the backslash added
     * for each quote would be doubled as well. For example, a"b\ becomes a\"b\\. The value must
     * not be null, which the setters guarantee by storing "unknown" in its place.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
