/*
 * Drives each display refresh: it either hands the frame to the LWJGL OpenGL display update, or
 * captures the rendered OpenGL frame and presents it, together with this frame's terrain data,
 * through the Vulkan bridge. update runs its steps in a fixed order: V-Sync probe, enable checks,
 * world-ready warm-up, presenter preparation, capture pacing, capture, terrain hand-off, present
 * and pacer advance. All state is static and shared across calls, so pacing, warm-up counts and
 * one-time log lines persist between frames. Once disable runs, the disabled flag keeps every
 * later update on the OpenGL path.
 */
package net.calnotix.legacy.render;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.terrain.TerrainFrameData;
import net.calnotix.legacy.terrain.TerrainMeshRegistry;
import net.calnotix.legacy.vulkan.JnaVulkanBridge;
import net.calnotix.legacy.world.WorldStateRegistry;

public final class VulkanDisplayBridge {
    /**
     * Loaded lazily by lwjgl() on first use and reused after that.
     */
    private static ReflectiveLwjgl lwjgl;
    private static boolean disabled;
    private static boolean announced;
    private static boolean failureAnnounced;
    private static long framesPresented;
    private static long updateCalls;
    private static final PresentationPacer PRESENTATION_PACER = new PresentationPacer();
    /**
     * Set by shouldCaptureThisUpdate and fed to the pacer after a successful present, so both use
     * the same rate.
     */
    private static int activePresentTargetFps;
    /**
     * Keeps 60 until a refresh-rate probe returns a value between 30 and 1000.
     */
    private static int cachedRefreshRateHz = 60;
    private static long nextRefreshProbeNanos;
    /**
     * Starts at a value no resolved target can equal, so the first resolve always logs its pacing.
     */
    private static int announcedPresentTargetFps = Integer.MIN_VALUE;
    private static String activePacingSource = "unresolved";
    private static String announcedPacingSource = "";
    /**
     * Null until the first probe returns a non-null answer; only FALSE switches pacing to
     * uncapped.
     */
    private static Boolean activeMinecraftVsync;
    private static long nextMinecraftVsyncProbeNanos;
    /**
     * Zero means no terrain has been presented yet, which lets the next terrain build run at once.
     */
    private static long lastTerrainPresentationNanos;
    private static long lastStatsAnnouncement;
    /**
     * Counts consecutive updates with a world loaded; drops back to 0 whenever the world is gone.
     */
    private static int worldReadyFrames;
    private static boolean safeBootstrapAnnounced;

    private VulkanDisplayBridge() {
    }

    public static void update() {
        ReflectiveLwjgl.Frame frame = null;
        try {
            ReflectiveLwjgl lib = lwjgl();
            LegacyConfig config = LegacyConfig.get();
            // Runs before the enable checks, so V-Sync changes are tracked even while the OpenGL
            // path is in use.
            synchronizeMinecraftVsync(config, lib, System.nanoTime());
            if (disabled || !takeoverEnabled() || !config.isEnabled() || !JnaVulkanBridge.isReady()) {
                TerrainMeshRegistry.finishFrame(false);
                lib.updateOpenGl();
                return;
            }

            // Safe bootstrap: do not create the Vulkan overlay until a world is loaded
            // and a short run of stable in-world OpenGL frames has been displayed.
            if (lib.supportsMinecraftWorldProbe()) {
                if (!lib.minecraftWorldLoaded()) {
                    worldReadyFrames = 0;
                    TerrainMeshRegistry.finishFrame(false);
                    lib.updateOpenGl();
                    return;
                }
                // With the default of 20, the first 20 loaded-world updates only increment the
                // counter and show OpenGL; the 21st proceeds to the presenter.
                int requiredSafeFrames = safeBootstrapFrames();
                if (worldReadyFrames < requiredSafeFrames) {
                    worldReadyFrames++;
                    TerrainMeshRegistry.finishFrame(false);
                    lib.updateOpenGl();
                    if (!safeBootstrapAnnounced) {
                        safeBootstrapAnnounced = true;
                        System.out.println("[Vulcanizator] SAFE WORLD-READY BOOTSTRAP ACTIVE: Vulkan overlay creation delayed until "
                                + requiredSafeFrames + " stable in-world OpenGL frames");
                    }
                    return;
                }
            }

            JnaVulkanBridge.PresenterState presenterState =
                    JnaVulkanBridge.prepareMinecraftPresenter(lib.title());
            // While the presenter waits, the pacer and refresh probe are cleared so the first
            // capture after it becomes ready is due at once and the refresh rate is read fresh.
            if (presenterState == JnaVulkanBridge.PresenterState.WAITING) {
                TerrainMeshRegistry.finishFrame(false);
                PRESENTATION_PACER.reset();
                nextRefreshProbeNanos = 0L;
                lib.updateOpenGl();
                maybeAnnounceStats();
                return;
            }
            if (presenterState == JnaVulkanBridge.PresenterState.FAILED) {
                TerrainMeshRegistry.finishFrame(false);
                disable("Vulkan presenter initialization failed");
                lib.updateOpenGl();
                return;
            }

            // Counts only updates that reach the capture decision; the capture interval is
            // measured against this count.
            updateCalls++;
            // A skipped update pumps window messages without an OpenGL display update, so nothing
            // is shown by OpenGL for that update.
            if (!shouldCaptureThisUpdate(config, lib)) {
                RendererStats.get().framePaced();
                TerrainMeshRegistry.finishFrame(false);
                lib.processMessages();
                return;
            }

            // Snapshot the world state on the game thread before capturing the frame.
            WorldStateRegistry.capture();

            long captureStarted = System.nanoTime();
            frame = lib.capture(JnaVulkanBridge.isRgbaCapturePreferred());
            long captureElapsed = System.nanoTime() - captureStarted;
            // No frame was captured: terrain is still closed out and messages pumped, but nothing
            // is presented.
            if (frame == null) {
                TerrainMeshRegistry.finishFrame(false);
                lib.processMessages();
                maybeAnnounceStats();
                return;
            }
            RendererStats.get().capture(captureElapsed, frame.length, frame.captureMode);

            boolean terrainBuildFrame = shouldBuildTerrainThisFrame(config);
            TerrainFrameData terrainFrame = TerrainMeshRegistry.finishFrame(terrainBuildFrame);
            // Only a non-empty terrain result restarts the build timer, so empty builds are
            // retried on the next frame.
            if (terrainBuildFrame && !terrainFrame.isEmpty()) {
                lastTerrainPresentationNanos = System.nanoTime();
            }
            long presentStarted = System.nanoTime();
            JnaVulkanBridge.FramePresentState presentState;
            // Native frames pass an off-heap address; other frames pass their heap pixel array.
            if (frame.isNative()) {
                presentState = JnaVulkanBridge.presentMinecraftFrameState(
                        frame.nativeAddress,
                        frame.length,
                        frame.width,
                        frame.height,
                        frame.bottomUp,
                        frame.rgba,
                        lib.title(),
                        terrainFrame);
            } else {
                presentState = JnaVulkanBridge.presentMinecraftFrameState(
                        frame.heapPixels,
                        frame.length,
                        frame.width,
                        frame.height,
                        frame.bottomUp,
                        frame.rgba,
                        lib.title(),
                        terrainFrame);
            }
            long presentElapsed = System.nanoTime() - presentStarted;
            if (presentState == JnaVulkanBridge.FramePresentState.WAITING) {
                // Released here and set to null so the finally block does not release it a second
                // time.
                frame.release();
                frame = null;
                PRESENTATION_PACER.reset();
                nextRefreshProbeNanos = 0L;
                lib.updateOpenGl();
                maybeAnnounceStats();
                return;
            }
            if (presentState == JnaVulkanBridge.FramePresentState.FAILED) {
                frame.release();
                frame = null;
                disable("Vulkan presenter returned a permanent failure");
                lib.updateOpenGl();
                return;
            }

            // The pacer advances only after a present that neither waited nor failed, so skipped
            // or failed frames do not move the deadline.
            long presentedAt = System.nanoTime();
            PRESENTATION_PACER.presented(presentedAt, activePresentTargetFps);
            lib.processMessages();
            framesPresented++;
            RendererStats.get().present(presentElapsed);

            // The startup summary prints once, on the first successful present.
            if (!announced) {
                announced = true;
                System.out.println("[Vulcanizator] MAIN WINDOW VULKAN OVERLAY ACTIVE at "
                        + frame.width + "x" + frame.height);
                System.out.println("[Vulcanizator] Backend: " + JnaVulkanBridge.getMinecraftPresenterBackend());
                System.out.println("[Vulcanizator] Capture: " + lib.captureBackend()
                        + ", direct native upload=" + config.isDirectMemoryUploadEnabled()
                        + ", GPU vertical flip=" + config.isGpuVerticalFlipEnabled());
                System.out.println("[Vulcanizator] Final frames are displayed by vkQueuePresentKHR; "
                        + "LWJGL 2 remains the compatibility scene producer");
                if (config.isNativeAtmosphereEnabled()) {
                    System.out.println("[Vulcanizator] EXPERIMENTAL fullscreen Vulkan graphics composite ARMED "
                            + "(explicit opt-in; not the RTX-safe default)");
                } else {
                    System.out.println("[Vulcanizator] RTX-SAFE TRANSFER-ONLY PRESENTATION ACTIVE "
                            + "(fullscreen graphics composite is not created; vkCmdBlitImage + native offscreen passes)");
                }
                if (Boolean.parseBoolean(System.getProperty("vulcanizator.experimental.nativeDynamic", "false"))) {
                    System.out.println("[Vulcanizator] Native Vulkan dynamic stages ARMED "
                            + "(ParticleManager billboards + block selection line batch)");
                }
                if (config.isTerrainVisiblePassEnabled() && JnaVulkanBridge.isTerrainRendererActive()) {
                    System.out.println("[Vulcanizator] Expanded Vulkan terrain replacement ARMED "
                            + "(opaque + cutout + translucent, coherent generation/atlas validation)");
                    System.out.println("[Vulcanizator] GPU world-space Vulkan terrain ACTIVE "
                            + "(" + config.getTerrainVisibleMaxFps() + " Hz coherent mesh refresh, "
                            + "per-present camera transform, dual vkCmdDrawIndirect passes)");
                } else if (config.isTerrainLiveValidationEnabled()) {
                    System.out.println("[Vulcanizator] Low-impact Vulkan terrain validation enabled "
                            + "(async burst mode; real chunks + multicore + alpha-safe vkCmdDraw)");
                }
            }
            maybeAnnounceStats();
        } catch (Throwable throwable) {
            TerrainMeshRegistry.finishFrame(false);
            disable(String.valueOf(throwable));
            try {
                lwjgl().updateOpenGl();
            } catch (Throwable display) {
                throw new RuntimeException("Vulkan and OpenGL display paths both failed", display);
            }
        } finally {
            // Frames still held on any exit, including exceptions, are released here.
            if (frame != null) {
                frame.release();
            }
        }
    }

    public static long getFramesPresented() {
        return framesPresented;
    }

    /**
     * If load throws, the field stays null and the next call tries again.
     */
    private static ReflectiveLwjgl lwjgl() throws Exception {
        if (lwjgl == null) {
            lwjgl = ReflectiveLwjgl.load();
        }
        return lwjgl;
    }

    /**
     * The default is 20 frames, or 0 when either forceHeapAddress test property is set. Values are
     * clamped to 0..600: " 45 " gives 45, "900" gives 600, "-3" gives 0; unparseable text gives
     * 20.
     */
    private static int safeBootstrapFrames() {
        String configured = System.getProperty(
                "vulcanizator.safeBootstrapFrames",
                System.getProperty("calnotix.test.forceHeapAddress") == null
                        && System.getProperty("vulcanizator.test.forceHeapAddress") == null
                        ? "20" : "0");
        try {
            return Math.max(0, Math.min(600, Integer.parseInt(configured.trim())));
        } catch (NumberFormatException ignored) {
            return 20;
        }
    }

    /**
     * Takeover stays on unless the value is "false" in any case; vulcanizator.takeover wins, and
     * the calnotix property is used only as its default.
     */
    private static boolean takeoverEnabled() {
        return !"false".equalsIgnoreCase(System.getProperty("vulcanizator.takeover",
                System.getProperty("calnotix.legacy.takeover", "true")));
    }

    private static boolean shouldCaptureThisUpdate(LegacyConfig config, ReflectiveLwjgl lib) {
        // With an interval of 3, only updates 3, 6, 9 and so on pass; the others return before
        // pacing is resolved.
        int captureInterval = config.getCaptureEveryNthFrame();
        if (captureInterval > 1 && updateCalls % captureInterval != 0L) {
            return false;
        }

        long now = System.nanoTime();
        activePresentTargetFps = resolvePresentTargetFps(config, lib, now);
        return PRESENTATION_PACER.isDue(now, activePresentTargetFps);
    }

    private static void synchronizeMinecraftVsync(LegacyConfig config,
                                                 ReflectiveLwjgl lib, long now) {
        if (!config.isFollowMinecraftVsyncEnabled()) {
            return;
        }
        // Probes at most once every 100 ms; the first call always probes.
        if (nextMinecraftVsyncProbeNanos != 0L && now < nextMinecraftVsyncProbeNanos) {
            return;
        }
        nextMinecraftVsyncProbeNanos = now + 100_000_000L;

        Boolean enabled = lib.minecraftVsyncEnabled();
        // A null answer or an unchanged state leaves everything as is.
        if (enabled == null || enabled.equals(activeMinecraftVsync)) {
            return;
        }

        activeMinecraftVsync = enabled;
        // On a change, pacing, announced values and the refresh probe are cleared so the new mode
        // takes effect and logs on the next resolve.
        PRESENTATION_PACER.reset();
        announcedPresentTargetFps = Integer.MIN_VALUE;
        announcedPacingSource = "";
        nextRefreshProbeNanos = 0L;
        JnaVulkanBridge.setMinecraftVsyncEnabled(enabled);
        if (enabled) {
            System.out.println("[Vulcanizator] Minecraft V-Sync ON -> Vulkan refresh pacing enabled");
        } else {
            System.out.println("[Vulcanizator] Minecraft V-Sync OFF -> Vulkan UNCAPPED + IMMEDIATE requested");
        }
    }

    /**
     * Chooses the target rate in priority order: Minecraft V-Sync off, configured uncapped, fixed
     * configured rate, then the detected monitor refresh rate. A target of 0 means uncapped.
     */
    private static int resolvePresentTargetFps(LegacyConfig config,
                                               ReflectiveLwjgl lib,
                                               long now) {
        int target;
        String source;
        if (config.isFollowMinecraftVsyncEnabled() && Boolean.FALSE.equals(activeMinecraftVsync)) {
            target = 0;
            source = "minecraft-vsync-off";
        } else if (config.isUncappedPresentPacing()) {
            target = 0;
            source = "uncapped";
        } else if (config.isFixedPresentPacing()) {
            target = config.getFixedPresentFps();
            source = "fixed-config";
        } else {
            // The monitor rate is re-read at most every 2 seconds; a reading of 144 is cached,
            // while 0 or 2000 is ignored and the previous rate kept.
            if (nextRefreshProbeNanos == 0L || now >= nextRefreshProbeNanos) {
                int detected = lib.refreshRateHz();
                if (detected >= 30 && detected <= 1000) {
                    cachedRefreshRateHz = detected;
                }
                nextRefreshProbeNanos = now + 2_000_000_000L;
            }
            target = cachedRefreshRateHz > 0 ? cachedRefreshRateHz : 60;
            source = "auto-refresh";
        }

        activePacingSource = source;
        RendererStats.get().presentationTarget(target, source);
        // Logs only when the target or its source differs from the last logged pair.
        if (announcedPresentTargetFps != target || !source.equals(announcedPacingSource)) {
            announcedPresentTargetFps = target;
            announcedPacingSource = source;
            if (target <= 0) {
                System.out.println("[Vulcanizator] Vulkan presentation pacing: UNCAPPED (" + source + ")");
            } else {
                System.out.println("[Vulcanizator] Vulkan presentation pacing: " + target
                        + " Hz (" + source + ", deadline scheduler)");
            }
        }
        return target;
    }

    /**
     * Limits terrain builds to the configured rate: at 20 fps a build needs 50 ms since the last
     * non-empty terrain present. A rate of zero or below allows a build every frame.
     */
    private static boolean shouldBuildTerrainThisFrame(LegacyConfig config) {
        if (!config.isTerrainCaptureEnabled()) {
            return false;
        }
        int maxFps = config.getTerrainBuildMaxFps();
        if (maxFps <= 0 || lastTerrainPresentationNanos == 0L) {
            return true;
        }
        long elapsed = System.nanoTime() - lastTerrainPresentationNanos;
        return elapsed >= (1_000_000_000L / maxFps);
    }

    private static void maybeAnnounceStats() {
        LegacyConfig config = LegacyConfig.get();
        if (!config.isFrameStatisticsEnabled()) {
            return;
        }
        long now = System.nanoTime();
        // The first call only records a baseline time; stats are printed from the next interval
        // onward.
        if (lastStatsAnnouncement == 0L) {
            lastStatsAnnouncement = now;
            return;
        }
        // An interval of zero seconds prints and writes stats on every call after the first.
        long intervalNanos = config.getStatisticsIntervalSeconds() * 1_000_000_000L;
        if (now - lastStatsAnnouncement >= intervalNanos) {
            lastStatsAnnouncement = now;
            System.out.println("[Vulcanizator] Renderer stats: " + RendererStats.get().summary());
            RendererStats.get().write();
        }
    }

    /**
     * Marks the bridge disabled, records the OpenGL fallback in the stats, clears pacing and shuts
     * the Vulkan presenter down; the failure message is printed only for the first failure.
     */
    private static void disable(String message) {
        disabled = true;
        RendererStats.get().fallback();
        RendererStats.get().backend("OpenGL fallback");
        RendererStats.get().write();
        PRESENTATION_PACER.reset();
        JnaVulkanBridge.disableMinecraftPresenter();
        if (!failureAnnounced) {
            failureAnnounced = true;
            System.err.println("[Vulcanizator] Vulkan presentation disabled safely: " + message);
            System.err.println("[Vulcanizator] Falling back to original LWJGL 2 Display.update()");
        }
    }
}
