/*
 * Brings up the Vulkan device through JnaVulkanBridge.initialize on the software driver, whose
 * device name starts with llvmpipe. It checks that the command-buffer self-test passed and the
 * Windows-only swapchain test did not. It then writes the result to vulkan-device.json and checks
 * that the same facts appear in the file.
 */
package net.calnotix.legacy.vulkan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JnaVulkanBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bringsUpTheLavapipeDeviceAndReportsIt() throws Exception {
        // The device comes up once per JVM and is shut down by the bridge's own exit hook.
        VulkanBridgeResult result = JnaVulkanBridge.initialize();
        // The failure message carries both status and error, so a failed bring-up shows why it
        // failed.
        assertTrue(result.getStatus() + " " + result.getError(), result.isInitialized());
        assertTrue(result.isCommandBufferTestPassed());
        assertTrue(result.getDeviceName(), result.getDeviceName().startsWith("llvmpipe"));
        // The Win32 swapchain self-test runs on Windows only.
        assertFalse(result.isSwapchainPresentTestPassed());

        File file = new File(folder.getRoot(), "vulkan-device.json");
        result.write(file);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"initialized\": true"));
        assertTrue(json, json.contains("\"commandBufferTestPassed\": true"));
        assertTrue(json, json.contains("\"deviceName\": \"llvmpipe"));
    }
}
