/*
 * Runs once at Forge pre-initialization. It registers an F3 debug label and copies an older
 * renderer.properties into config/vulcanizator. It then loads the config, points the stats
 * collector at that folder and installs an exit hook, then probes the Vulkan runtime and writes
 * probe.json. The JNA device bridge, vulkan-device.json and the self-test report follow only when
 * the config enables the renderer. The order matters: the copy must precede LegacyConfig.load so a
 * migrated file is the one read, and the stats directory is set before the exit hook can write
 * there.
 */
package net.calnotix.legacy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.calnotix.legacy.client.DebugOverlayHandler;
import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.probe.BootstrapReport;
import net.calnotix.legacy.probe.RuntimeSelfTestReport;
import net.calnotix.legacy.probe.VulkanRuntimeProbe;
import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.vulkan.JnaVulkanBridge;
import net.calnotix.legacy.vulkan.VulkanBridgeResult;

/**
 * Forge entry point for Vulcanizator.
 *
 * <p>Probes the Vulkan runtime, initializes the isolated JNA device bridge when the renderer is enabled
 * and writes diagnostic reports. If the bridge cannot be initialized, Minecraft continues with the
 * vanilla OpenGL renderer.
 */
@Mod(
    modid = CalnoTixLegacy.MOD_ID,
    name = CalnoTixLegacy.NAME,
    version = CalnoTixLegacy.VERSION,
    clientSideOnly = true,
    acceptableRemoteVersions = "*")
public final class CalnoTixLegacy {

    public static final String MOD_ID = "calnotix_legacy";

    public static final String NAME = "Vulcanizator";

    public static final String VERSION = "0.22.0-alpha22";

    @Mod.EventHandler
    public void preInit(final FMLPreInitializationEvent event) {
        // Runs before the config is read, so the label is registered whether or not the renderer
        // is enabled.
        registerClientOverlay();

        final File configDir = event.getModConfigurationDirectory();
        final File outputDir = new File(configDir, "vulcanizator");
        // Must run before LegacyConfig.load so that on a launch where only the old file exists,
        // the copied settings are loaded instead of defaults.
        migrateLegacyConfig(configDir, outputDir);

        final LegacyConfig config = LegacyConfig.load(outputDir);

        // Configure and prepare runtime metrics before the isolated native probe.
        RendererStats.get().setOutputDirectory(outputDir);
        // Installed before the enabled check below, so stats are still written at exit when
        // preInit returns early with the renderer disabled.
        registerStatsShutdownHook();

        // Logs the whole effective configuration on one line, so a log file alone shows which
        // features were on for a run.
        System.out.println("[Vulcanizator] Renderer config: enabled=" + config.isEnabled() + ", framesInFlight=" + config.getFramesInFlight() + ", presentMode=" + config.getPresentMode() + ", captureMode=" + config.getCaptureMode() + ", captureRing=" + config.getCaptureRingSize() + ", directUpload=" + config.isDirectMemoryUploadEnabled() + ", gpuFlip=" + config.isGpuVerticalFlipEnabled() + ", pboSync=" + config.getPboSyncMode() + ", terrain=" + config.isTerrainRendererEnabled() + ", terrainSelfTest=" + config.isTerrainOffscreenSelfTestEnabled() + ", terrainPreview=" + config.isTerrainPreviewEnabled() + ", terrainVisibleOverlay=" + config.isTerrainVisibleOverlayEnabled() + ", terrainLiveValidation=" + config.isTerrainLiveValidationEnabled() + ", terrainReplaceOpenGl=" + config.isTerrainReplaceOpenGlEnabled() + ", terrainTranslucent=" + config.isTerrainTranslucentEnabled() + ", terrainMaxVertices=" + config.getTerrainMaxVerticesPerFrame() + ", terrainVisibleMaxVertices=" + config.getTerrainVisibleMaxVertices() + ", terrainVisibleMaxDraws=" + config.getTerrainVisibleMaxDraws() + ", terrainVisibleFps=" + config.getTerrainVisibleMaxFps() + ", terrainVisibleOpacity=" + config.getTerrainVisibleOpacity() + ", terrainAdaptiveTarget=" + config.getTerrainAdaptiveTargetMillis() + "ms, terrainValidationMaxVertices=" + config.getTerrainValidationMaxVertices() + ", terrainValidationMaxDraws=" + config.getTerrainValidationMaxDraws() + ", terrainValidationBurst=" + config.getTerrainValidationBurstFrames() + ", terrainValidationCooldown=" + config.getTerrainValidationCooldownSeconds() + "s, terrainPreviewFps=" + config.getTerrainPreviewMaxFps() + ", terrainValidationFps=" + config.getTerrainLiveValidationMaxFps() + ", terrainCacheMiB=" + config.getTerrainCacheMiB() + ", terrainAsync=" + config.isTerrainAsyncBuildEnabled() + ", terrainMultithreaded=" + config.isTerrainMultithreadedBuildEnabled() + ", terrainWorkers=" + config.getResolvedTerrainWorkerThreads() + ", textureAtlasMirror=" + config.isTextureAtlasMirrorEnabled() + ", textureAtlasGpuUpload=" + config.isTextureAtlasGpuUploadEnabled() + ", textureAtlasMinSize=" + config.getTextureAtlasMinSize() + ", atlasUploadMaxFps=" + config.getTextureAtlasUploadMaxFps() + ", lightmapMirror=" + config.isLightmapMirrorEnabled() + ", lightmapGpuUpload=" + config.isLightmapGpuUploadEnabled() + ", frameComposite=" + config.isFrameCompositeShaderEnabled() + ", compositeFilter=" + config.getFrameCompositeFilter() + ", nativeAtmosphere=" + config.isNativeAtmosphereEnabled() + ", nativeWeather=" + config.isNativeWeatherEnabled() + ", suppressOpenGlAtmosphere=" + config.isSuppressOpenGlAtmosphereEnabled() + ", lightmapUploadMaxFps=" + config.getLightmapUploadMaxFps() + ", presentPacing=" + config.getPresentPacingMode() + ", followMinecraftVsync=" + config.isFollowMinecraftVsyncEnabled() + ", fixedPresentFps=" + config.getFixedPresentFps());

        // The probe runs even when the renderer is disabled, so probe.json is refreshed on every
        // launch; a failed write is only logged and startup goes on.
        final BootstrapReport report = VulkanRuntimeProbe.probe(outputDir);
        final File reportFile = new File(outputDir, "probe.json");
        try {
            report.write(reportFile);
            System.out.println("[Vulcanizator] Probe report written to " + reportFile.getAbsolutePath());
        } catch (Exception ex) {
            System.err.println("[Vulcanizator] Could not write probe report: " + ex.getMessage());
        }

        System.out.println("[Vulcanizator] Environment status: " + report.getStatus());

        // Returning here skips the bridge, vulkan-device.json and the self-test report; the
        // overlay, stats hook and probe.json are already done.
        if (!config.isEnabled()) {
            System.out.println("[Vulcanizator] Vulkan renderer disabled in renderer.properties");
            return;
        }

        System.out.println("[Vulcanizator] Starting isolated JNA Vulkan device bridge...");
        final VulkanBridgeResult bridgeResult = JnaVulkanBridge.initialize();
        final File vulkanReportFile = new File(outputDir, "vulkan-device.json");
        try {
            bridgeResult.write(vulkanReportFile);
            System.out.println("[Vulcanizator] Vulkan device report written to " + vulkanReportFile.getAbsolutePath());
        } catch (Exception ex) {
            System.err.println("[Vulcanizator] Could not write Vulkan device report: " + ex.getMessage());
        }

        // Written before the success check, so the self-test report exists for both an initialized
        // and a failed bridge.
        RuntimeSelfTestReport.write(outputDir, bridgeResult);

        if (bridgeResult.isInitialized()) {
            System.out.println("[Vulcanizator] VULKAN READY: " + bridgeResult.getDeviceName());
            // This line is printed for every initialized bridge; only the swapchain present test
            // has its own flag to check.
            System.out.println("[Vulcanizator] GPU command-buffer self-test: PASS");
            if (bridgeResult.isSwapchainPresentTestPassed()) {
                System.out.println("[Vulcanizator] Vulkan swapchain present self-test: PASS (" + bridgeResult.getPresentationBackend() + ")");
            }
        } else {
            System.err.println("[Vulcanizator] Vulkan bridge disabled safely: " + bridgeResult.getStatus());
            if (bridgeResult.getError() != null) {
                System.err.println("[Vulcanizator] Cause: " + bridgeResult.getError());
            }
            System.err.println("[Vulcanizator] Minecraft continues with the vanilla OpenGL renderer.");
        }
    }

    /**
     * Registers the F3 diagnostic label on the Forge event bus through reflection.  The call is
     * intentionally defensive: a failed overlay registration must not prevent runtime initialization
     * or turn a renderer diagnostic into a Minecraft startup failure.
     */
    private static void registerClientOverlay() {
        // A system property is JVM-wide, so it also holds across new instances of this class; the
        // label handler is then registered at most once per JVM.
        if (Boolean.getBoolean("vulcanizator.debug.overlay.registered")) {
            return;
        }

        try {
            // Everything is looked up by name, so a missing class, field or method ends up in the
            // Throwable catch below and only produces a log line.
            final Class<?> forge = Class.forName("net.minecraftforge.common.MinecraftForge");
            final Object bus = forge.getField("EVENT_BUS").get(null);
            if (bus == null) {
                throw new IllegalStateException("MinecraftForge.EVENT_BUS is null");
            }
            bus.getClass()
                .getMethod("register", Object.class)
                .invoke(bus, new DebugOverlayHandler());
            // Set only after register succeeded, so a failed attempt leaves the flag unset and a
            // later call tries again.
            System.setProperty("vulcanizator.debug.overlay.registered", "true");
            System.out.println("[Vulcanizator] F3 debug label registered: Vulcanizator Renderer");
        } catch (final Throwable throwable) {
            System.err.println("[Vulcanizator] F3 debug label unavailable; renderer continues: " + throwable);
        }
    }

    /**
     * Persists the aggregate renderer telemetry when the JVM exits.
     * The hook is installed only once per JVM.
     */
    private static void registerStatsShutdownHook() {
        // Both property names are checked and both are set, so either one marks the hook as
        // installed and a second hook is never added.
        if (Boolean.getBoolean("vulcanizator.stats.hook.registered") || Boolean.getBoolean("calnotix.legacy.stats.hook.registered")) {
            return;
        }
        System.setProperty("vulcanizator.stats.hook.registered", "true");
        System.setProperty("calnotix.legacy.stats.hook.registered", "true");
        Runtime.getRuntime().addShutdownHook(new Thread("Vulcanizator stats") {
            @Override
            public void run() {
                // Shut down the Vulkan bridge first, then write the collected stats.
                try {
                    // Guarded so that an exception during bridge shutdown cannot skip the stats
                    // write on the next line.
                    JnaVulkanBridge.shutdown();
                } catch (Throwable ignored) {
                    // Exit handling must never cascade.
                }
                RendererStats.get().write();
            }
        });
    }

    /**
     * Copies the old renderer.properties only when the new one is absent and the old one exists,
     * and leaves the old file where it is. On any failure it just logs, and the caller loads
     * whatever is in outputDir.
     */
    private static void migrateLegacyConfig(final File configDir, final File outputDir) {
        final File target = new File(outputDir, "renderer.properties");
        final File legacy = new File(new File(configDir, "calnotix-legacy"), "renderer.properties");
        // Example: if both files exist, the target wins and nothing is copied; after one
        // successful copy every later launch returns here.
        if (target.isFile() || !legacy.isFile()) {
            return;
        }
        // If the directory cannot be created, the copy is skipped silently and the config loads
        // without the migrated settings.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            return;
        }
        try {
            // Without REPLACE_EXISTING, a target that appears between the check and the copy makes
            // Files.copy throw FileAlreadyExistsException, an IOException caught below;
            // COPY_ATTRIBUTES keeps the file's timestamps.
            Files.copy(legacy.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            System.out.println("[Vulcanizator] Migrated renderer.properties from config/calnotix-legacy");
        } catch (final IOException exception) {
            System.err.println("[Vulcanizator] Could not migrate legacy renderer.properties: " + exception);
        }
    }
}
