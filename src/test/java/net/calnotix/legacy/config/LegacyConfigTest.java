/*
 * Tests LegacyConfig.load against a renderer.properties file written into a fresh temporary
 * folder. The tests cover range clamping and mode-name normalisation, how present pacing is
 * resolved, a one-time migration of older terrain values that rewrites the file, and a system
 * property that overrides the saved composite setting.
 */
package net.calnotix.legacy.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LegacyConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes to a new folder, so separate loads never share a file.
     */
    private LegacyConfig load(String settings) throws Exception {
        File dir = folder.newFolder();
        Files.write(new File(dir, "renderer.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
        return LegacyConfig.load(dir);
    }

    @Test
    public void valuesAreClampedAndModeNamesNormalised() throws Exception {
        // Out-of-range numbers are clamped (0 to 1, 99 to 8, 10 to 64), names are trimmed and
        // upper-cased, and the unknown pboSyncMode falls back to FRAME_DELAY.
        LegacyConfig config = load("framesInFlight=0\ncaptureRingSize=99\ntextureAtlasMinSize=10\n"
                + "presentMode= fifo \ncaptureMode=sync_direct\npboSyncMode=bogus\nframeCompositeFilter=linear\n");
        assertEquals(1, config.getFramesInFlight());
        assertEquals(8, config.getCaptureRingSize());
        assertEquals(64, config.getTextureAtlasMinSize());
        assertEquals("FIFO", config.getPresentMode());
        assertEquals("SYNC_DIRECT", config.getCaptureMode());
        assertEquals("FRAME_DELAY", config.getPboSyncMode());
        assertEquals("LINEAR", config.getFrameCompositeFilter());
        // The name vsync is accepted and resolves to MAILBOX.
        assertEquals("MAILBOX", load("presentMode=vsync\n").getPresentMode());
    }

    @Test
    public void pacingIsResolvedFromTheModeOrTheFpsSettings() throws Exception {
        // With no settings, pacing is AUTO_REFRESH. An fps of 0 gives UNCAPPED and a positive fps
        // gives FIXED at that rate. An explicit pacing mode, even an unknown one, takes precedence
        // over the fps and resolves to AUTO_REFRESH.
        assertEquals("AUTO_REFRESH", load("").getPresentPacingMode());
        assertEquals("UNCAPPED", load("automaticPresentFps=0\n").getPresentPacingMode());
        LegacyConfig fixed = load("automaticPresentFps=120\n");
        assertEquals("FIXED", fixed.getPresentPacingMode());
        assertEquals(120, fixed.getFixedPresentFps());
        assertEquals("AUTO_REFRESH", load("presentPacingMode=sometimes\nautomaticPresentFps=0\n").getPresentPacingMode());
    }

    @Test
    public void olderTerrainProfilesAreMigratedOnceAndTheFileRewritten() throws Exception {
        File dir = folder.newFolder();
        File file = new File(dir, "renderer.properties");
        // A file with these values and no profile line is migrated: 120000 vertices become 30000
        // and 60 fps becomes 20.
        Files.write(file.toPath(), "terrainMaxVerticesPerFrame=120000\nterrainVisibleMaxFps=60\n".getBytes(StandardCharsets.UTF_8));
        LegacyConfig migrated = LegacyConfig.load(dir);
        assertEquals(30000, migrated.getTerrainMaxVerticesPerFrame());
        assertEquals(20, migrated.getTerrainVisibleMaxFps());
        // The file is read back to check that it records profile 13 and the new limit, and that it
        // gained other settings such as framesInFlight.
        Properties rewritten = new Properties();
        FileInputStream in = new FileInputStream(file);
        rewritten.load(in);
        in.close();
        assertEquals("13", rewritten.getProperty("terrainPerformanceProfile"));
        assertEquals("30000", rewritten.getProperty("terrainMaxVerticesPerFrame"));
        assertTrue(rewritten.containsKey("framesInFlight"));

        // At profile 13 the same values are the user's own and are kept.
        assertEquals(120000, load("terrainPerformanceProfile=13\nterrainMaxVerticesPerFrame=120000\n").getTerrainMaxVerticesPerFrame());
    }

    @Test
    public void theExperimentalPropertyStillEnablesCompositeAfterALaunchWithoutIt() throws Exception {
        File dir = folder.newFolder();
        // The second load reuses this folder after a load without the property, so the property
        // must still take effect there.
        LegacyConfig first = LegacyConfig.load(dir);
        System.setProperty("vulcanizator.experimental.graphicsComposite", "true");
        try {
            LegacyConfig later = LegacyConfig.load(dir);
            assertTrue(!first.isFrameCompositeShaderEnabled() && later.isFrameCompositeShaderEnabled());
            // The same property also switches on native atmosphere and weather.
            assertTrue(later.isNativeAtmosphereEnabled() && later.isNativeWeatherEnabled());
        } finally {
            // Cleared in finally so the property cannot reach other tests in the same JVM.
            System.clearProperty("vulcanizator.experimental.graphicsComposite");
        }
    }
}
