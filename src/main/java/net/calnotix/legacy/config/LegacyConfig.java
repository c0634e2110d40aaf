/*
 * Turns the renderer.properties file in a given directory into one immutable snapshot of renderer
 * settings, publishes it as the shared active instance, and then rewrites the file from the
 * resolved values. load() reads the file and parses each key with a fallback. It moves listed
 * terrain values to current defaults unless the file carries terrain profile 13, infers the
 * present pacing mode, and gates the composite features behind system properties. It then clamps
 * numbers into fixed ranges, builds the instance, assigns it to the static field read by get(),
 * and writes the file back. The getters mostly return fields, but several combine flags, so
 * terrain sub-features also depend on the master terrain flag and the active terrain mode.
 */
package net.calnotix.legacy.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Every field is final and set once in the constructor, so a snapshot never changes after it is
 * built; new settings take effect only when load() publishes a new instance.
 */
public final class LegacyConfig {
    /**
     * Starts as defaults(), so get() never returns null, even before any load. It is volatile so
     * readers of get() on any thread see the whole instance that load() last assigned, without
     * taking the class lock that load() holds.
     */
    private static volatile LegacyConfig active = defaults();

    /**
     * Master switch as parsed from the file; none of the other getters in this class consult it.
     */
    private final boolean enabled;
    /**
     * Clamped to 1..3 by load(); for example, a file value of 5 becomes 3.
     */
    private final int framesInFlight;
    /**
     * Always one of MAILBOX, FIFO or IMMEDIATE after normalizePresentMode; any other text becomes
     * MAILBOX.
     */
    private final String presentMode;
    /**
     * One of AUTO_REFRESH, FIXED or UNCAPPED, chosen in load() either from the explicit key or
     * from the two fps values, and read through the three isXxxPresentPacing checks.
     */
    private final String presentPacingMode;
    private final boolean followMinecraftVsync;
    private final boolean frameStatistics;
    private final boolean nativeDebugBar;
    /**
     * ASYNC_PBO or SYNC_DIRECT; only ASYNC_PBO makes isAsyncPboCaptureEnabled true.
     */
    private final String captureMode;
    /**
     * Clamped to 2..8 when loaded.
     */
    private final int captureRingSize;
    private final boolean nonBlockingReadback;
    /**
     * GL_SYNC or FRAME_DELAY; unknown text falls back to FRAME_DELAY.
     */
    private final String pboSyncMode;
    private final boolean directMemoryUpload;
    private final boolean gpuVerticalFlip;
    /**
     * Clamped to 0..1000, where 0 means no explicit maximum; getFixedPresentFps prefers this value
     * whenever it is positive.
     */
    private final int maxPresentFps;
    /**
     * Clamped to 0..1000. load() forces it to 0 when it infers AUTO_REFRESH, and
     * getFixedPresentFps uses it only when maxPresentFps is 0.
     */
    private final int automaticPresentFps;
    /**
     * Clamped to 1..8 so it is never zero, which keeps it usable as a divisor or a frame step.
     */
    private final int captureEveryNthFrame;
    /**
     * Clamped to 5..300 seconds.
     */
    private final int statisticsIntervalSeconds;
    private final boolean textureAtlasMirror;
    private final boolean textureAtlasGpuUpload;
    /**
     * Clamped to 64..4096.
     */
    private final int textureAtlasMinSize;
    private final int textureAtlasUploadMaxFps;
    private final boolean lightmapMirror;
    private final boolean lightmapGpuUpload;
    private final int lightmapUploadMaxFps;
    /**
     * Holds the resolved gate, not the raw file key: it is true only when the experimental system
     * property is true and the file key is not false.
     */
    private final boolean frameCompositeShader;
    private final String frameCompositeFilter;
    private final boolean nativeAtmosphere;
    private final boolean nativeWeather;
    /**
     * Set only when both experimental system properties and the file key are true, so the getter
     * needs no further gating.
     */
    private final boolean suppressOpenGlAtmosphere;
    private final boolean terrainRenderer;
    private final boolean terrainOffscreenSelfTest;
    private final boolean terrainPreview;
    private final boolean terrainVisibleOverlay;
    private final boolean terrainLiveValidation;
    private final boolean terrainReplaceOpenGl;
    private final boolean terrainTranslucent;
    private final boolean terrainFrustumCulling;
    private final boolean terrainMultithreadedBuild;
    private final boolean terrainAsyncBuild;
    /**
     * Raw worker count clamped to 0..16, where 0 asks getResolvedTerrainWorkerThreads to derive a
     * count from the available processors.
     */
    private final int terrainWorkerThreads;
    /**
     * These vertex and draw limits are each clamped to their own range in load(); which of them
     * applies at runtime is chosen by getTerrainMaxVerticesForCurrentMode and
     * getTerrainCaptureMaxDraws.
     */
    private final int terrainMaxVerticesPerFrame;
    private final int terrainVisibleMaxVertices;
    private final int terrainVisibleMaxDraws;
    private final int terrainValidationMaxVertices;
    private final int terrainValidationMaxDraws;
    private final int terrainValidationBurstFrames;
    private final int terrainValidationCooldownSeconds;
    private final int terrainPreviewMaxFps;
    private final int terrainVisibleMaxFps;
    private final int terrainLiveValidationMaxFps;
    /**
     * Size in MiB, clamped to 16..2048; getTerrainCacheBytes converts it to bytes.
     */
    private final int terrainCacheMiB;
    /**
     * Clamped to 0.0..1.0. It is used as the build opacity only in preview mode, while
     * terrainVisibleOpacity, clamped to 0.05..1.0, is used when the visible overlay is on.
     */
    private final float terrainDebugOpacity;
    private final float terrainVisibleOpacity;
    /**
     * Clamped to 2..500 milliseconds, after the migration step in load() has replaced 250 and
     * values at or below 12.
     */
    private final int terrainAdaptiveTargetMillis;

    /**
     * Stores every argument as given, with no validation, so load() and defaults() must pass
     * values that are already normalized and clamped. Many neighbouring parameters share a type,
     * so swapping two ints or two booleans in a call still compiles; both call sites must follow
     * this exact order.
     */
    private LegacyConfig(final boolean enabled, final int framesInFlight,
                         final String presentMode, final String presentPacingMode,
                         final boolean followMinecraftVsync,
                         final boolean frameStatistics, final boolean nativeDebugBar,
                         final String captureMode, final int captureRingSize, final boolean nonBlockingReadback,
                         final String pboSyncMode, final boolean directMemoryUpload, final boolean gpuVerticalFlip,
                         final int maxPresentFps, final int automaticPresentFps,
                         final int captureEveryNthFrame, final int statisticsIntervalSeconds,
                         final boolean textureAtlasMirror, final boolean textureAtlasGpuUpload,
                         final int textureAtlasMinSize, final int textureAtlasUploadMaxFps,
                         final boolean lightmapMirror, final boolean lightmapGpuUpload,
                         final int lightmapUploadMaxFps,
                         final boolean frameCompositeShader, final String frameCompositeFilter,
                         final boolean nativeAtmosphere, final boolean nativeWeather,
                         final boolean suppressOpenGlAtmosphere,
                         final boolean terrainRenderer, final boolean terrainOffscreenSelfTest,
                         final boolean terrainPreview, final boolean terrainVisibleOverlay,
                         final boolean terrainLiveValidation, final boolean terrainReplaceOpenGl,
                         final boolean terrainTranslucent,
                         final boolean terrainFrustumCulling, final boolean terrainMultithreadedBuild,
                         final boolean terrainAsyncBuild,
                         final int terrainWorkerThreads,
                         final int terrainMaxVerticesPerFrame, final int terrainVisibleMaxVertices,
                         final int terrainVisibleMaxDraws, final int terrainValidationMaxVertices,
                         final int terrainValidationMaxDraws, final int terrainValidationBurstFrames,
                         final int terrainValidationCooldownSeconds, final int terrainPreviewMaxFps,
                         final int terrainVisibleMaxFps, final int terrainLiveValidationMaxFps,
                         final int terrainCacheMiB, final float terrainDebugOpacity, final float terrainVisibleOpacity, final int terrainAdaptiveTargetMillis) {
        this.enabled = enabled;
        this.framesInFlight = framesInFlight;
        this.presentMode = presentMode;
        this.presentPacingMode = presentPacingMode;
        this.followMinecraftVsync = followMinecraftVsync;
        this.frameStatistics = frameStatistics;
        this.nativeDebugBar = nativeDebugBar;
        this.captureMode = captureMode;
        this.captureRingSize = captureRingSize;
        this.nonBlockingReadback = nonBlockingReadback;
        this.pboSyncMode = pboSyncMode;
        this.directMemoryUpload = directMemoryUpload;
        this.gpuVerticalFlip = gpuVerticalFlip;
        this.maxPresentFps = maxPresentFps;
        this.automaticPresentFps = automaticPresentFps;
        this.captureEveryNthFrame = captureEveryNthFrame;
        this.statisticsIntervalSeconds = statisticsIntervalSeconds;
        this.textureAtlasMirror = textureAtlasMirror;
        this.textureAtlasGpuUpload = textureAtlasGpuUpload;
        this.textureAtlasMinSize = textureAtlasMinSize;
        this.textureAtlasUploadMaxFps = textureAtlasUploadMaxFps;
        this.lightmapMirror = lightmapMirror;
        this.lightmapGpuUpload = lightmapGpuUpload;
        this.lightmapUploadMaxFps = lightmapUploadMaxFps;
        this.frameCompositeShader = frameCompositeShader;
        this.frameCompositeFilter = frameCompositeFilter;
        this.nativeAtmosphere = nativeAtmosphere;
        this.nativeWeather = nativeWeather;
        this.suppressOpenGlAtmosphere = suppressOpenGlAtmosphere;
        this.terrainRenderer = terrainRenderer;
        this.terrainOffscreenSelfTest = terrainOffscreenSelfTest;
        this.terrainPreview = terrainPreview;
        this.terrainVisibleOverlay = terrainVisibleOverlay;
        this.terrainLiveValidation = terrainLiveValidation;
        this.terrainReplaceOpenGl = terrainReplaceOpenGl;
        this.terrainTranslucent = terrainTranslucent;
        this.terrainFrustumCulling = terrainFrustumCulling;
        this.terrainMultithreadedBuild = terrainMultithreadedBuild;
        this.terrainAsyncBuild = terrainAsyncBuild;
        this.terrainWorkerThreads = terrainWorkerThreads;
        this.terrainMaxVerticesPerFrame = terrainMaxVerticesPerFrame;
        this.terrainVisibleMaxVertices = terrainVisibleMaxVertices;
        this.terrainVisibleMaxDraws = terrainVisibleMaxDraws;
        this.terrainValidationMaxVertices = terrainValidationMaxVertices;
        this.terrainValidationMaxDraws = terrainValidationMaxDraws;
        this.terrainValidationBurstFrames = terrainValidationBurstFrames;
        this.terrainValidationCooldownSeconds = terrainValidationCooldownSeconds;
        this.terrainPreviewMaxFps = terrainPreviewMaxFps;
        this.terrainVisibleMaxFps = terrainVisibleMaxFps;
        this.terrainLiveValidationMaxFps = terrainLiveValidationMaxFps;
        this.terrainCacheMiB = terrainCacheMiB;
        this.terrainDebugOpacity = terrainDebugOpacity;
        this.terrainVisibleOpacity = terrainVisibleOpacity;
        this.terrainAdaptiveTargetMillis = terrainAdaptiveTargetMillis;
    }

    /**
     * Synchronized so two loads cannot interleave their reads, the assignment to active and the
     * file rewrite. Each call rereads the file from scratch and replaces the active snapshot
     * wholesale, so no field survives from the previous one.
     */
    public static synchronized LegacyConfig load(final File directory) {
        // When the directory is missing and cannot be created, nothing is read or written and the
        // current active snapshot is returned unchanged.
        if (!directory.exists() && !directory.mkdirs()) {
            System.err.println("[Vulcanizator] Could not create config directory " + directory);
            return active;
        }

        File configFile = new File(directory, "renderer.properties");
        Properties properties = new Properties();
        // A missing file leaves the properties empty, so every key takes its fallback, and the
        // later write creates the file with those values.
        if (configFile.isFile()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(configFile);
                properties.load(input);
            } catch (IOException exception) {
                // A read error is only logged. Loading continues with any entries Properties read
                // before the failure, other keys take their fallbacks, and the file is still
                // rewritten from the result at the end.
                System.err.println("[Vulcanizator] Could not read renderer.properties: " + exception);
            } finally {
                // Closing in finally releases the stream whether load succeeded or threw; a
                // failure to close is ignored because the values are already in memory.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // Unless the file is already at terrain profile 13, known older terrain
        // values are reset to the current defaults.
        int terrainVertices = parseInt(properties, "terrainMaxVerticesPerFrame", 30000);
        int terrainVisibleVertices = parseInt(properties, "terrainVisibleMaxVertices", 900000);
        int terrainVisibleDraws = parseInt(properties, "terrainVisibleMaxDraws", 4096);
        int terrainValidationVertices = parseInt(properties, "terrainValidationMaxVertices", 6000);
        int terrainLiveFps = parseInt(properties, "terrainLiveValidationMaxFps", 2);
        int terrainCache = parseInt(properties, "terrainCacheMiB", 512);
        // The profile is compared as trimmed text, so only exactly "13" skips the migration; "013"
        // or "13.0" do not.
        String terrainProfile = properties.getProperty("terrainPerformanceProfile", "0").trim();
        int terrainVisibleFps = parseInt(properties, "terrainVisibleMaxFps", 20);
        float terrainVisibleOpacity = parseFloat(properties, "terrainVisibleOpacity", 1.0f);
        boolean terrainReplaceOpenGl = parseBoolean(properties, "terrainReplaceOpenGl", true);
        int terrainAdaptiveTargetMillis = parseInt(properties, "terrainAdaptiveTargetMillis", 20);
        // writeDefaults always stores profile 13, so this block runs at most once per file: after
        // the first successful rewrite, later loads keep whatever values the user sets, including
        // ones in these lists.
        if (!"13".equals(terrainProfile)) {
            // For example, a stored 120000 becomes 30000, while an unlisted value such as 60000 is
            // kept and only clamped later.
            if (terrainVertices == 120000 || terrainVertices == 180000) terrainVertices = 30000;
            if (terrainVisibleVertices == 9000 || terrainVisibleVertices == 30000
                    || terrainVisibleVertices == 120000 || terrainVisibleVertices == 750000
                    || terrainVisibleVertices == 2000000 || terrainVisibleVertices == 4000000) {
                // Only the exact listed values are replaced; any other number passes through to
                // the 3000..4000000 clamp.
                terrainVisibleVertices = 900000;
            }
            // Listed draw limits become 4096; others go on to the 16..16384 clamp.
            if (terrainVisibleDraws == 128 || terrainVisibleDraws == 1024 || terrainVisibleDraws == 2048 || terrainVisibleDraws == 8192 || terrainVisibleDraws == 16384) terrainVisibleDraws = 4096;
            // 20 is in the list and maps to itself, so the effect is only on 5, 6, 10, 30 and 60.
            if (terrainVisibleFps == 5 || terrainVisibleFps == 6 || terrainVisibleFps == 10
                    || terrainVisibleFps == 20 || terrainVisibleFps == 30 || terrainVisibleFps == 60) {
                terrainVisibleFps = 20;
            }
            // Listed cache sizes become 512 MiB; others go to the 16..2048 clamp.
            if (terrainCache == 32 || terrainCache == 64 || terrainCache == 128 || terrainCache == 256 || terrainCache == 1024) terrainCache = 512;
            // A tolerance is used because 0.34 has no exact binary float form, so a direct
            // equality test could miss the parsed value.
            if (Math.abs(terrainVisibleOpacity - 0.34f) < 0.0001f) terrainVisibleOpacity = 1.0f;
            if (!properties.containsKey("terrainReplaceOpenGl") && ("5".equals(terrainProfile) || "6".equals(terrainProfile))) terrainReplaceOpenGl = true;
            // Values of 250 or at most 12 become 20. For example, 10 becomes 20 and 13 is kept,
            // and a negative value also becomes 20 here before the 2..500 clamp is reached.
            if (terrainAdaptiveTargetMillis == 250 || terrainAdaptiveTargetMillis <= 12) terrainAdaptiveTargetMillis = 20;
        }
        // Clamped before the pacing decision, so a negative entry counts as 0, meaning no explicit
        // maximum.
        int maxPresentFps = clamp(parseInt(properties, "maxPresentFps", 0), 0, 1_000);
        // Without an explicit pacing mode, an automatic limit of 60 and no
        // maximum limit is treated as automatic refresh-rate pacing.
        int automaticPresentFps = clamp(parseInt(properties, "automaticPresentFps", 60), 0, 1_000);
        String presentPacingMode;
        // An explicit key always wins, and writeDefaults always writes this key, so the inference
        // branches below apply only to files that lack it. In this branch automaticPresentFps
        // keeps its parsed value.
        if (properties.containsKey("presentPacingMode")) {
            presentPacingMode = normalizePresentPacingMode(properties.getProperty("presentPacingMode"));
        } else if (properties.containsKey("automaticPresentFps") && automaticPresentFps == 0) {
            presentPacingMode = "UNCAPPED";
        } else if (maxPresentFps <= 0 && (automaticPresentFps <= 0 || automaticPresentFps == 60)) {
            presentPacingMode = "AUTO_REFRESH";
            // Zeroed so the value written back, and getAutomaticPresentFps, report no fixed
            // automatic rate under refresh-rate pacing.
            automaticPresentFps = 0;
        } else {
            presentPacingMode = "FIXED";
        }
        // Composite shader features stay off unless enabled by an explicit
        // experimental system property.
        boolean experimentalGraphicsComposite = Boolean.parseBoolean(System.getProperty("vulcanizator.experimental.graphicsComposite", "false"))
                && parseBoolean(properties, "frameCompositeShader", true);
        // Atmosphere and weather also need the composite gate, so each getter for them reports
        // true only when both flags are true.
        boolean resolvedNativeAtmosphere = experimentalGraphicsComposite && parseBoolean(properties, "nativeAtmosphere", true);
        boolean resolvedNativeWeather = experimentalGraphicsComposite && parseBoolean(properties, "nativeWeather", true);
        // This needs both experimental system properties plus the file key, which defaults to
        // false here. The file keeps its own choice for these keys, so a later load with the
        // properties set can still enable them.
        boolean resolvedSuppressOpenGlAtmosphere = experimentalGraphicsComposite
                && Boolean.parseBoolean(System.getProperty("vulcanizator.experimental.suppressOpenGlAtmosphere", "false"))
                && parseBoolean(properties, "suppressOpenGlAtmosphere", false);

        // Numeric settings are clamped here rather than in the constructor. For example,
        // captureRingSize 1 becomes 2, textureAtlasMinSize 10000 becomes 4096 and
        // terrainWorkerThreads -1 becomes 0. The argument order must match the constructor
        // parameter by parameter.
        LegacyConfig loaded = new LegacyConfig(
                parseBoolean(properties, "enabled", true),
                clamp(parseInt(properties, "framesInFlight", 2), 1, 3),
                normalizePresentMode(properties.getProperty("presentMode", "MAILBOX")),
                presentPacingMode,
                parseBoolean(properties, "followMinecraftVsync", true),
                parseBoolean(properties, "frameStatistics", true),
                parseBoolean(properties, "nativeDebugBar", false),
                normalizeCaptureMode(properties.getProperty("captureMode", "ASYNC_PBO")),
                clamp(parseInt(properties, "captureRingSize", 3), 2, 8),
                parseBoolean(properties, "nonBlockingReadback", true),
                normalizePboSyncMode(properties.getProperty("pboSyncMode", "FRAME_DELAY")),
                parseBoolean(properties, "directMemoryUpload", true),
                parseBoolean(properties, "gpuVerticalFlip", true),
                maxPresentFps,
                automaticPresentFps,
                clamp(parseInt(properties, "captureEveryNthFrame", 1), 1, 8),
                clamp(parseInt(properties, "statisticsIntervalSeconds", 15), 5, 300),
                parseBoolean(properties, "textureAtlasMirror", true),
                parseBoolean(properties, "textureAtlasGpuUpload", true),
                clamp(parseInt(properties, "textureAtlasMinSize", 256), 64, 4_096),
                clamp(parseInt(properties, "textureAtlasUploadMaxFps", 2), 1, 60),
                parseBoolean(properties, "lightmapMirror", true),
                parseBoolean(properties, "lightmapGpuUpload", true),
                clamp(parseInt(properties, "lightmapUploadMaxFps", 10), 1, 120),
                experimentalGraphicsComposite,
                normalizeCompositeFilter(properties.getProperty("frameCompositeFilter", "NEAREST")),
                resolvedNativeAtmosphere,
                resolvedNativeWeather,
                resolvedSuppressOpenGlAtmosphere,
                parseBoolean(properties, "terrainRenderer", true),
                parseBoolean(properties, "terrainOffscreenSelfTest", true),
                parseBoolean(properties, "terrainPreview", false),
                parseBoolean(properties, "terrainVisibleOverlay", true),
                parseBoolean(properties, "terrainLiveValidation", false),
                // OpenGL terrain replacement is on by default.
                terrainReplaceOpenGl,
                parseBoolean(properties, "terrainTranslucent", true),
                parseBoolean(properties, "terrainFrustumCulling", true),
                parseBoolean(properties, "terrainMultithreadedBuild", true),
                parseBoolean(properties, "terrainAsyncBuild", true),
                clamp(parseInt(properties, "terrainWorkerThreads", 2), 0, 16),
                clamp(terrainVertices, 6_000, 4_000_000),
                clamp(terrainVisibleVertices, 3_000, 4_000_000),
                clamp(terrainVisibleDraws, 16, 16_384),
                clamp(terrainValidationVertices, 3_000, 120_000),
                clamp(parseInt(properties, "terrainValidationMaxDraws", 96), 8, 1_024),
                clamp(parseInt(properties, "terrainValidationBurstFrames", 2), 1, 10),
                clamp(parseInt(properties, "terrainValidationCooldownSeconds", 10), 1, 120),
                clamp(parseInt(properties, "terrainPreviewMaxFps", 30), 1, 240),
                clamp(terrainVisibleFps, 1, 120),
                clamp(terrainLiveFps, 1, 30),
                clamp(terrainCache, 16, 2_048),
                clamp(parseFloat(properties, "terrainDebugOpacity", 0.16f), 0.0f, 1.0f),
                clamp(terrainVisibleOpacity, 0.05f, 1.0f), clamp(terrainAdaptiveTargetMillis, 2, 500)
        );
        // Published before the file write, so a failed write still leaves the new snapshot in
        // effect for every later get().
        active = loaded;
        // The whole file is rewritten from the resolved values, apart from the composite keys that
        // keep the file's choice. Out-of-range entries are replaced by their clamped values,
        // missing keys are filled in, and comments and keys not listed in writeDefaults are dropped.
        writeDefaults(configFile, loaded, properties);
        // The returned instance is the one just published, unless another load has already
        // replaced it.
        return loaded;
    }

    /**
     * Returns the last published snapshot without locking; callers that hold on to the result keep
     * seeing those values even after a later load.
     */
    public static LegacyConfig get() { return active; }

    public boolean isEnabled() { return enabled; }
    public int getFramesInFlight() { return framesInFlight; }
    public String getPresentMode() { return presentMode; }
    public String getPresentPacingMode() { return presentPacingMode; }
    public boolean isFollowMinecraftVsyncEnabled() { return followMinecraftVsync; }
    /**
     * The three pacing checks compare against the stored mode, and both construction paths store
     * exactly one of the three names, so exactly one of these checks is true.
     */
    public boolean isAutoRefreshPresentPacing() { return "AUTO_REFRESH".equals(presentPacingMode); }
    public boolean isFixedPresentPacing() { return "FIXED".equals(presentPacingMode); }
    public boolean isUncappedPresentPacing() { return "UNCAPPED".equals(presentPacingMode); }
    public boolean isFrameStatisticsEnabled() { return frameStatistics; }
    public boolean isNativeDebugBarEnabled() { return nativeDebugBar; }
    public String getCaptureMode() { return captureMode; }
    public boolean isAsyncPboCaptureEnabled() { return "ASYNC_PBO".equals(captureMode); }
    public int getCaptureRingSize() { return captureRingSize; }
    public boolean isNonBlockingReadbackEnabled() { return nonBlockingReadback; }
    public String getPboSyncMode() { return pboSyncMode; }
    /**
     * True only for GL_SYNC; FRAME_DELAY and any value normalized to it give false.
     */
    public boolean isGlSyncEnabled() { return "GL_SYNC".equals(pboSyncMode); }
    public boolean isDirectMemoryUploadEnabled() { return directMemoryUpload; }
    public boolean isGpuVerticalFlipEnabled() { return gpuVerticalFlip; }
    public int getMaxPresentFps() { return maxPresentFps; }
    public int getAutomaticPresentFps() { return automaticPresentFps; }
    /**
     * Prefers an explicit maximum, then the automatic rate, then 60. For example, max 0 and
     * automatic 0 give 60, and max 144 gives 144 whatever the automatic rate is.
     */
    public int getFixedPresentFps() {
        if (maxPresentFps > 0) return maxPresentFps;
        return automaticPresentFps > 0 ? automaticPresentFps : 60;
    }

    /**
     * Returns 0, meaning no cap, unless the pacing is FIXED. For example, AUTO_REFRESH with
     * maxPresentFps 144 still gives 0.
     */
    public int getEffectiveMaxPresentFps() {
        return isFixedPresentPacing() ? getFixedPresentFps() : 0;
    }
    public int getCaptureEveryNthFrame() { return captureEveryNthFrame; }
    public int getStatisticsIntervalSeconds() { return statisticsIntervalSeconds; }
    public boolean isTextureAtlasMirrorEnabled() { return textureAtlasMirror; }
    /**
     * GPU upload of the atlas counts only while the mirror is on, so turning the mirror off
     * disables both.
     */
    public boolean isTextureAtlasGpuUploadEnabled() { return textureAtlasMirror && textureAtlasGpuUpload; }
    public int getTextureAtlasMinSize() { return textureAtlasMinSize; }
    public int getTextureAtlasUploadMaxFps() { return textureAtlasUploadMaxFps; }
    public boolean isLightmapMirrorEnabled() { return lightmapMirror; }
    /**
     * Same rule for the lightmap: the upload needs the mirror flag as well.
     */
    public boolean isLightmapGpuUploadEnabled() { return lightmapMirror && lightmapGpuUpload; }
    public int getLightmapUploadMaxFps() { return lightmapUploadMaxFps; }
    public boolean isFrameCompositeShaderEnabled() { return frameCompositeShader; }
    public String getFrameCompositeFilter() { return frameCompositeFilter; }
    public boolean isFrameCompositeLinearFilter() { return "LINEAR".equals(frameCompositeFilter); }
    /**
     * Checks the composite flag again, so these report false whenever the composite shader is off.
     */
    public boolean isNativeAtmosphereEnabled() { return nativeAtmosphere && frameCompositeShader; }
    public boolean isNativeWeatherEnabled() { return nativeWeather && frameCompositeShader; }
    public boolean isSuppressOpenGlAtmosphereEnabled() { return suppressOpenGlAtmosphere; }
    public boolean isTerrainRendererEnabled() { return terrainRenderer; }
    /**
     * Every terrain sub-feature from here on requires the master terrain flag, except the
     * replacement, culling, build-mode and worker-count getters.
     */
    public boolean isTerrainOffscreenSelfTestEnabled() { return terrainRenderer && terrainOffscreenSelfTest; }
    public boolean isTerrainPreviewEnabled() { return terrainRenderer && terrainPreview; }
    public boolean isTerrainVisibleOverlayEnabled() { return terrainRenderer && terrainVisibleOverlay; }
    /**
     * A visible pass means either the overlay or the preview.
     */
    public boolean isTerrainVisiblePassEnabled() { return isTerrainVisibleOverlayEnabled() || isTerrainPreviewEnabled(); }
    /**
     * Live validation is suppressed while any visible pass runs. With the default overlay on, it
     * stays off even if its key is true.
     */
    public boolean isTerrainLiveValidationEnabled() { return terrainRenderer && terrainLiveValidation && !isTerrainVisiblePassEnabled(); }
    /**
     * Capture runs for any visible pass or when the raw live-validation flag is set, even in the
     * cases where isTerrainLiveValidationEnabled reports false.
     */
    public boolean isTerrainCaptureEnabled() { return terrainRenderer && (isTerrainVisiblePassEnabled() || terrainLiveValidation); }
    /**
     * Not gated by terrainRenderer, unlike most terrain getters.
     */
    public boolean isTerrainReplaceOpenGlEnabled() { return terrainReplaceOpenGl; }
    /**
     * Translucent terrain also needs the visible overlay; the preview alone does not enable it.
     */
    public boolean isTerrainTranslucentEnabled() { return terrainRenderer && terrainTranslucent && isTerrainVisibleOverlayEnabled(); }
    public boolean isTerrainFrustumCullingEnabled() { return terrainFrustumCulling; }
    public boolean isTerrainMultithreadedBuildEnabled() { return terrainMultithreadedBuild; }
    public boolean isTerrainAsyncBuildEnabled() { return terrainAsyncBuild; }
    public int getTerrainWorkerThreads() { return terrainWorkerThreads; }
    /**
     * One worker when multithreading is off, otherwise the configured count when positive. When
     * the count is 0 it uses processors minus one, limited to 1..8: 8 processors give 7, 16 give
     * 8, and 1 gives 1.
     */
    public int getResolvedTerrainWorkerThreads() {
        if (!terrainMultithreadedBuild) {
            return 1;
        }
        if (terrainWorkerThreads > 0) {
            return terrainWorkerThreads;
        }
        int available = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        return clamp(available, 1, 8);
    }
    public int getTerrainMaxVerticesPerFrame() { return terrainMaxVerticesPerFrame; }
    public int getTerrainVisibleMaxVertices() { return terrainVisibleMaxVertices; }
    public int getTerrainVisibleMaxDraws() { return terrainVisibleMaxDraws; }
    public int getTerrainValidationMaxVertices() { return terrainValidationMaxVertices; }
    public int getTerrainValidationMaxDraws() { return terrainValidationMaxDraws; }
    /**
     * Precedence is overlay, then preview, then validation. For example, with the overlay off and
     * the preview on, the per-frame vertex limit applies.
     */
    public int getTerrainMaxVerticesForCurrentMode() { return isTerrainVisibleOverlayEnabled() ? terrainVisibleMaxVertices : (isTerrainPreviewEnabled() ? terrainMaxVerticesPerFrame : terrainValidationMaxVertices); }
    /**
     * There are only two branches, so the preview without the overlay uses the validation draw
     * limit.
     */
    public int getTerrainCaptureMaxDraws() { return isTerrainVisibleOverlayEnabled() ? terrainVisibleMaxDraws : terrainValidationMaxDraws; }
    public int getTerrainValidationBurstFrames() { return terrainValidationBurstFrames; }
    public int getTerrainValidationCooldownSeconds() { return terrainValidationCooldownSeconds; }
    public int getTerrainPreviewMaxFps() { return terrainPreviewMaxFps; }
    public int getTerrainVisibleMaxFps() { return terrainVisibleMaxFps; }
    public int getTerrainLiveValidationMaxFps() { return terrainLiveValidationMaxFps; }
    /**
     * Same precedence as the vertex limit: visible fps, then preview fps, then live-validation
     * fps.
     */
    public int getTerrainBuildMaxFps() { return isTerrainVisibleOverlayEnabled() ? terrainVisibleMaxFps : (isTerrainPreviewEnabled() ? terrainPreviewMaxFps : terrainLiveValidationMaxFps); }
    /**
     * Returns 0.0 when neither the overlay nor the preview is on, so validation-only builds are
     * not shown.
     */
    public float getTerrainBuildOpacity() { return isTerrainVisibleOverlayEnabled() ? terrainVisibleOpacity : (isTerrainPreviewEnabled() ? terrainDebugOpacity : 0.0f); }
    /**
     * The long literals keep the multiplication out of int range: 2048 MiB is 2147483648 bytes,
     * which is one more than Integer.MAX_VALUE.
     */
    public long getTerrainCacheBytes() { return terrainCacheMiB * 1024L * 1024L; }
    public int getTerrainCacheMiB() { return terrainCacheMiB; }
    public float getTerrainDebugOpacity() { return terrainDebugOpacity; }
    public float getTerrainVisibleOpacity() { return terrainVisibleOpacity; }
    public int getTerrainAdaptiveTargetMillis() { return terrainAdaptiveTargetMillis; }

    /**
     * Used only to seed active before the first load. Each value equals what load() resolves for
     * an empty file when the experimental system property is unset, including AUTO_REFRESH with
     * automaticPresentFps 0.
     */
    private static LegacyConfig defaults() {
        return new LegacyConfig(
                true, 2, "MAILBOX", "AUTO_REFRESH", true, true, false, "ASYNC_PBO", 3, true,
                "FRAME_DELAY", true, true, 0, 0, 1, 15, true, true, 256, 2,
                true, true, 10, false, "NEAREST", false, false, false,
                true, true, false, true, false, true,
                true, true, true, true, 2, 30_000, 900_000,
                4096, 6_000, 96, 2, 10, 30, 20, 2, 512, 0.16f, 1.0f, 20
        );
    }

    /**
     * The fallback applies only when the key is absent. Any present text other than "true" in some
     * case, such as "yes" or "1", parses as false.
     */
    private static boolean parseBoolean(final Properties properties, final String key, final boolean fallback) {
        String value = properties.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * A missing key parses the fallback's own text. Malformed or out-of-int-range text such as
     * "30k" or "99999999999" throws NumberFormatException and also yields the fallback.
     */
    private static int parseInt(final Properties properties, final String key, final int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)).trim());
        } catch (final NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Same pattern as parseInt: a missing key or unparsable text returns the fallback.
     */
    private static float parseFloat(final Properties properties, final String key, final float fallback) {
        try {
            return Float.parseFloat(properties.getProperty(key, String.valueOf(fallback)).trim());
        } catch (final NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Trimmed and upper-cased with the root locale, so " fifo " becomes FIFO regardless of the
     * system language; unknown names fall back to MAILBOX.
     */
    private static String normalizePresentMode(final String value) {
        String normalized = value == null ? "MAILBOX" : value.trim().toUpperCase(Locale.ROOT);
        return "MAILBOX".equals(normalized) || "FIFO".equals(normalized) || "IMMEDIATE".equals(normalized)
                ? normalized : "MAILBOX";
    }

    /**
     * Only AUTO_REFRESH, FIXED and UNCAPPED survive; anything else, such as "VSYNC", becomes
     * AUTO_REFRESH.
     */
    private static String normalizePresentPacingMode(final String value) {
        String normalized = value == null ? "AUTO_REFRESH" : value.trim().toUpperCase(Locale.ROOT);
        return "AUTO_REFRESH".equals(normalized) || "FIXED".equals(normalized) || "UNCAPPED".equals(normalized)
                ? normalized : "AUTO_REFRESH";
    }

    /**
     * Anything other than LINEAR, in any case, resolves to NEAREST.
     */
    private static String normalizeCompositeFilter(final String value) {
        return "LINEAR".equals(value == null ? "NEAREST" : value.trim().toUpperCase(Locale.ROOT))
                ? "LINEAR" : "NEAREST";
    }

    /**
     * Only ASYNC_PBO and SYNC_DIRECT survive; other text becomes ASYNC_PBO.
     */
    private static String normalizeCaptureMode(final String value) {
        String normalized = value == null ? "ASYNC_PBO" : value.trim().toUpperCase(Locale.ROOT);
        return "ASYNC_PBO".equals(normalized) || "SYNC_DIRECT".equals(normalized)
                ? normalized : "ASYNC_PBO";
    }

    /**
     * Only GL_SYNC and FRAME_DELAY survive; other text becomes FRAME_DELAY.
     */
    private static String normalizePboSyncMode(final String value) {
        String normalized = value == null ? "FRAME_DELAY" : value.trim().toUpperCase(Locale.ROOT);
        return "GL_SYNC".equals(normalized) || "FRAME_DELAY".equals(normalized)
                ? normalized : "FRAME_DELAY";
    }

    /**
     * Caps the value at the maximum first, then raises it to the minimum; for example, clamp(0, 1,
     * 3) is 1 and clamp(9, 1, 3) is 3.
     */
    private static int clamp(final int value, final int minimum, final int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Float version of the same bounding, used for the opacity settings.
     */
    private static float clamp(final float value, final float minimum, final float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Builds a fresh Properties object from the resolved snapshot rather than editing the loaded
     * one, so keys not set here are dropped from the file. The four composite keys are taken from
     * the loaded file with the same fallbacks, so the file keeps those choices while the snapshot
     * holds the gated values.
     */
    private static void writeDefaults(final File file, final LegacyConfig config, final Properties loadedProperties) {
        Properties properties = new Properties();
        properties.setProperty("enabled", Boolean.toString(config.enabled));
        properties.setProperty("framesInFlight", Integer.toString(config.framesInFlight));
        properties.setProperty("presentMode", config.presentMode);
        // A constant marker that is written on every save; load() does not read it.
        properties.setProperty("presentPacingProfile", "2");
        properties.setProperty("presentPacingMode", config.presentPacingMode);
        properties.setProperty("followMinecraftVsync", Boolean.toString(config.followMinecraftVsync));
        properties.setProperty("frameStatistics", Boolean.toString(config.frameStatistics));
        properties.setProperty("nativeDebugBar", Boolean.toString(config.nativeDebugBar));
        properties.setProperty("captureMode", config.captureMode);
        properties.setProperty("captureRingSize", Integer.toString(config.captureRingSize));
        properties.setProperty("nonBlockingReadback", Boolean.toString(config.nonBlockingReadback));
        properties.setProperty("pboSyncMode", config.pboSyncMode);
        properties.setProperty("directMemoryUpload", Boolean.toString(config.directMemoryUpload));
        properties.setProperty("gpuVerticalFlip", Boolean.toString(config.gpuVerticalFlip));
        properties.setProperty("maxPresentFps", Integer.toString(config.maxPresentFps));
        properties.setProperty("automaticPresentFps", Integer.toString(config.automaticPresentFps));
        properties.setProperty("captureEveryNthFrame", Integer.toString(config.captureEveryNthFrame));
        properties.setProperty("statisticsIntervalSeconds", Integer.toString(config.statisticsIntervalSeconds));
        properties.setProperty("textureAtlasMirror", Boolean.toString(config.textureAtlasMirror));
        properties.setProperty("textureAtlasGpuUpload", Boolean.toString(config.textureAtlasGpuUpload));
        properties.setProperty("textureAtlasMinSize", Integer.toString(config.textureAtlasMinSize));
        properties.setProperty("textureAtlasUploadMaxFps", Integer.toString(config.textureAtlasUploadMaxFps));
        properties.setProperty("lightmapMirror", Boolean.toString(config.lightmapMirror));
        properties.setProperty("lightmapGpuUpload", Boolean.toString(config.lightmapGpuUpload));
        properties.setProperty("lightmapUploadMaxFps", Integer.toString(config.lightmapUploadMaxFps));
        // Written from the raw file value, so a file saying true stays true even when the missing
        // system property kept the feature off in this snapshot.
        properties.setProperty("frameCompositeShader", Boolean.toString(parseBoolean(loadedProperties, "frameCompositeShader", true)));
        properties.setProperty("frameCompositeFilter", config.frameCompositeFilter);
        properties.setProperty("nativeAtmosphere", Boolean.toString(parseBoolean(loadedProperties, "nativeAtmosphere", true)));
        properties.setProperty("nativeWeather", Boolean.toString(parseBoolean(loadedProperties, "nativeWeather", true)));
        properties.setProperty("suppressOpenGlAtmosphere", Boolean.toString(parseBoolean(loadedProperties, "suppressOpenGlAtmosphere", false)));
        properties.setProperty("terrainRenderer", Boolean.toString(config.terrainRenderer));
        properties.setProperty("terrainOffscreenSelfTest", Boolean.toString(config.terrainOffscreenSelfTest));
        properties.setProperty("terrainPreview", Boolean.toString(config.terrainPreview));
        properties.setProperty("terrainVisibleOverlay", Boolean.toString(config.terrainVisibleOverlay));
        properties.setProperty("terrainLiveValidation", Boolean.toString(config.terrainLiveValidation));
        properties.setProperty("terrainReplaceOpenGl", Boolean.toString(config.terrainReplaceOpenGl));
        properties.setProperty("terrainTranslucent", Boolean.toString(config.terrainTranslucent));
        properties.setProperty("terrainFrustumCulling", Boolean.toString(config.terrainFrustumCulling));
        properties.setProperty("terrainMultithreadedBuild", Boolean.toString(config.terrainMultithreadedBuild));
        properties.setProperty("terrainAsyncBuild", Boolean.toString(config.terrainAsyncBuild));
        properties.setProperty("terrainWorkerThreads", Integer.toString(config.terrainWorkerThreads));
        // This marker makes the next load skip the terrain value migration.
        properties.setProperty("terrainPerformanceProfile", "13");
        properties.setProperty("terrainMaxVerticesPerFrame", Integer.toString(config.terrainMaxVerticesPerFrame));
        properties.setProperty("terrainVisibleMaxVertices", Integer.toString(config.terrainVisibleMaxVertices));
        properties.setProperty("terrainVisibleMaxDraws", Integer.toString(config.terrainVisibleMaxDraws));
        properties.setProperty("terrainValidationMaxVertices", Integer.toString(config.terrainValidationMaxVertices));
        properties.setProperty("terrainValidationMaxDraws", Integer.toString(config.terrainValidationMaxDraws));
        properties.setProperty("terrainValidationBurstFrames", Integer.toString(config.terrainValidationBurstFrames));
        properties.setProperty("terrainValidationCooldownSeconds", Integer.toString(config.terrainValidationCooldownSeconds));
        properties.setProperty("terrainPreviewMaxFps", Integer.toString(config.terrainPreviewMaxFps));
        properties.setProperty("terrainVisibleMaxFps", Integer.toString(config.terrainVisibleMaxFps));
        properties.setProperty("terrainLiveValidationMaxFps", Integer.toString(config.terrainLiveValidationMaxFps));
        properties.setProperty("terrainCacheMiB", Integer.toString(config.terrainCacheMiB));
        properties.setProperty("terrainDebugOpacity", Float.toString(config.terrainDebugOpacity));
        properties.setProperty("terrainVisibleOpacity", Float.toString(config.terrainVisibleOpacity));
        properties.setProperty("terrainAdaptiveTargetMillis", Integer.toString(config.terrainAdaptiveTargetMillis));

        // FileOutputStream truncates and overwrites the file in place. Properties.store adds the
        // header comment and a timestamp line and writes keys in no guaranteed order, so a
        // hand-edited layout is not kept.
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            properties.store(output, "Vulcanizator renderer settings. Restart Minecraft after editing.");
        } catch (IOException exception) {
            System.err.println("[Vulcanizator] Could not write renderer.properties: " + exception);
        } finally {
            // Closed in finally so the file handle is released even when store throws; a write or
            // close failure is only logged or ignored, and load() still returns the new snapshot.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
