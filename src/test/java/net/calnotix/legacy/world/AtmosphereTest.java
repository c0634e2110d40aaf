/*
 * Runs two checks inside Host.call, each given a callable class rather than an instance. Passes
 * writes renderer.properties twice, once asking for suppression and once not, and loads each with
 * LegacyConfig. After each load it draws one sky, cloud and weather pass, then reads the
 * WorldRenderInteropBridge call counts and the suppressed counts from the RendererStats summary.
 * Capture takes a WorldStateRegistry snapshot before this callable assigns a world, then another
 * after giving the client a world and player, and returns both as float rows. The experiment
 * properties are set before each test and cleared after it, so both callables run with them on.
 */
package net.calnotix.legacy.world;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.host.Host;
import net.calnotix.legacy.render.RendererStats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.Vec3d;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AtmosphereTest {
    @Before
    public void enableExperiments() {
        // Both switches must be on before Host.call runs a callable; clearExperiments removes them
        // again so they do not carry over into other tests in the same JVM.
        System.setProperty("vulcanizator.experimental.graphicsComposite", "true");
        System.setProperty("vulcanizator.experimental.suppressOpenGlAtmosphere", "true");
    }

    @After
    public void clearExperiments() {
        System.clearProperty("vulcanizator.experimental.graphicsComposite");
        System.clearProperty("vulcanizator.experimental.suppressOpenGlAtmosphere");
    }

    @Test
    public void patchedSkyCloudAndRainReachTheBridgeAndAreSuppressedAsConfigured() throws Exception {
        // Counted every time; suppressed only while renderer.properties also asks for it.
        assertArrayEquals(new long[]{2, 2, 2, 1, 1, 1}, Host.call(Passes.class));
    }

    /**
     * Returns the three bridge counts, then the three suppressed counts parsed from the stats
     * summary, in the order the test's expected array lists them.
     */
    public static final class Passes implements Callable<long[]> {
        @Override
        public long[] call() throws Exception {
            Minecraft mc = Minecraft.getMinecraft();
            // Each setting draws one sky, cloud and weather pass, so each bridge count reaches 2
            // after the loop, while only the first setting (true) adds to each suppressed count:
            // hence 2, 2, 2, 1, 1, 1, assuming all counters start at zero.
            for (String settings : new String[]{"suppressOpenGlAtmosphere=true\n", "suppressOpenGlAtmosphere=false\n"}) {
                // A fresh temporary directory per setting holds only that setting's
                // renderer.properties, so the second load sees false with nothing left over from
                // the first.
                File dir = Files.createTempDirectory("atmosphere").toFile();
                Files.write(new File(dir, "renderer.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
                LegacyConfig.load(dir);
                mc.renderGlobal.renderSky(1.0f, 2);
                mc.renderGlobal.renderClouds(1.0f, 2, 0.0, 64.0, 0.0);
                mc.entityRenderer.renderRainSnow(1.0f);
            }
            String json = RendererStats.get().summary();
            return new long[]{WorldRenderInteropBridge.skyCalls(), WorldRenderInteropBridge.cloudCalls(), WorldRenderInteropBridge.weatherCalls(),
                count(json, "glSkySuppressed="), count(json, "glCloudsSuppressed="), count(json, "glWeatherSuppressed=")};
        }

        /**
         * Reads the digits after key up to the next space, e.g. "glSkySuppressed=1
         * glCloudsSuppressed=1 " with key "glSkySuppressed=" gives 1; the value must be followed
         * by a space in the summary.
         */
        private static long count(String summary, String key) {
            int start = summary.indexOf(key) + key.length();
            return Long.parseLong(summary.substring(start, summary.indexOf(' ', start)));
        }
    }

    @Test
    public void captureTurnsTheWorldIntoFrameValuesAndFallsBackWithoutOne() throws Exception {
        float[][] frames = Host.call(Capture.class);
        // The snapshot taken before this callable assigns a world is expected to report no world,
        // zero rain and thunder, and 0.25 cloud strength. In frames[1] the sky top is the sky
        // colour times the dimming factor below, e.g. 0.8 × 0.7775 = 0.622, and the bottom adds
        // 0.42 × (1, 0.82, 0.62) to the top.
        assertArrayEquals(new float[]{0, 0, 0, 0.25f}, frames[0], 0.0f);
        // Rain 0.5 and thunder 0.5 x rain at noon (angle 0): full daylight, dimmed by
        // 1 - 0.5 x 0.32 - 0.25 x 0.25 = 0.7775.
        assertArrayEquals(new float[]{1, 0.5f, 0.25f, 0.575f, 0, 90, -10,
            0.38875f, 0.4665f, 0.622f, 0.38875f + 0.42f, 0.4665f + 0.42f * 0.82f, 0.622f + 0.42f * 0.62f}, frames[1], 1e-5f);
    }

    public static final class Capture implements Callable<float[][]> {
        @Override
        public float[][] call() {
            WorldStateRegistry.capture();
            WorldFrameData empty = WorldStateRegistry.snapshot();
            Minecraft mc = Minecraft.getMinecraft();
            mc.world = new WorldClient();
            mc.world.rainingStrength = 0.5f;
            mc.world.thunderingStrength = 0.5f;
            mc.world.celestialAngle = 0.0f;
            mc.world.skyColor = new Vec3d(0.5, 0.6, 0.8);
            mc.player = new EntityPlayer();
            mc.player.rotationYaw = 90.0f;
            mc.player.rotationPitch = -10.0f;
            // Captured again after the world and player are set, so this snapshot should show
            // their values: rain 0.5, thunder 0.5 × 0.5 = 0.25, angle 0, yaw 90 and pitch -10.
            WorldStateRegistry.capture();
            WorldFrameData frame = WorldStateRegistry.snapshot();
            return new float[][]{
                {empty.worldAvailable ? 1 : 0, empty.rainStrength, empty.thunderStrength, empty.cloudStrength},
                {frame.worldAvailable ? 1 : 0, frame.rainStrength, frame.thunderStrength, frame.cloudStrength, frame.celestialAngle,
                    frame.cameraYaw, frame.cameraPitch, frame.skyTopR, frame.skyTopG, frame.skyTopB,
                    frame.skyBottomR, frame.skyBottomG, frame.skyBottomB}};
        }
    }
}
