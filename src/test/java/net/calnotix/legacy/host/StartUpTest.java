/*
 * Checks the launched host end to end. Each test prepares a config directory in a temporary folder
 * and runs Host.launch in a child JVM. It then asserts on the printed output and on the files
 * written under config/vulcanizator. The three cases are an older calnotix-legacy config to
 * migrate, a renderer switched off, and a Vulkan loader pointed at no driver.
 */
package net.calnotix.legacy.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartUpTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startUpMigratesTheLegacyConfigBringsUpVulkanAndWritesTheReports() throws Exception {
        File config = folder.newFolder("config");
        File legacy = new File(config, "calnotix-legacy");
        legacy.mkdirs();
        // Both values differ from what the migrated file must hold (3 and 2), so the asserts below
        // show the migration did not copy them through unchanged.
        Files.write(new File(legacy, "renderer.properties").toPath(),
                "framesInFlight=9\ncaptureRingSize=1\n".getBytes(StandardCharsets.UTF_8));

        String out = Host.launch(config);

        File dir = new File(config, "vulcanizator");
        String properties = Host.read(new File(dir, "renderer.properties"));
        assertTrue(properties, properties.contains("framesInFlight=3"));
        assertTrue(properties, properties.contains("captureRingSize=2"));
        // The legacy file still exists after start-up, so migration reads it and leaves it in
        // place.
        assertTrue(new File(legacy, "renderer.properties").isFile());
        assertTrue(Host.read(new File(dir, "probe.json")).contains("VULKAN_LOADER_FOUND_JNA_READY"));
        assertTrue(Host.read(new File(dir, "vulkan-device.json")).contains("\"initialized\": true"));
        String selfTest = Host.read(new File(dir, "runtime-selftest.json"));
        assertTrue(selfTest, selfTest.contains("\"displayUpdatePatched\": true"));
        assertTrue(selfTest, selfTest.contains("\"terrainVertexBufferPatched\": true"));
        // The host run counts exactly one terrain mesh upload.
        assertTrue(Host.read(new File(dir, "renderer-stats.json")).contains("\"terrainMeshUploads\": 1"));
        // Off Windows the presenter refuses and the game keeps OpenGL; the F3 label comes first.
        assertTrue(out, out.contains("Vulkan presentation disabled safely"));
        // The §c-coloured renderer label must be directly followed by the Java line, which fixes
        // its place among the F3 right-hand entries.
        assertTrue(out, out.contains("F3 right: \u00a7cVulcanizator Renderer\nF3 right: Java:"));
    }

    @Test
    public void disabledRendererWritesOnlyTheProbe() throws Exception {
        File config = folder.newFolder("config");
        File dir = new File(config, "vulcanizator");
        dir.mkdirs();
        // enabled=false goes straight into the new directory, so no migration is involved in this
        // case.
        Files.write(new File(dir, "renderer.properties").toPath(), "enabled=false\n".getBytes(StandardCharsets.UTF_8));

        String out = Host.launch(config);

        assertTrue(out, out.contains("Vulkan renderer disabled in renderer.properties"));
        assertTrue(new File(dir, "probe.json").isFile());
        // Only the probe runs: the device and self-test reports are never created, and the ready
        // message is never printed.
        assertFalse(new File(dir, "vulkan-device.json").exists());
        assertFalse(new File(dir, "runtime-selftest.json").exists());
        assertEquals(-1, out.indexOf("VULKAN READY"));
    }

    @Test
    public void aFailedVulkanCallIsReportedAsAVulkanFailure() throws Exception {
        File config = folder.newFolder("config");
        // With no driver listed, vkCreateInstance fails and the game keeps OpenGL.
        Map<String, String> noDriver = new HashMap<String, String>();
        // Both variables are set because Vulkan loaders read one or the other to find driver
        // manifests. Pointing both at a missing file leaves the loader with no driver.
        noDriver.put("VK_ICD_FILENAMES", "/nonexistent.json");
        noDriver.put("VK_DRIVER_FILES", "/nonexistent.json");
        String out = Host.launch(noDriver, config);

        assertTrue(out, out.contains("Vulkan bridge disabled safely: VULKAN_INITIALIZATION_FAILED"));
        // The name of the failing call ends up in the device report, not only in the console
        // output.
        assertTrue(Host.read(new File(config, "vulcanizator/vulkan-device.json")).contains("vkCreateInstance failed"));
    }
}
